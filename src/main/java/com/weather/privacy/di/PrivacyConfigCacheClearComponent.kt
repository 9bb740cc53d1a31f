/*
 * Declares one accessor through which callers get a PrivacyConfigCacheClearer from this component.
 */
package com.weather.privacy.di

import com.weather.privacy.data.PrivacyConfigCacheClearer

internal interface PrivacyConfigCacheClearComponent {
    fun privacyConfigCacheClearer(): PrivacyConfigCacheClearer
}
