package com.weather.privacy.ui

import android.content.Context
import android.support.annotation.StringRes

/**
 * Text held as a string resource, resolved when a Context is at hand.
 */
class IdString(@StringRes private val id: Int) : StringWrapper {
    override fun asString(context: Context): String = context.getString(id)
}

/**
 * Text held as is.
 */
class StringString(private val s: String) : StringWrapper {
    override fun asString(context: Context): String = s
}
