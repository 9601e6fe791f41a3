/*
 * Converts wind speeds between knots, the unit used internally, and km/h for display; the
 * display_kmh preference picks the unit and defaults to knots.
 */
package com.weldalin.alertewingleman;

import android.content.SharedPreferences;

import java.util.Locale;

final class WindUnits {
  static final String PREF_DISPLAY_KMH = "display_kmh";
  private static final double KNOTS_TO_KMH = 1.852d;

  private WindUnits() {
  }

  static boolean isKmh(SharedPreferences preferences) {
    return preferences.getBoolean(PREF_DISPLAY_KMH, false);
  }

  static String label(boolean kmh) {
    return kmh ? "km/h" : "kt";
  }

  static String format(double knots, boolean kmh) {
    return String.format(Locale.FRANCE, "%.1f %s", fromKnots(knots, kmh), label(kmh));
  }

  static double fromKnots(double knots, boolean kmh) {
    // For example, 10 kt becomes 18.52 km/h, which format shows as "18,5 km/h" with the French
    // decimal comma.
    return kmh ? knots * KNOTS_TO_KMH : knots;
  }

  static double toKnots(double value, boolean kmh) {
    return kmh ? value / KNOTS_TO_KMH : value;
  }
}
