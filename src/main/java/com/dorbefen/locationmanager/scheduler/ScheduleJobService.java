/*
 * Runs a scheduled job that turns location tracking on or off from a boolean job extra, then books
 * the next scheduled change.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * To use this Service, add the following to your AndroidManifest:
 *

 <!-- Scheduler Service -->
 <service android:name="com.dorbefen.locationmanager.scheduler.ScheduleJobService"
         android:permission="android.permission.BIND_JOB_SERVICE" >
 </service>
 *
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ScheduleJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // A missing extra reads as false, which leads to tracking being stopped.
        Boolean isFire = params.getExtras().getBoolean(ScheduleJobService$TSScheduleManager.decryptString(Schedule$TSScheduleManager.decodeString("")));

        TSLog.logger.debug("");

        Context ctx = getApplicationContext();
        TSConfig config = TSConfig.getInstance(ctx);
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(ctx, new Intent());

        // With the scheduler off, the job ends at once and changes neither tracking nor the
        // schedule.
        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$TSScheduleManager.decryptString(Schedule$TSScheduleManager.decodeString(""))));
            this.stopSelf();
            // false tells the system the job is finished and needs no retry.
            jobFinished(params, false);
            return true;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$TSScheduleManager.decryptString(Schedule$TSScheduleManager.decodeString("")) + isFire));

        // Update TSConfig.
        config.setEnabled(isFire);
        // Start/stop plugin accordingly.
        if (isFire) {
            plugin.startOnSchedule();
        } else {
            plugin.stopOnSchedule();
        }
        // Subscribers receive the new on or off state along with the config as JSON.
        EventBus.getDefault().post(new ScheduleEvent(isFire, config.toJson()));

        // Reference current Schedule
        TSScheduleManager scheduleManager = TSScheduleManager.getInstance(this);
        Calendar now = Calendar.getInstance(Locale.US);
        // Plans the next change from the present time and the enabled flag stored above.
        scheduleManager.schedule(now, config.getEnabled());

        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TSLog.logger.debug( "" );
        // Returning true asks the system to run the job again if it is stopped early.
        return true;
    }
}
