/*
 * Checks that IntegrityChecker, after configurePlugin with PLUGIN_TYPE on a bare Robolectric
 * application, reports the integrity check as failed.
 */
package com.dorbefen.locationmanager.integrity;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {
    @Test
    public void refusesWithoutAKey() {
        Application app = RuntimeEnvironment.getApplication();
        IntegrityChecker checker = IntegrityChecker.getInstance();

        checker.configurePlugin(app, IntegrityChecker.PLUGIN_TYPE);

        assertFalse(checker.checkIntegrity(app));
    }
}
