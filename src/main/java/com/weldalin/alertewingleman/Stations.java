/*
 * Holds the ids of stations, forecast points and spots, and the preference keys that switch
 * stations on or off. It maps each station to its spot, display name and coordinates. A station
 * whose key is absent counts as enabled, and the three forecast points have no switch of their own
 * but follow the Passy station's switch.
 */
package com.weldalin.alertewingleman;

import android.content.SharedPreferences;

public final class Stations {
    public static final String GENTHOD = "genthod";
    public static final String VENGERON = "vengeron";
    public static final String TROPICAL = "tropical";
    public static final String NERNIER = "nernier";
    public static final String PASSY = "passy";
    public static final String EVIONNAZ = "evionnaz";
    public static final String LEPIGNY = "lepigny";
    public static final String FORECAST_SALLANCHES = "forecast_sallanches";
    public static final String FORECAST_PASSY_LAKE = "model_lac_de_passy";
    public static final String FORECAST_ILETTES_LAKES = "model_lacs_des_ilettes";
    public static final String SPOT_LEMAN = "leman";
    public static final String SPOT_PASSY_ILETTES = "passy_ilettes";
    public static final String SPOT_MARTIGNY = "martigny";
    /**
     * Order here is Léman, Martigny, Passy/Îlettes, not the order of StationMapView's zone codes.
     */
    public static final String[] SPOT_IDS = {SPOT_LEMAN, SPOT_MARTIGNY, SPOT_PASSY_ILETTES};

    public static final String PREF_GENTHOD = "station_genthod_enabled";
    public static final String PREF_VENGERON = "station_vengeron_enabled";
    public static final String PREF_TROPICAL = "station_tropical_enabled";
    public static final String PREF_NERNIER = "station_nernier_enabled";
    public static final String PREF_PASSY = "station_passy_enabled";
    public static final String PREF_EVIONNAZ = "station_evionnaz_enabled";
    public static final String PREF_LEPIGNY = "station_lepigny_enabled";

    public static final class Location {
        public final String stationId;
        public final String name;
        public final double latitude;
        public final double longitude;

        Location(String stationId, String name, double latitude, double longitude) {
            this.stationId = stationId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Names match StationMapView's marker titles; coordinates are decimal degrees. Forecast ids
     * have no entry, so displayName returns them unchanged.
     */
    public static final Location[] LOCATIONS = {
            new Location(VENGERON, "VENGERON", 46.244, 6.145),
            new Location(GENTHOD, "CREUX-DE-GENTHOD", 46.2653, 6.1524),
            new Location(TROPICAL, "TROPICAL / SNG", 46.214, 6.149),
            new Location(NERNIER, "NERNIER", 46.3615, 6.305),
            new Location(EVIONNAZ, "EVI — Evionnaz", 46.182953, 7.026747),
            new Location(PASSY, "BATISTOCK", 45.9163, 6.706),
            new Location(LEPIGNY, "LEPIGNY — Pioupiou 213", 45.918949, 6.648003)
    };

    private Stations() { }

    public static boolean isEnabled(SharedPreferences preferences, String stationId) {
        // Any id without its own case, Vengeron or unknown, reads the Vengeron key; a null id
        // makes the String switch throw NullPointerException.
        switch (stationId) {
            case GENTHOD:
                return preferences.getBoolean(PREF_GENTHOD, true);
            case TROPICAL:
                return preferences.getBoolean(PREF_TROPICAL, true);
            case NERNIER:
                return preferences.getBoolean(PREF_NERNIER, true);
            case EVIONNAZ:
                return preferences.getBoolean(PREF_EVIONNAZ, true);
            case PASSY:
                return preferences.getBoolean(PREF_PASSY, true);
            case LEPIGNY:
                return preferences.getBoolean(PREF_LEPIGNY, true);
            default:
                return preferences.getBoolean(PREF_VENGERON, true);
        }
    }

    public static boolean isForecastPointEnabled(SharedPreferences preferences, String stationId) {
        // All three forecast points follow the Passy switch; any other id goes through isEnabled.
        if (FORECAST_SALLANCHES.equals(stationId)
                || FORECAST_PASSY_LAKE.equals(stationId)
                || FORECAST_ILETTES_LAKES.equals(stationId)) {
            return isEnabled(preferences, PASSY);
        }
        return isEnabled(preferences, stationId);
    }

    public static String spotForStation(String stationId) {
        // Comparisons start from the constant, so a null or unknown id maps to the Léman spot.
        if (EVIONNAZ.equals(stationId)) return SPOT_MARTIGNY;
        if (PASSY.equals(stationId) || LEPIGNY.equals(stationId)) return SPOT_PASSY_ILETTES;
        return SPOT_LEMAN;
    }

    public static String spotName(String spotId) {
        if (SPOT_MARTIGNY.equals(spotId)) return "Martigny / vallée du Rhône";
        if (SPOT_PASSY_ILETTES.equals(spotId)) return "Passy / Îlettes";
        return "Petit-Lac Léman";
    }

    public static String displayName(String stationId) {
        // Linear search; an unknown id is returned as it is.
        for (Location location : LOCATIONS) {
            if (location.stationId.equals(stationId)) return location.name;
        }
        return stationId;
    }

    public static boolean hasEnabledStation(SharedPreferences preferences, String spotId) {
        // A spot counts as enabled if any of its stations is enabled; an unknown spot id is
        // treated as Léman.
        if (SPOT_MARTIGNY.equals(spotId)) {
            return isEnabled(preferences, EVIONNAZ);
        }
        if (SPOT_PASSY_ILETTES.equals(spotId)) {
            return isEnabled(preferences, PASSY) || isEnabled(preferences, LEPIGNY);
        }
        return isEnabled(preferences, VENGERON) || isEnabled(preferences, GENTHOD)
                || isEnabled(preferences, TROPICAL) || isEnabled(preferences, NERNIER);
    }
}
