/*
 * Downloads the Passy beacon's HTML page, flattens it to text and pulls out the latest reading's
 * time, mean wind, gust and direction, converted to knots. Each fetch merges that reading into a
 * five-hour history kept as JSON in the "wing_alert" preferences. The updated history is then
 * passed to WindHistoryStore. From the last 30 minutes of that history, fetch derives an average,
 * a max gust, a trend and a weighted direction. It packs these into a WindSnapshot, which it both
 * saves to SnapshotStore and returns.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FfvlPassyRepository {
    private static final String DATA_URL = "https://www.balisemeteo.com/balise.php?idBalise=3710";
    private static final String HISTORY_KEY = "ffvl_passy_recent_history";
    /**
     * Multiplies km/h into knots; for example, a page speed of 20 km/h becomes about 10.8 knots.
     */
    private static final double KMH_TO_KNOTS = 0.539956803;
    /**
     * Page timestamps carry no zone, so they are read as wall-clock times in this zone for both
     * history conversion and the staleness check.
     */
    private static final ZoneId STATION_ZONE = ZoneId.of("Europe/Zurich");

    private static final DateTimeFormatter PAGE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE);

    /**
     * Group 1 is the date and group 2 the time; they are joined with a space so PAGE_TIME can
     * parse, for example, "05/03/2024 14:20".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "Relev[\u00e9e] du\\s+(\\d{2}/\\d{2}/\\d{4})\\s*-\\s*(\\d{2}:\\d{2})",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * The [^:]{1,20} part skips a short label up to the colon before the degrees. Group 2 accepts
     * a comma or a dot as the decimal mark.
     */
    private static final Pattern MEAN_PATTERN = Pattern.compile(
            "Vent moyen\\s+Direction\\s*:\\s*[^:]{1,20}:\\s*(\\d{1,3})\u00b0\\s+Vitesse\\s*:\\s*([0-9]+(?:[.,][0-9]+)?)\\s*km/h",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Only the speed in group 2 is used, as the gust; the direction captured here is ignored.
     */
    private static final Pattern MAX_PATTERN = Pattern.compile(
            "Vent maxi\\s+Direction\\s*:\\s*[^:]{1,20}:\\s*(\\d{1,3})\u00b0\\s+Vitesse\\s*:\\s*([0-9]+(?:[.,][0-9]+)?)\\s*km/h",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * A failed download or parse throws before the preferences are read or written, so the stored
     * history stays unchanged on error.
     */
    public WindSnapshot fetch(Context context) throws IOException {
        WindPoint current = parse(download(DATA_URL));
        SharedPreferences prefs = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE);
        List<WindPoint> history = loadHistory(prefs);
        boolean exists = false;
        // Readings are keyed by timestamp, so polling again before the page updates adds no
        // duplicate, and the stored entry is kept as it is.
        for (WindPoint item : history) {
            if (item.time.equals(current.time)) { exists = true; break; }
        }
        if (!exists) history.add(current);
        LocalDateTime oldest = current.time.minusHours(5);
        // Keeps points in [current minus 5h, current]; with current at 14:00, 09:00 and 14:00 stay
        // and 08:59 goes. Entries later than current, for example after the page time moves back,
        // are also dropped.
        history.removeIf(item -> item.time.isBefore(oldest) || item.time.isAfter(current.time));
        saveHistory(prefs, history);

        List<WindHistoryPoint> externalHistory = new ArrayList<>(history.size());
        for (WindPoint point : history) {
            externalHistory.add(WindHistoryPoint.fromLocalTime(
                    point.time, STATION_ZONE, point.wind, point.gust));
        }
        WindHistoryStore.merge(context, "passy", externalHistory);

        // Window bounds: with current at 14:00, a 13:40 point lands in first15 and a 13:45 point
        // in second15, because isBefore(13:45) is false for 13:45 itself.
        LocalDateTime start30 = current.time.minusMinutes(30);
        LocalDateTime split15 = current.time.minusMinutes(15);
        List<WindPoint> recent30 = new ArrayList<>();
        List<WindPoint> first15 = new ArrayList<>();
        List<WindPoint> second15 = new ArrayList<>();
        for (WindPoint item : history) {
            if (item.time.isBefore(start30) || item.time.isAfter(current.time)) continue;
            recent30.add(item);
            if (item.time.isBefore(split15)) first15.add(item);
            else second15.add(item);
        }
        // Ensures the statistics below always have at least one point to work on.
        if (recent30.isEmpty()) recent30.add(current);

        double average = mean(recent30);
        // Max is taken over gust values, while the average and trend use mean wind.
        double max30 = recent30.stream().mapToDouble(item -> item.gust).max().orElse(current.gust);
        // Trend is the later half's mean wind minus the earlier half's; for example, 8 then 12
        // knots gives +4. It is 0.0 unless both halves hold points.
        double trend = (!first15.isEmpty() && !second15.isEmpty())
                ? mean(second15) - mean(first15) : 0.0;
        double direction = circularDirection(recent30);
        // Uses the absolute difference, so a reading stamped ahead of the clock in the station zone
        // also counts as lag.
        long lagMinutes = Math.abs(Duration.between(current.time, LocalDateTime.now(STATION_ZONE)).toMinutes());
        // With a lag of 26 minutes the snapshot is stale; with 25 it is not.
        boolean stale = lagMinutes > 25L;

        WindSnapshot snapshot = new WindSnapshot(
                "passy",
                "BATISTOCK",
                average,
                max30,
                current.wind,
                direction,
                trend,
                Double.NaN,
                recent30.size(),
                current.time,
                stale
        );
        SnapshotStore.save(context, snapshot);
        return snapshot;
    }

    /**
     * All three patterns must find a match in the flattened text, and each uses its first match.
     * Number or date errors are rethrown as IOException, so callers only need to handle that one
     * type.
     */
    static WindPoint parse(String html) throws IOException {
        String text = plainText(html);
        Matcher date = DATE_PATTERN.matcher(text);
        Matcher mean = MEAN_PATTERN.matcher(text);
        Matcher max = MAX_PATTERN.matcher(text);
        if (!date.find() || !mean.find() || !max.find()) {
            throw new IOException("Relev\u00e9 FFVL illisible pour Passy");
        }
        try {
            LocalDateTime time = LocalDateTime.parse(
                    date.group(1) + " " + date.group(2), PAGE_TIME);
            // The direction comes from the mean-wind line only.
            double windDirection = Double.parseDouble(mean.group(1));
            double windSpeed = parseNumber(mean.group(2)) * KMH_TO_KNOTS;
            double gustSpeed = parseNumber(max.group(2)) * KMH_TO_KNOTS;
            return new WindPoint(time, windSpeed, gustSpeed, windDirection);
        } catch (RuntimeException exception) {
            throw new IOException("Valeurs FFVL invalides pour Passy", exception);
        }
    }

    /**
     * Only these four entities are decoded, enough for the accented labels and degree sign the
     * patterns look for. Script and style blocks are removed before the generic tag strip so their
     * contents don't reach the text. Whitespace is collapsed so the patterns' spacing matches.
     */
    private static String plainText(String html) {
        return html
                .replace("&eacute;", "\u00e9")
                .replace("&agrave;", "\u00e0")
                .replace("&nbsp;", " ")
                .replace("&deg;", "\u00b0")
                .replaceAll("(?is)<script.*?</script>", " ")
                .replaceAll("(?is)<style.*?</style>", " ")
                .replaceAll("(?s)<[^>]+>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Accepts a French decimal comma: "12,5" gives 12.5.
     */
    private static double parseNumber(String value) {
        return Double.parseDouble(value.replace(',', '.'));
    }

    /**
     * One malformed stored entry clears the whole list rather than only that entry. Array slots
     * that are not objects are skipped.
     */
    private static List<WindPoint> loadHistory(SharedPreferences prefs) {
        List<WindPoint> output = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(HISTORY_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                output.add(new WindPoint(
                        LocalDateTime.parse(object.getString("time")),
                        object.getDouble("wind"),
                        object.getDouble("gust"),
                        object.getDouble("direction")
                ));
            }
        } catch (JSONException | RuntimeException ignored) {
            output.clear();
        }
        return output;
    }

    /**
     * JSONObject.put rejects NaN or infinite doubles, so such a point is left out alone. apply()
     * writes asynchronously.
     */
    private static void saveHistory(SharedPreferences prefs, List<WindPoint> values) {
        JSONArray array = new JSONArray();
        for (WindPoint value : values) {
            try {
                JSONObject object = new JSONObject();
                object.put("time", value.time.toString());
                object.put("wind", value.wind);
                object.put("gust", value.gust);
                object.put("direction", value.direction);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        prefs.edit().putString(HISTORY_KEY, array.toString()).apply();
    }

    private static double mean(List<WindPoint> points) {
        // Averages wind only, giving 0.0 for an empty list.
        return points.stream().mapToDouble(item -> item.wind).average().orElse(0.0);
    }

    // Wind-weighted vector mean of the directions, in degrees [0, 360).
    private static double circularDirection(List<WindPoint> points) {
        double x = 0.0;
        double y = 0.0;
        for (WindPoint point : points) {
            double radians = Math.toRadians(point.direction);
            // The 0.2 floor keeps near-calm readings contributing a little direction. Summing
            // vectors makes 350° and 10° average to 0° rather than 180°.
            double weight = Math.max(point.wind, 0.2);
            x += Math.cos(radians) * weight;
            y += Math.sin(radians) * weight;
        }
        double value = Math.toDegrees(Math.atan2(y, x));
        // atan2 returns (-180, 180], so for example -10° becomes 350°.
        return value < 0 ? value + 360.0 : value;
    }

    /**
     * Returns the body decoded as UTF-8 whatever charset the server declares, with line breaks
     * normalised to '\n'. A non-2xx status throws, and the connection is always disconnected.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/1.16 Android");
        connection.setRequestProperty("Accept", "text/html");
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(String.format(Locale.FRANCE, "R\u00e9ponse FFVL HTTP %d", code));
            }
            StringBuilder output = new StringBuilder(20000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) output.append(line).append('\n');
            }
            return output.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One reading: a station-local time, with wind and gust in knots when built by parse, and
     * direction in degrees.
     */
    static final class WindPoint {
        final LocalDateTime time;
        final double wind;
        final double gust;
        final double direction;

        WindPoint(LocalDateTime time, double wind, double gust, double direction) {
            this.time = time;
            this.wind = wind;
            this.gust = gust;
            this.direction = direction;
        }
    }
}
