/*
 * Runs Retrofit against a local HTTP server whose status and body each test sets, using
 * HttpStatusErrorInterceptor and the scalars, MType and Gson converter factories. An MResponse
 * answer with code 200 keeps the raw body. Any other code fails with ResponseJsonCodeException
 * carrying the code and msg, and a non-JSON or empty body fails with ResponseJsonParseException.
 * Other return types fall through to the next factory. A 502 status fails with HttpStatusException
 * even though its body alone would succeed.
 */
package com.brinenix.hf.cet.net.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinenix.hf.cet.model.file.GsonBaseBean1;
import com.brinenix.hf.cet.net.exception.HttpStatusException;
import com.brinenix.hf.cet.net.exception.ResponseJsonCodeException;
import com.brinenix.hf.cet.net.exception.ResponseJsonParseException;
import com.brinenix.hf.cet.net.interceptor.HttpStatusErrorInterceptor;
import com.brinenix.hf.cet.net.json.MResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * The answer rules every API call rests on, through Retrofit with RetrofitManager's factories and
 * the status interceptor, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MTypeConverterFactoryTest {

    /**
     * Three views of one endpoint, so a single server body can be read as MResponse, as
     * GsonBaseBean1 or as a plain string.
     */
    interface Api {
        @GET("answer")
        Call<MResponse> answer();

        @GET("answer")
        Call<GsonBaseBean1> device();

        @GET("answer")
        Call<String> text();
    }

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile int status = 200;
    private volatile String body = "";
    private Api api;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Retrofit asks converter factories in the order they are added: scalars takes String,
        // MType takes the types it handles, and Gson gets whatever is left.
        api = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .client(new OkHttpClient.Builder().addInterceptor(new HttpStatusErrorInterceptor()).build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MTypeConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void successKeepsTheWholeBodyAndOtherTypesFallThrough() throws IOException {
        body = "{\"code\":200,\"msg\":\"ok\",\"data\":true}";
        // getRawData is the whole response body, not only its data field.
        assertEquals(body, api.answer().execute().body().getRawData());
        assertTrue(api.device().execute().body().isData());
        assertEquals(body, api.text().execute().body());
    }

    @Test
    public void codeAnswerAndBrokenBodiesFail() {
        // There is no data field, so the failure comes from the code alone.
        body = "{\"code\":403,\"msg\":\"请登录\"}";
        try {
            api.answer().execute();
            fail();
        } catch (ResponseJsonCodeException e) {
            assertEquals(403, e.getCode());
            assertEquals("请登录", e.getMessage());
        } catch (IOException e) {
            fail(e.toString());
        }
        for (String broken : new String[]{"<html>busy</html>", ""}) {
            body = broken;
            try {
                api.answer().execute();
                fail(broken);
            } catch (ResponseJsonParseException e) {
                // expected
            } catch (IOException e) {
                fail(e.toString());
            }
        }
    }

    @Test
    public void httpErrorCarriesItsStatus() throws IOException {
        status = 502;
        // This body would succeed on its own, so only the 502 status can cause the failure.
        body = "{\"code\":200}";
        try {
            api.answer().execute();
            fail();
        } catch (HttpStatusException e) {
            assertEquals(502, e.getStatusCode());
        }
    }
}
