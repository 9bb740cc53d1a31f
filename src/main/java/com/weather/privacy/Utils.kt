package com.weather.privacy

import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * This check is strict, so a date exactly age units old is not older. The conversion truncates, so
 * 89 minutes counts as 1 hour.
 */
internal fun Date.isOlderThan(age: Int, unit: TimeUnit) = elapsedTime(unit) > age

internal fun Date.isOlderThanOrEqualTo(age: Int, unit: TimeUnit) = elapsedTime(unit) >= age

/**
 * Elapsed time between this date and the current time, expressed in the units provided.
 */
internal fun Date.elapsedTime(unit: TimeUnit): Long =
        unit.convert(System.currentTimeMillis() - time, TimeUnit.MILLISECONDS)

/**
 * For Locale.US this gives "en_US". With no country it gives "en_".
 */
internal fun getLocaleString(locale: Locale): String = "${locale.language}_${locale.country}"
