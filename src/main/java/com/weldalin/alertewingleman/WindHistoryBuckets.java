/*
 * Groups wind history points into eight consecutive 30-minute buckets, four hours in all, ending
 * at the half-hour boundary after the newest valid point. build scans the points twice, first for
 * the newest valid timestamp and then to fill MutableBucket accumulators, which are frozen into
 * immutable Bucket values inside a Result along with the overall peak and sample total. Null and
 * invalid points are skipped in both scans, and a list without any valid point gives an empty
 * Result.
 */
package com.weldalin.alertewingleman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class WindHistoryBuckets {
    static final long BUCKET_MILLIS = 30L * 60L * 1000L;
    static final int BUCKET_COUNT = 8;

    private WindHistoryBuckets() {}

    static Result build(List<WindHistoryPoint> points) {
        if (points == null || points.isEmpty()) return Result.empty();
        long latest = Long.MIN_VALUE;
        for (WindHistoryPoint point: points) {
            if (point == null || !point.isValid()) continue;
            latest = Math.max(latest, point.timestampMillis);
        }
        if (latest == Long.MIN_VALUE) return Result.empty();

        // L’intervalle reste aligné sur les demi-heures de l’horloge : il n’évolue que par
        // bonds de 30 minutes, sans devenir une moyenne glissante artificielle.
        long endExclusive = (Math.floorDiv(latest, BUCKET_MILLIS) + 1L) * BUCKET_MILLIS;
        // Example: a newest point at 14:10 gives an end of 14:30 and a start of 10:30; one at
        // exactly 14:00 still gives 14:30, so the newest point always falls in the last bucket.
        long start = endExclusive - (BUCKET_COUNT * BUCKET_MILLIS);
        MutableBucket[] mutable = new MutableBucket[BUCKET_COUNT];
        for (int i = 0; i < mutable.length; i++) mutable[i] = new MutableBucket();

        for (WindHistoryPoint point: points) {
            if (point == null || !point.isValid()) continue;
            if (point.timestampMillis < start || point.timestampMillis >= endExclusive) continue;
            int index = (int) ((point.timestampMillis - start) / BUCKET_MILLIS);
            mutable[index].add(point);
        }

        List<Bucket> buckets = new ArrayList<>(BUCKET_COUNT);
        // The peak starts at 0 and looks only at non-empty buckets, whose averages and gusts are
        // numbers; an empty bucket's NaN would otherwise turn Math.max into NaN.
        double maximum = 0.0;
        int count = 0;
        for (MutableBucket source: mutable) {
            Bucket bucket = source.freeze();
            buckets.add(bucket);
            if (bucket.hasData()) {
                count += bucket.sampleCount;
                maximum = Math.max(maximum, Math.max(bucket.averageWind, bucket.maximumGust));
            }
        }
        return new Result(
                start,
                endExclusive,
                latest,
                Collections.unmodifiableList(buckets),
                maximum,
                count
        );
    }

    /**
     * isEmpty relies on sampleCount, which is positive whenever a valid point exists because that
     * point always lands in the last bucket.
     */
    static final class Result {
        final long startMillis;
        final long endExclusiveMillis;
        final long latestMillis;
        final List<Bucket> buckets;
        final double maximumKnots;
        final int sampleCount;

        Result(
                long startMillis,
                long endExclusiveMillis,
                long latestMillis,
                List<Bucket> buckets,
                double maximumKnots,
                int sampleCount
        ) {
            this.startMillis = startMillis;
            this.endExclusiveMillis = endExclusiveMillis;
            this.latestMillis = latestMillis;
            this.buckets = buckets;
            this.maximumKnots = maximumKnots;
            this.sampleCount = sampleCount;
        }

        static Result empty() {
            return new Result(0L, 0L, 0L, Collections.emptyList(), 0.0, 0);
        }

        boolean isEmpty() {
            return sampleCount == 0;
        }
    }

    /**
     * averageWind and maximumGust are NaN when sampleCount is 0, so hasData has to be checked
     * before either is used.
     */
    static final class Bucket {
        final double averageWind;
        final double maximumGust;
        final int sampleCount;

        Bucket(double averageWind, double maximumGust, int sampleCount) {
            this.averageWind = averageWind;
            this.maximumGust = maximumGust;
            this.sampleCount = sampleCount;
        }

        boolean hasData() {
            return sampleCount > 0;
        }
    }

    private static final class MutableBucket {
        double windTotal;
        double maximumGust;
        int count;

        /**
         * A starting peak of 0 cannot exceed a real gust, since only valid, non-negative gusts
         * reach this method.
         */
        void add(WindHistoryPoint point) {
            windTotal += point.wind;
            maximumGust = Math.max(maximumGust, point.gust);
            count++;
        }

        Bucket freeze() {
            if (count == 0) return new Bucket(Double.NaN, Double.NaN, 0);
            // Example: winds 10, 12 and 14 give an average of 12.
            return new Bucket(windTotal / count, maximumGust, count);
        }
    }
}
