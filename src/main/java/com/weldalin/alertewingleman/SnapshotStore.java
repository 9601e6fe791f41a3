/*
 * Persists each station's latest WindSnapshot in the "wing_alert" shared preferences under keys
 * prefixed with the station id, and rebuilds it later. Doubles are stored as raw long bits because
 * SharedPreferences has no double type, and this also preserves NaN. load returns null when no
 * time was saved or the stored time cannot be parsed, and it recomputes staleness from that time.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;
import java.time.LocalDateTime;

final class SnapshotStore {
    private SnapshotStore() {}

    static void save(Context context, WindSnapshot s) {
        // The prefix keeps stations apart inside one preferences file, and each save overwrites
        // that station's previous fields.
        String p = "snapshot_" + s.stationId + "_";
        context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE).edit()
                .putLong(p + "average", Double.doubleToRawLongBits(s.average30))
                .putLong(p + "gust", Double.doubleToRawLongBits(s.gust30))
                .putLong(p + "latest", Double.doubleToRawLongBits(s.latestWind))
                .putLong(p + "direction", Double.doubleToRawLongBits(s.directionDegrees))
                .putLong(p + "trend", Double.doubleToRawLongBits(s.trend))
                .putLong(p + "water", Double.doubleToRawLongBits(s.waterTemperature))
                .putInt(p + "samples", s.sampleCount)
                .putString(p + "time", s.latestTime.toString())
                .apply();
    }

    static WindSnapshot load(Context context, String stationId, String stationName) {
        SharedPreferences prefs = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE);
        String p = "snapshot_" + stationId + "_";
        // The time key acts as the presence marker: without it, no snapshot is rebuilt.
        String stored = prefs.getString(p + "time", null);
        if (stored == null) return null;
        try {
            LocalDateTime time = LocalDateTime.parse(stored);
            // Age is measured in absolute minutes against the local clock, so a snapshot saved at
            // 10:00 and read at 10:50 (50 minutes) is flagged stale.
            long age = Math.abs(Duration.between(time, LocalDateTime.now()).toMinutes());
            // Missing numeric keys fall back to 0, except water temperature, which falls back to
            // NaN.
            return new WindSnapshot(stationId, stationName,
                    Double.longBitsToDouble(prefs.getLong(p + "average", Double.doubleToRawLongBits(0))),
                    Double.longBitsToDouble(prefs.getLong(p + "gust", Double.doubleToRawLongBits(0))),
                    Double.longBitsToDouble(prefs.getLong(p + "latest", Double.doubleToRawLongBits(0))),
                    Double.longBitsToDouble(prefs.getLong(p + "direction", Double.doubleToRawLongBits(0))),
                    Double.longBitsToDouble(prefs.getLong(p + "trend", Double.doubleToRawLongBits(0))),
                    Double.longBitsToDouble(prefs.getLong(p + "water", Double.doubleToRawLongBits(Double.NaN))),
                    prefs.getInt(p + "samples", 0), time, age > 45);
        } catch (RuntimeException ignored) { return null; }
    }
}
