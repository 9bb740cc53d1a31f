package com.ibm.research.jugaadmesh.service.dns;

/**
 * Helper class holding the instance-name of a service on the JugaadMesh network.
 */
final class ServiceItem {
    final String instanceName;

    ServiceItem(String instanceName, String registrationType, String deviceAddress, String deviceName) {
        // Only the instance name is kept; the other three arguments are ignored.
        this.instanceName = instanceName;
    }
}
