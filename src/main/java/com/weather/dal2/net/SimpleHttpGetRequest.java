package com.weather.dal2.net;

import com.google.common.io.CharStreams;
import com.weather.dal2.exceptions.DalException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A blocking HTTP GET that returns the body as a string.
 */
public class SimpleHttpGetRequest {

    private static final int TIMEOUT_MS = 30_000;

    private final String logTag;

    public SimpleHttpGetRequest() {
        this("SimpleHttpGetRequest");
    }

    public SimpleHttpGetRequest(final String logTag) {
        this.logTag = logTag;
    }

    /**
     * @param forceRequest true to skip any HTTP cache and ask the server
     * @return the body of a 2xx answer
     * @throws DalException on an I/O error or any other status
     */
    public String fetch(final String url, final boolean forceRequest) throws DalException {
        LogUtils.d(logTag, LoggingMetaTags.TWC_DAL_NET, "fetch: url=%s, forceRequest=%s", url, forceRequest);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(!forceRequest);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new DalException("HTTP " + code + " from " + url);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return CharStreams.toString(reader);
            }
        } catch (IOException e) {
            throw new DalException("GET failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
