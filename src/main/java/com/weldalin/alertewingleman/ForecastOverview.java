/*
 * Bundles one fetch's results: every spot's series, the best windows, and per-spot daily windows
 * keyed by date. The constructor copies each list and each inner map into unmodifiable wrappers,
 * so later changes to the caller's collections do not reach it. The lookups return null when
 * nothing matches.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hourly series and recommended windows for each spot. */
final class ForecastOverview {
    final LocalDateTime fetchedAt;
    final List<ForecastSeries> series;
    final List<ForecastWindow> bestWindows;
    final Map<String, Map<LocalDate, ForecastWindow>> dailyWindows;

    ForecastOverview(LocalDateTime fetchedAt, List<ForecastSeries> series,
                     List<ForecastWindow> bestWindows,
                     Map<String, Map<LocalDate, ForecastWindow>> dailyWindows) {
        this.fetchedAt = fetchedAt;
        // The copies keep insertion order, so iteration follows the order the series and days were
        // supplied in.
        this.series = Collections.unmodifiableList(new ArrayList<>(series));
        this.bestWindows = Collections.unmodifiableList(new ArrayList<>(bestWindows));
        Map<String, Map<LocalDate, ForecastWindow>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<LocalDate, ForecastWindow>> entry : dailyWindows.entrySet()) {
            copy.put(entry.getKey(),
                    Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        this.dailyWindows = Collections.unmodifiableMap(copy);
    }

    ForecastSeries seriesFor(String spotId) {
        // Returns the first series for the spot; any further series with the same spotId are
        // ignored here.
        for (ForecastSeries value : series) if (value.spotId.equals(spotId)) return value;
        return null;
    }

    ForecastWindow windowFor(String spotId, LocalDate day) {
        Map<LocalDate, ForecastWindow> days = dailyWindows.get(spotId);
        return days == null ? null : days.get(day);
    }

    /**
     * Picks the series whose location matches that day's recommended window, and returns it at
     * once even if an earlier series scored higher. Failing that, it picks the series with the
     * highest mean wind over that date's valid hours, keeping the earlier one on ties. Series with
     * no wind data that day are never chosen.
     */
    ForecastSeries seriesFor(String spotId, LocalDate day) {
        ForecastWindow window = windowFor(spotId, day);
        ForecastSeries best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (ForecastSeries value : series) {
            if (!value.spotId.equals(spotId)) continue;
            if (window != null && value.locationName.equals(window.locationName)) return value;
            double total = 0;
            int count = 0;
            for (ForecastHour hour : value.hours) {
                if (hour.time.toLocalDate().equals(day) && hour.hasWind()) {
                    total += hour.wind;
                    count++;
                }
            }
            if (count > 0 && total / count > bestScore) {
                best = value;
                bestScore = total / count;
            }
        }
        return best;
    }
}
