package com.ibm.research.jugaadmesh.api;

/**
 * The mesh as the app sees it: start and stop the radios, broadcast an app message over them and
 * tune the Wi-Fi DNS-SD timing. {@link JugaadMeshController#getInstance} gives the instance.
 */
public interface JugaadMesh {

    /**
     * Starts the mesh service(s) for a {@link RadioChoice} number.
     */
    void startMesh(int radioChoice);

    /**
     * Stops the mesh service(s) for a {@link RadioChoice} number.
     */
    void stopMesh(int radioChoice);

    /**
     * Stores the message and hands it to every running service for broadcast.
     */
    void sendEventBroadcast(ApplicationMessage message);

    /**
     * Sets the DNS-SD advertising intervals, in seconds.
     *
     * @return 0 on success, or an error status code
     */
    int setDNSIntervals(int shortestInterval, int longestInterval, int wakeupInterval, int backoffInterval);

    /**
     * How a message reached this device; {@link #VIA_SELF} for one created or parsed here.
     */
    final class ArrivedVia {
        public static final int VIA_SELF = 0;
        public static final int VIA_DNS = 1;
        public static final int VIA_BT = 2;
        public static final int VIA_NEARBY = 3;

        private ArrivedVia() {
        }
    }

    /**
     * The radios to run. The numbers are 1-based: number n selects {@code values()[n - 1]}, so the
     * constants and the {@link Radios} values are kept in the same order.
     */
    final class RadioChoice {
        public static final int DNS_ONLY = 1;
        public static final int BT_ONLY = 2;
        public static final int NEARBY_ONLY = 3;
        public static final int BT_AND_DNS = 4;
        public static final int NEARBY_AND_DNS = 5;

        enum Radios {
            DNS_ONLY, BT_ONLY, NEARBY_ONLY, BT_AND_DNS, NEARBY_AND_DNS
        }

        private RadioChoice() {
        }

        static Radios[] values() {
            return Radios.values();
        }
    }
}
