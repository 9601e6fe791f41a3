/*
 * Persists each station's history as a JSON array of time, wind and gust objects under one
 * preference key per station. merge reads what is stored, adds new valid points, keeps timestamps
 * unique and sorted, trims by age and count, then writes back; load reads the same key and hides
 * data too far in the future or too old. Both are static synchronized, so a merge and a load never
 * interleave within the process.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conserve, par station, les mesures horodatées récemment téléchargées dans des préférences
 * internes privées à l’application.
 */
final class WindHistoryStore {
    private static final String PREFS_NAME = "wing_history";
    private static final String KEY_PREFIX = "station_";
    /**
     * Retention is measured back from the newest stored point, not from the clock.
     */
    private static final long RETENTION_MILLIS = 5L * 60L * 60L * 1000L;
    private static final long DISPLAY_MAX_AGE_MILLIS = 6L * 60L * 60L * 1000L;
    // Marge de sécurité : une mesure annoncée plus de deux heures dans le futur est écartée.
    private static final long FUTURE_TOLERANCE_MILLIS = 2L * 60L * 60L * 1000L;
    private static final int MAX_POINTS = 500;

    private WindHistoryStore() {}

    static synchronized void merge(Context context, String stationKey, List<WindHistoryPoint> points) {
        if (points == null || points.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        TreeMap<Long, WindHistoryPoint> timeline = new TreeMap<>();
        long futureLimit = System.currentTimeMillis() + FUTURE_TOLERANCE_MILLIS;

        // Stored points past the future limit are dropped on each merge; a new point with a stored
        // point's timestamp replaces it because it is put later.
        for (WindHistoryPoint point: read(preferences.getString(KEY_PREFIX + stationKey, "[]"))) {
            if (point.timestampMillis <= futureLimit) timeline.put(point.timestampMillis, point);
        }
        for (WindHistoryPoint point: points) {
            if (point != null && point.isValid() && point.timestampMillis <= futureLimit) {
                timeline.put(point.timestampMillis, point);
            }
        }
        // Nothing is written when no point survives, leaving the stored value as it was.
        if (timeline.isEmpty()) return;
        long newest = timeline.lastKey();
        // Removes keys strictly older than the newest minus five hours, then the oldest beyond
        // 500. Example: a newest point at 15:00 keeps 10:00 and drops 09:59.
        timeline.headMap(newest - RETENTION_MILLIS, false).clear();
        while (timeline.size() > MAX_POINTS) timeline.pollFirstEntry();

        preferences.edit()
                .putString(KEY_PREFIX + stationKey, encode(timeline.values()))
                .apply();
    }

    /**
     * After far-future points are removed, the last element is the newest; if that one is over six
     * hours old the whole list is hidden rather than shown in part.
     */
    static synchronized List<WindHistoryPoint> load(Context context, String stationKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<WindHistoryPoint> points = read(preferences.getString(KEY_PREFIX + stationKey, "[]"));
        long now = System.currentTimeMillis();
        // Une mesure nettement dans le futur n’est jamais affichée.
        points.removeIf(point -> point.timestampMillis > now + FUTURE_TOLERANCE_MILLIS);
        if (points.isEmpty()
                || now - points.get(points.size() - 1).timestampMillis > DISPLAY_MAX_AGE_MILLIS) {
            return new ArrayList<>();
        }
        return points;
    }

    /**
     * Null or malformed text yields an empty list; inside a readable array, non-object or broken
     * entries and invalid points are skipped one at a time. Entries sharing a timestamp collapse
     * to the last one, and the result is sorted ascending.
     */
    private static List<WindHistoryPoint> read(String encoded) {
        TreeMap<Long, WindHistoryPoint> timeline = new TreeMap<>();
        try {
            JSONArray array = new JSONArray(encoded == null ? "[]" : encoded);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) continue;
                try {
                    WindHistoryPoint point = new WindHistoryPoint(
                            object.getLong("time"),
                            object.getDouble("wind"),
                            object.getDouble("gust")
                    );
                    if (point.isValid()) timeline.put(point.timestampMillis, point);
                } catch (JSONException | RuntimeException ignored) {
                    // Une entrée isolée altérée ne doit pas invalider toute l’historique.
                }
            }
        } catch (JSONException | RuntimeException ignored) {
            return new ArrayList<>();
        }
        return new ArrayList<>(timeline.values());
    }

    /**
     * An entry that fails to serialize is left out rather than aborting the whole array.
     */
    private static String encode(Iterable<WindHistoryPoint> points) {
        JSONArray array = new JSONArray();
        for (WindHistoryPoint point: points) {
            try {
                JSONObject object = new JSONObject();
                object.put("time", point.timestampMillis);
                object.put("wind", point.wind);
                object.put("gust", point.gust);
                array.put(object);
            } catch (JSONException ignored) {}
        }
        return array.toString();
    }
}
