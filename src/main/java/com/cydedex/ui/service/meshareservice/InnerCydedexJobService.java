/*
 * A watchdog job with ID 3. Each run checks whether CydeDexJobService is among the running
 * services, logs the result, and schedules the next run about 30 seconds later. On N and later
 * each run is a one-shot job needing any network; before N the job is periodic.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.cydedex.support.util.Logger;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InnerCydedexJobService extends JobService {
    private String tag = "InnerCydedexJobService";
    private final int jobId;

    public InnerCydedexJobService() {
        this.jobId = 3;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Checks whether CydeDexJobService is running. The result is only logged; nothing restarts
        // that service here.
        boolean isLive = false;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by the literal class name string, so renaming or moving CydeDexJobService would
        // make isLive always false.
        for (ActivityManager.RunningServiceInfo services : mActivityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (services.service.getClassName().equals("com.cydedex.ui.service.meshareservice.CydeDexJobService")) {
                isLive = true;
                break;
            }
        }

        Logger.debug(tag,"------isLive:"+isLive);
        // The current run is marked done with no retry. Continuation relies only on the
        // scheduleJob call that follows.
        jobFinished(jobParameters,false);
        scheduleJob();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }



    /**
     * 启动 job scheduler
     */
    private void scheduleJob() {
        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder;
        // Scheduling again with the same ID 3 replaces any pending job with that ID, so runs do
        // not pile up.
        builder = new JobInfo.Builder(jobId, new ComponentName(getPackageName(), InnerCydedexJobService.class.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // toMillis on a value already in milliseconds leaves it unchanged, so the delay is
            // 30000 ms.
            builder.setMinimumLatency(TimeUnit.MILLISECONDS.toMillis(30000)) //execute in 30s
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        } else {
            builder.setPeriodic(30000);
        }

        // A null scheduler or a result of zero or less is treated as failure and only logged.
        if (jobScheduler == null || jobScheduler.schedule(builder.build()) <= 0) {
            Logger.debug(tag,"---startInnerJobService--fail-2");
            return;
        }
        Logger.debug(tag,"---startInnerJobService--success-2");
    }

}
