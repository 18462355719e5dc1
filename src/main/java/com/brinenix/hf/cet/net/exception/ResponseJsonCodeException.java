package com.brinenix.hf.cet.net.exception;

import java.io.IOException;

/**
 * The server answered with a code other than 200 (its message, if any, is in msg).
 */
public class ResponseJsonCodeException extends IOException {

    /**
     * The code from the JSON envelope, distinct from the HTTP status.
     */
    private final int code;

    public ResponseJsonCodeException(int code, String message, String json) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
