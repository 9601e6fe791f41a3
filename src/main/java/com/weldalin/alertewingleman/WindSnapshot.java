/*
 * Holds one immutable station reading, with helpers that turn its direction into a French 16-point
 * compass name and its trend into a short label.
 */
package com.weldalin.alertewingleman;

import java.time.LocalDateTime;

public final class WindSnapshot {
  public final String stationId;
  public final String stationName;
  public final double average30;
  public final double gust30;
  public final double latestWind;
  public final double directionDegrees;
  public final double trend;
  public final double waterTemperature;
  public final int sampleCount;
  public final LocalDateTime latestTime;
  public final boolean stale;

  public WindSnapshot(
      String stationId,
      String stationName,
      double average30,
      double gust30,
      double latestWind,
      double directionDegrees,
      double trend,
      double waterTemperature,
      int sampleCount,
      LocalDateTime latestTime,
      boolean stale
  ) {
    this.stationId = stationId;
    this.stationName = stationName;
    this.average30 = average30;
    this.gust30 = gust30;
    this.latestWind = latestWind;
    this.directionDegrees = directionDegrees;
    this.trend = trend;
    this.waterTemperature = waterTemperature;
    this.sampleCount = sampleCount;
    this.latestTime = latestTime;
    this.stale = stale;
  }

  public String compass() {
    String[] names = {
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSO", "SO", "OSO", "O", "ONO", "NO", "NNO"
    };
    // Adding half a sector (11.25°) centres each of the 16 sectors on its heading. For example,
    // 350° gives floor(361.25/22.5) = 16, and 16 mod 16 = 0, which is N. Negative angles leave a
    // negative remainder, which the next line corrects.
    int index = (int) Math.floor((directionDegrees + 11.25) / 22.5) % 16;
    if (index < 0) index += 16;
    return names[index];
  }

  public String trendLabel() {
    // Changes within ±1.2 count as stable.
    if (trend >= 1.2) return "↗ en hausse";
    if (trend <= -1.2) return "↘ en baisse";
    return "→ stable";
  }
}
