/*
 * Holds the pool of known devices in the list passed to the constructor, with lookup by name and
 * by index, and prunes devices that are neither connecting nor connected. As Device.Callback it
 * receives onRemove from devices whose connection failed or ended, and drops them from the same
 * list.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ibm.research.jugaadmesh.service.MessageManager.mLog;

/**
 * DevicesArrayAdapter is used to keep track of all the devices.
 */
class DevicesArrayAdapter implements Device.Callback {

    private static final String TAG = "DevicesArrayAdapter";

    private List<Device> devices;

    DevicesArrayAdapter(List<Device> placeholder) {
        // The list is kept by reference, so other holders of the same list see every add and
        // remove.
        devices = placeholder;

    }

    List<Device> getDeviceList() { return devices; }

    public void add(Device device) {
        devices.add(device);
    }

    public void remove(Device device) {
        // Remove a device if the names match
        List<Device> dupDevice = devices;
        // For each entry whose name matches, the given device object is removed. Names compare
        // case-sensitively here, unlike in getByName.
        for (Device d : dupDevice) {
            if (device.getName().equals(d.getName())) {
                devices.remove(device);
            }
        }
    }

    int getCount() {
        return devices.size();
    }

    Device getItem(int index) {
        return devices.get(index);
    }

    /**
     * Returns the first device whose name matches ignoring case, or null if none does.
     */
    Device getByName(String name) {
        for (Device device : devices) {
            if (device.getName().equalsIgnoreCase(name)) {
                return device;
            }
        }
        return null;
    }

    void clear() {
        devices.clear();
    }

    void clearDevicesWithNoConnection(){
        // Remove all the devices with no connections

        List<Device> devicesWithNoConnection = new CopyOnWriteArrayList<>();
        // Removal is deferred to a second loop so that removals don't shift this index-based scan.
        for (int i = 0; i < getCount(); i++) {
            Device device = getItem(i);
            // Example: with states ADVERTISING, CONNECTED and DISABLED, only the CONNECTED device
            // is kept.
            if (Device.ConnectionState.CONNECTING == device.getConnectionState() ||
                    Device.ConnectionState.CONNECTED == device.getConnectionState()) {
                // skipping these guys as they should not be removed
            } else {
                devicesWithNoConnection.add(device);
                mLog(0,TAG, "[clearDeviceWithNoConnection] device being cleared:"+ device.getName()+" with state:"+device.getConnectionState());
            }
        }
        for (Device device: devicesWithNoConnection) {
            remove(device);
        }
    }



    @Override
    public void onRemove(Device device) {
        mLog(0,TAG, "[onRemove] device being removed:"+ device.getName()+" with state:"+device.getConnectionState());
        // Removes by equality, which Device does not override, so the exact instance is removed.
        devices.remove(device);
    }
}
