/*
 * Checks the rules behind access grants, alert levels, stored wind history and saved snapshots
 * without any screen, feeding each one hand-made values and reading the result back. Access checks
 * reach AccessManager's verified payload by reflection and edit it in place, so each edit changes
 * the state the next call computes.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.app;
import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, case by case. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Returns the object held in AccessManager's static field, so a put on it changes what
     * AccessManager.state sees on its next call.
     */
    private static JSONObject grantedPayload() throws Exception {
        Field field = AccessManager.class.getDeclaredField("verifiedPayload");
        field.setAccessible(true);
        return (JSONObject) field.get(null);
    }

    private static WindSnapshot snapshot(double average, double latest, double trend, boolean stale) {
        return new WindSnapshot("genthod", "CREUX-DE-GENTHOD", average, average + 5, latest, 220, trend,
                Double.NaN, 6, LocalDateTime.now(), stale);
    }

    @Test
    public void accessFallsBackToFreeOutsideItsBootOrPeriodExceptForOwner() throws Exception {
        grant("BETA");
        assertEquals("Alerte Wing Pro — Bêta : 28 jours restants", AccessManager.state(app()).label());
        long expiresAt = grantedPayload().getLong("expiresAt");
        // An expiry equal to the issue time leaves a grant period of zero length, which must read
        // as FREE; the old expiry is restored right after.
        grantedPayload().put("expiresAt", grantedPayload().getLong("issuedAt"));
        assertEquals("FREE", AccessManager.state(app()).type);
        grantedPayload().put("expiresAt", expiresAt);
        assertTrue(AccessManager.isPro(app()));

        // With the boot count raised to 2 the Beta grant is expected to fall back to FREE, while
        // the Owner type set next stays permanent.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        assertEquals("FREE", AccessManager.state(app()).type);
        grantedPayload().put("type", "OWNER");
        assertEquals("Alerte Wing Pro — Propriétaire • permanent", AccessManager.state(app()).label());
    }

    @Test
    public void alertLevelFollowsAverageTrendAndFreshness() {
        // An average of 10.5 against a threshold of 10.5 already gives READY, and a stale snapshot
        // gives UNAVAILABLE even at 20; average 7 with latest 8 and trend 1.2 is WATCH, while 8
        // with latest 7.9 and trend 1.5 stays CALM.
        assertEquals(AlertDecision.Level.READY, AlertDecision.evaluate(snapshot(10.5, 10, 0, false), 10.5).level);
        assertEquals(AlertDecision.Level.WATCH, AlertDecision.evaluate(snapshot(7, 8, 1.2, false), 10.5).level);
        assertEquals(AlertDecision.Level.CALM, AlertDecision.evaluate(snapshot(8, 7.9, 1.5, false), 10.5).level);
        assertEquals(AlertDecision.Level.UNAVAILABLE, AlertDecision.evaluate(snapshot(20, 20, 0, true), 10.5).level);
    }

    @Test
    public void historyKeepsFiveHoursBeforeTheNewestPointAndNothingFarAhead() {
        long now = System.currentTimeMillis();
        List<WindHistoryPoint> points = Arrays.asList(new WindHistoryPoint(now - 6 * 3_600_000L, 5, 8),
                new WindHistoryPoint(now - 4 * 3_600_000L, 6, 9), new WindHistoryPoint(now + 3 * 3_600_000L, 7, 9),
                new WindHistoryPoint(now, 8, 12), new WindHistoryPoint(now - 60_000L, -1, 4));
        // Of five points given out of order, the one 6 h old, the one 3 h ahead and the one with a
        // negative first value are expected to go; the two left come back sorted by time.
        WindHistoryStore.merge(app(), "genthod", points);
        List<WindHistoryPoint> kept = WindHistoryStore.load(app(), "genthod");
        assertEquals(2, kept.size());
        assertEquals(now - 4 * 3_600_000L, kept.get(0).timestampMillis);
        assertEquals(now, kept.get(1).timestampMillis);
    }

    @Test
    public void savedSnapshotKeepsMissingWaterAndTurnsStaleWithAge() {
        // The snapshot is dated 50 minutes back, old enough that loading is expected to mark it
        // stale though it was saved with stale false.
        SnapshotStore.save(app(), new WindSnapshot("nernier", "NERNIER", 9, 13, 9.5, 40, 0.5, Double.NaN, 7,
                LocalDateTime.now().minusMinutes(50), false));
        WindSnapshot loaded = SnapshotStore.load(app(), "nernier", "NERNIER");
        assertTrue(Double.isNaN(loaded.waterTemperature));
        assertEquals(9.5, loaded.latestWind, 0);
        assertTrue(loaded.stale);
    }
}
