package com.weather.alps.mesh;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Utilities for verifying that mesh messages were signed with the private key matching
 * the hard-coded public key.
 */
public final class MeshSigningUtils {

    /**
     * Returned when decoding fails. validate treats a zero-length signature as invalid.
     */
    private static final byte[] EMPTY_BYTES = {};

    /**
     * Creates <i>PublicKey</i> instance from hard-coded public key (key generated with <i>prime256v1</i> curve)
     * @return PublicKey
     */
    @NonNull
    static PublicKey getPublicKeyX509() throws GeneralSecurityException {
        // The hex decodes to X.509 SubjectPublicKeyInfo bytes, which the "EC" KeyFactory parses
        // into a PublicKey.
        final byte[] publicKeyBytes = getBytesFromHex(getPublicKeyAsHex());
        final X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBytes);
        final KeyFactory keyFactory = KeyFactory.getInstance("EC");
        return keyFactory.generatePublic(publicSpec);
    }

    /**
     * Decodes a hex string to data as a byte array
     * @param hexString a string of bytes in hex (always 2 hex characters for a byte)
     * @return an array of bytes
     */
    @VisibleForTesting
    static byte[] getBytesFromHex(final CharSequence hexString) {
        // Expects an even length; an odd length makes charAt(i+1) throw. A non-hex character gives
        // digit -1 and a wrong byte. Example: "a5" gives (10 << 4) + 5 = 165, stored as (byte)
        // -91.
        final int len = hexString.length();
        final byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i+=2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return bytes;
    }

    /**
     * Decodes a Base64 string to data as a byte array
     * @param base64String a string in Base64
     * @return an array of bytes
     */
    @VisibleForTesting
    static byte[] getBytesFromBase64(@NonNull final String base64String) {
        try {
            // Java always supports UTF-8, so the UnsupportedEncodingException catch does not run in
            // practice. Malformed Base64 makes Base64.decode throw IllegalArgumentException, which
            // also gives EMPTY_BYTES.
            return Base64.decode(base64String.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ex) {
            return EMPTY_BYTES;
        } catch (IllegalArgumentException ex) {
            return EMPTY_BYTES;
        }
    }

    /**
     * Verifies whether message was signed with corresponding private key
     * @param base64SignatureBytes signature in Base64
     * @param destinationMessage original message
     * @return true if verified, else false
     */
    public static boolean validate(@NonNull final String base64SignatureBytes, @NonNull String destinationMessage) {
        return validate(getBytesFromBase64(base64SignatureBytes), destinationMessage);
    }

    /**
     * Verifies whether message was signed with corresponding private key
     * @param messageBytes signature as array of bytes
     * @param destinationMessage original message
     * @return true if verified, else false
     */
    @VisibleForTesting
    static boolean validate(@NonNull final byte[] messageBytes, @NonNull String destinationMessage) {
        // An empty signature is rejected before any key or Signature work.
        if (messageBytes.length == 0) {
            return false;
        }
        try {
            final PublicKey publicKey = getPublicKeyX509();
            // SHA256withECDSA takes a DER-encoded signature over the message's UTF-8 bytes. Any
            // exception, such as a malformed signature, gives false.
            final Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(destinationMessage.getBytes("UTF-8"));
            return verifier.verify(messageBytes);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the hard-coded public key
     * @return public key as hex
     */
    @VisibleForTesting
    static String getPublicKeyAsHex() {
        return "3059301306072a8648ce3d020106082a8648ce3d0301070342000450cc1c8509e3d6fcf3b165be70cd71f55fb9d0735cdfb7188ce32d163d2b60fbd91f82013228126fc36f0b14e40366b9c7a0f610df64ac557387348191cb8779";
    }
}
