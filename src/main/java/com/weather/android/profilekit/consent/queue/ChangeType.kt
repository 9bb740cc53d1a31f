package com.weather.android.profilekit.consent.queue

import com.google.gson.annotations.SerializedName

/**
 * Classification of change for consent sent in message payload
 */
enum class ChangeType {
    /**
     * Gson writes this lowercase name into the payload, not the constant name.
     */
    @SerializedName("update")
    UPDATE,

    @SerializedName("delete")
    DELETE
}
