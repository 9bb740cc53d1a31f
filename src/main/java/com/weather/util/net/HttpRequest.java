/*
 * Subclasses the library's HTTP request so that the static factories and every overridden setter
 * return this subclass instead of the parent type. A caller can then chain configuration calls and
 * still reach success() at the end. Each override only forwards to the parent method and returns
 * this, so all request state lives in the parent. A typical chain is get(url), then headers and
 * timeouts, then send or success().
 */
package com.weather.util.net;

/**
 * An HTTP request: the served {@code com.github.kevinsawicki.http.HttpRequest}, with the calls the app
 * chains returning this type. Its failures are {@link HttpRequestException}s (unchecked).
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) {
        super(url, method);
    }

    /**
     * The four factories differ only in the method constant passed to the constructor, and each
     * call builds a new request.
     */
    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, METHOD_POST);
    }

    public static HttpRequest put(CharSequence url) {
        return new HttpRequest(url, METHOD_PUT);
    }

    public static HttpRequest delete(CharSequence url) {
        return new HttpRequest(url, METHOD_DELETE);
    }

    /** @return true when the response code is a 2xx */
    public boolean success() {
        // The code is read once into a local so both bounds test the same value: 200 and 299 pass,
        // while 199 and 300 fail.
        final int code = code();
        return code >= 200 && code < 300;
    }

    @Override
    public HttpRequest acceptCharset(String acceptCharset) {
        super.acceptCharset(acceptCharset);
        return this;
    }

    @Override
    public HttpRequest accept(String accept) {
        super.accept(accept);
        return this;
    }

    @Override
    public HttpRequest acceptGzipEncoding() {
        super.acceptGzipEncoding();
        return this;
    }

    @Override
    public HttpRequest uncompress(boolean uncompress) {
        super.uncompress(uncompress);
        return this;
    }

    @Override
    public HttpRequest header(String name, String value) {
        super.header(name, value);
        return this;
    }

    @Override
    public HttpRequest contentType(String contentType) {
        super.contentType(contentType);
        return this;
    }

    @Override
    public HttpRequest connectTimeout(int timeout) {
        super.connectTimeout(timeout);
        return this;
    }

    @Override
    public HttpRequest readTimeout(int timeout) {
        super.readTimeout(timeout);
        return this;
    }

    @Override
    public HttpRequest send(CharSequence value) {
        // Without this override the parent's return type would be the library class, so success()
        // could not follow send in a chain without a cast.
        super.send(value);
        return this;
    }
}
