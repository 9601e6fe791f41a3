/*
 * Downloads an hourly wind forecast for eight fixed points in one Open-Meteo request using the
 * MeteoSwiss ICON-CH1 model, and turns the JSON array of per-point answers into alert windows and
 * per-spot chart series. Answers are matched to LOCATIONS purely by array index, so the coordinate
 * order in API_URL and the order of LOCATIONS must stay aligned. fetchOverview drives the flow:
 * readLocations downloads, bestTomorrow picks tomorrow's strongest window per spot, and parseHours
 * and windowsForDays build each point's hours and daily windows. Windows come from bestWindow,
 * which gathers runs of consecutive usable hours and hands them to bestSlice.
 */
package com.weldalin.alertewingleman;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeteoSwissForecastRepository {
    /**
     * Eight latitude/longitude pairs yield eight answers in the same order, with wind in knots and
     * times as local Zurich wall-clock strings; six days are requested but the overview only uses
     * today plus four.
     */
    private static final String API_URL = "https://api.open-meteo.com/v1/forecast"
            + "?latitude=46.2440,46.2653,46.2140,46.3615,46.182953,45.94423,45.918949,45.9163"
            + "&longitude=6.1450,6.1524,6.1490,6.3050,7.026747,6.63162,6.648003,6.7060"
            + "&hourly=wind_speed_10m,wind_direction_10m,wind_gusts_10m,temperature_2m,precipitation"
            + "&models=meteoswiss_icon_ch1"
            + "&wind_speed_unit=kn"
            + "&timezone=Europe%2FZurich"
            + "&forecast_days=6";
    /**
     * Must match the timezone query parameter so that "now" lines up with the naive local
     * timestamps in the answer.
     */
    private static final ZoneId LOCAL_ZONE = ZoneId.of("Europe/Zurich");

    /**
     * One entry per coordinate pair, in API order; several entries share a spotId and are grouped
     * into one spot, and the SALLANCHES entry has a null liveStationId.
     */
    private static final ForecastLocation[] LOCATIONS = new ForecastLocation[] {
            new ForecastLocation("leman", "Petit-Lac Léman", "VENGERON", "vengeron", "vengeron"),
            new ForecastLocation("leman", "Petit-Lac Léman", "CREUX-DE-GENTHOD", "genthod", "genthod"),
            new ForecastLocation("leman", "Petit-Lac Léman", "TROPICAL / SNG", "tropical", "tropical"),
            new ForecastLocation("leman", "Petit-Lac Léman", "NERNIER", "nernier", "nernier"),
            new ForecastLocation("martigny", "Martigny / vallée du Rhône", "EVI — Evionnaz", "evionnaz", "evionnaz"),
            new ForecastLocation("passy_ilettes", "Passy / Îlettes", "SALLANCHES", "forecast_sallanches", null),
            new ForecastLocation("passy_ilettes", "Passy / Îlettes", "LEPIGNY — Pioupiou 213", "lepigny", "lepigny"),
            new ForecastLocation("passy_ilettes", "Passy / Îlettes", "BATISTOCK", "passy", "passy")
    };

    /**
     * Runs the whole overview, download included, and keeps only tomorrow's best windows,
     * strongest first.
     */
    public List<ForecastWindow> fetchTomorrow(SharedPreferences preferences, double minAverageWindKnots) throws IOException {
        return fetchOverview(preferences, minAverageWindKnots).bestWindows;
    }

    public ForecastOverview fetchOverview(SharedPreferences preferences, double minAverageWindKnots) throws IOException {
        JSONArray responses = readLocations();
        LocalDateTime now = LocalDateTime.now(LOCAL_ZONE);
        LocalDate today = now.toLocalDate();
        // The hour range is [today 00:00, today+5 00:00), so a complete answer gives 120 hours per
        // point.
        LocalDate lastForecastDay = today.plusDays(4);
        LocalDateTime firstHour = today.atStartOfDay();
        LocalDateTime lastHour = lastForecastDay.plusDays(1).atStartOfDay();
        // Tomorrow's windows are computed from the same responses but without the hours-empty
        // filter below, so a point can give a best window yet no series.
        List<ForecastWindow> bestWindows = bestTomorrow(responses, preferences, minAverageWindKnots, today.plusDays(1));

        List<CandidateSeries> candidates = new ArrayList<>();
        // Math.min keeps the loop in range if the API returns fewer answers than there are
        // LOCATIONS.
        int count = Math.min(responses.length(), LOCATIONS.length);
        for (int index = 0; index < count; index++) {
            ForecastLocation location = LOCATIONS[index];
            // Points for which Stations.isForecastPointEnabled returns false contribute neither
            // hours nor daily windows.
            if (!Stations.isForecastPointEnabled(preferences, location.stationId)) {
                continue;
            }
            JSONObject response = responses.optJSONObject(index);
            List<ForecastHour> hours = response == null
                    ? new ArrayList<>()
                    : parseHours(response.optJSONObject("hourly"), firstHour, lastHour);
            // A point with no readable hours in range is dropped entirely, even though
            // windowsForDays might have found windows for it.
            if (hours.isEmpty()) {
                continue;
            }
            // windowsForDays rescans the full hourly block once for each of the five days.
            Map<LocalDate, ForecastWindow> dailyWindows = windowsForDays(
                    response == null ? null : response.optJSONObject("hourly"),
                    location,
                    today,
                    lastForecastDay,
                    minAverageWindKnots);
            candidates.add(new CandidateSeries(location, hours, dailyWindows));
        }
        Map<String, Map<LocalDate, ForecastWindow>> bestWindowsBySpotAndDay =
                bestWindowsBySpotAndDay(candidates, today, lastForecastDay);

        List<ForecastSeries> series = new ArrayList<>();
        // The order of Stations.SPOT_IDS sets the series order; spots whose points were all
        // dropped produce no series.
        for (String spotId : Stations.SPOT_IDS) {
            ForecastWindow best = windowFor(bestWindows, spotId);
            CandidateSeries chosen = chooseSeries(candidates, spotId, best);
            if (chosen == null) {
                continue;
            }
            series.add(new ForecastSeries(
                    chosen.location.spotId,
                    chosen.location.spotName,
                    chosen.location.stationId,
                    chosen.location.liveStationId,
                    chosen.location.locationName,
                    chosen.hours,
                    best,
                    chosen.dailyWindows));
            // After the chosen point, the spot's other points follow in LOCATIONS order, all
            // carrying the same best window.
            for (CandidateSeries extra : candidates) {
                if (!extra.location.spotId.equals(spotId) || extra == chosen) {
                    continue;
                }
                series.add(new ForecastSeries(
                        extra.location.spotId,
                        extra.location.spotName,
                        extra.location.stationId,
                        extra.location.liveStationId,
                        extra.location.locationName,
                        extra.hours,
                        best,
                        extra.dailyWindows));
            }
        }
        return new ForecastOverview(now, series, bestWindows, bestWindowsBySpotAndDay);
    }

    /**
     * JSON failures become IOException so callers handle one failure type; new JSONArray also
     * throws if the body is a JSON object instead of an array, and an empty array is rejected too.
     */
    private JSONArray readLocations() throws IOException {
        try {
            String body = download(API_URL);
            JSONArray array = new JSONArray(body);
            if (array.length() == 0) {
                throw new IOException("Prévision MétéoSuisse vide");
            }
            return array;
        } catch (JSONException exception) {
            throw new IOException("Prévision MétéoSuisse illisible", exception);
        }
    }

    /**
     * Keeps, per spot, the strictly highest average among its enabled points, so on a tie the
     * earlier point in LOCATIONS wins; the result has at most one window per spot.
     */
    private static List<ForecastWindow> bestTomorrow(JSONArray responses, SharedPreferences preferences,
            double minAverageWindKnots, LocalDate tomorrow) {
        Map<String, ForecastWindow> bestBySpot = new LinkedHashMap<>();
        int count = Math.min(responses.length(), LOCATIONS.length);
        for (int index = 0; index < count; index++) {
            ForecastLocation location = LOCATIONS[index];
            if (!Stations.isForecastPointEnabled(preferences, location.stationId)) {
                continue;
            }
            JSONObject response = responses.optJSONObject(index);
            ForecastWindow candidate = response == null ? null : bestWindow(response.optJSONObject("hourly"), location,
                    tomorrow, minAverageWindKnots);
            ForecastWindow current = bestBySpot.get(location.spotId);
            if (candidate != null && (current == null || candidate.averageWind > current.averageWind)) {
                bestBySpot.put(location.spotId, candidate);
            }
        }
        List<ForecastWindow> windows = new ArrayList<>(bestBySpot.values());
        // List.sort is stable, so spots with equal averages keep their first-seen order after the
        // descending sort.
        windows.sort(Comparator.comparingDouble((ForecastWindow window) -> window.averageWind).reversed());
        return windows;
    }

    /**
     * Keeps only hours in [firstHour, lastHour); the TreeMap sorts them by time, and a repeated
     * timestamp keeps the last value read.
     */
    private static List<ForecastHour> parseHours(JSONObject hourly, LocalDateTime firstHour, LocalDateTime lastHour) {
        if (hourly == null) {
            return new ArrayList<>();
        }
        // Any missing value array just makes that field NaN through arrayNumber; only a missing
        // time array yields no hours.
        JSONArray times = hourly.optJSONArray("time");
        JSONArray wind = hourly.optJSONArray("wind_speed_10m");
        JSONArray direction = hourly.optJSONArray("wind_direction_10m");
        JSONArray gust = hourly.optJSONArray("wind_gusts_10m");
        JSONArray temperature = hourly.optJSONArray("temperature_2m");
        JSONArray precipitation = hourly.optJSONArray("precipitation");
        if (times == null) {
            return new ArrayList<>();
        }
        TreeMap<LocalDateTime, ForecastHour> hours = new TreeMap<>();
        for (int index = 0; index < times.length(); index++) {
            try {
                // Parsing expects ISO local date-time text without an offset; a
                // DateTimeParseException is a RuntimeException and skips that hour.
                LocalDateTime time = LocalDateTime.parse(times.getString(index));
                if (time.isBefore(firstHour) || !time.isBefore(lastHour)) {
                    continue;
                }
                hours.put(time, new ForecastHour(
                        time,
                        arrayNumber(wind, index),
                        arrayNumber(gust, index),
                        arrayNumber(direction, index),
                        arrayNumber(temperature, index),
                        arrayNumber(precipitation, index)));
            } catch (JSONException | RuntimeException ignored) {
                // Les heures illisibles sont ignorées.
            }
        }
        return new ArrayList<>(hours.values());
    }

    /**
     * Walks every hour of the answer in order, building runs of consecutive usable hours on the
     * given day; each run, once broken, goes to bestSlice, and the strongest slice across runs is
     * returned, or null if no run reaches two hours.
     */
    private static ForecastWindow bestWindow(JSONObject hourly, ForecastLocation location, LocalDate day,
            double minAverageWindKnots) {
        if (hourly == null) {
            return null;
        }
        JSONArray times = hourly.optJSONArray("time");
        JSONArray wind = hourly.optJSONArray("wind_speed_10m");
        JSONArray direction = hourly.optJSONArray("wind_direction_10m");
        JSONArray gust = hourly.optJSONArray("wind_gusts_10m");
        JSONArray temperature = hourly.optJSONArray("temperature_2m");
        JSONArray precipitation = hourly.optJSONArray("precipitation");
        if (times == null) {
            return null;
        }

        ForecastWindow best = null;
        List<ForecastHour> current = new ArrayList<>();
        for (int index = 0; index < times.length(); index++) {
            try {
                LocalDateTime time = LocalDateTime.parse(times.getString(index));
                ForecastHour hour = new ForecastHour(
                        time,
                        arrayNumber(wind, index),
                        arrayNumber(gust, index),
                        arrayNumber(direction, index),
                        arrayNumber(temperature, index),
                        arrayNumber(precipitation, index));
                // Usable means on the day, between 07:00 and 19:00 inclusive, accepted by
                // isUsableForAlert, and wind at least the minimum; a NaN wind fails the last
                // comparison.
                boolean usable = time.toLocalDate().equals(day)
                        && time.getHour() >= 7
                        && time.getHour() <= 19
                        && hour.isUsableForAlert()
                        && hour.wind >= minAverageWindKnots;
                // Continuity is judged against the last hour kept in the run, so a gap in the
                // timestamps, e.g. 11:00 then 13:00, splits the run.
                boolean continuous = current.isEmpty() ||
                        Duration.between(current.get(current.size() - 1).time, time).equals(Duration.ofHours(1));
                if (usable && continuous) {
                    current.add(hour);
                } else {
                    // A usable but non-continuous hour closes the old run and starts a new one; an
                    // unusable hour just closes it, e.g. usable 10:00–12:00 then unusable 13:00
                    // scores the run 10:00–12:00.
                    best = stronger(best, bestSlice(current, location));
                    current.clear();
                    if (usable) {
                        current.add(hour);
                    }
                }
            } catch (JSONException | RuntimeException ignored) {
                // Une heure illisible clôt la fenêtre en cours.
                best = stronger(best, bestSlice(current, location));
                // The run is cleared after scoring so later hours cannot join across the
                // unreadable one.
                current.clear();
            }
        }
        // Scores a run that reaches the end of the array, since no unusable hour closed it inside
        // the loop.
        return stronger(best, bestSlice(current, location));
    }

    /**
     * Days without a window are simply absent from the map, never mapped to null; the
     * LinkedHashMap keeps day order.
     */
    private static Map<LocalDate, ForecastWindow> windowsForDays(JSONObject hourly, ForecastLocation location,
            LocalDate firstDay, LocalDate lastDay, double minAverageWindKnots) {
        Map<LocalDate, ForecastWindow> result = new LinkedHashMap<>();
        for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
            ForecastWindow window = bestWindow(hourly, location, day, minAverageWindKnots);
            if (window != null) {
                result.put(day, window);
            }
        }
        return result;
    }

    /**
     * Merges a spot's points day by day, keeping the strictly higher average, so ties favour the
     * earlier point; a spot whose points have no windows still gets an empty map.
     */
    private static Map<String, Map<LocalDate, ForecastWindow>> bestWindowsBySpotAndDay(List<CandidateSeries> candidates,
            LocalDate firstDay, LocalDate lastDay) {
        Map<String, Map<LocalDate, ForecastWindow>> result = new LinkedHashMap<>();
        for (CandidateSeries candidate : candidates) {
            Map<LocalDate, ForecastWindow> byDay = result.get(candidate.location.spotId);
            if (byDay == null) {
                byDay = new LinkedHashMap<>();
                result.put(candidate.location.spotId, byDay);
            }
            for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
                ForecastWindow current = byDay.get(day);
                ForecastWindow candidateWindow = candidate.dailyWindows.get(day);
                if (candidateWindow != null && (current == null || candidateWindow.averageWind > current.averageWind)) {
                    byDay.put(day, candidateWindow);
                }
            }
        }
        return result;
    }

    /**
     * Slides a window of min(4, size) hours one step at a time and keeps the slice with the
     * highest average, earliest on a tie: a 6-hour run gives three 4-hour slices starting at
     * offsets 0, 1 and 2, while a 3-hour run gives a single 3-hour slice.
     */
    private static ForecastWindow bestSlice(List<ForecastHour> hours, ForecastLocation location) {
        // One-hour runs never make a window.
        if (hours.size() < 2) {
            return null;
        }
        ForecastWindow best = null;
        int maxLength = Math.min(4, hours.size());
        for (int start = 0; start + maxLength <= hours.size(); start++) {
            double average = 0;
            // Peak and gust start at 0, so they report the largest value in the slice.
            double peak = 0;
            double gust = 0;
            double vectorU = 0;
            double vectorV = 0;
            for (int index = start; index < start + maxLength; index++) {
                ForecastHour hour = hours.get(index);
                average += hour.wind;
                peak = Math.max(peak, hour.wind);
                gust = Math.max(gust, hour.gust);
                // Direction is averaged as a wind-weighted vector, so 350° and 10° at equal speed
                // sum to U > 0, V = 0 and give 0° rather than a plain mean of 180°.
                double radians = Math.toRadians(hour.directionDegrees);
                vectorU += Math.cos(radians) * hour.wind;
                vectorV += Math.sin(radians) * hour.wind;
            }
            average /= maxLength;
            double directionDegrees = Math.toDegrees(Math.atan2(vectorV, vectorU));
            // atan2 returns (-180, 180]; this maps it into [0, 360) for compass(), e.g. -90
            // becomes 270.
            if (directionDegrees < 0) directionDegrees += 360;
            best = stronger(best, new ForecastWindow(
                    location.spotId,
                    location.spotName,
                    location.locationName,
                    hours.get(start).time,
                    hours.get(start + maxLength - 1).time.plusHours(1),
                    average,
                    peak,
                    gust,
                    directionDegrees));
        }
        return best;
    }

    /**
     * A point whose locationName matches the spot's best window wins outright; otherwise the
     * highest seriesScore wins, the first point on a tie, and null is returned when the spot has
     * no candidates.
     */
    private static CandidateSeries chooseSeries(List<CandidateSeries> list, String spotId, ForecastWindow best) {
        CandidateSeries chosen = null;
        double chosenScore = Double.NEGATIVE_INFINITY;
        for (CandidateSeries candidate : list) {
            if (!candidate.location.spotId.equals(spotId)) {
                continue;
            }
            if (best != null && best.locationName.equals(candidate.location.locationName)) {
                return candidate;
            }
            double score = seriesScore(candidate.hours);
            if (chosen == null || score > chosenScore) {
                chosen = candidate;
                chosenScore = score;
            }
        }
        return chosen;
    }

    /**
     * Averages wind over hours 08:00 to 19:59 that have wind; if there are none, it averages every
     * hour with wind, and with none at all it returns negative infinity, which chooseSeries still
     * accepts for its first candidate.
     */
    private static double seriesScore(List<ForecastHour> hours) {
        double total = 0;
        int count = 0;
        for (ForecastHour hour : hours) {
            if (!hour.hasWind() || hour.time.getHour() < 8 || hour.time.getHour() >= 20) {
                continue;
            }
            total += hour.wind;
            count++;
        }
        if (count > 0) {
            return total / count;
        }
        // Reaching here means count is 0, so total is also 0 and the fallback starts clean.
        for (ForecastHour hour : hours) {
            if (hour.hasWind()) {
                total += hour.wind;
                count++;
            }
        }
        return count == 0 ? Double.NEGATIVE_INFINITY : total / count;
    }

    /**
     * bestWindows holds at most one window per spot, so the first match is the only one.
     */
    private static ForecastWindow windowFor(List<ForecastWindow> windows, String spotId) {
        for (ForecastWindow window : windows) {
            if (window.spotId.equals(spotId)) {
                return window;
            }
        }
        return null;
    }

    /**
     * Returns NaN for a missing array, an index past its end, a JSON null, or a value optDouble
     * cannot read as a number.
     */
    private static double arrayNumber(JSONArray values, int index) {
        if (values == null || index >= values.length() || values.isNull(index)) {
            return Double.NaN;
        }
        return values.optDouble(index, Double.NaN);
    }

    /**
     * Either side may be null; on equal averages the current window is kept, which is why earlier
     * slices and runs win ties.
     */
    private static ForecastWindow stronger(ForecastWindow current, ForecastWindow candidate) {
        if (current == null) {
            return candidate;
        }
        if (candidate == null) {
            return current;
        }
        return candidate.averageWind > current.averageWind ? candidate : current;
    }

    /**
     * Connect and read timeouts are 12 and 18 seconds; a status outside 2xx raises an IOException
     * carrying the code, and the connection is disconnected on every path.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setRequestProperty("User-Agent", "AlerteWingLeman/1.16 Android");
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(true);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(String.format(Locale.FRANCE, "Réponse prévision HTTP %d", code));
            }
            StringBuilder builder = new StringBuilder(64_000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings and this re-adds a '\n' after each line, which
                    // JSON parsing ignores.
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * stationId is the key passed to Stations.isForecastPointEnabled, and liveStationId may be
     * null.
     */
    private static final class ForecastLocation {
        final String spotId;
        final String spotName;
        final String locationName;
        final String stationId;
        final String liveStationId;

        ForecastLocation(String spotId, String spotName, String locationName, String stationId,
                String liveStationId) {
            this.spotId = spotId;
            this.spotName = spotName;
            this.locationName = locationName;
            this.stationId = stationId;
            this.liveStationId = liveStationId;
        }
    }

    /**
     * One enabled point with its parsed hours and the daily windows found in them; fetchOverview
     * groups these by location spotId.
     */
    private static final class CandidateSeries {
        final ForecastLocation location;
        final List<ForecastHour> hours;
        final Map<LocalDate, ForecastWindow> dailyWindows;

        CandidateSeries(ForecastLocation location, List<ForecastHour> hours,
                Map<LocalDate, ForecastWindow> dailyWindows) {
            this.location = location;
            this.hours = hours;
            this.dailyWindows = dailyWindows;
        }
    }
}
