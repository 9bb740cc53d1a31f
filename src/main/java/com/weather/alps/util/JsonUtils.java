package com.weather.alps.util;

import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Gson helpers: the config merge and typed getters that read a missing or null member as empty.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Merges overlay into a copy of base, member by member: where both hold an object the two are
     * merged the same way, otherwise overlay's value wins (an array replaces an array whole).
     *
     * @param base the JSON so far; null for none
     * @param overlay the JSON laid over it; null changes nothing
     * @return the merged JSON; neither argument is changed
     */
    @Nullable
    public static JsonElement mergeJson(@Nullable JsonElement base, @Nullable JsonObject overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null || !base.isJsonObject()) {
            return overlay.deepCopy();
        }
        final JsonObject merged = base.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> entry : overlay.entrySet()) {
            final JsonElement value = entry.getValue();
            final JsonElement old = merged.get(entry.getKey());
            if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merged.add(entry.getKey(), mergeJson(old, value.getAsJsonObject()));
            } else {
                merged.add(entry.getKey(), value.deepCopy());
            }
        }
        return merged;
    }

    /** @return the member as a string, or null when missing or null */
    @Nullable
    public static String getString(JsonObject json, String name) {
        final JsonElement element = get(json, name);
        return element == null ? null : element.getAsString();
    }

    /** @return the member as a long, or 0 when missing or null */
    public static long getLong(JsonObject json, String name) {
        final JsonElement element = get(json, name);
        return element == null ? 0L : element.getAsLong();
    }

    /** @return the member as a float, or 0 when missing or null */
    public static float getFloat(JsonObject json, String name) {
        final JsonElement element = get(json, name);
        return element == null ? 0f : element.getAsFloat();
    }

    /** @return the member as an int, or 0 when missing or null */
    public static int getInt(JsonObject json, String name) {
        final JsonElement element = get(json, name);
        return element == null ? 0 : element.getAsInt();
    }

    @Nullable
    private static JsonElement get(JsonObject json, String name) {
        final JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element;
    }
}
