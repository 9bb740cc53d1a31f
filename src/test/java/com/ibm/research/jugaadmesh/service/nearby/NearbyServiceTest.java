/*
 * Starts the Nearby mesh service through the controller in Nearby-only mode and checks, from the
 * lines the mesh logs, that advertising and discovery both report success. Play services
 * availability is shadowed to succeed, and instrumentedPackages has Robolectric instrument
 * GoogleApiAvailability so that the shadow applies. The service works on its own looper thread and
 * reports through the main looper, so the test keeps idling both until the discovery line shows up
 * or it gives up.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.MeshTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = NearbyServiceTest.ShadowGoogleApiAvailability.class,
        instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class NearbyServiceTest {

    /** A device with Play services, which the Robolectric host lacks. */
    @Implements(GoogleApiAvailability.class)
    public static final class ShadowGoogleApiAvailability {
        /**
         * Returns SUCCESS for any context, so the availability check always passes.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void startedThroughTheControllerItAdvertisesAndDiscoversFindingNobody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshTesting mesh = new MeshTesting();
        JugaadMesh controller = mesh.newMesh(app);
        controller.startMesh(JugaadMesh.RadioChoice.NEARBY_ONLY);
        // Built from the intent startMesh issued; create and startCommand then run onCreate and
        // onStartCommand.
        Robolectric.buildService(NearbyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // the service thread connects the client, which reports on the main looper
        String discovered = "[startDiscovery.onResult] Discovery result is Successful";
        // Each round idles the service looper, sleeps 20 ms for other threads, then idles the main
        // looper; there are at most 100 rounds, about 2 s plus the idling.
        for (int i = 0; i < 100 && !mesh.logged.contains(discovered); i++) {
            shadowOf(NearbyService.serviceHandler.getLooper()).idle();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Matched by prefix, so whatever follows SUCCESS on the line does not matter; the double
        // space is part of the expected text.
        assertTrue(mesh.logged.stream().anyMatch(line -> line.startsWith("[startAdvertising.onResult]  SUCCESS")));
        assertTrue(mesh.logged.contains(discovered));

        controller.stopMesh(JugaadMesh.RadioChoice.NEARBY_ONLY);
        // Stopping is handled on the service looper, which is idled so the stop runs before the
        // test ends.
        shadowOf(NearbyService.serviceHandler.getLooper()).idle();
    }
}
