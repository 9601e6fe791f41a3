package com.weldalin.alertewingleman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStandIn;
import stubs.StandInServer;

/** Serves an input to the stand-ins, launches the app as the launcher does, and waits for its work. */
final class AppTestSupport {
    private AppTestSupport() { }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-ins' input file (format in README), built for one test. */
    static final class Input {
        final JSONObject root = new JSONObject();

        /** Readings every 5 minutes over the last 30 minutes, the newest now. */
        Input steady(String station, double mean, double gust, double direction) throws Exception {
            return readings(station, 0, mean, gust, direction);
        }

        /** The same, the newest reading minutesAgo old. */
        Input readings(String station, int minutesAgo, double mean, double gust, double direction) throws Exception {
            // Rows run oldest first, each holding minutes ago, mean, gust and direction;
            // minutesAgo 90 gives seven rows from 120 down to 90, so every reading is at least
            // that old.
            JSONArray rows = new JSONArray();
            for (int minutes = minutesAgo + 30; minutes >= minutesAgo; minutes -= 5) {
                rows.put(new JSONArray().put(minutes).put(mean).put(gust).put(direction));
            }
            // put replaces any readings added earlier for the same station in this input.
            station(station).put("readings", rows);
            return this;
        }

        Input water(String station, double celsius) throws Exception {
            station(station).put("water", celsius);
            return this;
        }

        /** Hours fromHour..toHour of the day at dayOffset with this wind; the forecast service answers. */
        Input forecast(String point, int dayOffset, int fromHour, int toHour, double wind, double gust,
                double direction) throws Exception {
            // Hours accumulate per point, so repeated calls for other days append to them; each
            // row is day offset, hour, wind, gust and direction, and hours 13 to 16 add four rows.
            JSONObject forecast = root.optJSONObject("forecast");
            if (forecast == null) root.put("forecast", forecast = new JSONObject());
            JSONArray hours = forecast.optJSONArray(point);
            if (hours == null) forecast.put(point, hours = new JSONArray());
            for (int hour = fromHour; hour <= toHour; hour++) {
                hours.put(new JSONArray().put(dayOffset).put(hour).put(wind).put(gust).put(direction));
            }
            return this;
        }

        Input calmForecast() throws Exception {
            // An empty forecast object makes the forecast service answer with no hours, whereas an
            // input without it leaves the forecast unavailable; has() keeps any points already
            // added.
            if (!root.has("forecast")) root.put("forecast", new JSONObject());
            return this;
        }

        Input update(String version, int versionCode, String apkUrl) throws Exception {
            root.put("update", new JSONObject().put("version", version).put("versionCode", versionCode)
                    .put("apkUrl", apkUrl).put("notes", ""));
            return this;
        }

        /**
         * Creates the stations object and the station entry on first use, so water and readings
         * for one station end up in the same entry.
         */
        private JSONObject station(String id) throws Exception {
            JSONObject stations = root.optJSONObject("stations");
            if (stations == null) root.put("stations", stations = new JSONObject());
            JSONObject station = stations.optJSONObject(id);
            if (station == null) stations.put(id, station = new JSONObject());
            return station;
        }

        /** Writes the file, points the stand-ins at it and makes sure they serve. */
        Input serve() throws Exception {
            File file = File.createTempFile("stand-in-input", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("stubs.input", file.getPath());
            AndroidKeyStoreStandIn.install();
            StandInServer.start();
            return this;
        }
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible; settle then waits
        // for the fetches begun there.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the activity's background tasks end and their results reach the screen. */
    static void settle(MainActivity activity) {
        try {
            ExecutorService executor = field(activity, "executor");
            // Each round idles the main looper, waits for an empty task submitted to the executor
            // and idles again, so work that passes between the executor and the main thread gets
            // three hand-offs; a shut-down executor is skipped because submit would reject the
            // task.
            for (int round = 0; round < 3; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!executor.isShutdown()) executor.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** Pulls the page down as a finger does, then waits for the refresh. */
    static void pullToRefresh(MainActivity activity, int swipeId) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(swipeId);
        // The listener that the app registered is read from the layout's private field and called
        // directly, as a completed pull gesture would call it.
        SwipeRefreshLayout.OnRefreshListener listener = field(swipe, "mListener");
        listener.onRefresh();
        settle(activity);
    }

    /**
     * Begins behind the licence check: sets the access state that the app reads (verified payload and
     * token, with its boot and anchor) to a payload of this type. No key is made; the licence stand-in
     * still refuses every exchange.
     */
    static void grant(String type) throws Exception {
        long now = System.currentTimeMillis();
        // The current time plus nanoTime makes each token distinct.
        String token = "granted-by-test-" + type + "-" + now + "-" + System.nanoTime();
        // A boot count of 1 matches the stored boot, and the anchor is the current elapsed time,
        // so the access appears recorded during this boot; commit stores the values before the app
        // reads them.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        app().getSharedPreferences("wing_access", Context.MODE_PRIVATE).edit().putString("token", token)
                .putInt("boot", 1).putLong("anchor", SystemClock.elapsedRealtime()).commit();
        // verifiedPayload and verifiedToken are static, hence set(null, …); the payload is valid
        // for one day (86,400,000 ms) and expires 28 days after now.
        Field payload = AccessManager.class.getDeclaredField("verifiedPayload");
        payload.setAccessible(true);
        payload.set(null, new JSONObject().put("v", 1).put("type", type).put("issuedAt", now)
                .put("validUntil", now + 86_400_000L).put("expiresAt", now + 28 * 86_400_000L));
        Field verified = AccessManager.class.getDeclaredField("verifiedToken");
        verified.setAccessible(true);
        verified.set(null, token);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // Idles first so that a dialog shown from a posted task exists before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper each time, then checks
        // the condition once more so that a timeout fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses; the value is
        // cast unchecked to whatever type the caller assigns.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
