package com.weather.android.profilekit.consent.queue.adapter

import com.weather.android.profilekit.consent.queue.ChangeType
import com.weather.privacy.Consent
import java.util.Date

/**
 * Used to serialize profileChangeQueue message
 */
data class ProfileChangeQueueAdapter(
        private val user: UserQueueAdapter,
        private val consents: Map<String, ConsentQueueAdapter>?,
        private val metadata: MetaData
) {
    /**
     * Secondary ProfileChangeQueueAdapter object construction.
     */
    internal constructor(userId: String, geoIPCountryCode: String, consents: List<Consent>?, changeType: ChangeType, date: Date) : this(
            user = UserQueueAdapter(userId, date.time, geoIPCountryCode),
            consents = consents?.map { it.purposeId to ConsentQueueAdapter(it) }?.toMap(),
            metadata = MetaData(changeType)
    )

    /**
     * Metadata of the change message
     */
    data class MetaData(private val changeType: ChangeType)
}
