/*
 * Maps each content type the app uses to its standard MIME string, read through getMimeString.
 */
package com.weather.util.intent;

/**
 * Content types.
 */
public enum MimeType {
    TEXT_PLAIN("text/plain");

    private final String mimeString;

    MimeType(String mimeString) {
        this.mimeString = mimeString;
    }

    /** @return e.g. "text/plain" */
    public String getMimeString() {
        return mimeString;
    }
}
