/*
 * Tests TSScheduleManager's job timing and ScheduleJobService's handling of that job under
 * Robolectric's JobScheduler. Each test writes TSConfig straight to SharedPreferences and
 * schedules from a fixed or current time. It then reads the job pending under JOB_ID, or runs that
 * job by calling onStartJob directly. The test registers with EventBus only where it collects
 * ScheduleEvents.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.LogCapture;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobServiceTest {
    @Rule public LogCapture log = new LogCapture();

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    /**
     * A fresh service per test instance, so each test runs the job on its own service.
     */
    private final ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
    public final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void setConfig(String json) {
        app.getSharedPreferences(TSConfig.PREFERENCES_NAME, 0).edit().putString(TSConfig.PREFERENCES_KEY, json).commit();
    }

    /**
     * A fixed date with seconds and milliseconds zeroed, so expected delays are whole minutes that
     * depend only on hour and minute.
     */
    private static Calendar at(int hour, int minute) {
        Calendar now = Calendar.getInstance(Locale.US);
        now.set(2026, Calendar.MARCH, 10, hour, minute, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    /** The on/off flag is the only extra of the job. */
    private static boolean flag(JobInfo job) {
        PersistableBundle extras = job.getExtras();
        // Fails unless the job carries exactly one extra, so the flag is read without naming its
        // key.
        assertEquals(1, extras.keySet().size());
        return extras.getBoolean(extras.keySet().iterator().next());
    }

    private boolean runJob() {
        JobInfo job = jobs.getPendingJob(TSScheduleManager.JOB_ID);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        return service.onStartJob(params);
    }

    @Test
    public void withTheSchedulerOffTheJobWarnsFinishesAndLeavesTheConfig() {
        // No "schedulerEnabled" key, so it reads false.
        setConfig("{\"schedule\":[\"09:00-12:00\"]}");
        // At 10:00, inside 09:00-12:00, with tracking off: the job is due at once with the flag to
        // turn tracking on.
        TSScheduleManager.getInstance(app).schedule(at(10, 0), false);
        String before = TSConfig.getInstance(app).toJson().toString();

        // onStartJob returns true here. The asserts then require the job finished, the service
        // stopped itself, a warning was logged, and the config string is unchanged.
        assertTrue(runJob());

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(log.text(), log.text().contains("WARN locationmanager - [warn]"));
        assertEquals(before, TSConfig.getInstance(app).toJson().toString());
    }

    @Test
    public void theJobTurnsTrackingOnPostsTheEventAndSchedulesTheWindowsEnd() {
        Calendar now = Calendar.getInstance(Locale.US);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A one-hour window starting at the current hour puts now inside it, so the job scheduled
        // with tracking off is due at once.
        setConfig(String.format(Locale.US, "{\"schedulerEnabled\":true,\"schedule\":[\"%02d:00-%02d:00\"]}", hour, hour + 1));
        TSScheduleManager.getInstance(app).schedule(now, false);
        EventBus.getDefault().register(this);

        // The asserts expect the job to store enabled true, post one enabled event and schedule a
        // next job that turns tracking off.
        runJob();

        assertTrue(TSConfig.getInstance(app).getEnabled());
        assertEquals(1, events.size());
        assertTrue(events.get(0).isEnabled());
        JobInfo next = jobs.getPendingJob(TSScheduleManager.JOB_ID);
        assertFalse(flag(next));
        Calendar end = (Calendar) now.clone();
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.HOUR_OF_DAY, 1);
        // The expected delay runs from now to the next full hour. The 5000 ms tolerance covers the
        // time between this now and when the next job was scheduled.
        assertEquals(end.getTimeInMillis() - now.getTimeInMillis(), next.getMinLatencyMillis(), 5000);
    }

    @Test
    public void theNextChangeFollowsTheWindows() {
        setConfig("{\"schedule\":[\"09:00-12:00\",\"14:00-15:00\"]}");
        TSScheduleManager manager = TSScheduleManager.getInstance(app);
        long minute = 60 * 1000;

        // Inside 09:00-12:00 with tracking on: the next change is at 12:00, 90 minutes after
        // 10:30, and turns tracking off.
        manager.schedule(at(10, 30), true);
        JobInfo job = jobs.getPendingJob(TSScheduleManager.JOB_ID);
        assertEquals(90 * minute, job.getMinLatencyMillis());
        assertFalse(flag(job));

        // Same time with tracking off: the state disagrees with the window, so the delay is 0 and
        // the flag turns tracking on.
        manager.schedule(at(10, 30), false);
        job = jobs.getPendingJob(TSScheduleManager.JOB_ID);
        assertEquals(0, job.getMinLatencyMillis());
        assertTrue(flag(job));

        // At 13:00, between windows, with tracking off: the next start is 14:00, 60 minutes away.
        manager.schedule(at(13, 0), false);
        assertEquals(60 * minute, jobs.getPendingJob(TSScheduleManager.JOB_ID).getMinLatencyMillis());

        // After the last window with tracking off: nothing starts later today, so the job waits
        // for 09:00 tomorrow, 17 hours away.
        manager.schedule(at(16, 0), false);
        assertEquals(17 * 60 * minute, jobs.getPendingJob(TSScheduleManager.JOB_ID).getMinLatencyMillis());

        // Scheduling with no windows leaves any earlier job in place, so the jobs are cancelled
        // first; otherwise the null check would see the job from the steps above.
        jobs.cancelAll();
        setConfig("{}");
        manager.schedule(at(10, 30), false);
        assertNull(jobs.getPendingJob(TSScheduleManager.JOB_ID));
    }
}
