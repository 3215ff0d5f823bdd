/*
 * Sends ACTION_BOOT_COMPLETED through the Robolectric application and checks, through the captured
 * log, that a receiver declared in the manifest handled it and logged boxed rows.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule public LogCapture log = new LogCapture();

    @Test
    public void bootBroadcastReachesTheManifestReceiverWhichLogsIt() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Expects a line ending in this text; the next check expects a boxRow line holding the
        // action, in TSLog.boxRow's format.
        assertTrue(log.text(), log.text().contains("de.mirarex.revpager\n"));
        assertTrue(log.text(), log.text().contains("| " + Intent.ACTION_BOOT_COMPLETED + "\n"));
    }
}
