package com.weather.util.json;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.weather.util.log.LogUtils;

/**
 * JSON logging.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Logs json indented, at debug level; a text that is not JSON is logged as it is.
     */
    public static void logPretty(String tag, Iterable<String> metaTags, @Nullable String json) {
        if (!LogUtils.isLoggable(metaTags, Log.DEBUG)) {
            return;
        }
        JsonElement element;
        try {
            element = json == null ? null : JsonParser.parseString(json);
        } catch (JsonParseException e) {
            LogUtils.dLines(tag, metaTags, "%s", json);
            return;
        }
        logPretty(tag, Log.DEBUG, metaTags, element);
    }

    /**
     * Logs json indented at level, one log line per line.
     */
    public static void logPretty(String tag, int level, Iterable<String> metaTags, @Nullable JsonElement json) {
        if (LogUtils.isLoggable(metaTags, level)) {
            for (String line : new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(json).split("\n")) {
                Log.println(level, tag, line);
            }
        }
    }
}
