/*
 * Holds one wind and gust reading stamped in epoch milliseconds; fromLocalTime converts a
 * zone-less station time, and isValid is the filter the history store and the buckets apply.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDateTime;
import java.time.ZoneId;

final class WindHistoryPoint {
    final long timestampMillis;
    final double wind;
    final double gust;

    WindHistoryPoint(long timestampMillis, double wind, double gust) {
        this.timestampMillis = timestampMillis;
        this.wind = wind;
        this.gust = gust;
    }

    static WindHistoryPoint fromLocalTime(
            LocalDateTime time,
            ZoneId zone,
            double wind,
            double gust
    ) {
        return new WindHistoryPoint(
                time.atZone(zone).toInstant().toEpochMilli(),
                wind,
                gust
        );
    }

    boolean isValid() {
        // Rejects non-positive timestamps, NaN, infinities and negative speeds; a gust below the
        // wind still passes.
        return timestampMillis > 0L
                && Double.isFinite(wind)
                && wind >= 0.0
                && Double.isFinite(gust)
                && gust >= 0.0;
    }
}
