package com.brinenix.hf.cet.net.exception;

import java.io.IOException;

/**
 * The body is not a JSON envelope.
 */
public class ResponseJsonParseException extends IOException {

    /**
     * An IOException, so Retrofit passes it to the caller like other I/O failures.
     */
    public ResponseJsonParseException(String message, String json) {
        super(message);
    }
}
