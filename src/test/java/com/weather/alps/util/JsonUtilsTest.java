/*
 * Checks JsonUtils: mergeJson deep-merges an overlay object into a base without changing either
 * input, and the typed getters read members that are missing or JSON null as null or zero.
 */
package com.weather.alps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonUtilsTest {
    /**
     * Parses the text and requires an object at the top level; anything else throws.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void mergeIsDeepOverlayWinsArraysAreReplacedAndInputsStay() {
        final JsonObject base = json("{\"a\":1,\"o\":{\"x\":1,\"y\":{\"p\":1}},\"list\":[1,2],\"keep\":true}");
        final JsonObject overlay = json("{\"a\":2,\"o\":{\"y\":{\"q\":2},\"z\":3},\"list\":[3]}");
        // Snapshot of the base, used to prove that the merge leaves it unchanged.
        final String baseText = base.toString();

        final JsonElement merged = JsonUtils.mergeJson(base, overlay);

        // Worked through: a becomes 2; o keeps x; o.y gains q beside p; o gains z; list [1,2] is
        // replaced by [3]; keep, which the overlay lacks, stays.
        assertEquals(json("{\"a\":2,\"o\":{\"x\":1,\"y\":{\"p\":1,\"q\":2},\"z\":3},\"list\":[3],\"keep\":true}"), merged);
        assertEquals(baseText, base.toString());
        // a first group merges into nothing: a copy of it, not the group itself
        final JsonElement first = JsonUtils.mergeJson(null, overlay);
        assertEquals(overlay, first);
        ((JsonObject) first).addProperty("a", 9);
        assertEquals(2, overlay.get("a").getAsInt());
        // a group without values changes nothing
        assertSame(base, JsonUtils.mergeJson(base, null));
    }

    @Test
    public void typedGettersReadMissingAndNullMembersAsEmpty() {
        final JsonObject message = json("{\"g8identifier\":\"id1\",\"g8expire\":1500000000,\"g8lat\":33.75,\"g8severityCd\":2,\"ll\":null}");
        assertEquals("id1", JsonUtils.getString(message, "g8identifier"));
        assertEquals(1500000000L, JsonUtils.getLong(message, "g8expire"));
        assertEquals(33.75f, JsonUtils.getFloat(message, "g8lat"), 0f);
        assertEquals(2, JsonUtils.getInt(message, "g8severityCd"));
        // A member set to JSON null reads as null, the same as the missing "language" member.
        assertNull(JsonUtils.getString(message, "ll"));
        assertNull(JsonUtils.getString(message, "language"));
        // A missing number reads as 0 for long and for float.
        assertEquals(0L, JsonUtils.getLong(message, "g8eventStartGmt"));
        assertEquals(0f, JsonUtils.getFloat(message, "g8lon"), 0f);
    }
}
