/*
 * Text that needs a Context to become a String.
 */
package com.weather.privacy.ui

import android.content.Context

interface StringWrapper {
    fun asString(context: Context): String
}
