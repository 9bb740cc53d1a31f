package com.weather.util.android;

import android.content.Intent;

/**
 * Hands an Intent to code that is kept apart from Android's classes (presenters).
 */
public final class IntentProvider {
    private final Intent intent;

    public IntentProvider(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
