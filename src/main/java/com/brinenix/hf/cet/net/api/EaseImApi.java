package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * description：环信相关
 */

public interface EaseImApi {

    /**
    * 在会员中心创建环信
     *
    */
    @POST("/ejy/Em/mobile/createrUser")
    Observable<MResponse> createEaseImUser();

    /**
     * 环信名称列表到导师信息
     */
    @POST("/ejy/Em/mobile/getUserNameList")
    Observable<MResponse> getEaseUsersToMembers(@Query("names") String name);

    /**
     * 会员id到环信信息
     */
    @POST("/ejy/Em/mobile/findById")
    Observable<MResponse> getMemberToEaseUser(@Query("memberId") String memberId);

}
