/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Data sent to an endpoint; only byte payloads are made here.
 */
public final class Payload {

    public static final class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;
        public static final int STREAM = 3;

        private Type() {
        }
    }

    private static final AtomicLong nextId = new AtomicLong();

    private final long id;
    private final int type;
    private final byte[] bytes;

    private Payload(long id, int type, byte[] bytes) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(nextId.incrementAndGet(), Type.BYTES, bytes);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
