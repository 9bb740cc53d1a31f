/*
 * Reads a raw resource into a string, logging any read failure and returning null instead of
 * throwing.
 */
package com.weather.util.io;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.io.ByteStreams;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * @return the raw resource's text, read as UTF-8; null when it cannot be read
     */
    @Nullable
    public static String getStringFromRawFile(Context context, int rawResourceId) {
        // Try-with-resources closes the stream on both the return and the failure path.
        try (InputStream in = context.getResources().openRawResource(rawResourceId)) {
            // Reading all bytes before decoding as UTF-8 keeps multi-byte characters whole.
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.e("IOUtils", LoggingMetaTags.TWC_GENERAL, e, "getStringFromRawFile: failed. id=%s", rawResourceId);
            return null;
        }
    }
}
