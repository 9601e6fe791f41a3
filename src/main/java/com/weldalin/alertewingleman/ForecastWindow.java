/*
 * Immutable value holding one forecast wind window for a spot: its local start and end times,
 * average, peak and gust wind, and mean direction in degrees, with compass() turning that
 * direction into one of eight sector labels.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDateTime;

public final class ForecastWindow {
    public final String spotId;
    public final String spotName;
    public final String locationName;
    public final LocalDateTime start;
    public final LocalDateTime end;
    public final double averageWind;
    public final double peakWind;
    public final double peakGust;
    public final double directionDegrees;

    public ForecastWindow(String spotId, String spotName, String locationName, LocalDateTime start, LocalDateTime end, double averageWind,
            double peakWind, double peakGust, double directionDegrees) {
        this.spotId = spotId;
        this.spotName = spotName;
        this.locationName = locationName;
        this.start = start;
        this.end = end;
        this.averageWind = averageWind;
        this.peakWind = peakWind;
        this.peakGust = peakGust;
        this.directionDegrees = directionDegrees;
    }

    public String compass() {
        String[] labels = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
        // Each sector spans 45° centred on its label, e.g. 100 / 45 = 2.22 rounds to 2, giving E,
        // and 350 rounds to 8, which % 8 wraps back to N.
        int index = (int) Math.round(directionDegrees / 45.0) % 8;
        return labels[index];
    }
}
