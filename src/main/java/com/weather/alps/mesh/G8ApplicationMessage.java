/*
 * Holds one weather alert carried over the mesh and implements the library's ApplicationMessage
 * contract. The raw JSON text is kept as content and sent as UTF-8 bytes. initFromString parses
 * that text into the alert fields, while the signature, message ID, origin, app ID and TTL are set
 * separately through their setters. The accessors feed the listener's toast and forwarding.
 */
package com.weather.alps.mesh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.research.jugaadmesh.api.ApplicationMessage;
import com.weather.alps.util.JsonUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;

final class G8ApplicationMessage implements ApplicationMessage {
    private String appID; // not from json mesh transmission
    private String content; // not from json mesh transmission
    private String g8countryCd;
    private long g8expire;
    private long g8eventEndGmt;
    private long g8eventStartGmt;
    private String g8geohashBinary;
    private String g8iana;
    private String g8identifier;
    private double g8lat;
    private double g8lon;
    private String g8phenomena;
    private String g8severityText;
    private int g8severityCd;
    private String g8significance;
    private String language;
    private String ll;
    private String localizedText;
    private String messageID; // not from json mesh transmission
    private String originPeerID; // not from json mesh transmission
    private String signature; // not from json mesh transmission
    private long ttl;

    G8ApplicationMessage() {
        // empty
    }

    /**
     * Sets the alert fields, content and signature directly, without parsing; message ID, origin,
     * app ID and TTL stay unset. The float coordinates widen to double.
     */
    G8ApplicationMessage(final String language, final String g8countryCd, final long g8expire, final long g8eventStartGmt, final long g8eventEndGmt, final String g8geohashBinary, final String g8iana, final String g8identifier, final float g8lat, final float g8lon, final String g8phenomena, final String g8severityText, final int g8severityCd, final String g8significance, final String localizedText, final String ll, final String content, final String signature) {
        this.language = language;
        this.g8countryCd = g8countryCd;
        this.g8expire = g8expire;
        this.g8eventStartGmt = g8eventStartGmt;
        this.g8eventEndGmt = g8eventEndGmt;
        this.g8geohashBinary = g8geohashBinary;
        this.g8iana = g8iana;
        this.g8identifier = g8identifier;
        this.g8lat = g8lat;
        this.g8lon = g8lon;
        this.g8phenomena = g8phenomena;
        this.g8severityText = g8severityText;
        this.g8severityCd = g8severityCd;
        this.g8significance = g8significance;
        this.localizedText = localizedText;
        this.ll = ll;
        this.content = content;
        this.signature = signature;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    @Override
    public void setMessageID(final String messageId) {
        this.messageID = messageId;
    }

    @Override
    public String getOrigin() {
        return this.originPeerID;
    }

    @Override
    public void setOrigin(final String origin) {
        this.originPeerID = origin;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    @Override
    public void setAppID(final String appId) {
        this.appID = appId;
    }

    @Override
    public long getTtl() {
        return ttl;
    }

    @Override
    public void setTtl(final long ttl) {
        this.ttl = ttl;
    }

    String getG8identifier() {
        return g8identifier;
    }

    String getG8phenomena() {
        return g8phenomena;
    }

    String getLanguage() {
        return language;
    }

    public String getLocalizedText() {
        return localizedText;
    }

    /**
     * The US locale fixes the decimal separator as a period, and values are rounded to two places;
     * for example, 40.7128 prints as "lat=40.71".
     */
    String getLatLonForToast() {
        return String.format(Locale.US, "lat=%.2f, lon=%.2f", g8lat, g8lon);
    }

    String getContent() {
        return content;
    }

    String getSignature() {
        return signature;
    }

    /**
     * Content must already be set, either by the full constructor or by initFromString.
     */
    @Override
    public byte[] getMessageBytes() {
        return content.getBytes(MeshUtils.CHARSET_UTF_8);
    }

    @Override
    public byte[] getSignatureBytes() {
        return signature.getBytes(MeshUtils.CHARSET_UTF_8);
    }

    public void setSignatureBytes(byte[] sigBytes) {
        // Decodes with the same UTF-8 charset that getSignatureBytes encodes with, so the text
        // survives a round trip.
        this.signature = new String(sigBytes, MeshUtils.CHARSET_UTF_8);
    }

    @Override
    public String toString() {
        // Joins signature and content with "$$".
        return signature + "$$" + content;
    }

    /**
     * Stores the text as content before parsing, so content holds the new text even if parsing
     * then throws. The method returns this, which the listener casts back to G8ApplicationMessage.
     */
    public ApplicationMessage initFromString(String content) {
        LogUtils.d(G8ApplicationMessage.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "initFromString");
        this.content = content;

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(this.content).getAsJsonObject();

        language = JsonUtils.getString(jsonObject, "language");
        g8countryCd = JsonUtils.getString(jsonObject, "g8countryCd");
        g8expire = JsonUtils.getLong(jsonObject, "g8expire");
        g8eventStartGmt = JsonUtils.getLong(jsonObject, "g8eventStartGmt");
        g8eventEndGmt = JsonUtils.getLong(jsonObject, "g8eventEndGmt");
        g8geohashBinary = JsonUtils.getString(jsonObject, "g8geohashBinary");
        g8iana = JsonUtils.getString(jsonObject, "g8iana");
        g8identifier = JsonUtils.getString(jsonObject, "g8identifier");
        // Coordinates are read as float before widening to double, so they keep only float
        // precision.
        g8lat = JsonUtils.getFloat(jsonObject, "g8lat");
        g8lon = JsonUtils.getFloat(jsonObject, "g8lon");
        g8phenomena = JsonUtils.getString(jsonObject, "g8phenomena");
        // The JSON key is "g8severity", while the field is named g8severityText.
        g8severityText = JsonUtils.getString(jsonObject, "g8severity");
        g8severityCd = JsonUtils.getInt(jsonObject, "g8severityCd");
        g8significance = JsonUtils.getString(jsonObject, "g8significance");
        localizedText = JsonUtils.getString(jsonObject, "localizedText");
        ll = JsonUtils.getString(jsonObject, "ll");

        return this;
    }
}
