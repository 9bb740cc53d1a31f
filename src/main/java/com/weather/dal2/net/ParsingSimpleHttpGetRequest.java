package com.weather.dal2.net;

import com.weather.dal2.exceptions.DalException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Derivative of {@link SimpleHttpGetRequest} that uses a {@link JsonObjectMapper} to auto-parse Json.
 * @param <ParsedT> the type that the Json string will be populated into.
 */
public class ParsingSimpleHttpGetRequest<ParsedT> extends SimpleHttpGetRequest {

	/**
	 * Blocking call to retrieve data from the given url while parsing the data into an object of
	 * type <code>ParsedT</code>.
	 * @param url the address to the resource to be retrieved.
	 * @param dataClass the Class object for the type to be populated with the retrieved JSON data.
	 * @param forceRequest passed through to {@link SimpleHttpGetRequest#fetch(String, boolean)}.
	 * @return an object of type <code>ParsedT</code> with data retrieved from the url.
	 * @throws IOException any I/O error occurs.
	 * @throws JSONException if parsing the retrieved JSON data yielded no object.
	 * @see JsonObjectMapper
	 */
	public ParsedT fetch(String url, Class<ParsedT> dataClass, boolean forceRequest) throws DalException, IOException, JSONException {
		// DalException and IOException from the inherited fetch propagate unchanged, before any
		// parsing.
		String json = fetch(url, forceRequest);
		// An empty body yields JSONException, while malformed JSON yields an unchecked
		// IllegalArgumentException that the throws clause does not list.
		return JsonObjectMapper.fromJson(json, dataClass);
	}
	
}
