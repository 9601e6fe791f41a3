/*
 * Downloads a station's recent readings as JSON, converts each usable point to knots with a local
 * timestamp, and summarizes the 30 minutes ending at the newest reading. fetch drives the whole
 * path: download returns the body, number and optionalNumber read values, and mean and
 * circularDirection condense the window. Each successful call writes two stores: all parsed points
 * are merged into WindHistoryStore, then the finished snapshot is saved to SnapshotStore. Network,
 * parsing and empty-data failures all surface as IOException.
 */
package com.weldalin.alertewingleman;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WindspotsRepository {
    /**
     * The %s receives apiStationId, formatted with Locale.ROOT in fetch.
     */
    private static final String API_URL = "https://api.windspots.org/mobile/stationdata.json?station=%s&duration=12";
    private static final double KMH_TO_KNOTS = 0.539956803;

    /**
     * Used only to build the request URL, while stationId keys the stores and the snapshot.
     */
    private final String apiStationId;
    private final String stationId;
    private final String stationName;

    public WindspotsRepository(String apiStationId, String stationId, String stationName) {
        this.apiStationId = apiStationId;
        this.stationId = stationId;
        this.stationName = stationName;
    }

    /**
     * Throws IOException if no point array is found, no point is usable, or no point falls in the
     * 30-minute window; history is already merged when the last of these is thrown.
     */
    public WindSnapshot fetch(Context context) throws IOException {
        String body = download(String.format(Locale.ROOT, API_URL, apiStationId));
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (JSONException error) {
            throw new IOException("Réponse illisible pour " + stationName, error);
        }

        // Three layouts are tried in turn: windChart.serie as an array, then serie.points, then
        // windChart.points; the first one present is used.
        JSONObject stationData = root.optJSONObject("stationData");
        JSONObject windChart = stationData == null ? null : stationData.optJSONObject("windChart");
        JSONArray points = windChart == null ? null : windChart.optJSONArray("serie");
        if (points == null && windChart != null) {
            JSONObject serie = windChart.optJSONObject("serie");
            points = serie == null ? null : serie.optJSONArray("points");
        }
        if (points == null && windChart != null) {
            points = windChart.optJSONArray("points");
        }
        if (points == null) throw new IOException("Aucune mesure reçue pour " + stationName);

        List<WindPoint> measurements = new ArrayList<>();
        for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            if (point == null) continue;
            try {
                // A missing date becomes "0", the epoch start; a non-numeric date throws and the
                // point is skipped by the catch below.
                long epochTime = Long.parseLong(point.optString("date", "0"));
                // Values below 10^10 are read as seconds, so 1700000000 becomes 1700000000000 ms,
                // while a 13-digit millisecond value is kept unchanged.
                long epochMillis = epochTime < 10_000_000_000L ? epochTime * 1000L : epochTime;
                LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
                // Speeds are multiplied by KMH_TO_KNOTS, so 20 becomes about 10.8.
                double wind = number(point, "speed") * KMH_TO_KNOTS;
                double gust = number(point, "gust") * KMH_TO_KNOTS;
                double direction = number(point, "direction");
                // A value such as "NaN" parses without error, so non-finite readings are filtered
                // here instead.
                if (Double.isFinite(wind) && Double.isFinite(gust) && Double.isFinite(direction)) {
                    measurements.add(new WindPoint(time, wind, gust, direction));
                }
            } catch (RuntimeException ignored) {
                // Malformed points are skipped.
            }
        }
        if (measurements.isEmpty()) throw new IOException("Aucune mesure exploitable pour " + stationName);

        List<WindHistoryPoint> accumulatedHistory = new ArrayList<>(measurements.size());
        ZoneId zone = ZoneId.systemDefault();
        for (WindPoint measurement : measurements) {
            accumulatedHistory.add(WindHistoryPoint.fromLocalTime(
                    measurement.time, zone, measurement.wind, measurement.gust));
        }
        // Every parsed point is merged, not only those in the 30-minute window used below.
        WindHistoryStore.merge(context, stationId, accumulatedHistory);

        // Points are not assumed to be ordered, so the newest is found by a full scan.
        WindPoint latest = measurements.get(0);
        for (WindPoint measurement : measurements) {
            if (measurement.time.isAfter(latest.time)) latest = measurement;
        }
        LocalDateTime thirtyMinutesAgo = latest.time.minusMinutes(30);
        LocalDateTime fifteenMinutesAgo = latest.time.minusMinutes(15);
        List<WindPoint> window = new ArrayList<>();
        List<WindPoint> oldestHalf = new ArrayList<>();
        List<WindPoint> newestHalf = new ArrayList<>();

        // Both window edges are inclusive; points older than the 15-minute mark go to oldestHalf,
        // the rest to newestHalf.
        for (WindPoint measurement : measurements) {
            if (measurement.time.isBefore(thirtyMinutesAgo) || measurement.time.isAfter(latest.time)) continue;
            window.add(measurement);
            if (measurement.time.isBefore(fifteenMinutesAgo)) oldestHalf.add(measurement);
            else newestHalf.add(measurement);
        }
        if (window.isEmpty()) throw new IOException("Historique insuffisant pour " + stationName);

        double average30 = mean(window);
        double peakGust = window.stream().mapToDouble(point -> point.gust).max().orElse(latest.gust);
        // With half-means of 9 and 12 knots the trend is +3; it is 0 when either half is empty.
        double trend = oldestHalf.isEmpty() || newestHalf.isEmpty()
                ? 0.0 : mean(newestHalf) - mean(oldestHalf);
        double direction = circularDirection(window);
        double water = stationData == null ? Double.NaN : optionalNumber(stationData, "water");
        // NaN fails both comparisons and stays NaN, and out-of-range readings also become NaN.
        if (water < 2.0 || water > 40.0) water = Double.NaN;
        // The absolute value makes a timestamp more than 20 minutes in the future count as stale
        // too.
        boolean stale = Math.abs(Duration.between(latest.time, LocalDateTime.now()).toMinutes()) > 20
                || window.size() < 2;

        WindSnapshot snapshot = new WindSnapshot(stationId, stationName, average30, peakGust,
                latest.wind, direction, trend, water, window.size(), latest.time, stale);
        SnapshotStore.save(context, snapshot);
        return snapshot;
    }

    /**
     * Averages sustained wind only, not gusts; an empty list yields 0.0.
     */
    private static double mean(List<WindPoint> points) {
        return points.stream().mapToDouble(point -> point.wind).average().orElse(0.0);
    }

    /**
     * Averages unit vectors weighted by wind speed, so 350° and 10° at equal speed give 0°, not
     * 180°. A weight of at least 0.2 keeps calm readings from vanishing.
     */
    private static double circularDirection(List<WindPoint> points) {
        double x = 0.0, y = 0.0;
        for (WindPoint point : points) {
            double radians = Math.toRadians(point.direction);
            double weight = Math.max(point.wind, 0.2);
            x += Math.cos(radians) * weight;
            y += Math.sin(radians) * weight;
        }
        double degrees = Math.toDegrees(Math.atan2(y, x));
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    /**
     * Accepts JSON numbers or strings with a decimal comma, so "12,5" reads as 12.5. A missing key
     * becomes "null" and throws NumberFormatException.
     */
    private static double number(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(String.valueOf(value).replace(',', '.'));
    }

    /**
     * Turns any parse failure into NaN so a bad optional field never aborts fetch.
     */
    private static double optionalNumber(JSONObject json, String key) {
        try { return number(json, key); } catch (RuntimeException ignored) { return Double.NaN; }
    }

    /**
     * A status outside 200–299 throws before the body is read, and the connection is always closed
     * in finally.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/1.16 Android");
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(String.format(Locale.FRANCE, "Réponse Windspots HTTP %d", status));
            }
            StringBuilder body = new StringBuilder(80_000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Speeds are in knots, direction in degrees, and time is in the system zone.
     */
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
