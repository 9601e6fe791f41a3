/*
 * Stores one spot's forecast hours, its recommended window and its per-day windows. forDate cuts
 * it down to one day's daytime hours for the chart. maximumKnots gives the peak wind or gust,
 * which sets the chart's vertical scale.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ForecastSeries {
    final String spotId;
    final String spotName;
    final String stationId;
    final String liveStationId;
    final String locationName;
    final List<ForecastHour> hours;
    final ForecastWindow recommendedWindow;
    final Map<LocalDate, ForecastWindow> dailyWindows;

    ForecastSeries(String spotId, String spotName, String stationId,
                   String liveStationId, String locationName,
                   List<ForecastHour> hours,
                   ForecastWindow recommendedWindow,
                   Map<LocalDate, ForecastWindow> dailyWindows) {
        this.spotId = spotId;
        this.spotName = spotName;
        this.stationId = stationId;
        this.liveStationId = liveStationId;
        this.locationName = locationName;
        // The hours and the daily windows are copied into unmodifiable collections; the window
        // object is kept as given.
        this.hours = Collections.unmodifiableList(new ArrayList<>(hours));
        this.recommendedWindow = recommendedWindow;
        this.dailyWindows = Collections.unmodifiableMap(
                new LinkedHashMap<>(dailyWindows));
    }

    /**
     * Keeps only that date's hours from 7h to 19h inclusive, so at most 13 hours. The window is
     * the caller's defaultWindow, or else that date's daily window, which may be null. The full
     * daily-window map is carried over so the result can be cut again.
     */
    ForecastSeries forDate(LocalDate day, ForecastWindow defaultWindow) {
        List<ForecastHour> dayHours = new ArrayList<>();
        for (ForecastHour hour : hours) {
            if (hour.time.toLocalDate().equals(day)
                    && hour.time.getHour() >= 7
                    && hour.time.getHour() <= 19) {
                dayHours.add(hour);
            }
        }
        return new ForecastSeries(spotId, spotName, stationId, liveStationId,
                locationName, dayHours,
                defaultWindow == null ? dailyWindows.get(day) : defaultWindow,
                dailyWindows);
    }

    /**
     * Starts at 0, so a series with no valid values returns 0 rather than a negative number.
     */
    double maximumKnots() {
        double value = 0;
        for (ForecastHour hour : hours) {
            if (hour.hasWind()) value = Math.max(value, hour.wind);
            if (hour.hasGust()) value = Math.max(value, hour.gust);
        }
        return value;
    }
}
