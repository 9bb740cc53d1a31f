/*
 * Holds an account's id, token and provider so it can be serialized by Gson or Java and written as
 * a JSON string. The constructor requires a non-null id and provider and also stores the
 * provider's permanent string form, because the provider object itself is transient. toJsonString
 * always sends longSession as true, which matches the value the constructor sets.
 */
package com.weather.alps.ups.dsx;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.weather.alps.ups.AccountProvider;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpsAccount implements Serializable {
    @SerializedName("id")
    private final String id;

    @SerializedName("token")
    private final String token;

    /**
     * Transient, so neither Java serialization nor Gson's default settings write it. After Java
     * deserialization this field is null and getProvider returns null, while providerString keeps
     * the value.
     */
    private transient final AccountProvider provider;

    @SerializedName("provider")
    private final String providerString;

    @SerializedName("longSession")
    private final boolean longSession;

    public UpsAccount(final String id, final String token, final AccountProvider provider) {
        this.longSession = true;
        this.id = Preconditions.checkNotNull(id);
        this.token = token;
        this.provider = Preconditions.checkNotNull(provider);
        this.providerString = this.provider.toPermanentString();
    }

    public String getId() {
        return this.id;
    }

    public String getToken() {
        return this.token;
    }

    public AccountProvider getProvider() {
        return this.provider;
    }

    public String toJsonString() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("token", this.token);
        // Uses providerString, which survives Java deserialization unlike the transient provider.
        jsonObject.put("provider", this.providerString);
        jsonObject.put("longSession", true);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "UpsAccount{" +
                "id='" + id + '\'' +
                ", token='" + token + '\'' +
                ", provider=" + provider +
                '}';
    }
}
