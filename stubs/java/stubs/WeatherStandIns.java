/*
 * Stand-ins for the weather services the app reads: the Vengeron charts (meteoplug), Windspots, MeteoSwiss's
 * EVI CSV, the FFVL Passy page (balisemeteo), Pioupiou 213 and the Open-Meteo forecast. Each answer is built
 * from the input's readings in the unit, time convention and layout of the service it replaces.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WeatherStandIns {
    private static final double KNOTS_TO_KMH = 1.852;
    private static final ZoneId ZURICH = ZoneId.of("Europe/Zurich");
    private static final String WIND_CHART = "9c949f999b8cefe2e4f9f0f8e28bdbdfc4ccdad2c7c9";
    private static final String WATER_CHART = "5959525a59481d19300712312a0611012b243e57071b00081e1e0b05";
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
    /** Forecast points by position: the model answers for the point nearest each requested coordinate. */
    private static final String[] POINT_IDS = {"vengeron", "genthod", "tropical", "nernier", "evionnaz",
            "forecast_sallanches", "lepigny", "passy"};
    private static final double[][] POINTS = {{46.2440, 6.1450}, {46.2653, 6.1524}, {46.2140, 6.1490},
            {46.3615, 6.3050}, {46.182953, 7.026747}, {45.94423, 6.63162}, {45.918949, 6.648003}, {45.9163, 6.7060}};

    private WeatherStandIns() { }

    /** One reading of the input: its time and mean, gust (knots) and direction (degrees). */
    private static final class Reading {
        final Instant time;
        final double mean;
        final double gust;
        final double direction;

        Reading(JSONArray values) {
            time = Instant.now().minus(values.optLong(0), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
            mean = values.optDouble(1);
            gust = values.optDouble(2);
            direction = values.optDouble(3);
        }
    }

    private static JSONObject entry(JSONObject input, String station) {
        JSONObject stations = input.optJSONObject("stations");
        return stations == null ? null : stations.optJSONObject(station);
    }

    /** The station's readings, oldest first, or null when the input leaves the station out. */
    private static List<Reading> readings(JSONObject input, String station) {
        JSONObject entry = entry(input, station);
        if (entry == null) return null;
        JSONArray rows = entry.optJSONArray("readings");
        List<Reading> result = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) result.add(new Reading(rows.optJSONArray(i)));
        result.sort((a, b) -> a.time.compareTo(b.time));
        return result;
    }

    private static double water(JSONObject input, String station) {
        JSONObject entry = entry(input, station);
        return entry == null ? Double.NaN : entry.optDouble("water");
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String chartDate(LocalDateTime time) {
        return String.format(Locale.ROOT, "new Date(%d,%d,%d,%d,%d)", time.getYear(), time.getMonthValue() - 1,
                time.getDayOfMonth(), time.getHour(), time.getMinute());
    }

    /** Vengeron's wind chart (knots) or water chart (°C), points in Zurich wall time with 0-based months. */
    static StandInServer.Reply meteoplug(Map<String, String> query, JSONObject input) {
        List<Reading> readings = readings(input, "vengeron");
        if (readings == null) return StandInServer.Reply.down("Meteoplug");
        double water = water(input, "vengeron");
        StringBuilder page = new StringBuilder("<html><script>var data = [");
        if (WIND_CHART.equals(query.get("draw"))) {
            for (Reading reading : readings) {
                page.append(String.format(Locale.ROOT, "{date: %s,v0:%s,v1:%s,v2:%s},",
                        chartDate(LocalDateTime.ofInstant(reading.time, ZURICH)),
                        number(reading.mean), number(reading.gust), number(reading.direction)));
            }
        } else if (WATER_CHART.equals(query.get("draw")) && !Double.isNaN(water)) {
            page.append(String.format(Locale.ROOT, "{date: %s,v0:%s,v1:%s},",
                    chartDate(LocalDateTime.now(ZURICH)), number(water), number(water)));
        } else {
            return new StandInServer.Reply(404, "text/plain", "Graphique inconnu");
        }
        return new StandInServer.Reply(200, "text/html", page.append("];</script></html>").toString());
    }

    /** A Windspots station: its series in km/h with epoch-second dates, and its water temperature. */
    static StandInServer.Reply windspots(Map<String, String> query, JSONObject input) throws Exception {
        String station = query.get("station");
        String id = "CHGE08".equals(station) ? "genthod" : "CHGE03".equals(station) ? "tropical"
                : "CHVD16".equals(station) ? "nernier" : null;
        List<Reading> readings = id == null ? null : readings(input, id);
        if (readings == null) return StandInServer.Reply.down("Windspots");
        JSONArray serie = new JSONArray();
        for (Reading reading : readings) {
            serie.put(new JSONObject().put("date", reading.time.getEpochSecond())
                    .put("speed", reading.mean * KNOTS_TO_KMH).put("gust", reading.gust * KNOTS_TO_KMH)
                    .put("direction", reading.direction));
        }
        JSONObject data = new JSONObject().put("windChart", new JSONObject().put("serie", serie));
        double water = water(input, id);
        if (!Double.isNaN(water)) data.put("water", water);
        return new StandInServer.Reply(200, "application/json", new JSONObject().put("stationData", data).toString());
    }

    /** MeteoSwiss's EVI file: ';' CSV in km/h with UTC timestamps. */
    static StandInServer.Reply meteoSwiss(String path, JSONObject input) {
        List<Reading> readings = readings(input, "evionnaz");
        if (!path.endsWith("/evi/ogd-smn_evi_t_now.csv") || readings == null) return StandInServer.Reply.down("MétéoSuisse");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT);
        // Rows carry only the two speed columns and the direction column, whereas the published
        // MeteoSwiss station file holds many more measured parameters in each row.
        StringBuilder csv = new StringBuilder("station_abbr;reference_timestamp;fu3010z0;fu3010z1;dkl010z0\n");
        for (Reading reading : readings) {
            csv.append("EVI;").append(LocalDateTime.ofInstant(reading.time, ZoneOffset.UTC).format(format))
                    .append(';').append(number(reading.mean * KNOTS_TO_KMH))
                    .append(';').append(number(reading.gust * KNOTS_TO_KMH))
                    .append(';').append(Math.round(reading.direction)).append('\n');
        }
        return new StandInServer.Reply(200, "text/csv", csv.toString());
    }

    /** The FFVL page of beacon 3710 (Passy): only its latest reading, in km/h and Zurich time. */
    static StandInServer.Reply ffvl(Map<String, String> query, JSONObject input) {
        List<Reading> readings = readings(input, "passy");
        if (!"3710".equals(query.get("idBalise")) || readings == null || readings.isEmpty()) {
            return StandInServer.Reply.down("Balise FFVL");
        }
        Reading latest = readings.get(readings.size() - 1);
        String compass = COMPASS[(int) Math.round(latest.direction / 45.0) % 8];
        String page = String.format(Locale.FRANCE, "<html><body><h1>Passy - Batistock</h1>"
                        + "<p>Relev&eacute; du %s</p>"
                        + "<p>Vent moyen</p><p>Direction : %s : %d&deg;</p><p>Vitesse : %.0f km/h</p>"
                        + "<p>Vent maxi</p><p>Direction : %s : %d&deg;</p><p>Vitesse : %.0f km/h</p></body></html>",
                LocalDateTime.ofInstant(latest.time, ZURICH).format(DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")),
                compass, Math.round(latest.direction), latest.mean * KNOTS_TO_KMH,
                compass, Math.round(latest.direction), latest.gust * KNOTS_TO_KMH);
        return new StandInServer.Reply(200, "text/html", page);
    }

    /** Pioupiou 213 (Lepigny): its latest measurement in km/h with an ISO-8601 date. */
    static StandInServer.Reply pioupiou(String path, JSONObject input) throws Exception {
        List<Reading> readings = readings(input, "lepigny");
        if (!"/v1/live/213".equals(path) || readings == null || readings.isEmpty()) {
            return StandInServer.Reply.down("Pioupiou");
        }
        Reading latest = readings.get(readings.size() - 1);
        JSONObject data = new JSONObject().put("id", 213)
                .put("measurements", new JSONObject().put("date", latest.time.toString())
                        .put("wind_speed_avg", latest.mean * KNOTS_TO_KMH)
                        .put("wind_speed_max", latest.gust * KNOTS_TO_KMH)
                        .put("wind_heading", latest.direction))
                .put("status", new JSONObject().put("state", "on"));
        return new StandInServer.Reply(200, "application/json", new JSONObject().put("data", data).toString());
    }

    /**
     * Open-Meteo: one object a requested point, hourly from today 00:00 in the requested zone. The input's
     * "forecast" gives, per point, [day offset, hour, wind, gust, direction] (knots); other hours are calm.
     */
    static StandInServer.Reply openMeteo(Map<String, String> query, JSONObject input) throws Exception {
        JSONObject forecast = input.optJSONObject("forecast");
        if (forecast == null || !query.containsKey("latitude")) return StandInServer.Reply.down("Open-Meteo");
        String[] latitudes = query.get("latitude").split(",");
        String[] longitudes = query.get("longitude").split(",");
        // The zone name goes straight to ZoneId.of, so a timezone of "auto" ends in a 500 answer
        // here, whereas Open-Meteo accepts "auto" and takes the zone from the coordinates.
        ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "UTC"));
        int days = Integer.parseInt(query.getOrDefault("forecast_days", "7"));
        LocalDateTime start = LocalDate.now(zone).atStartOfDay();
        JSONArray answer = new JSONArray();
        for (int p = 0; p < latitudes.length; p++) {
            String point = nearestPoint(Double.parseDouble(latitudes[p]), Double.parseDouble(longitudes[p]));
            JSONArray hours = forecast.optJSONArray(point);
            JSONArray time = new JSONArray(), wind = new JSONArray(), gust = new JSONArray(),
                    direction = new JSONArray(), missing = new JSONArray();
            for (int h = 0; h < days * 24; h++) {
                LocalDateTime hour = start.plusHours(h);
                JSONArray given = null;
                for (int i = 0; hours != null && i < hours.length(); i++) {
                    JSONArray row = hours.optJSONArray(i);
                    if (start.plusDays(row.optInt(0)).plusHours(row.optInt(1)).equals(hour)) given = row;
                }
                time.put(hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")));
                wind.put(given == null ? 0 : given.optDouble(2));
                gust.put(given == null ? 0 : given.optDouble(3));
                direction.put(given == null ? 0 : given.optDouble(4));
                // Every hour gets null for temperature_2m and precipitation, and any hour with no
                // row in the input is calm with 0 wind, gust and direction, whereas Open-Meteo
                // fills each hour with modelled values.
                missing.put(JSONObject.NULL);
            }
            // Each latitude and longitude is echoed back as the string from the request, whereas
            // Open-Meteo gives numbers for the grid cell it used.
            answer.put(new JSONObject().put("latitude", latitudes[p]).put("longitude", longitudes[p])
                    .put("hourly", new JSONObject().put("time", time).put("wind_speed_10m", wind)
                            .put("wind_gusts_10m", gust).put("wind_direction_10m", direction)
                            .put("temperature_2m", missing).put("precipitation", missing)));
        }
        // A request for a single coordinate still gets a one-element array here, unlike
        // Open-Meteo, which answers one coordinate with a bare object and sends a list only for
        // several.
        return new StandInServer.Reply(200, "application/json", answer.toString());
    }

    private static String nearestPoint(double latitude, double longitude) {
        int best = 0;
        for (int i = 1; i < POINTS.length; i++) {
            if (Math.hypot(POINTS[i][0] - latitude, POINTS[i][1] - longitude)
                    < Math.hypot(POINTS[best][0] - latitude, POINTS[best][1] - longitude)) best = i;
        }
        return POINT_IDS[best];
    }
}
