package com.ibm.research.jugaadmesh.service.nearby;

import com.ibm.research.jugaadmesh.service.MessageManager;

final class Utilities {
    /**
     *
     * @return the message manager's peer id, used as the device name
     */
    static String getDefaultDeviceName() {
        // Reads the static field on every call, so a changed peer ID is picked up.
        return MessageManager.messageManagerPeerID;
    }
}
