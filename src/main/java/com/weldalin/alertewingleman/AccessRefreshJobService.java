/*
 * Runs a forced access refresh on a background thread, then reapplies the wind-monitor schedule so
 * it reflects the resulting access.
 */
package com.weldalin.alertewingleman;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Rafraîchit l’accès au démarrage, puis réapplique la planification de surveillance. */
public final class AccessRefreshJobService extends JobService{
    private volatile boolean stopped;
    @Override public boolean onStartJob(JobParameters p){stopped=false;
        // A failed refresh leaves reschedule true, which asks JobScheduler to retry; after
        // onStopJob the thread skips jobFinished.
        new Thread(()->{boolean reschedule=true;try{AccessManager.refresh(this,true);reschedule=false;}catch(Exception ignored){}
            if(!stopped){WindMonitor.applySchedule(this);jobFinished(p,reschedule);}},
                "wing-access-boot").start();return true;}
    @Override public boolean onStopJob(JobParameters p){stopped=true;return true;}
}
