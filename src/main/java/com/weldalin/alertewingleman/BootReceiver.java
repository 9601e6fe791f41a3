/*
 * On boot, restores the wind-monitor schedule and queues the access-refresh job, which waits for
 * any network connection.
 */
package com.weldalin.alertewingleman;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Après redémarrage, réapplique la planification et programme un rafraîchissement de l’accès. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        WindMonitor.applySchedule(context);
        // Scheduling with a fixed job id replaces any pending job with the same id instead of
        // adding another.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(1988,
                new ComponentName(context, AccessRefreshJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }
}
