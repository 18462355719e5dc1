/*
 * Uploads a local file and yields the stored file's path or URL through RxJava Observables, by one
 * of two routes. The form route builds a multipart body with a fixed "model" field and the file,
 * posts it through FileApi, unwraps the MResponse raw data and lets FileJson extract the path. The
 * Qiniu route first fetches an upload token from the backend with getQiNiuToken, then passes it to
 * uploadQiNiu, which uploads with the SDK configured by qiNiuConfig and emits one URL. The static
 * flag mIsQiNiuCancel is the only shared state, read by the SDK's cancellation check during an
 * upload.
 */
package com.brinenix.hf.cet.helper;

import android.text.TextUtils;
import android.util.Log;

import com.brinenix.hf.cet.helper.comm.ProgressCallback;
import com.brinenix.hf.cet.net.NetConst;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.FileApi;
import com.brinenix.hf.cet.net.convert.MTypeConverterFactory;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.FileJson;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import io.reactivex.Observable;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class UploadFileHelper {

    /**
     * Read by the cancellation signal of every running Qiniu upload, so setting it true affects
     * all of them; uploadQiNiu sets it back to false when called, not when subscribed.
     */
    public static boolean mIsQiNiuCancel = false;

    public static Observable<String> uploadFile(File imageFile) {
        // Integer division, so a 1500-byte file logs as 1k and anything under 1024 bytes logs as
        // 0k.
        Log.e("UploadFile", "文件大小:" + imageFile.length() / 1024 + "k");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        builder.addFormDataPart("model", "temp");
        // The file goes in the part named "file" under its own file name, beside the "model" part
        // added above.
        builder.addFormDataPart("file", imageFile.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));

        MultipartBody body = builder.build();
        return RetrofitManager.getApi(FileApi.class).uploadFile(body)
                .map(MResponse::getRawData)
                .map(FileJson::parserFilePath);
    }

    @Deprecated
    public static Observable<String> uploadFile2(File imageFile) {
        // Derives a client from the shared one with a 10-second connect timeout; in OkHttp a zero
        // read or write timeout means no limit, so large bodies are never cut off by time.
        OkHttpClient okHttpClient = RetrofitManager.okHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        // Retrofit needs a base URL ending in "/"; converters are tried in the order added, so
        // Scalars handles plain String types first and Gson, added last, takes whatever the others
        // decline.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetConst.BASE_URL  + "/")
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MTypeConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        Log.e("UploadFile", "文件大小:" + imageFile.length() / 1024 + "k");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        builder.addFormDataPart("model", "temp");
        builder.addFormDataPart("file", imageFile.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));

        MultipartBody body = builder.build();
        return retrofit.create(FileApi.class).uploadFile(body)
                .map(MResponse::getRawData)
                .map(FileJson::parserFilePath);
    }

    public static Observable<String> getQiNiuToken() {
        // The token is parsed out of the response by FileJson and is what uploadQiNiu expects as
        // its token argument.
        return RetrofitManager.getApi(FileApi.class).getQiNiuToken()
                .map(MResponse::getRawData)
                .map(FileJson::parserQiNiuToken);
    }

    /**
     * Qiniu uploads go to the backend's qiniu/upload (NetConst.BASE_URL) as one form post each, so
     * the SDK looks up no zone and sends no chunks.
     */
    public static Configuration.Builder qiNiuConfig() {
        String url = NetConst.BASE_URL + "qiniu/upload";
        return new Configuration.Builder()
                .zone(new FixedZone(new String[]{url.substring(url.indexOf("://") + 3)}))
                .useHttps(url.startsWith("https"))
                .putThreshhold(Integer.MAX_VALUE);
    }

    public static Observable<String> uploadQiNiu(String path, String token, ProgressCallback progressCallback) {
        mIsQiNiuCancel = false;
        // The body runs again for each subscriber, so each subscription starts a separate upload.
        return Observable.create(emitter -> {
            Configuration config = qiNiuConfig()
                    .connectTimeout(20)           // 连接超时
                    .responseTimeout(60)          // 服务器响应超时
                    .build();
            UploadManager uploadManager = new UploadManager(config);
            // No extra params or MIME type, CRC checking on; the SDK reports percent as a double,
            // narrowed to float here, and a null callback just drops progress.
            UploadOptions uploadOptions = new UploadOptions(null, null,
                    true, (key, percent) -> {
                if (progressCallback != null) {
                    progressCallback.onProgress((float) percent);
                }
            }, () -> mIsQiNiuCancel);
            // The object key comes from the current epoch millisecond, for example work_file_
            // followed by that number.
            uploadManager.put(new File(path), "work_file_"+ System.currentTimeMillis(), token, (key, info, response) -> {
                // Success needs both an OK response and a non-empty "key" in the response JSON;
                // every other outcome ends in the same error.
                if (info.isOK()) {
                    String uploadKey = response.optString("key");
                    if (!TextUtils.isEmpty(uploadKey)) {
                        // The emitted URL uses the key the server returned, not the one sent.
                        String fileUrl = String.format("https://cdn.example/%s", uploadKey);
                        Log.e("UploadFile", "fileUrl:" + fileUrl);
                        emitter.onNext(fileUrl);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Throwable("上传失败"));
                    }
                } else {
                    emitter.onError(new Throwable("上传失败"));
                }
            }, uploadOptions);

        });
    }

}
