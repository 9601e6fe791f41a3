/*
 * Holds one hour of model output, with NaN marking any value that is missing. The has* checks
 * decide which values the chart, tooltip and alerts may use. Wind and gust must also be
 * non-negative, while temperature may be any finite number.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDateTime;

/** One weather-model hour. Missing values are represented by NaN. */
final class ForecastHour {
    final LocalDateTime time;
    final double wind;
    final double gust;
    final double directionDegrees;
    final double temperatureC;
    final double precipitationMm;

    ForecastHour(LocalDateTime time, double wind, double gust,
                 double directionDegrees) {
        this(time, wind, gust, directionDegrees, Double.NaN, Double.NaN);
    }

    ForecastHour(LocalDateTime time, double wind, double gust,
                 double directionDegrees, double temperatureC,
                 double precipitationMm) {
        this.time = time;
        this.wind = wind;
        this.gust = gust;
        this.directionDegrees = directionDegrees;
        this.temperatureC = temperatureC;
        this.precipitationMm = precipitationMm;
    }

    boolean hasWind() { return Double.isFinite(wind) && wind >= 0; }
    boolean hasGust() { return Double.isFinite(gust) && gust >= 0; }
    boolean hasDirection() { return Double.isFinite(directionDegrees); }
    boolean hasTemperature() { return Double.isFinite(temperatureC); }
    boolean hasPrecipitation() { return Double.isFinite(precipitationMm); }
    /**
     * An hour counts for alerts only when wind, gust and direction are all present.
     */
    boolean isUsableForAlert() { return hasWind() && hasGust() && hasDirection(); }

    String compass() {
        if (!hasDirection()) return "—";
        String[] names = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
        // Rounds the bearing to the nearest of eight 45° sectors. For example, 350° gives 7.78,
        // which rounds to 8 and wraps to index 0. A negative bearing such as −30° gives −1, which
        // is shifted to 7.
        int index = (int) Math.round(directionDegrees / 45) % 8;
        return names[index < 0 ? index + 8 : index];
    }
}
