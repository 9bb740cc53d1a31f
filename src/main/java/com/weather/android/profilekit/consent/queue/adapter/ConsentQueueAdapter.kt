package com.weather.android.profilekit.consent.queue.adapter

import com.weather.android.profilekit.ups.utils.DateUtil
import com.weather.privacy.Consent

/**
 * One purpose's consent in the profileChangeQueue message, in the form the UPS consent API uses.
 */
data class ConsentQueueAdapter(
        private val consent: Boolean,
        private val setByUser: Boolean,
        private val date: String
) {
    /**
     * The consent's systemSet flag is inverted into setByUser, as in ConsentApiAdapter.
     */
    constructor(consent: Consent) : this(consent.authorized, !consent.systemSet, DateUtil.getISOFormat(consent.date))
}
