/*
 * Message-centre endpoints: the unread count, paged comment, like and notice lists, and marking
 * items as read. Every call is a POST with its data in the query string, and it returns an
 * Observable<MResponse>.
 */
package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The leading "/" in each path makes Retrofit resolve it from the host root, not under the base
 * URL's path.
 */
public interface NewsApi {

    /**
     * 获取未读信息个数
     */
    @POST("/ejy/Msg/mobile/count")
    Observable<MResponse> getNewCounts();

    /**
     * 消息评论列表
     */
    @POST("/ejy/Msg/mobile/commentPages")
    Observable<MResponse> commentList(@QueryMap Map<String, String> map);

    /**
     * 读取点赞列表
     */
    @POST("/ejy/Msg/mobile/thumbsPages")
    Observable<MResponse> dzList(@QueryMap Map<String, String> map);

    /**
     * 读取通知列表
     */
    @POST("/ejy/Msg/mobile/notePages")
    Observable<MResponse> noticeList(@QueryMap Map<String, String> map);

    /**
     * 所有通知已读
     */
    @POST("/ejy/Msg/mobile/redAllNote")
    Observable<MResponse> readAllNotice();

    /**
     * 单个评论已读
     */
    @POST("/ejy/Msg/mobile/redComment")
    Observable<MResponse> readComment(@Query("id") String id);

    /**
     * 所有点赞已读
     */
    @POST("/ejy/Msg/mobile/redAllThumbs")
    Observable<MResponse> readAlDz();


}
