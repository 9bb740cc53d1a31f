package com.ibm.research.jugaadmesh.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on a set of RFCOMM UUIDs on the given adapter and hands every accepted socket to the listener.
 */
class BluetoothServer {
    // debug
    final static private String TAG = "BluetoothServer";

    private boolean running = false;                 // is the service running at all?
    private int portsCountMax = 7;                   // by default 7 servers that will be listening
    private Map<UUID, Workable> pool = new ConcurrentHashMap<>();

    private String adapterName = "UNKNOWN";

    final String serviceName = "jugaadMeshSDK";
    final List<UUID> uuids;

    private BluetoothAdapter adapter;
    private BluetoothServerListener listener;
    DispatchQueue queue;


    BluetoothServer(List<UUID> uuids, BluetoothAdapter adapter, BluetoothServerListener listener, DispatchQueue queue) {
        // The list is copied, so later changes to the caller's list do not change which UUIDs get
        // a listening socket.
        this.uuids = new ArrayList<>(uuids);
        // Caps the listener count at the number of UUIDs: 3 UUIDs give 3, 10 UUIDs give 7. start()
        // still iterates every UUID in the list.
        this.portsCountMax = Math.min(this.portsCountMax, uuids.size());
        this.adapter = adapter;
        this.listener = listener;
        this.queue = queue;
        if (this.adapter != null) {
            this.adapterName = this.adapter.getName();
        }
    }

    /**
     * Starting a BluetoothServer: opens one listening socket per UUID and starts a thread accepting on it.
     */
    public void start() {
        // A second start() while running opens no duplicate sockets.
        if (running) {
            return;
        }
        running = true;
        MessageManager.mLog(1, TAG, "[start] Server started on Adapter: " + adapterName);
        MessageManager.mLog(1, TAG, "[start] Server started on Adapter: " + adapterName + " pool count: " + pool.size());

        for (UUID uuid : uuids) {
            MessageManager.mLog(1, TAG, "[start] Server started on Adapter: " + adapterName + " server: " + uuid );
            BluetoothServerSocket bluetoothServerSocket;
            try {
                // The service record is registered under this literal name, not under serviceName.
                // The insecure variant accepts links without an authenticated link key.
                bluetoothServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("BLUETOOTH_MESH_SERVER", uuid);
                // A UUID with no socket, or whose listen call throws, gets no worker and no pool
                // entry.
                if (bluetoothServerSocket == null) {
                    continue;
                }
            } catch (IOException e) {
                MessageManager.mLog(4, TAG, "[start] Server started on Adapter: " + adapterName + " server: " + uuid + " exception: " + e.getLocalizedMessage());
                continue;
            }

            Workable workable = new Workable(uuid, bluetoothServerSocket);
            workable.start();
            pool.put(uuid, workable);
        }
    }

    /**
     * Stopping this server, along with all of its running threads via terminate() followed by interrupt().
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        MessageManager.mLog(1, TAG, "[stop] Server stopping on Adapter: " + adapterName);

        // ConcurrentHashMap key sets allow removal during iteration, so each entry can be dropped
        // as it is visited.
        for (UUID uuid : pool.keySet()) {
            Workable workable = pool.get(uuid);
            // Closing the server socket makes a blocked accept() throw and end the worker thread.
            // The interrupt is sent after the socket is closed.
            workable.terminate();
            workable.interrupt();
            pool.remove(workable.uuid);
        }
    }

    /**
     * Return the adapter name that this BluetoothServer is running on.
     * @return String
     */
    public String getAdapterName() {
        return adapterName;
    }

    /**
     * Return the adapter that this instance is utilizing.
     * @return BluetoothAdapter
     */
    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }


    /**
     * Thread accepting a connection on a single server socket.
     */
    final class Workable extends Thread {
        private UUID uuid;
        private BluetoothServerSocket bluetoothServerSocket;

        Workable(UUID uuid, BluetoothServerSocket bluetoothServerSocket) {
            this.uuid = uuid;
            this.bluetoothServerSocket = bluetoothServerSocket;
            running = true;
        }

        public void run() {
            accept();
        }

        /**
         * Accepts one connection, passes it to the listener and then closes the server socket.
         */
        private void accept() {
            MessageManager.mLog( 2, TAG, "[accept] Server: " + this.uuid + " is accepting connections...");
            BluetoothSocket bluetoothSocket;
            try {
                // Blocks until a client connects or the server socket is closed by terminate().
                bluetoothSocket = bluetoothServerSocket.accept();
            } catch (IOException e) {
                // This is also where a close from stop() ends up, so the log entry is expected
                // during shutdown.
                MessageManager.mLog(4, TAG, "[accept] Exception: " + e.getLocalizedMessage() + " uuid: " + this.uuid.toString());
                return;
            }

            // this server established a connection with the client, hand it over.
            listener.onSocketAccepted(bluetoothSocket, this.uuid);

            // After the handover this UUID no longer listens. The accepted socket stays open and
            // belongs to the listener.
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                MessageManager.mLog(4, TAG, "[accept] closign bluetoothServerSocket Exception: " + e.getLocalizedMessage() + " uuid: " + this.uuid.toString());
            }
        }

        private void terminate() {
            try {
                MessageManager.mLog(2, TAG, "[terminate] BluetoothServerSocket Closing with UUID: " + this.uuid.toString());
                bluetoothServerSocket.close();
            } catch (IOException e) {
                MessageManager.mLog(4,TAG, "[terminate] Exception: " + e.getLocalizedMessage());
            }
        }
    }
}
