/*
 * Turns wind readings into an alert level with display texts. evaluate on one snapshot applies the
 * thresholds. evaluateForSpot first uses the stations the report confirms for a spot, and
 * otherwise applies that rule to the spot's strongest snapshot. evaluate on a report scores every
 * spot with an enabled station and keeps the highest-ranked one.
 */
package com.weldalin.alertewingleman;

import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

/** Décide du niveau d’alerte à partir de la moyenne et de la tendance du vent. */
public final class AlertDecision {
    public enum Level { CALM, WATCH, READY, UNAVAILABLE }

    public final Level level;
    public final String emoji;
    public final String title;
    public final String subtitle;

    private AlertDecision(Level level, String emoji, String title, String subtitle) {
        this.level = level;
        this.emoji = emoji;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * READY needs average30 at or above the minimum; WATCH needs it within 2 knots below the
     * minimum, or a rising wind.
     */
    public static AlertDecision evaluate(WindSnapshot snapshot, double minimumKnots) {
        if (snapshot == null || snapshot.stale) {
            return new AlertDecision(Level.UNAVAILABLE, "📡",
                    "STATION INDISPONIBLE", "Les mesures ne sont pas assez récentes");
        }
        if (snapshot.average30 >= minimumKnots) {
            return new AlertDecision(Level.READY, "🚨", "YA DU VENT ! FONCE !",
                    "Le vent est établi depuis plusieurs mesures");
        }
        // Rising means a trend of at least 1.2 with the latest reading no more than 2.5 below the
        // minimum. With a minimum of 15, average30 of 12, trend of 1.5 and latest of 12.6 give
        // WATCH, while average30 of 13.5 is enough on its own.
        boolean rising = snapshot.trend >= 1.2 && snapshot.latestWind >= minimumKnots - 2.5;
        if (snapshot.average30 >= minimumKnots - 2 || rising) {
            return new AlertDecision(Level.WATCH, "👀", "PRÉPARE LE MATOS",
                    "Ça approche et la tendance est surveillée");
        }
        return new AlertDecision(Level.CALM, "🌊", "PAS ENCORE…",
                "Le fond de vent est encore trop faible");
    }

    public static AlertDecision evaluate(WindReport report, SharedPreferences preferences,
                                         double minimumKnots) {
        if (report == null || report.isEmpty()) {
            return new AlertDecision(Level.UNAVAILABLE, "📡", "BALISES INDISPONIBLES",
                    "Réessaie dans quelques minutes");
        }
        AlertDecision bestDecision = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String spot : Stations.SPOT_IDS) {
            if (!Stations.hasEnabledStation(preferences, spot)) continue;
            AlertDecision decision = evaluateForSpot(report, preferences, minimumKnots, spot);
            WindSnapshot strongest = report.strongest(preferences, spot);
            double wind = strongest == null ? 0 : strongest.average30;
            // Multiplying the rank by 1000 lets the level dominate while wind breaks ties: READY
            // at 12 knots scores 3012 and beats WATCH at 25 knots, which scores 2025.
            double score = levelRank(decision.level) * 1000 + wind;
            // The comparison is strict, so on equal scores the first spot in SPOT_IDS order is
            // kept.
            if (bestDecision == null || score > bestScore) {
                bestDecision = decision; bestScore = score;
            }
        }
        return bestDecision == null ? new AlertDecision(Level.UNAVAILABLE, "📡",
                "BALISES INDISPONIBLES", "Aucune balise n'est activée") : bestDecision;
    }

    public static AlertDecision evaluateForSpot(WindReport report, SharedPreferences preferences,
                                                 double minimumKnots, String spot) {
        String spotName = Stations.spotName(spot);
        boolean kmh = WindUnits.isKmh(preferences);
        if (report == null) {
            return new AlertDecision(Level.UNAVAILABLE, "📡", spotName.toUpperCase(Locale.FRANCE),
                    "Mesures momentanément indisponibles");
        }
        // With two or more confirmed stations, the first two in the list are named; a single
        // confirmed station reports its own average.
        List<WindSnapshot> confirmed = report.ready(preferences, minimumKnots, spot);
        if (confirmed.size() >= 2) {
            return new AlertDecision(Level.READY, "🚨", "VENT CONFIRMÉ — FONCE !",
                    spotName + " : " + confirmed.get(0).stationName + " + " + confirmed.get(1).stationName);
        }
        if (confirmed.size() == 1) {
            WindSnapshot s = confirmed.get(0);
            return new AlertDecision(Level.READY, "🚨", "YA DU VENT À " + spotName.toUpperCase(Locale.FRANCE) + " !",
                    String.format(Locale.FRANCE, "%s : moyenne %s", s.stationName, WindUnits.format(s.average30, kmh)));
        }
        WindSnapshot strongest = report.strongest(preferences, spot);
        if (strongest == null) {
            return new AlertDecision(Level.UNAVAILABLE, "📡", spotName.toUpperCase(Locale.FRANCE),
                    "Aucune mesure récente pour ce spot");
        }
        // Only a WATCH result from the single-snapshot rule is kept; every other level it returns
        // falls through to CALM.
        AlertDecision ordinary = evaluate(strongest, minimumKnots);
        if (ordinary.level == Level.WATCH) {
            return new AlertDecision(Level.WATCH, "👀", "PRÉPARE LE MATOS", String.format(Locale.FRANCE,
                    "%s approche : %s à %s", spotName, WindUnits.format(strongest.average30, kmh), strongest.stationName));
        }
        return new AlertDecision(Level.CALM, "🌊", "PAS ENCORE…", String.format(Locale.FRANCE,
                "%s : %s à %s", spotName, WindUnits.format(strongest.average30, kmh), strongest.stationName));
    }

    /**
     * UNAVAILABLE ranks 0, so a spot without usable data loses to any spot with a calm reading.
     */
    private static int levelRank(Level level) {
        switch (level) { case READY: return 3; case WATCH: return 2; case CALM: return 1; default: return 0; }
    }
}
