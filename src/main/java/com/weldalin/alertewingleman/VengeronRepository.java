/*
 * Downloads a station chart page, extracts timestamped wind, gust and direction readings by
 * regular expression and turns them into a WindSnapshot for the station keyed "vengeron". fetch
 * runs the whole path: download, parseWind, a merge of every point into WindHistoryStore,
 * 30-minute window statistics, a water temperature, then SnapshotStore.save. The water temperature
 * and the fallback snapshot fields share the "wing_alert" preferences, where doubles are kept as
 * raw long bits.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VengeronRepository {
    private static final String WIND_URL = "https://www.meteoplug.com/cgi-bin/meteochart.cgi?draw=9c949f999b8cefe2e4f9f0f8e28bdbdfc4ccdad2c7c9";
    private static final String WATER_URL = "https://www.meteoplug.com/cgi-bin/meteochart.cgi?draw=5959525a59481d19300712312a0611012b243e57071b00081e1e0b05";
    /**
     * Groups 1 to 5 capture the year, zero-based month, day, hour and minute of a script Date; the
     * three series after it are read as wind, gust and direction.
     */
    private static final Pattern WIND_PATTERN = Pattern.compile("\\{date: new Date\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\),v0:([-\\d.]+),v1:([-\\d.]+),v2:([-\\d.]+)\\}");
    private static final Pattern WATER_PATTERN = Pattern.compile("\\{date: new Date\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\),v0:([-\\d.]+),v1:([-\\d.]+)\\}");
    /**
     * Page times carry no zone; this zone turns them into epoch milliseconds and supplies the
     * clock for the age check.
     */
    private static final ZoneId STATION_ZONE = ZoneId.of("Europe/Zurich");
    private static final long WATER_CACHE_MS = 6L * 60L * 60L * 1000L;

    /**
     * Throws IOException on a failed download or when no reading parses, before anything is
     * stored; a failed water fetch does not fail it. The last point in page order counts as the
     * latest.
     */
    public WindSnapshot fetch(Context context) throws IOException {
        List<WindPoint> points = parseWind(download(WIND_URL));
        if (points.isEmpty()) throw new IOException("Aucune mesure de vent reçue");
        List<WindHistoryPoint> history = new ArrayList<>(points.size());
        for (WindPoint point: points) {
            history.add(WindHistoryPoint.fromLocalTime(
                    point.time,
                    STATION_ZONE,
                    point.wind,
                    point.gust
            ));
        }
        WindHistoryStore.merge(context, "vengeron", history);
        WindPoint latest = points.get(points.size() - 1);

        // Example: a latest reading at 14:00 gives a window of 13:30 to 14:00 inclusive, where
        // 13:45 counts as stable and 13:44 as previous.
        LocalDateTime windowStart = latest.time.minusMinutes(30);
        LocalDateTime stableStart = latest.time.minusMinutes(15);
        List<WindPoint> windowPoints = new ArrayList<>();
        List<WindPoint> stablePoints = new ArrayList<>();
        List<WindPoint> previousPoints = new ArrayList<>();
        for (WindPoint point: points) {
            // Points later than the latest are skipped; the latest itself always passes, so the
            // window is never empty.
            if (point.time.isBefore(windowStart) || point.time.isAfter(latest.time)) continue;
            windowPoints.add(point);
            if (!point.time.isBefore(stableStart)) stablePoints.add(point);
            else previousPoints.add(point);
        }
        double average = mean(windowPoints);
        double maxGust = windowPoints.stream().mapToDouble(point -> point.gust).max().orElse(latest.gust);
        // Mean wind of the last 15 minutes minus that of the 15 before, or 0 when there is no
        // earlier point.
        double trend = previousPoints.isEmpty() ? 0.0 : mean(stablePoints) - mean(previousPoints);
        double direction = circularDirection(windowPoints);
        double waterTemperatureCelsius = getWaterTemperature(context);
        // Station wall time carries no zone and is compared with the clock in the station zone. abs
        // makes a timestamp ahead of the clock count as age too.
        long ageMinutes = Math.abs(Duration.between(latest.time, LocalDateTime.now(STATION_ZONE)).toMinutes());
        // Stale when the latest reading is over 45 minutes from the clock or the window has fewer
        // than 4 readings; a stale snapshot is still saved and returned.
        boolean stale = ageMinutes > 45 || windowPoints.size() < 4;
        WindSnapshot snapshot = new WindSnapshot(
                "vengeron",
                "VENGERON",
                average,
                maxGust,
                latest.wind,
                direction,
                trend,
                waterTemperatureCelsius,
                windowPoints.size(),
                latest.time,
                stale
        );
        SnapshotStore.save(context, snapshot);
        return snapshot;
    }

    /**
     * Uses the SnapshotStore record when there is one, else rebuilds from separate keys; without
     * snapshot_time nothing counts as stored and the result is null.
     */
    public static WindSnapshot cachedSnapshot(Context context) {
        WindSnapshot structured = SnapshotStore.load(
                context,
                "vengeron",
                "VENGERON"
        );
        if (structured != null) return structured;
        SharedPreferences preferences = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE);
        String time = preferences.getString("snapshot_time", null);
        if (time == null) return null;
        try {
            // Missing numbers default to 0.0, the water temperature to NaN, samples to 0 and stale
            // to true; an unparsable time or any other runtime failure returns null rather than a
            // partial snapshot.
            return new WindSnapshot(
                    "vengeron",
                    "VENGERON",
                    Double.longBitsToDouble(preferences.getLong("snapshot_average", Double.doubleToRawLongBits(0.0))),
                    Double.longBitsToDouble(preferences.getLong("snapshot_gust", Double.doubleToRawLongBits(0.0))),
                    Double.longBitsToDouble(preferences.getLong("snapshot_latest", Double.doubleToRawLongBits(0.0))),
                    Double.longBitsToDouble(preferences.getLong("snapshot_direction", Double.doubleToRawLongBits(0.0))),
                    Double.longBitsToDouble(preferences.getLong("snapshot_trend", Double.doubleToRawLongBits(0.0))),
                    Double.longBitsToDouble(preferences.getLong("water_temp", Double.doubleToRawLongBits(Double.NaN))),
                    preferences.getInt("snapshot_samples", 0),
                    LocalDateTime.parse(time),
                    preferences.getBoolean("snapshot_stale", true)
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reuses the stored value while it is a number and younger than WATER_CACHE_MS; a missing
     * fetch time defaults to 0 and so always counts as expired. A failed download, a bad number or
     * a page without a match returns the stored value, which may be old or NaN.
     */
    private double getWaterTemperature(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE);
        long fetchedAt = preferences.getLong("water_fetched_at", 0);
        double cached = Double.longBitsToDouble(preferences.getLong("water_temp", Double.doubleToRawLongBits(Double.NaN)));
        if (!Double.isNaN(cached) && System.currentTimeMillis() - fetchedAt < WATER_CACHE_MS) {
            return cached;
        }
        try {
            String html = download(WATER_URL);
            Matcher matcher = WATER_PATTERN.matcher(html);
            double latest = Double.NaN;
            while (matcher.find()) latest = Double.parseDouble(matcher.group(7));
            if (!Double.isNaN(latest)) {
                // Value and fetch time are written together so the cache age is measured from this
                // successful fetch.
                preferences.edit()
                        .putLong("water_temp", Double.doubleToRawLongBits(latest))
                        .putLong("water_fetched_at", System.currentTimeMillis())
                        .apply();
                return latest;
            }
        } catch (IOException | NumberFormatException ignored) {
            // Les mesures d'air restent utiles même temporairement sans température d'eau.
        }
        return cached;
    }

    /**
     * Matches are parsed one by one; a bad one, such as 1.2.3 admitted by the character class or
     * an impossible day, is dropped and the scan goes on.
     */
    private static List<WindPoint> parseWind(String html) {
        List<WindPoint> points = new ArrayList<>();
        Matcher matcher = WIND_PATTERN.matcher(html);
        while (matcher.find()) {
            try {
                // Script Date months count from 0, so a captured 0 becomes January.
                LocalDateTime time = LocalDateTime.of(
                        Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)) + 1,
                        Integer.parseInt(matcher.group(3)),
                        Integer.parseInt(matcher.group(4)),
                        Integer.parseInt(matcher.group(5))
                );
                points.add(new WindPoint(
                        time,
                        Double.parseDouble(matcher.group(6)),
                        Double.parseDouble(matcher.group(7)),
                        Double.parseDouble(matcher.group(8))
                ));
            } catch (RuntimeException ignored) {}
        }
        return points;
    }

    private static double mean(List<WindPoint> points) {
        return points.stream().mapToDouble(point -> point.wind).average().orElse(0.0);
    }

    /**
     * Averages directions as vectors so headings across north do not cancel: 350° and 10° of equal
     * weight give y = 0 and x > 0, thus 0°, where a plain mean gives 180°. Weights are wind speeds
     * floored at 0.2 so calm readings still count.
     */
    private static double circularDirection(List<WindPoint> points) {
        double x = 0;
        double y = 0;
        for (WindPoint point: points) {
            double radians = Math.toRadians(point.direction);
            double weight = Math.max(point.wind, 0.2);
            x += Math.cos(radians) * weight;
            y += Math.sin(radians) * weight;
        }
        double degrees = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives -180 to 180 degrees; a negative result shifts up, so -90 becomes 270.
        return degrees < 0 ? degrees + 360.0 : degrees;
    }

    /**
     * Returns the body as UTF-8 with each line ended by one newline; a status outside 2xx becomes
     * an IOException carrying the code, and the connection is released in every case.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/1.16 Android");
        connection.setRequestProperty("Accept", "text/html");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(String.format(Locale.FRANCE, "Réponse météo HTTP %d", status));
            }
            StringBuilder result = new StringBuilder(160_000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) result.append(line).append('\n');
            }
            return result.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static final class WindPoint {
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
