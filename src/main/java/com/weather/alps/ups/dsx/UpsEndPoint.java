package com.weather.alps.ups.dsx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device endpoint of the profile: where its push messages go. The endpoint's id is the device
 * UUID.
 */
public final class UpsEndPoint {
    private String id;
    private UpsEndPointDoc doc;

    /**
     * @return true if this endpoint sends to the given push token
     */
    boolean hasToken(final String pushToken) {
        return doc != null && pushToken.equals(doc.token);
    }

    @Override
    public String toString() {
        return "\nUpsEndPoint{" +
                "id='" + this.id + '\'' +
                ", doc=" + this.doc +
                '}';
    }

    public static final class UpsEndPointDoc {
        private final String chan;
        private final String status;
        private final String token;

        /**
         * @param channel the push channel the app listens on
         * @param status "enabled" or "disabled"
         * @param token the device's push token
         */
        public UpsEndPointDoc(final String channel, final String status, final String token) {
            this.chan = channel;
            this.status = status;
            this.token = token;
        }

        public JSONObject toJSON() throws JSONException {
            // org.json leaves a null value's key out.
            return new JSONObject()
                    .put("chan", chan)
                    .put("status", status)
                    .put("token", token);
        }

        @Override
        public String toString() {
            return "UpsEndPointDoc{" +
                    "chan='" + this.chan + '\'' +
                    ", status='" + this.status + '\'' +
                    ", token='" + this.token + '\'' +
                    '}';
        }
    }
}
