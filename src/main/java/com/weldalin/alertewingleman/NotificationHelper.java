/*
 * Builds and posts two kinds of notifications: live wind alerts built from a WindReport, and
 * next-day forecast alerts built from a list of forecast windows. Each kind has its own
 * high-importance channel, and both channels are created before every post. Posting needs pro
 * access and, on Android 13 and later, the granted notification permission; otherwise the calls
 * return silently. Tapping either notification opens MainActivity on the matching page. Fixed
 * notification ids mean a new alert replaces the previous one of the same kind and spot.
 */
package com.weldalin.alertewingleman;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class NotificationHelper {
    /**
     * Channel ids are how the system identifies channels; a changed id makes a new channel and
     * leaves the old one in the user's settings.
     */
    private static final String CHANNEL_ID = "wind_alerts";
    private static final String FORECAST_CHANNEL_ID = "wind_forecasts";
    private static final int NOTIFICATION_ID = 4242;
    private static final int FORECAST_NOTIFICATION_ID = 4342;

    private NotificationHelper() {}

    /**
     * Called before every post; Android keeps the user's settings for a channel id that already
     * exists, so repeated calls do not reset them.
     */
    public static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Alertes de vent", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Alerte lorsque le vent devient navigable sur l'un de tes spots");
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.rgb(8, 126, 139));
        manager.createNotificationChannel(channel);

        NotificationChannel forecastChannel = new NotificationChannel(
                FORECAST_CHANNEL_ID, "Prévisions de wing",
                NotificationManager.IMPORTANCE_HIGH);
        forecastChannel.setDescription("Le meilleur créneau de vent prévu pour le lendemain");
        forecastChannel.enableVibration(true);
        forecastChannel.enableLights(true);
        forecastChannel.setLightColor(Color.rgb(8, 126, 139));
        manager.createNotificationChannel(forecastChannel);
    }

    /**
     * confirmation switches the title to the test wording and drops the confirming-station suffix.
     * A null spotId means all spots: no station counts as ready, and the body uses the strongest
     * station in the whole report.
     */
    public static void showWindAlert(
            Context context, WindReport report, String spotId, boolean confirmation) {
        if (!AccessManager.isPro(context)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        createChannel(context);

        Intent openIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_PAGE, MainActivity.PAGE_CURRENT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences preferences = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE);
        boolean kmh = WindUnits.isKmh(preferences);
        // The threshold is kept as the raw bits of a double inside a long preference, defaulting
        // to 10.5; a value written with doubleToRawLongBits reads back unchanged.
        double threshold = Double.longBitsToDouble(preferences.getLong(
                "threshold", Double.doubleToRawLongBits(10.5)));
        // Stations at the spot that report.ready accepts against the threshold; their count picks
        // the title below.
        List<WindSnapshot> strong = report == null || spotId == null
                ? Collections.emptyList() : report.ready(preferences, threshold, spotId);
        WindSnapshot best = report == null ? null
                : (spotId == null ? report.strongest(preferences) : report.strongest(preferences, spotId));
        String spotName = spotId == null ? "tes spots" : Stations.spotName(spotId);
        // confirmation wins; otherwise two or more ready stations give the confirmed wording,
        // exactly one names the spot, and none gives the generic title.
        String title = confirmation ? "✅ Notification opérationnelle" : strong.size() >= 2
                ? "🚨 VENT CONFIRMÉ AU " + spotName.toUpperCase(Locale.FRANCE) + " — FONCE !"
                : strong.size() == 1
                ? "🚨 DU VENT À " + spotName.toUpperCase(Locale.FRANCE) + " — FONCE !"
                : "🚨 YA DU VENT — FONCE !";
        String body;
        // With no report, or no strongest station, the body falls back to a fixed monitoring
        // message.
        if (best == null) {
            body = "Le téléphone surveille le Léman, Martigny, Passy et les Ilettes entre 10 h et 19 h.";
        } else {
            // The first ready station leads the body; when none is ready, the strongest station is
            // shown instead.
            WindSnapshot primary = strong.isEmpty() ? best : strong.get(0);
            // A NaN water temperature is shown as a dash rather than a number.
            body = String.format(Locale.FRANCE,
                    "%s : %s • rafale %s • %s • %s",
                    primary.stationName,
                    WindUnits.format(primary.average30, kmh),
                    WindUnits.format(primary.gust30, kmh),
                    primary.compass(),
                    Double.isNaN(primary.waterTemperature) ? "eau —"
                            : String.format(Locale.FRANCE, "eau %.1f °C",
                            primary.waterTemperature));
            // The second ready station is named as confirmation, matching the title used for two
            // or more.
            if (!confirmation && strong.size() >= 2) {
                body += " • confirmé par " + strong.get(1).stationName;
            }
        }
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // Each listed spot gets its own id, so their alerts stack rather than replace each other:
        // 4243 for martigny, 4244 for passy_ilettes, and 4242 for any other spot or null.
        int notificationId = NOTIFICATION_ID
                + ("martigny".equals(spotId) ? 1 : 0)
                + ("passy_ilettes".equals(spotId) ? 2 : 0);
        if (AccessManager.isPro(context)) {
            context.getSystemService(NotificationManager.class).notify(notificationId, notification);
        }
    }

    /**
     * Scheduled path: threshold 0 makes any non-negative average count as ready, so the calm test
     * title never appears here.
     */
    public static void showForecastAlert(
            Context context, List<ForecastWindow> forecasts) {
        showForecastNotification(context, forecasts, false, 0);
    }

    /**
     * Manual preview that compares the first window's average with the given threshold, so a calm
     * forecast gets the calm test title.
     */
    public static void showForecastTest(
            Context context, List<ForecastWindow> forecasts, double threshold) {
        showForecastNotification(context, forecasts, true, threshold);
    }

    private static void showForecastNotification(
            Context context, List<ForecastWindow> forecasts,
            boolean manualTest, double threshold) {
        if (!AccessManager.isPro(context)) return;
        // Nothing is shown for a null or empty list, since the first window is needed for the
        // title.
        if (forecasts == null || forecasts.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        createChannel(context);

        Intent openIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_PAGE, MainActivity.PAGE_FORECAST)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 opens the forecast page without clobbering the wind alert's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean kmh = WindUnits.isKmh(context.getSharedPreferences(
                "wing_alert", Context.MODE_PRIVATE));
        // Only the first window in the caller's list decides readiness and the title; the rest
        // become extra lines.
        ForecastWindow first = forecasts.get(0);
        boolean forecastReady = first.averageWind >= threshold;
        String title = manualTest && !forecastReady
                ? "🧪 TEST PRÉVISION — VENT CALME"
                : String.format(Locale.FRANCE,
                "%sDemain %s : SORS LE MATOS !",
                manualTest ? "🧪 TEST — " : "🌬 ",
                timeRange(first));
        StringBuilder body = new StringBuilder();
        body.append(String.format(Locale.FRANCE,
                "%s • %s : %s prévu • rafales %s • %s",
                first.spotName, first.locationName,
                WindUnits.format(first.averageWind, kmh),
                WindUnits.format(first.peakGust, kmh),
                first.compass()));
        // Starts at 1 because the first window is already in the opening line.
        for (int index = 1; index < forecasts.size(); index++) {
            ForecastWindow extra = forecasts.get(index);
            body.append(String.format(Locale.FRANCE,
                    "\nAussi : %s %s • %s", extra.spotName, timeRange(extra),
                    WindUnits.format(extra.averageWind, kmh)));
        }
        body.append("\nModèle MétéoSuisse ICON-CH1 • via Open-Meteo");
        if (manualTest) body.append(" • aperçu manuel");

        // Uses the forecast channel and one fixed id, so each new forecast replaces the previous
        // one.
        Notification notification = new Notification.Builder(context, FORECAST_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(body.toString())
                .setStyle(new Notification.BigTextStyle().bigText(body.toString()))
                .setSubText(manualTest ? "Test de la prévision" : "Prévision pour demain")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        if (AccessManager.isPro(context)) {
            context.getSystemService(NotificationManager.class)
                    .notify(FORECAST_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Whole hours only, minutes dropped: a window from 14:30 to 17:00 reads "14 h–17 h".
     */
    private static String timeRange(ForecastWindow window) {
        return String.format(Locale.FRANCE, "%d h–%d h",
                window.start.getHour(), window.end.getHour());
    }

}
