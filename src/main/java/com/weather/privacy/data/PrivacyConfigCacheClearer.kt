/*
 * Clears the cached privacy configs; the default implementation deletes them off the caller's
 * thread.
 */
package com.weather.privacy.data

interface PrivacyConfigCacheClearer {

    fun clearCache()
}
