/*
 * Runs a background wind check between 10:00 and 18:59 local time. On a worker thread it refreshes
 * the entitlement, cancels the periodic job if the user is not pro, fetches station readings and
 * sends per-spot alerts. From 17:00 it also checks tomorrow's forecast once per day. Alert state
 * is kept per spot in the "wing_alert" preferences, so repeated runs do not notify again.
 * onStopJob sets a flag that skips further processing and jobFinished.
 */
package com.weldalin.alertewingleman;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

public final class WindJobService extends JobService {
  private volatile boolean stopped;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    int hour = LocalTime.now().getHour();
    // Outside these hours the method returns false at once, telling the scheduler that no work is
    // pending.
    if (hour < 10 || hour >= 19) return false;
    stopped = false;

    // Network work runs off the main thread; returning true keeps the job open until jobFinished
    // is called.
    new Thread(() -> {
      try {
        // Synchronize the entitlement before checking any spot.
        try {
          AccessManager.refresh(this, false);
        } catch (Exception ignored) {
        }
        if (!AccessManager.isPro(this)) {
          // A lapsed entitlement cancels the periodic job itself, so it stops waking until it is
          // scheduled again.
          getSystemService(JobScheduler.class).cancel(WindMonitor.JOB_ID);
          return;
        }

        try {
          WindReport report = new MultiStationRepository().fetch(this);
          if (!stopped) process(report);
        } catch (Exception ignored) {
        }

        if (!stopped && hour >= 17) {
          try {
            processTomorrowForecast();
          } catch (Exception ignored) {
          }
        }
      } finally {
        // After onStopJob the system has already ended the job, so jobFinished is skipped.
        if (!stopped) jobFinished(parameters, false);
      }
    }, "wing-spots-check").start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    return true;
  }

  private void process(WindReport report) {
    if (!AccessManager.isPro(this)) return;
    SharedPreferences prefs = getSharedPreferences("wing_alert", MODE_PRIVATE);
    // The threshold is stored as the raw bits of a double inside a long and defaults to 10.5.
    double threshold = Double.longBitsToDouble(prefs.getLong("threshold", Double.doubleToRawLongBits(10.5)));
    for (String spotId : Stations.SPOT_IDS) {
      if (!Stations.hasEnabledStation(prefs, spotId)) continue;
      AlertDecision decision = AlertDecision.evaluateForSpot(report, prefs, threshold, spotId);
      String readyKey = "was_ready_" + spotId;
      String lastAlertKey = "last_alert_" + spotId;
      boolean wasReady = prefs.getBoolean(readyKey, false);
      long lastAlert = prefs.getLong(lastAlertKey, 0L);
      // Once six hours have passed since the last alert, a spot that is still ready may alert
      // again.
      boolean expired = System.currentTimeMillis() - lastAlert >= 6L * 60L * 60L * 1000L;

      // Ready is cleared only when every fresh enabled station is below threshold minus 1 (under
      // 9.5 for 10.5), so readings hovering near the threshold don't retrigger alerts.
      if (decision.level == AlertDecision.Level.READY && (!wasReady || expired)) {
        NotificationHelper.showWindAlert(this, report, spotId, false);
        prefs.edit().putBoolean(readyKey, true)
            .putLong(lastAlertKey, System.currentTimeMillis()).apply();
      } else if (decision.level != AlertDecision.Level.READY
          && allEnabledStationsBelow(report, prefs, spotId, threshold - 1.0)) {
        prefs.edit().putBoolean(readyKey, false).apply();
      }
    }
  }

  private static boolean allEnabledStationsBelow(
      WindReport report, SharedPreferences prefs, String spotId, double value
  ) {
    List<WindSnapshot> values = report.enabled(prefs, spotId);
    boolean freshValue = false;
    for (WindSnapshot snapshot : values) {
      if (snapshot.stale) continue;
      freshValue = true;
      if (snapshot.average30 >= value) return false;
    }
    // With no fresh readings this returns false, leaving the ready flag as it was.
    return freshValue;
  }

  private void processTomorrowForecast() throws Exception {
    if (!AccessManager.isPro(this)) return;
    SharedPreferences prefs = getSharedPreferences("wing_alert", MODE_PRIVATE);
    if (!prefs.getBoolean("forecast_enabled", true)) return;
    // Tomorrow's date is computed in the Europe/Zurich zone.
    LocalDate tomorrow = LocalDate.now(ZoneId.of("Europe/Zurich")).plusDays(1L);
    String tomorrowText = tomorrow.toString();
    if (tomorrowText.equals(prefs.getString("forecast_checked_date", ""))) return;
    double threshold = Double.longBitsToDouble(
        prefs.getLong("threshold", Double.doubleToRawLongBits(10.5)));
    List<ForecastWindow> forecast =
        new MeteoSwissForecastRepository().fetchTomorrow(prefs, threshold);
    // The date is marked as checked only after the fetch succeeds, so an exception lets a later
    // run retry, while an empty result is not retried that day.
    prefs.edit().putString("forecast_checked_date", tomorrowText).apply();
    if (!forecast.isEmpty() && !tomorrowText.equals(prefs.getString("forecast_alert_date", ""))) {
      NotificationHelper.showForecastAlert(this, forecast);
      prefs.edit().putString("forecast_alert_date", tomorrowText).apply();
    }
  }
}
