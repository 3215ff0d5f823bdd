/*
 * Works out, from TSConfig's daily windows and whether tracking is on now, when tracking should
 * next change state. It then schedules a single JobScheduler job for ScheduleJobService at that
 * moment, carrying the state to switch to. Windows are compared as minutes since midnight of the
 * day of now. Scheduling under the fixed JOB_ID replaces any pending job with that id.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;

/**
 * Schedules {@link ScheduleJobService} for the next change that TSConfig's daily windows ("HH:mm-HH:mm") make.
 */
public class TSScheduleManager {
    public static final int JOB_ID = 7401;

    private final Context context;

    private TSScheduleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TSScheduleManager getInstance(Context context) {
        return new TSScheduleManager(context);
    }

    /**
     * @param now     the time to schedule from
     * @param enabled whether tracking is on now
     */
    public void schedule(Calendar now, boolean enabled) {
        // Minutes since midnight; for example, 10:30 gives 630.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean inside = false;
        int end = 0;
        int nextStart = Integer.MAX_VALUE;
        int firstStart = Integer.MAX_VALUE;
        // Each window splits on '-' and ':' into four numbers. A string in another form throws
        // from parseInt or from the array index, and nothing here catches it.
        for (String window : TSConfig.getInstance(context).getSchedule()) {
            String[] times = window.split("[-:]");
            int start = Integer.parseInt(times[0].trim()) * 60 + Integer.parseInt(times[1].trim());
            int stop = Integer.parseInt(times[2].trim()) * 60 + Integer.parseInt(times[3].trim());
            // A window covers its start minute but not its stop minute. If several windows cover
            // now, the stop of the last one in the list wins.
            if (start <= minute && minute < stop) {
                inside = true;
                end = stop;
            }
            // firstStart is the earliest start of the day, used when no window starts later today.
            firstStart = Math.min(firstStart, start);
            if (start > minute) {
                nextStart = Math.min(nextStart, start);
            }
        }
        // With no windows nothing is scheduled, and any earlier job is left as it was.
        if (firstStart == Integer.MAX_VALUE) {
            TSLog.logger.info(TSLog.off("schedule: no windows"));
            return;
        }
        long delay = 0;
        // When the current state already matches the windows, the job waits for the next edge;
        // when it does not, delay stays 0 and the job runs at once. For example, with windows
        // 09:00-12:00 and 14:00-15:00, at 10:30 with tracking on it waits until 12:00, 90 minutes.
        // At 16:00 with tracking off it waits until 09:00 tomorrow, 17 hours.
        if (inside == enabled) {
            // Inside a window the edge is that window's stop. Outside, it is the next start today,
            // or else the first start plus 1440 minutes, which lands on tomorrow.
            int edge = inside ? end : (nextStart != Integer.MAX_VALUE ? nextStart : firstStart + 24 * 60);
            Calendar at = (Calendar) now.clone();
            at.set(Calendar.HOUR_OF_DAY, 0);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // Adding the edge in minutes to today's midnight lets Calendar roll into the next day
            // when the edge is 1440 or more.
            at.add(Calendar.MINUTE, edge);
            delay = at.getTimeInMillis() - now.getTimeInMillis();
        }
        // The next change always turns tracking to the other state.
        PersistableBundle extras = new PersistableBundle();
        // The job's only extra is a boolean holding the state to switch to.
        extras.putBoolean(ScheduleJobService$TSScheduleManager.decryptString(Schedule$TSScheduleManager.decodeString("")), !enabled);
        // Setting the minimum latency and the override deadline to the same delay asks for the job
        // at that exact time.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)
                .setExtras(extras)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
        TSLog.logger.info(TSLog.on("schedule: " + !enabled + " in " + delay + " ms"));
    }
}
