package com.weather.dal2.net;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a number given as a JSON number or as a JSON string (null stays null); subclasses say how
 * the text becomes their type. Writes it as a JSON number.
 *
 * @param <T> the number type
 */
public abstract class DefaultNumberTypeAdapter<T extends Number> extends TypeAdapter<T> {

    protected abstract T parse(String numberStr);

    @Override
    public void write(final JsonWriter out, final T value) throws IOException {
        out.value(value);
    }

    @Override
    public T read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // nextString also reads a JSON number, as its text
        final String text = in.nextString();
        try {
            return parse(text.trim());
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException("Not a number: " + text, e);
        }
    }
}
