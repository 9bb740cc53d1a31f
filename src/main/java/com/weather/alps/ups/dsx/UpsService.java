/*
 * Models one service of a profile: an id plus a document naming a product, a location, a status,
 * an endpoint, a threshold and an hour. UpsProfile calls isFor to find the service for a location
 * and product, matching the document's location and product strings exactly. The nested document
 * can be written as a JSON object and compared by value. Its equals and hashCode cover location,
 * status, endpoint, threshold and hour, but not product, so two documents that differ only in
 * product compare equal.
 */
package com.weather.alps.ups.dsx;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantIfStatement"})
public final class UpsService {
    // Neither field is final, and no method in this class assigns them, so both are null unless
    // set from outside.
    private String id;
    private UpsServiceDoc doc;

    public String getId() {
        return this.id;
    }

    public UpsServiceDoc getDoc() {
        return this.doc;
    }

    /**
     * @return true if this service sends the product's alerts for the location
     */
    boolean isFor(final String locationId, final String product) {
        // A null doc never matches. locationId and product must be non-null because equals is
        // called on them, while a null document field just fails to match.
        return this.doc != null && locationId.equals(this.doc.location) && product.equals(this.doc.product);
    }

    @Override
    public String toString() {
        return "\nUpsService{" +
                "id='" + this.id + '\'' +
                ", doc=" + this.doc +
                '}';
    }

    public static final class UpsServiceDoc {
        private static final Set<String> VALID_SERVICE_STATUSES = ImmutableSet.of("enabled", "disabled", "expired-enabled", "expired-disabled");
        private final String product;
        private final String location;
        private final String status;
        private final String endpoint;
        private final String threshold;
        /**
         * Boxed so it can be absent, and toJSON then omits the hour key.
         */
        private final Integer hour;

        public UpsServiceDoc(final String product, final String location, final String status, final String endpoint, final String threshold, final Integer hour) {
            this.product = product;
            this.location = location;
            this.status = status;
            this.endpoint = endpoint;
            this.threshold = threshold;
            this.hour = hour;
        }

        public String getLocation() {
            return this.location;
        }

        public JSONObject toJSON() throws JSONException {
            // org.json leaves a null value's key out.
            return new JSONObject()
                    .put("product", product)
                    .put("location", location)
                    .put("status", status)
                    .put("endpoint", endpoint)
                    .put("threshold", threshold)
                    .put("hour", hour);
        }

        @Override
        public String toString() {
            return "UpsService{" +
                    "product='" + this.product + '\'' +
                    ", location='" + this.location + '\'' +
                    ", status='" + this.status + '\'' +
                    ", endpoint='" + this.endpoint + '\'' +
                    ", threshold='" + this.threshold + '\'' +
                    ", hour='" + this.hour + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UpsServiceDoc that = (UpsServiceDoc) o;

            // Product is not compared here and is not hashed below. Both methods use the same five
            // fields, so documents that are equal always get equal hashes.
            if (this.endpoint != null ? !this.endpoint.equals(that.endpoint) : that.endpoint != null) return false;
            if (this.hour != null ? !this.hour.equals(that.hour) : that.hour != null) return false;
            if (this.location != null ? !this.location.equals(that.location) : that.location != null)
                return false;
            if (this.status != null ? !this.status.equals(that.status) : that.status != null) return false;
            if (this.threshold != null ? !this.threshold.equals(that.threshold) : that.threshold != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines location, status, endpoint, threshold and hour in that order with the usual
            // multiplier 31, counting a null field as 0.
            int result = this.location != null ? this.location.hashCode() : 0;
            result = 31 * result + (this.status != null ? this.status.hashCode() : 0);
            result = 31 * result + (this.endpoint != null ? this.endpoint.hashCode() : 0);
            result = 31 * result + (this.threshold != null ? this.threshold.hashCode() : 0);
            result = 31 * result + (this.hour != null ? this.hour.hashCode() : 0);
            return result;
        }
    }
}
