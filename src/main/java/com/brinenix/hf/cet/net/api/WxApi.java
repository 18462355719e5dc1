/*
 * WeChat OAuth endpoints that take their parameters as a query map and return the response body as
 * a raw String.
 */
package com.brinenix.hf.cet.net.api;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface WxApi {

    /**
     * 获取微信access_token
     */
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
    Observable<String> getWxAccessToken(@QueryMap Map<String,String> map);

    /**
     * 获取微信用户信息
     */
    @GET("https://api.weixin.qq.com/sns/userinfo")
    Observable<String> getWxUserInfo(@QueryMap Map<String,String> map);


}
