/*
 * Downloads the current MeteoSwiss measurement CSV, parses the Evionnaz rows into wind points in
 * knots and local time, and turns them into one WindSnapshot. fetch drives the path: download
 * returns the raw text and parse returns the points. The full list is merged into the stored wind
 * history. The 30 minutes ending at the newest reading then give the average, peak gust, trend and
 * vector-mean direction. The snapshot is saved under the id "evionnaz" before it is returned, so
 * the cached view can load it later without the network.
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
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MeteoSwissRepository {
    private static final String DATA_URL =
            "https://data.geo.admin.ch/ch.meteoschweiz.ogd-smn/evi/ogd-smn_evi_t_now.csv";
    private static final DateTimeFormatter CSV_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
    /**
     * Multiplies km/h readings into knots, so every wind and gust value leaving parse is in knots;
     * for example 20 km/h becomes about 10.8 knots.
     */
    private static final double KMH_TO_KNOTS = 0.539956803;

    /**
     * Throws IOException when the download fails or when no row parses. The history merge runs
     * before the window check, so history is written even when the later window check throws.
     */
    public WindSnapshot fetch(Context context) throws IOException {
        List<WindPoint> points = parse(download(DATA_URL));
        if (points.isEmpty()) throw new IOException("Aucune mesure reçue pour EVI — Evionnaz");
        List<WindHistoryPoint> history = new ArrayList<>(points.size());
        ZoneId zoneId = ZoneId.systemDefault();
        for (WindPoint point : points) {
            history.add(WindHistoryPoint.fromLocalTime(point.time, zoneId, point.wind, point.gust));
        }
        WindHistoryStore.merge(context, "evionnaz", history);

        // The newest row is found by scanning every point rather than relying on the order of rows
        // in the CSV.
        WindPoint latest = points.get(0);
        for (WindPoint point : points) if (point.time.isAfter(latest.time)) latest = point;

        // Windows are measured back from the newest reading, not from the device clock, so an old
        // file still yields averages; staleness is judged separately below.
        LocalDateTime since30 = latest.time.minusMinutes(30);
        LocalDateTime since15 = latest.time.minusMinutes(15);
        List<WindPoint> recent = new ArrayList<>();
        List<WindPoint> newestHalf = new ArrayList<>();
        List<WindPoint> oldestHalf = new ArrayList<>();
        // recent covers [latest-30, latest]. That span is split at latest-15: rows at or after it
        // go to newestHalf, older rows go to oldestHalf.
        for (WindPoint point : points) {
            if (point.time.isBefore(since30) || point.time.isAfter(latest.time)) continue;
            recent.add(point);
            if (!point.time.isBefore(since15)) {
                newestHalf.add(point);
            } else {
                oldestHalf.add(point);
            }
        }
        if (recent.isEmpty()) throw new IOException("Historique insuffisant pour EVI — Evionnaz");

        double average30 = mean(recent);
        // Peak gust is the highest gust inside the 30-minute window, not across the whole file.
        double gust30 = recent.stream().mapToDouble(point -> point.gust).max().orElse(latest.gust);
        // Trend: last 15 minutes compared with the 15 minutes before
        double trend = oldestHalf.isEmpty() || newestHalf.isEmpty() ? 0 : mean(newestHalf) - mean(oldestHalf);
        double direction = circularDirection(recent);
        Duration freshness = Duration.between(latest.time, LocalDateTime.now());
        // Marked stale when the newest reading is more than 30 minutes from the device clock in
        // either direction, or when the window holds fewer than 3 readings.
        boolean stale = Math.abs(freshness.toMinutes()) > 30 || recent.size() < 3;

        WindSnapshot snapshot = new WindSnapshot(
                "evionnaz", "EVI — Evionnaz", average30, gust30, latest.wind,
                direction, trend, Double.NaN, recent.size(), latest.time, stale);
        // Saved under the same id and name that MultiStationRepository.cached passes to
        // SnapshotStore.load, so those two strings have to change together.
        SnapshotStore.save(context, snapshot);
        return snapshot;
    }

    /**
     * Returns an empty list, never null, when the text has fewer than two lines or any of the four
     * needed columns is absent from the header row. Columns are found by header name, so their
     * order in the file may change.
     */
    static List<WindPoint> parse(String csv) {
        String[] lines = csv.split("\\r?\\n");
        List<WindPoint> result = new ArrayList<>();
        if (lines.length < 2) return result;
        String[] headers = lines[0].split(";", -1);
        Map<String, Integer> index = new HashMap<>();
        // Header names are trimmed; if a name repeats, the last column with that name wins.
        for (int i = 0; i < headers.length; i++) index.put(headers[i].trim(), i);
        Integer timeIndex = index.get("reference_timestamp");
        Integer windIndex = index.get("fu3010z0");
        Integer gustIndex = index.get("fu3010z1");
        Integer directionIndex = index.get("dkl010z0");
        if (timeIndex == null || windIndex == null || gustIndex == null || directionIndex == null) return result;
        // Highest needed column index; a row must have more fields than this, e.g. with indices 1,
        // 3, 4 and 5 a row needs at least 6 fields.
        int required = Math.max(
                Math.max(timeIndex, windIndex),
                Math.max(gustIndex, directionIndex));

        for (int line = 1; line < lines.length; line++) {
            // The -1 limit keeps empty trailing fields, so a row with blank values keeps its
            // column count and then fails in number parsing instead of being measured short.
            String[] value = lines[line].split(";", -1);
            if (value.length <= required) continue;
            try {
                // Timestamps are in UTC; convert them to local time
                LocalDateTime time = LocalDateTime.ofInstant(
                        LocalDateTime.parse(value[timeIndex].trim(), CSV_TIME).toInstant(ZoneOffset.UTC),
                        ZoneId.systemDefault());
                double average = Double.parseDouble(value[windIndex].trim()) * KMH_TO_KNOTS;
                double gust = Double.parseDouble(value[gustIndex].trim()) * KMH_TO_KNOTS;
                double direction = Double.parseDouble(value[directionIndex].trim());
                // A row whose time or numbers fail to parse throws a runtime exception and is
                // skipped by the catch below, as are rows with NaN or infinite values.
                if (Double.isFinite(average) && Double.isFinite(gust) && Double.isFinite(direction)) {
                    result.add(new WindPoint(time, average, gust, direction));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return result;
    }

    /**
     * Mean of average wind only, not gusts; an empty list gives 0.
     */
    private static double mean(List<WindPoint> points) {
        return points.stream().mapToDouble(point -> point.wind).average().orElse(0);
    }

    /**
     * Vector mean of directions in degrees, so readings either side of north average correctly:
     * 350° and 10° at equal speed give 0°, where a plain mean would give 180°.
     */
    private static double circularDirection(List<WindPoint> points) {
        double x = 0;
        double y = 0;
        for (WindPoint point : points) {
            double radians = Math.toRadians(point.direction);
            // Each reading is weighted by its wind speed, with a floor of 0.2 so calm readings
            // still pull the result a little.
            double weight = Math.max(point.wind, 0.2);
            x += Math.cos(radians) * weight;
            y += Math.sin(radians) * weight;
        }
        double degrees = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields -180 to 180; negatives are shifted into 0 to 360, e.g. -10 becomes 350.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /**
     * Returns the whole body with every line ending normalised to a single newline.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/1.16 Android");
        connection.setRequestProperty("Accept", "text/csv");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException carrying the code, before the body
            // is read.
            if (status < 200 || status >= 300) {
                throw new IOException(String.format(Locale.FRANCE, "Réponse MétéoSuisse HTTP %d", status));
            }
            StringBuilder result = new StringBuilder(120_000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) result.append(line).append('\n');
            }
            return result.toString();
        } finally {
            // Runs on both the success and error paths, so the connection is released even when
            // reading throws.
            connection.disconnect();
        }
    }

    /**
     * One parsed CSV row: local time, average and gust in knots, direction in degrees.
     */
    static final class WindPoint {
        final LocalDateTime time; final double wind; final double gust; final double direction;
        WindPoint(LocalDateTime time, double wind, double gust, double direction) {
            this.time = time; this.wind = wind; this.gust = gust; this.direction = direction;
        }
    }
}
