package com.weather.privacy

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Represents the user's consent preferences.
 */
data class Consent(val purposeId: String, val authorized: Boolean, val systemSet: Boolean, val date: Date) {
    /**
     * Compares the Consent's date to the current time.
     * @param lifetimeInDays consent is expired after this many days.
     */
    fun isExpired(lifetimeInDays: Int) = date.isOlderThanOrEqualTo(lifetimeInDays, TimeUnit.DAYS)
}
