/*
 * OkHttp interceptor that adds a "token" header to every request whose URL starts with
 * NetConst.BASE_URL and passes all other requests through unchanged. The token comes from the
 * current CetApp user only when CetApp reports that user as valid.
 */
package com.brinenix.hf.cet.net.interceptor;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.net.NetConst;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CommRequestHeadInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String url = chain.request().url().toString();

        if (isOurDomain(url)) {
            // With no valid user the token stays null; Helper.StrUtil.getSaleString still produces
            // the header value, so the header is added either way.
            String token = null;
            if (CetApp.isUserValid()) {
                token = CetApp.getUser_2().getToken();
            }

            Request request = chain.request().newBuilder()
                    .addHeader("token", Helper.StrUtil.getSaleString(token))
                    .build();
            return chain.proceed(request);
        } else {
            return chain.proceed(chain.request());
        }
    }

    private boolean isOurDomain(String url) {
        // This is a plain prefix match on the full URL string, so only URLs under BASE_URL receive
        // the header.
        return url.startsWith(NetConst.BASE_URL);
    }
}
