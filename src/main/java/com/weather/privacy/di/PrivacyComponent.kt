/*
 * Declares one accessor through which callers get a PrivacyManagerFactory from this component.
 */
package com.weather.privacy.di

import com.weather.privacy.PrivacyManagerFactory

internal interface PrivacyComponent {
    fun privacyManagerFactory(): PrivacyManagerFactory
}
