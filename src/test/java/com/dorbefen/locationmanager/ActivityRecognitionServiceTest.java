/*
 * Checks ActivityRecognitionService under Robolectric. Results are delivered as start intents
 * carrying an ActivityRecognitionResult and are handled on the service's own worker looper. The
 * tests watch the service's last activity, what it posts on EventBus, its log output and whether
 * it stops itself. The third test counts Play services calls through Robolectric's log for the
 * "GoogleApiManager" tag and looks for the PendingIntent the service registers.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    /**
     * The rule swaps System.err in before each test, so the log checks see only that test's slf4j
     * output.
     */
    @Rule public LogCapture log = new LogCapture();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test method, so each test gets a freshly created service.
     */
    private final ServiceController<ActivityRecognitionService> controller =
            Robolectric.buildService(ActivityRecognitionService.class).create();
    public final List<ActivityRecognitionResult> posted = new ArrayList<>();

    @Subscribe
    public void onResult(ActivityRecognitionResult result) {
        posted.add(result);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    private void deliver(int type) {
        // A single activity at confidence 90 makes it the most probable one.
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, 90)), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(app, ActivityRecognitionService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        controller.withIntent(intent).startCommand(0, 1);
        // startCommand only queues the work on the service's worker looper, read here by
        // reflection. Idling that looper runs the work before the asserts.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
    }

    @Test
    public void keepsAndPostsMovingResultsAndDropsTilting() {
        EventBus.getDefault().register(this);

        deliver(DetectedActivity.WALKING);
        assertEquals(DetectedActivity.WALKING, ActivityRecognitionService.getLastActivity().getType());
        assertEquals(1, posted.size());
        assertEquals(DetectedActivity.WALKING, posted.get(0).getMostProbableActivity().getType());

        deliver(DetectedActivity.TILTING);
        // TILTING neither replaces the last activity nor is posted, so the count stays at 1.
        assertEquals(DetectedActivity.WALKING, ActivityRecognitionService.getLastActivity().getType());
        assertEquals(1, posted.size());
    }

    @Test
    public void withNoSubscriberTheServiceWarnsAndStopsItself() {
        // No subscriber is registered in this test; the asserts expect a warning and a self-stop.
        deliver(DetectedActivity.STILL);

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(log.text(), log.text().contains("WARN locationmanager - [warn]"));
    }

    private int playServicesCalls() {
        // Idles every looper so that queued Play services work has logged before counting.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        int calls = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleApiManager")) {
            // Counts "GoogleApiManager" log entries whose message names the location client, as a
            // measure of calls made.
            if (item.msg.contains("gms.internal.location")) {
                calls++;
            }
        }
        return calls;
    }

    @Test
    public void startAndStopUpdatesGoThroughPlayServicesWithTheServiceIntent() {
        ActivityRecognitionService.startUpdates(app);
        int afterStart = playServicesCalls();

        Intent intent = new Intent(app, ActivityRecognitionService.class);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // proves one exists for the service intent after startUpdates.
        assertNotNull(PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_NO_CREATE));
        // 10000 is what TSConfig.getActivityRecognitionInterval returns when no config is stored,
        // as in this test.
        assertTrue(log.text(), log.text().contains("[on] 10000"));
        assertTrue(afterStart > 0);

        ActivityRecognitionService.stopUpdates(app);
        // stopUpdates must add at least one more logged call to what start made.
        assertTrue(playServicesCalls() > afterStart);
        // Fails if any exception text reached the log.
        assertFalse(log.text().contains("Exception"));
    }
}
