package com.ibm.research.jugaadmesh.api;

/**
 * An app's payload for {@link JugaadMesh#sendEventBroadcast}, with the header fields the mesh
 * message is built from.
 */
public interface ApplicationMessage {

    String getMessageID();

    void setMessageID(String messageID);

    /**
     * The creator of the message.
     */
    String getOrigin();

    void setOrigin(String origin);

    /**
     * The app ID, which selects the public key the signature is checked with.
     */
    String getAppID();

    void setAppID(String appID);

    /**
     * Time to live in milliseconds; 0 means the default of 30 minutes.
     */
    long getTtl();

    void setTtl(long ttl);

    byte[] getMessageBytes();

    /**
     * The signature of the message bytes, as base64 text.
     */
    byte[] getSignatureBytes();
}
