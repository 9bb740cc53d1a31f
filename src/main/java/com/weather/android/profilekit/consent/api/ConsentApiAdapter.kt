package com.weather.android.profilekit.consent.api

import com.weather.android.profilekit.consent.ConsentDbAdapter
import com.weather.android.profilekit.ups.utils.DateUtil
import com.weather.privacy.Consent
import java.text.ParseException

/**
 * API representation of a consent, built from a [Consent] and convertible to a [ConsentDbAdapter]
 *
 */
data class ConsentApiAdapter(var _id: String?, var purposeId: String, var date: String, var consent: Boolean, var setByUser: Boolean, val endpointId: String?) {

    /**
     * Throws ParseException if date is not in ISO format. setByUser is inverted back into a
     * system-set value.
     */
    @Throws(ParseException::class)
    internal fun toConsentDbAdapter(): ConsentDbAdapter {
        //Internal so this stays out of the public API
        return ConsentDbAdapter(purposeId, DateUtil.parseISODate(date).time, consent, !setByUser, true, false, _id, endpointId)
    }

    /**
     * _id starts null. The consent's systemSet flag is inverted into setByUser.
     */
    constructor(consent: Consent, endpointId: String) : this(null, consent.purposeId, DateUtil.getISOFormat(consent.date), consent.authorized, !consent.systemSet, endpointId)

}
