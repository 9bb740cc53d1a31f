package com.ibm.research.jugaadmesh.service.nearby;

import com.ibm.research.jugaadmesh.api.MeshMessage;

import java.util.List;

interface ConnectionManager {

    // Set list of devices
    void setDevices(List<Device> devices);

    // Disconnect from all the existing devices when we need to stop nearby all together
    void terminateConnections();

    // Send a message to everyone it has connections with
    void writeMessage(MeshMessage message);

    // SendMessages to all connected Devices and everyone it has connections with
    void sendMessages();

    void sendMessagesToDevice(Device device);

    boolean checkDevice(DevicesArrayAdapter currentDevices, Device device);
}
