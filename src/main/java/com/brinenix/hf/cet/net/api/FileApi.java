package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.model.file.GsonSingleTokenBean;
import com.brinenix.hf.cet.model.file.GsonTokenBean;
import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * description：文件相关
 */

public interface FileApi {


    /**
     * 获取七牛上传的token
     */
    @POST("/ejy/api/file/getQiNiuToken")
    Observable<MResponse> getQiNiuToken();

    /**
     * 获取七牛上传的token s
     */
    @POST("/ejy/api/file/batchGetGeneralUploadAuth")
    Observable<GsonTokenBean> getQiNiuToken(@Body RequestBody suffix);

    /**
     * 获取七牛上传的token
     */
    @GET("/ejy/api/file/getGeneralUploadAuth")
    Observable<GsonSingleTokenBean> getQiNiuTokenbyOne(@Query("suffix") String suffix);

    /**
     * 上传文件s
     */
    @POST("/ejy/api/file/upload")
    Observable<MResponse> uploadFile(@Body RequestBody suffix);


}
