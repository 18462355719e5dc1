/*
 * Builds Retrofit service proxies that share one OkHttpClient, and adds JSON helpers for request
 * bodies. One instance is created while the class loads. Its constructor fills the static
 * factories and the client, with a 10 MiB disk cache, timeouts and two interceptors. getApi then
 * builds a fresh Retrofit for NetConst.BASE_URL around that shared state. The first static call
 * loads the class, so CetApp.getInstance() must already return the application by then.
 */
package com.brinenix.hf.cet.net;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.net.convert.MTypeConverterFactory;
import com.brinenix.hf.cet.net.interceptor.CommRequestHeadInterceptor;
import com.brinenix.hf.cet.net.interceptor.HttpStatusErrorInterceptor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitManager {


    private static RetrofitManager getInstance() {
        return INSTANCE;
    }

    /**
     * This initializer runs the constructor, which assigns the static fields declared below. Those
     * fields must stay without initializers: an initializer such as "= null" would run afterwards
     * and wipe out what the constructor set.
     */
    private static final RetrofitManager INSTANCE = new RetrofitManager();
    private static         RxJava2CallAdapterFactory   callAdapterFactory;
    private static         ScalarsConverterFactory     scalarsConverterFactory;
    private static         GsonConverterFactory        gsonConverterFactory;
    private static         MTypeConverterFactory       typeConverterFactory;
    private static         OkHttpClient            httpClient;


    private static final int TIMEOUT_CONNECT = 10;
    private static final int TIMEOUT_READ    = 30;
    private static final int TIMEOUT_WRITE   = 30;


    private RetrofitManager() {
        callAdapterFactory = RxJava2CallAdapterFactory.create();
        scalarsConverterFactory = ScalarsConverterFactory.create();
        gsonConverterFactory = GsonConverterFactory.create();
        typeConverterFactory = MTypeConverterFactory.create();

        File cacheDirectory = new File(CetApp.getInstance().getCacheDir(), "network");
        // 10 * 1024 * 1024 = 10,485,760 bytes of response cache, kept under the app cache
        // directory in "network".
        Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS);
        builder.readTimeout(TIMEOUT_READ, TimeUnit.SECONDS);
        builder.writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS);
        builder.cache(cache);
        // Application interceptors run in the order they are added. HttpStatusErrorInterceptor
        // wraps CommRequestHeadInterceptor, so it sees the response last.
        builder.addInterceptor(new HttpStatusErrorInterceptor());
        builder.addInterceptor(new CommRequestHeadInterceptor());
        httpClient = builder.build();
    }

    private Retrofit newRetrofit(String baseUrl) {

        // Retrofit requires a base URL that ends in "/", and appending one ensures it. Retrofit
        // tries converter factories in the order they are added. Scalars handles String and
        // primitives, and Gson comes last because it accepts any type.
        return new Retrofit.Builder().baseUrl(baseUrl + "/")
                                     .client(httpClient)
                                     .addConverterFactory(scalarsConverterFactory)
                                     .addConverterFactory(typeConverterFactory)
                                     .addConverterFactory(gsonConverterFactory)
                                     .addCallAdapterFactory(callAdapterFactory)
                                     .build();
    }

    /**
     * Each call builds a new Retrofit but reuses the one client and its cache. Reassigning
     * NetConst.BASE_URL affects later calls only.
     */
    public static <T> T getApi(Class<T> clazz) {
        return getInstance().newRetrofit(NetConst.BASE_URL).create(clazz);
    }

    public static OkHttpClient okHttpClient() {
        return httpClient;
    }

    public static JSONArray getJsonStringArray(List<String> list) {
        JSONArray array = new JSONArray();
        for (String s : list) {
            array.put(s);
        }
        return array;
    }

    public static RequestBody getJsonRequestBody(Map<String, Object> datas) {
        return getJsonRequestBody(getJson(datas).toString());
    }

    public static RequestBody getJsonRequestBody(String json) {
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /**
     * If one put throws, the loop stops and the entries added so far are returned. A null value
     * removes its key instead of storing it.
     */
    public static JSONObject getJson(Map<String, Object> datas) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : datas.keySet()) {
                jsonObject.put(key, datas.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


}
