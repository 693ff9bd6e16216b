/*
 * A job that broadcasts two heartbeat intents each time it runs. On Android N and later it then
 * schedules itself again as job 10, to run between 5 and 6 minutes later on any network. Before N
 * the job is not rescheduled here; jobFinished is given true, asking the scheduler to reschedule
 * it.
 */
package com.cydedex.ui.service.fcm;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cydedex.support.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FcmKeepAliveService extends JobService {
    private String tag = "FcmKeepAliveService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        sendHeartbeats();
        // Finishes at once with needsReschedule true, since the broadcasts are sent synchronously
        // and no work is left running.
        jobFinished(jobParameters, true);
        // Only N and later set up the next run here, matching the constraints that scheduleJob
        // sets only on N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scheduleJob();
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks for no retry when the system stops the job.
        return false;
    }

    private void sendHeartbeats() {
        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    /**
     * 启动 job scheduler
     */
    private void scheduleJob() {
        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling ID 10 first leaves at most one pending copy of this job.
        jobScheduler.cancel(10);

        JobInfo.Builder builder = new JobInfo.Builder(10, new ComponentName(getPackageName(), FcmKeepAliveService.class.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(5 * 60 * 1000) //execute in 5 min
                    .setOverrideDeadline(6 * 60 * 1000) //delay 6 min max.
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        // schedule returns a positive value on success, so a null scheduler or a result of zero or
        // less only logs a failure.
        if (jobScheduler == null || jobScheduler.schedule(builder.build()) <= 0) {
            Logger.debug(tag,"---startFcmJobService--fail-");
            return;
        }
    }


}
