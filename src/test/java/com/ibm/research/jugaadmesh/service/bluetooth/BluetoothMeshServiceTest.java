/*
 * Drives the Bluetooth mesh service end to end under Robolectric. The controller is started in
 * Bluetooth-only mode, and the service is built from the start intent it issued. A fake remote
 * device then connects to one of the server's listening sockets, and a signed peer message is
 * pushed in. The test reads what the service writes back, checks the message delivered to the
 * mesh's receive list, and stops the mesh. The service's looper and the main looper are idled by
 * hand at each step, so queued work runs before each check.
 */
package com.ibm.research.jugaadmesh.service.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.api.MeshTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain Application is configured, so Robolectric creates it instead of the application class
 * the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothMeshServiceTest {

    @Test
    public void serverAcceptsAPeerAndExchangesMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MeshTesting mesh = new MeshTesting();
        JugaadMesh controller = mesh.newMesh(app);
        // startMesh only records a start intent on the shadow app; the next line builds the
        // service from that intent and runs onCreate.
        controller.startMesh(JugaadMesh.RadioChoice.BT_ONLY);
        ServiceController<BluetoothMeshService> started = Robolectric.buildService(BluetoothMeshService.class,
                shadowOf(app).getNextStartedService()).create();
        // onCreate starts the looper thread that sets serviceHandler; Android delivers the start command later
        for (int i = 0; i < 100 && BluetoothMeshService.serviceHandler == null; i++) {
            // Waits at most 100 × 20 ms = 2 s. If the handler is still null after that, the idle
            // call below fails with a NullPointerException.
            Thread.sleep(20);
        }
        // Flags 0 and start id 1 go through onStartCommand; idling the service looper then runs
        // what it posted there before the sockets are looked up.
        BluetoothMeshService service = started.startCommand(0, 1).get();
        shadowOf(BluetoothMeshService.serviceHandler.getLooper()).idle();

        // a peer connects to one of the listening server sockets
        BluetoothServer server = ReflectionHelpers.getField(service, "bluetoothServer");
        // The server keeps its listening sockets in a private map read by reflection; any entry
        // will do, so the first one is taken.
        Map<?, ?> pool = ReflectionHelpers.getField(server, "pool");
        BluetoothServerSocket listening = ReflectionHelpers.getField(pool.values().iterator().next(), "bluetoothServerSocket");
        // deviceConnected makes the shadow server socket hand this connected socket for the given
        // address to the service's accept call.
        BluetoothSocket socket = shadowOf(listening).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        socket.connect();

        String content = "{\"g8identifier\":\"b-1\"}";
        // Signed with the test key from MeshTesting; the id b-1 matches the g8identifier inside
        // the content.
        MeshMessage sent = MeshTesting.peerMessage("b-1", content, MeshTesting.sign(content), MeshMessage.generateUTCTime(), 600000);
        OutputStream toService = shadowOf(socket).getInputStreamFeeder();
        toService.write(sent.toStringForSending().getBytes(StandardCharsets.UTF_8));
        // 0xFF ends a message on the stream; the reply below is read up to the same byte.
        toService.write(0xFF);
        toService.flush();

        // the service stores the message and writes what it holds back over the socket
        InputStream fromService = shadowOf(socket).getOutputStreamSink();
        // Polls for up to 200 × 50 ms = 10 s for the first reply byte, because the service writes
        // from its own thread.
        for (int i = 0; i < 200 && fromService.available() == 0; i++) {
            Thread.sleep(50);
        }
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Stops at the 0xFF terminator or at end of stream; the terminator itself is not kept.
        for (int b = fromService.read(); b != 0xFF && b != -1; b = fromService.read()) {
            back.write(b);
        }
        MeshMessage written = MeshMessage.fromString(back.toString("UTF-8"));
        assertEquals("b-1", written.getMessageID());
        assertEquals(1, written.getHopCount());
        // Delivery to the app side goes through the main looper, so it is idled before
        // mesh.received is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(content, mesh.received.get(0).getMessageString());

        controller.stopMesh(JugaadMesh.RadioChoice.BT_ONLY);
        shadowOf(BluetoothMeshService.serviceHandler.getLooper()).idle();
        // stopMesh is handled on the service looper, and idling it lets the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
