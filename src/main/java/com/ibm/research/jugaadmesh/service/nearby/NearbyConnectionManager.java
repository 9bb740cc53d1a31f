/*
 * Implements ConnectionManager by pushing MessageManager's active alerts to devices over Nearby.
 * The device list must be supplied through setDevices before terminateConnections, writeMessage or
 * sendMessages, which read it directly. Sending goes through PayloadUtilities.sendMessage and is
 * limited to devices in the CONNECTED state. checkDevice looks the device up in a
 * DevicesArrayAdapter to decide whether a new connection may start.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import android.content.Context;

import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;

import java.util.ArrayList;
import java.util.List;

import static com.ibm.research.jugaadmesh.service.MessageManager.mLog;

class NearbyConnectionManager implements ConnectionManager {

    private static final String TAG = "NearbyConnectionManager";

    private List<Device> devices;
    private MessageManager messageManager;

    NearbyConnectionManager(Context context) {
        messageManager = MessageManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public void terminateConnections() {
        mLog(0,TAG,"[terminateConnections]");
        for (Device device : devices) {
            mLog(1,TAG,"[terminateConnections] disconnecting device:"+device.getName()+" idL:"+device.getEndpointId());
            device.disconnect();
        }
        // A fresh empty list replaces the reference, so the list given to setDevices is not
        // cleared here. Later sends see no devices until setDevices is called again.
        devices = new ArrayList<>();
    }

    @Override
    public void writeMessage(MeshMessage message) {
        // Send out a message to everyone
        mLog(1,TAG,"[writeMessage] device count:"+devices.size()+ " message: " + message.getMessageString());
        // Nothing is sent here: the message is queued as outbound in MessageManager with its own
        // arrivedVia value, and the device count is only logged.
        messageManager.addOutboundMessage(message, message.getArrivedVia());


    }

    @Override
    public void sendMessages() {
        //We need to send the message to all our Devices that we know of
        if (devices.size() == 0) {
            // An empty list returns before MessageManager is touched.
            mLog(2,TAG,"[sendMessages] Currently no devices are connected");
            return;
        }

        // TODO Check against the Message Now that we have a structure
        for (Device device : devices) {
            // send our message to this device, if it is in a connected state
            if (device.getConnectionState() == Device.ConnectionState.CONNECTED) {
                mLog(0,TAG,"[sendMessages] device: " + device.getName() + " status: " + device.getConnectionState());
                for (MeshMessage message : messageManager.getActiveAlertsMap().values()) {
                    // The log shows at most 30 characters: a 12-character message appears whole,
                    // and a 100-character one is cut to its first 30.
                    mLog(1,TAG,"[sendMessages] Sending to device:" + device.getName() + " message:"+message.getMessageString().substring(0, Math.min(30, message.getMessageString().length())));
                    PayloadUtilities.sendMessage(device,message);
                }
            }
        }

    }

    @Override
    public void sendMessagesToDevice(Device device) {
        // The connect and accept paths set CONNECTED before calling this. In any other state
        // nothing is sent and only a warning is logged.
        if (device.getConnectionState() == Device.ConnectionState.CONNECTED) {
            mLog(0,TAG,"[sendMessagesToDevice] device: " + device.getName() + " status: " + device.getConnectionState());
            for (MeshMessage message : messageManager.getActiveAlertsMap().values()) {
                mLog(1,TAG,"[sendMessagesToDevice] Sending to device:" + device.getName() + " message:"+message.getMessageString().substring(0, Math.min(30, message.getMessageString().length())));
                PayloadUtilities.sendMessage(device,message);
            }
        } else {
            mLog(3,TAG,"[sendMessagesToDevice] This device is not connected!");
        }

    }

    @Override
    public boolean checkDevice(DevicesArrayAdapter currentDevices, Device device) {
        Device retrievedDevice = currentDevices.getByName(device.getName());
        // The name lookup ignores case. An existing CONNECTED or CONNECTING entry refuses the
        // attempt, while a missing entry, or one in any other state such as DISABLED, allows it.
        if ((retrievedDevice != null) && (retrievedDevice.getConnectionState() == Device.ConnectionState.CONNECTED
        || retrievedDevice.getConnectionState() == Device.ConnectionState.CONNECTING)) {
            mLog(1,TAG,"[checkDevice] cannot connect to device:"+retrievedDevice.getName()+" state is:"+retrievedDevice.getConnectionState());
            return false;
        } else {
            mLog(1,TAG,"[checkDevice] we can connect to device:"+device.getName());
            return true;
        }
    }



}
