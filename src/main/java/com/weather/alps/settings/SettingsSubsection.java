package com.weather.alps.settings;

/**
 * The sections {@link SettingsActivity} opens on.
 */
public enum SettingsSubsection {
    SETTINGS,
    MY_ALERTS,
    ABOUT
}
