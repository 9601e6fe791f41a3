/*
 * Tests background monitoring by running WindJobService directly, with the device's default zone
 * shifted so the local hour is the one each case needs. Scheduling depends on Pro access and the
 * monitoring preference. A run posts a live-wind alert or a next-day forecast alert once, and a
 * second run under the same conditions posts nothing. The zone is saved when the test instance is
 * created and restored after each test.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.app;
import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Background monitoring and its notifications, on a device whose clock shows the hour each case needs. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreTheDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** Puts the device in the zone where it is now this hour, so the job's hour rules apply. */
    private static void deviceHour(int hour) {
        // floorMod gives an offset from 0 to 23, and values above 14 wrap to negative so the
        // offset stays in ZoneOffset's range. For hour 22 at 10 UTC the offset is +12; for hour 12
        // at 20 UTC it is 16, which becomes −8.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
    }

    /**
     * Returns false when the job declines to start; otherwise it waits until the job has finished
     * its background work.
     */
    private static boolean runJob() throws Exception {
        WindJobService service = Robolectric.setupService(WindJobService.class);
        if (!service.onStartJob(null)) return false;
        AppTestSupport.waitFor(shadowOf(service)::getIsJobFinished);
        return true;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static JobInfo windJob() {
        return app().getSystemService(JobScheduler.class).getPendingJob(WindMonitor.JOB_ID);
    }

    @Test
    public void windJobIsScheduledOnlyForProWithMonitoringOn() throws Exception {
        // Without granted access, no wind job is pending.
        WindMonitor.applySchedule(app());
        assertNull(windJob());

        grant("PRO");
        WindMonitor.applySchedule(app());
        // With Pro access the job repeats every 15 minutes and is persisted across reboots.
        assertEquals(15 * 60 * 1000L, windJob().getIntervalMillis());
        assertTrue(windJob().isPersisted());

        // Turning monitoring off cancels the pending job at the next applySchedule.
        app().getSharedPreferences("wing_alert", Context.MODE_PRIVATE).edit().putBoolean("monitoring", false).commit();
        WindMonitor.applySchedule(app());
        assertNull(windJob());
    }

    @Test
    public void spotTurningReadyAlertsOnceAndOpensTheCurrentPage() throws Exception {
        grant("PRO");
        // Notification permission is granted so the posted alerts can be read back.
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new AppTestSupport.Input().steady("genthod", 14, 20, 220).steady("tropical", 12, 18, 210).serve();

        // At 22 h the job declines to run; at 12 h it runs and alerts.
        deviceHour(22);
        assertFalse(runJob());
        deviceHour(12);
        assertTrue(runJob());
        Notification alert = notifications().getNotification(4242);
        assertEquals("🚨 VENT CONFIRMÉ AU PETIT-LAC LÉMAN — FONCE !", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("CREUX-DE-GENTHOD : 14,0 kt • rafale 20,0 kt • SO • eau — • confirmé par TROPICAL / SNG",
                alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("wind_alerts", alert.getChannelId());
        // The alert opens MainActivity on page 0.
        assertEquals(0, shadowOf(alert.contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_OPEN_PAGE, -1));

        // After the notifications are cleared, a second run with the same readings posts nothing,
        // because the spot was already ready.
        app().getSystemService(NotificationManager.class).cancelAll();
        assertTrue(runJob());
        assertEquals(0, notifications().size());

        // Dropping genthod to 8 and raising it again makes the spot turn ready anew, so a new
        // alert is posted; it is unconfirmed because tropical is no longer served.
        new AppTestSupport.Input().steady("genthod", 8, 12, 220).serve();
        assertTrue(runJob());
        new AppTestSupport.Input().steady("genthod", 14, 20, 220).serve();
        assertTrue(runJob());
        assertEquals("🚨 DU VENT À PETIT-LAC LÉMAN — FONCE !",
                notifications().getNotification(4242).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void lateAfternoonRunAlertsTomorrowsBestWindowOnce() throws Exception {
        grant("PRO");
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new AppTestSupport.Input().forecast("evionnaz", 1, 13, 16, 17, 25, 230).serve();

        // At 17 h the run alerts tomorrow's window, built from evionnaz's hours 13 to 16 on day 1.
        deviceHour(17);
        assertTrue(runJob());
        Notification forecast = notifications().getNotification(4342);
        assertEquals("🌬 Demain 13 h–17 h : SORS LE MATOS !", forecast.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(forecast.extras.getString(Notification.EXTRA_TEXT)
                .startsWith("Martigny / vallée du Rhône • EVI — Evionnaz : 17,0 kt prévu • rafales 25,0 kt • SO"));
        assertEquals("wind_forecasts", forecast.getChannelId());
        // This alert opens page 2, and a second run posts no repeat.
        assertEquals(2, shadowOf(forecast.contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_OPEN_PAGE, -1));

        app().getSystemService(NotificationManager.class).cancelAll();
        assertTrue(runJob());
        assertEquals(0, notifications().size());
    }

    @Test
    public void forecastTestNotificationNeedsProAndSaysWhetherTheWindReachesTheThreshold() throws Exception {
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The window starts at 13:00 tomorrow and lasts three hours, so the title reads 13 h–16 h.
        LocalDateTime start = LocalDate.now().plusDays(1).atTime(13, 0);
        List<ForecastWindow> windows = Collections.singletonList(new ForecastWindow("martigny",
                "Martigny / vallée du Rhône", "EVI — Evionnaz", start, start.plusHours(3), 9, 11, 16, 230));
        // Without granted access, the test notification is not posted.
        NotificationHelper.showForecastTest(app(), windows, 10.5);
        assertEquals(0, notifications().size());

        grant("PRO");
        // With a threshold of 10.5 the window is reported calm; with 8 the wind reaches the
        // threshold and the title announces the window.
        NotificationHelper.showForecastTest(app(), windows, 10.5);
        Notification calm = notifications().getNotification(4342);
        assertEquals("🧪 TEST PRÉVISION — VENT CALME", calm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Test de la prévision", calm.extras.getString(Notification.EXTRA_SUB_TEXT));
        NotificationHelper.showForecastTest(app(), windows, 8);
        assertEquals("🧪 TEST — Demain 13 h–16 h : SORS LE MATOS !",
                notifications().getNotification(4342).extras.getString(Notification.EXTRA_TITLE));
    }
}
