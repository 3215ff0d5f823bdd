/*
 * Runs the library's parts one after another in one Robolectric process and prints each outcome.
 * It stores a config whose one window spans the current hour, sends the boot broadcast, feeds
 * activity results, and starts and stops updates. It then schedules and runs the schedule job, and
 * calls the integrity, HTTP, model and database classes. Steps share the app's SharedPreferences
 * and JobScheduler, so order matters: the job step runs the job the step before it scheduled.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.db.GeofenceStore;
import com.dorbefen.locationmanager.data.db.SqliteLocationDAO;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.integrity.IntegrityChecker;
import com.dorbefen.locationmanager.scheduler.ScheduleJobService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what each part did.
 * It asserts nothing and is left out of the test run: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Prints "==> name: result", where result is the returned value or the Throwable caught, so a
     * failing step shows its error and the run goes on.
     */
    private static void step(String name, Callable<Object> call) {
        Object result;
        try {
            result = call.call();
        } catch (Throwable e) {
            result = e;
        }
        System.out.println("==> " + name + ": " + result);
    }

    /**
     * Delivers a result the same way as ActivityRecognitionServiceTest.deliver: a start intent
     * with one activity at confidence 90, then idling the service's worker looper so it is handled
     * at once.
     */
    private void activity(ServiceController<ActivityRecognitionService> service, int type) {
        Intent intent = new Intent(app, ActivityRecognitionService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                        Collections.singletonList(new DetectedActivity(type, 90)), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        service.withIntent(intent).startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
    }

    @Test
    public void start() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        int hour = Calendar.getInstance(Locale.US).get(Calendar.HOUR_OF_DAY);
        // At hour 23 this gives "23:00-24:00". TSScheduleManager parses that as stop minute 1440,
        // so the window still covers the whole last hour.
        String config = String.format(Locale.US, "{\"stopOnTerminate\":false,\"startOnBoot\":true,"
                + "\"schedulerEnabled\":true,\"schedule\":[\"%02d:00-%02d:00\"]}", hour, hour + 1);
        // commit writes synchronously, so TSConfig reads the new value at once.
        app.getSharedPreferences(TSConfig.PREFERENCES_NAME, 0).edit().putString(TSConfig.PREFERENCES_KEY, config).commit();
        step("TSConfig", () -> TSConfig.getInstance(app).toJson());

        step("BOOT_COMPLETED broadcast", () -> {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            return "delivered";
        });

        ServiceController<ActivityRecognitionService> service = Robolectric.buildService(ActivityRecognitionService.class).create();
        step("activity results WALKING then TILTING, last activity", () -> {
            activity(service, DetectedActivity.WALKING);
            activity(service, DetectedActivity.TILTING);
            return ActivityRecognitionService.getLastActivity();
        });
        service.destroy();

        step("startUpdates", () -> {
            ActivityRecognitionService.startUpdates(app);
            return "requested";
        });
        step("stopUpdates", () -> {
            ActivityRecognitionService.stopUpdates(app);
            return "removal requested";
        });

        step("startSchedule, pending job", () -> {
            // The Intent is not read. No "enabled" is stored, so startSchedule schedules with
            // tracking off. Because now is inside the window, the job is due at once and carries
            // the flag to turn tracking on.
            BackgroundGeolocation.getInstance(app, new Intent()).startSchedule();
            JobInfo job = jobs.getPendingJob(TSScheduleManager.JOB_ID);
            // getPendingJob returns null when nothing is scheduled, which step would print as a
            // NullPointerException.
            return "in " + job.getMinLatencyMillis() + " ms with " + job.getExtras();
        });
        step("ScheduleJobService, TSConfig enabled and next job", () -> {
            JobInfo job = jobs.getPendingJob(TSScheduleManager.JOB_ID);
            // Runs the job by hand instead of waiting for JobScheduler, passing only the job's id
            // and extras; the other JobParameters arguments are null, 0 or false.
            Robolectric.buildService(ScheduleJobService.class).create().get().onStartJob(new JobParameters(
                    null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            JobInfo next = jobs.getPendingJob(TSScheduleManager.JOB_ID);
            // Reports the stored enabled flag and the job now pending under the same id.
            return TSConfig.getInstance(app).getEnabled() + ", next in " + next.getMinLatencyMillis() + " ms with " + next.getExtras();
        });

        step("IntegrityChecker configurePlugin, checkIntegrity", () -> {
            IntegrityChecker.getInstance().configurePlugin(app, IntegrityChecker.PLUGIN_TYPE);
            return IntegrityChecker.getInstance().checkIntegrity(app);
        });
        // 201 and 404 give one status on each side of isSuccess.
        for (int status : new int[] { 201, 404 }) {
            step("HttpResponse " + status, () -> {
                HttpResponse response = new HttpResponse(status, "text");
                return "isSuccess " + response.isSuccess() + ", toJson " + response.toJson();
            });
        }
        // An object string and an array string, built with no DAO.
        for (String value : new String[] { "{\"odometer\":12}", "[1,2,3]" }) {
            step("LocationModel " + value, () -> new LocationModel(null, 1, "uuid", "2026-01-01T00:00:00.000Z", value).getJson());
        }
        // Opens each store against the Robolectric application and prints its count.
        step("SqliteLocationDAO", () -> new SqliteLocationDAO(app).count());
        step("GeofenceStore", () -> GeofenceStore.getInstance(app).count());
    }
}
