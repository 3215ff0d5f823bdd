/*
 * Gives the host app one entry point for tracking: it turns activity recognition updates on or off
 * through ActivityRecognitionService, and it plans the schedule's next on/off job through
 * TSScheduleManager. Each instance holds only the application context.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Starts and stops tracking, which is activity recognition's updates, and the schedule.
 */
public class BackgroundGeolocation {
    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The intent is not read, and every call returns a new instance.
     */
    public static BackgroundGeolocation getInstance(Context context, Intent intent) {
        return new BackgroundGeolocation(context);
    }

    public void startOnBoot() {
        ActivityRecognitionService.startUpdates(context);
    }

    public void startOnSchedule() {
        ActivityRecognitionService.startUpdates(context);
    }

    public void stopOnSchedule() {
        ActivityRecognitionService.stopUpdates(context);
    }

    public void startSchedule() {
        // Schedules from the current time and passes the stored "enabled" flag as whether tracking
        // is on now.
        TSScheduleManager.getInstance(context).schedule(Calendar.getInstance(Locale.US), TSConfig.getInstance(context).getEnabled());
    }
}
