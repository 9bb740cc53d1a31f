package com.weather.dal2.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;

/**
 * A class that marshalls JSON data into objects. Most users should use {@link ParsingSimpleHttpGetRequest}
 * rather than call this directly.
 */
public final class JsonObjectMapper {
	
	/**
	 * Built once in the static block and shared by every call.
	 */
	private static final Gson defaultMapper;
	
	static {
		GsonBuilder builder = new GsonBuilder();
		
		// Each boxed numeric type gets its own adapter, so numeric fields of these types go
		// through these adapters.
		builder.registerTypeAdapter(Integer.class, new IntTypeAdapter());
		builder.registerTypeAdapter(Long.class, new LongTypeAdapter());
		builder.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
		builder.registerTypeAdapter(Float.class, new FloatTypeAdapter());
		
		defaultMapper = builder.create();
	}
	
	/**
	 * Create an object from its JSON representation
	 * @param json the JSON string to parse
	 * @param tClass the type to populate
	 * @return an object of type T, populated with the contents of the JSON 
	 * @throws JSONException if parsing yielded no object
	 * @throws IllegalArgumentException if the JSON string is malformed
	 */
	public static <T> T fromJson(String json, Class<T> tClass) throws JSONException {
	    try {
	        T result = defaultMapper.fromJson(json, tClass);
	        // Gson yields null rather than throwing for input with no value, such as an empty
	        // string.
	        if (result == null) {
	            throw new JSONException("Unable to parse json for unknown reason");
	        }
	        return result;
	    } catch (JsonSyntaxException jse) {
	        // translate the library-specific exception into a standard one
	        throw new IllegalArgumentException(jse.toString(), jse);
	    }
	}
	
}
