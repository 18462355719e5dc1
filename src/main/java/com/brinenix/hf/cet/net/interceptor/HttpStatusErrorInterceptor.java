package com.brinenix.hf.cet.net.interceptor;

import com.brinenix.hf.cet.net.exception.HttpStatusException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Turns every answer outside 2xx into an HttpStatusException, which ExceptionProcess reports by
 * its status code.
 */
public class HttpStatusErrorInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // isSuccessful covers 200 to 299 only.
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            // Closes the body before throwing, so the connection is freed. Nothing downstream will
            // read this response.
            response.close();
            throw new HttpStatusException(code, message);
        }
        return response;
    }
}
