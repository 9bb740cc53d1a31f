package com.weather.privacy.ui;

/**
 * An action the UI registers under a key, so that only the key needs to travel in an Intent.
 */
public interface UiAction {

    /**
     * @return the key this action is registered and looked up under
     */
    String getLookupString();
}
