/*
 * Schedules or cancels the persisted 15-minute periodic job that runs WindJobService, depending on
 * the "monitoring" preference (on by default) and the pro entitlement.
 */
package com.weldalin.alertewingleman;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class WindMonitor {
  public static final int JOB_ID = 1987;
  private static final long INTERVAL_MS = 15L * 60L * 1000L;

  private WindMonitor() {
  }

  public static void applySchedule(Context context) {
    boolean enabled = context.getSharedPreferences("wing_alert", Context.MODE_PRIVATE)
        .getBoolean("monitoring", true);
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // Cancelling first makes each call replace any existing schedule, and a disabled or non-pro
    // state leaves no job at all.
    scheduler.cancel(JOB_ID);
    if (enabled && AccessManager.isPro(context)) {
      scheduler.schedule(new JobInfo.Builder(
          JOB_ID,
          new ComponentName(context, WindJobService.class)
      )
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true)
          .setPeriodic(INTERVAL_MS)
          .build());
    }
  }
}
