/*
 * Converts a Retrofit response body into an MResponse that wraps the raw JSON text. The body is
 * read once as a string, and Gson checks it against ResponseDataStatus before anything is wrapped.
 * A parse failure or null result becomes ResponseJsonParseException, and an invalid code becomes
 * ResponseJsonCodeException; both carry the raw JSON. The body is closed in the finally block
 * right after reading.
 */
package com.brinenix.hf.cet.net.convert;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brinenix.hf.cet.net.exception.ResponseJsonCodeException;
import com.brinenix.hf.cet.net.exception.ResponseJsonParseException;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.ResponseDataStatus;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class MTypeResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;

    /**
     * 初始化gson
     *
     * @param gson
     */
    MTypeResponseBodyConverter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The whole body is read into memory here, and this one string is reused for the status
        // check, the exceptions and the result.
        String json = value.string();
        ResponseDataStatus dataStatus;
        try {
            dataStatus = gson.fromJson(json, ResponseDataStatus.class);
        } catch (JsonSyntaxException e) {
            throw new ResponseJsonParseException(e.getMessage(), json);
        } finally {
            value.close();
        }

        // Gson returns null for empty input instead of throwing, so an empty body is reported as a
        // parse failure here.
        if (dataStatus == null) {
            throw new ResponseJsonParseException("json parser exception", json);
        }

        if (!dataStatus.isCodeValid()) {
            value.close();
            throw new ResponseJsonCodeException(dataStatus.getCode(),
                    dataStatus.getMessage(), json);
        }

        try {
            // The result is always an MResponse whatever T is, so T must be MResponse or a
            // supertype of it; otherwise the unchecked cast fails at the caller with
            // ClassCastException.
            return (T) new MResponse(json);
        } finally {
            value.close();
        }
    }
}
