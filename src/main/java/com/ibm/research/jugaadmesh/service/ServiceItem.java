/*
 * Holds an instance name and a device name, both final and set once by the constructor.
 */
package com.ibm.research.jugaadmesh.service;

/**
 * contains information on a service item
 */

final class ServiceItem {
    final String instanceName;
    final String deviceName;

    ServiceItem(String instanceName, String serviceType, String deviceAddr, String deviceName) {
        this.instanceName = instanceName;

        this.deviceName = deviceName;

    }

}
