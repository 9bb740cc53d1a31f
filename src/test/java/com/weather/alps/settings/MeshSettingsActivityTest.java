/*
 * Checks that the mesh settings switch stops and restarts the mesh service. The Wi-Fi P2P manager
 * and the job scheduler are replaced by shadows, so mesh work runs only when the test asks for it.
 * The test starts the mesh, opens the screen, switches off and runs the queued mesh work, then
 * waits out the lock period before switching on again.
 */
package com.weather.alps.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.ibm.research.jugaadmesh.api.ShadowDnsSdWifiP2pManager;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.mesh.MeshAppTesting;
import com.weather.alps.mesh.MeshUtils;
import com.weather.privacy.R;
import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class,
        shadows = {ShadowDnsSdWifiP2pManager.class, WorkKeepingJobScheduler.class})
public class MeshSettingsActivityTest {

    @Test
    public void switchTurnsTheMeshOffAndOn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        MeshAppTesting.setUp(app);
        // The service is kept so that its shadow can later confirm the service stopped itself.
        final WifiMeshService service = MeshAppTesting.startMesh(app);
        final MeshSettingsActivity screen = Robolectric.buildActivity(MeshSettingsActivity.class).setup().get();
        final SwitchCompat meshSwitch = screen.findViewById(R.id.mesh_viewSwitch_mainControl);
        assertTrue(meshSwitch.isChecked());
        assertTrue(((TextView) screen.findViewById(R.id.mesh_infoTextView_description)).getText().toString().endsWith("Learn more"));

        meshSwitch.performClick();
        // The switch's effect is checked only after the queued mesh work has been run by these two
        // calls.
        assertNull(MeshAppTesting.runMeshWork());
        MeshAppTesting.run(0);
        assertFalse(MeshUtils.isMeshEnabled(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.off), meshSwitch.getText().toString());

        // locked for 5 s against quick flips
        assertFalse(meshSwitch.isClickable());
        // Idling the main looper through the 5 s lock makes the switch clickable again; a click
        // made earlier would not reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        meshSwitch.performClick();
        assertNull(MeshAppTesting.runMeshWork());
        assertTrue(MeshUtils.isMeshEnabled(app));
        // Switching on is expected to start WifiMeshService again, read from the app shadow's
        // queue of started services.
        assertEquals(WifiMeshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
