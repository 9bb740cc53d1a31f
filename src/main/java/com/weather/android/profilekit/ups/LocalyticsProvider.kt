/*
 * Declares an empty interface with no members.
 */
package com.weather.android.profilekit.ups

interface LocalyticsProvider
