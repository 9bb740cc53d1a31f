package com.weather.android.profilekit.ups.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 dates in UTC, with milliseconds, as UPS stores them ("2018-05-25T14:03:00.000Z").
 */
object DateUtil {
    private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    private fun isoFormat() = SimpleDateFormat(ISO_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @JvmStatic
    @Throws(ParseException::class)
    fun parseISODate(date: String): Date = isoFormat().parse(date)

    @JvmStatic
    fun getISOFormat(date: Date): String = isoFormat().format(date)
}
