package com.ibm.research.jugaadmesh.service.nearby;

import com.google.android.gms.nearby.connection.Strategy;

import java.util.concurrent.TimeUnit;

public final class NearbyConstants {

    /**
     * In this timeframe, any device found will be connected to
     */
    static final long NEARBY_SCANNER_DURATION_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * Duration after which we turn off discovery/advertisement
     */
    static final long NEARBY_CONNECTION_DURATION = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);

    /**
     * Duration after which we start discovery/advertisement again
     */
    static final long NEARBY_RESET_DURATION = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    // check the bluetooth status every 30 secs to make sure we are still advertising
    static final long BLUETOOTH_POLL_INTERVAL = TimeUnit.MILLISECONDS.convert(30,TimeUnit.SECONDS);

    // right now we use strategy "P2P Cluster" which allows m-to-n connection
    static final Strategy DEFAULT_STRATEGY = Strategy.P2P_CLUSTER;


}
