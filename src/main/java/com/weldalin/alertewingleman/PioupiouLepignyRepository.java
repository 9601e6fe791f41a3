/*
 * Downloads the live reading of Pioupiou station 213, converts its wind speeds from km/h to knots,
 * and adds the reading to a five-hour rolling history kept as JSON in the "wing_alert" shared
 * preferences. fetch drives the whole flow. download supplies the API's "data" object, load and
 * save round-trip the history, and the same history is merged into WindHistoryStore under
 * "lepigny". From the last 30 minutes it derives the mean wind, peak gust, vector-averaged
 * direction and a 15-minute trend, then saves the resulting WindSnapshot through SnapshotStore
 * before returning it.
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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Repository du relevé Pioupiou installé à Lepigny. */
public final class PioupiouLepignyRepository {
    private static final String URL_LIVE = "https://api.pioupiou.fr/v1/live/213";
    private static final ZoneId ZONE = ZoneId.of("Europe/Paris");
    private static final String HISTORY_KEY = "pioupiou_lepigny_history";
    /**
     * Multiplies a km/h value into knots; for example, 20 km/h becomes about 10.8 knots.
     */
    private static final double KMH_TO_KNOTS = 0.539956803;

    /**
     * One stored reading: epoch-millisecond time, average wind and gust in knots, and heading in
     * degrees.
     */
    private static final class Point {
        final long time;
        final double wind;
        final double gust;
        final double direction;
        Point(long t, double w, double g, double d) { time=t; wind=w; gust=g; direction=d; }
    }

    public WindSnapshot fetch(Context context) throws IOException {
        JSONObject data = download();
        JSONObject measurements = data.optJSONObject("measurements");
        JSONObject status = data.optJSONObject("status");
        // A missing measurements or status object is treated like a station whose state is not
        // "on", and both abort the fetch.
        if (measurements == null || status == null || !"on".equals(status.optString("state"))) {
            throw new IOException("Balise Lepigny momentanément indisponible");
        }

        final long currentTime;
        final double currentAvg;
        final double currentGust;
        final double currentDirection;
        // A missing or non-numeric field, or a date that Instant.parse cannot read, is turned into
        // one IOException, so callers handle a single failure type.
        try {
            currentTime = Instant.parse(measurements.getString("date")).toEpochMilli();
            currentAvg = measurements.getDouble("wind_speed_avg") * KMH_TO_KNOTS;
            currentGust = measurements.getDouble("wind_speed_max") * KMH_TO_KNOTS;
            currentDirection = measurements.getDouble("wind_heading");
        } catch (Exception e) {
            throw new IOException("Relevé Lepigny incomplet", e);
        }

        List<Point> history = load(context);
        boolean exists = false;
        // Repeated polls can return the same reading, and matching on its timestamp keeps it from
        // being stored twice.
        for (Point p : history) if (p.time == currentTime) exists = true;
        if (!exists) history.add(new Point(currentTime, currentAvg, currentGust, currentDirection));
        // Keeps only points from the five hours up to the current reading, and drops any point
        // timestamped after it.
        long keepAfter = currentTime - Duration.ofHours(5).toMillis();
        history.removeIf(p -> p.time < keepAfter || p.time > currentTime);
        save(context, history);

        List<WindHistoryPoint> fullHistory = new ArrayList<>();
        List<Point> window = new ArrayList<>();
        List<Point> recent = new ArrayList<>();
        List<Point> previous = new ArrayList<>();
        // Every history point goes into fullHistory. Within the last 30 minutes, a point goes into
        // window and also into either recent (last 15 minutes) or previous (the 15 minutes before
        // that); a point exactly 15 minutes old counts as recent.
        for (Point p : history) {
            if (p.time >= currentTime - Duration.ofMinutes(30).toMillis()) window.add(p);
            if (p.time >= currentTime - Duration.ofMinutes(15).toMillis()) recent.add(p);
            else if (p.time >= currentTime - Duration.ofMinutes(30).toMillis()) previous.add(p);
            fullHistory.add(new WindHistoryPoint(p.time, p.wind, p.gust));
        }
        // Guarantees a non-empty window, since mean() divides by its size.
        if (window.isEmpty()) window.add(new Point(currentTime, currentAvg, currentGust, currentDirection));
        WindHistoryStore.merge(context, "lepigny", fullHistory);

        double average = mean(window);
        double gust = 0;
        double sin = 0;
        double cos = 0;
        // Gust starts at 0, so it ends as the largest gust in the window. Directions are summed as
        // unit vectors so that 350° and 10° average to 0°, not 180°.
        for (Point p : window) {
            gust = Math.max(gust, p.gust);
            double r = Math.toRadians(p.direction);
            sin += Math.sin(r);
            cos += Math.cos(r);
        }
        // atan2 gives -180 to 180 degrees, and adding 360 before the remainder maps this to 0–360;
        // for example, -20 becomes 340.
        double direction = (Math.toDegrees(Math.atan2(sin, cos)) + 360) % 360;
        // Trend is the mean of the recent quarter hour minus the mean of the one before, in knots,
        // so 12 and 10 give +2. It stays 0 when either half has no point.
        double trend = recent.isEmpty() || previous.isEmpty() ? 0 : mean(recent) - mean(previous);
        // The reading is stale when its time differs from the device clock by more than 25 minutes
        // in either direction.
        boolean stale = Math.abs(System.currentTimeMillis() - currentTime) > Duration.ofMinutes(25).toMillis();
        WindSnapshot snapshot = new WindSnapshot("lepigny", "LEPIGNY — Pioupiou 213", average, gust, currentAvg, direction,
                trend, Double.NaN, window.size(),
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTime), ZONE).toLocalDateTime(), stale);
        SnapshotStore.save(context, snapshot);
        return snapshot;
    }

    /**
     * Averages only the wind field. An empty list would give 0/0, which is NaN.
     */
    private static double mean(List<Point> list) {
        double sum = 0;
        for (Point p : list) sum += p.wind;
        return sum / list.size();
    }

    /**
     * Any unreadable stored entry clears the whole list, so a single corrupt point discards the
     * entire history.
     */
    private static List<Point> load(Context context) {
        List<Point> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE)
                    .getString(HISTORY_KEY, "[]"));
            for (int i=0; i<array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                out.add(new Point(o.getLong("t"), o.getDouble("w"), o.getDouble("g"), o.getDouble("d")));
            }
        } catch (Exception ignored) { out.clear(); }
        return out;
    }

    /**
     * Points that org.json refuses, such as NaN or infinite doubles, are skipped. apply() writes
     * asynchronously.
     */
    private static void save(Context context, List<Point> list) {
        JSONArray array = new JSONArray();
        for (Point p : list) try {
            array.put(new JSONObject().put("t", p.time).put("w", p.wind).put("g", p.gust).put("d", p.direction));
        } catch (Exception ignored) {}
        context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE).edit().putString(HISTORY_KEY, array.toString()).apply();
    }

    /**
     * The 12 s connect and 18 s read timeouts bound how long fetch blocks its caller.
     */
    private static JSONObject download() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL_LIVE).openConnection();
        c.setConnectTimeout(12_000);
        c.setReadTimeout(18_000);
        c.setRequestProperty("User-Agent", "AlerteWingLeman Android");
        try {
            if (c.getResponseCode() != 200) throw new IOException("Service Lepigny indisponible");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return new JSONObject(body.toString()).getJSONObject("data");
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Relevé Lepigny illisible", e); }
        finally { c.disconnect(); }
    }
}
