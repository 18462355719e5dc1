package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * description：乐圈的网络api
 */

public interface MusicCircleApi {

    /**
     * 我的关注作品
     */
    @POST("/ejy/Works/mobile/myGzPages")
    Observable<MResponse> getAttentionList(@QueryMap Map<String, String> map);

    /**
     * 获取评论列表
     */
    @POST("/ejy/Works/mobile/commentPage")
    Observable<MResponse> getComments(@QueryMap Map<String, String> map);

    /**
     * 回复评论
     */
    @POST("/ejy/Works/mobile/reply")
    Observable<MResponse> replyComment(@QueryMap Map<String, String> map);

    /**
     * 搜索
     */
    @POST("/ejy/Works/mobile/worksPage")
    Observable<MResponse> searchWorks(@QueryMap Map<String, String> map);

    /**
     * 热门音乐人
     */
    @POST("/ejy/Works/mobile/userList")
    Observable<MResponse> getHotArtists();

    /**
     * 热门作品
     */
    @POST("/ejy/Works/mobile/worksList")
    Observable<MResponse> getHotWorks();

    /**
     * 点赞取消
     */
    @POST("/ejy/Works/mobile/doThumbs")
    Observable<MResponse> toggleDzWork(@Query("id") String id);

    /**
     * 点赞课程取消
     */
    @POST("/ejy/Course/mobile/doThumbs")
    Observable<MResponse> toggleDzCourse(@Query("id") String id);

    /**
     * 增加播放量
     */
    @POST("/ejy/Works/mobile/addPlayLog")
    Observable<MResponse> addPlayCount(@Query("id") String id);


    /**
     * 作品详情
     */
    @POST("/ejy/Works/mobile/detail")
    Observable<MResponse> getWorkDetail(@Query("id") String id);

    /**
     * 查看更多作品
     */
    @POST("/ejy/Works/mobile/taWorksPages")
    Observable<MResponse> getMemberWorks(@QueryMap Map<String, String> map);

    /**
     * 作品评论
     */
    @POST("/ejy/Works/mobile/doComment")
    Observable<MResponse> sendComment(@QueryMap Map<String, String> map);





}
