package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * description：认证相关
 */

public interface AuthApi {


    /**
     * 获取平台认证结果
     */
    @POST("/ejy/Partner/mobile/getOrg")
    Observable<MResponse> getPlatAuthStatus();

    /**
     * 获取认证结果
     */
    @POST("/ejy/Partner/mobile/getMaster")
    Observable<MResponse> getTeachingAuthStatus();


    /**
     * 平台提交认证
     */
    @POST("/ejy/Partner/mobile/subOrg")
    Observable<MResponse> submitPlatAuth(@QueryMap Map<String, String> params);

    /**
     * 导师提交认证
     */
    @POST("/ejy/Partner/mobile/subMaster")
    Observable<MResponse> submitTeachingAuth(@QueryMap Map<String, String> params);

}
