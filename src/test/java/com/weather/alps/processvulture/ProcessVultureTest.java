/*
 * Tests ProcessVulture's restart and wipe by letting each step run up to its System.exit, which a
 * temporary SecurityManager turns into a ProcessExit exception. rebirth calls triggerRebirth,
 * which must exit leaving the vulture file, then creates the vulture activity from the intent it
 * started, which must exit having removed that file. rebirth then returns the activity the vulture
 * started. The security manager is set before each test and cleared after it, so exits outside the
 * tests behave normally.
 */
package com.weather.alps.processvulture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.weather.util.TestTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.security.Permission;

/** Restart and wipe: triggerRebirth, then the vulture activity it starts, each up to its process exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class ProcessVultureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The intent the vulture is expected to start last; only its data is compared.
     */
    private final Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weather.example/next"));

    /** What System.exit throws here, so that a process exit ends the step instead of the test run. */
    private static final class ProcessExit extends RuntimeException {
    }

    @Before
    public void trapProcessExit() {
        // Every exit throws instead of ending the JVM, and every other permission check passes, so
        // only exits change.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(final int status) {
                throw new ProcessExit();
            }

            @Override
            public void checkPermission(final Permission perm) {
            }
        });
    }

    @After
    public void releaseProcessExit() {
        System.setSecurityManager(null);
    }

    /** Runs the rebirth up to the exit of this process and of the vulture's; returns what was started then. */
    private Intent rebirth(final boolean nuke) {
        try {
            ProcessVulture.triggerRebirth(app, nuke, next);
            // Reached only if triggerRebirth returned without exiting.
            fail("the process lives on");
        } catch (final ProcessExit expected) {
            // The vulture file exists between the two exits and is gone after the second.
            assertNotNull(ProcessVulture.getVultureFile());
        }
        // The first exit leaves the vulture activity's start intent on the shadow application.
        final Intent vulture = shadowOf(app).getNextStartedActivity();
        try {
            Robolectric.buildActivity(ProcessVulture.class, vulture).create();
            // Idling runs any work the vulture posted, up to its exit.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the vulture lives on");
        } catch (final ProcessExit expected) {
            assertNull(ProcessVulture.getVultureFile());
        }
        // After the second exit, the next started activity is expected to carry next's data.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void restartKeepsTheDataAndStartsTheNextActivities() throws Exception {
        final File kept = new File(app.getFilesDir(), "kept");
        // A file in the app's files folder that a restart must leave in place.
        assertTrue(kept.createNewFile());

        assertEquals(next.getData(), rebirth(false).getData());
        assertTrue(kept.exists());
    }

    @Test
    public void wipeClearsTheFilesAndTheDataThenRestarts() throws Exception {
        // Runs AsyncTasks on the calling thread, so the wipe finishes before the vulture exits and
        // the checks below see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(new File(app.getFilesDir(), "gone").createNewFile());
        // commit writes the prefs file at once, so its later removal can be checked.
        app.getSharedPreferences("TWC_PREFS", Context.MODE_PRIVATE).edit().putBoolean("WELCOME_SCREEN", true).commit();

        assertEquals(next.getData(), rebirth(true).getData());
        assertEquals(0, app.getFilesDir().list().length);
        // The wipe deletes the shared prefs file as well as emptying the files folder.
        assertFalse(new File(app.getDataDir(), "shared_prefs/TWC_PREFS.xml").exists());
    }
}
