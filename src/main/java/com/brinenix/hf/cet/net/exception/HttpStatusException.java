package com.brinenix.hf.cet.net.exception;

import java.io.IOException;

/**
 * An HTTP answer outside 2xx, raised by HttpStatusErrorInterceptor.
 */
public class HttpStatusException extends IOException {

    private final int statusCode;

    /**
     * An IOException, because an OkHttp interceptor may only throw that type.
     */
    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
