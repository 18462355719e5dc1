package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * description：音乐馆 课程相关
 */

public interface MusicHallApi {

    /**
     * 课程评论列表
     */
    @POST("/ejy/Course/mobile/commentPage")
    Observable<MResponse> getComments(@QueryMap Map<String, String> map);

    /**
     * 回复评论
     */
    @POST("/ejy/Course/mobile/reply")
    Observable<MResponse> replyComment(@QueryMap Map<String, String> map);

    /**
     * 课程发送评论
     */
    @POST("/ejy/Course/mobile/doComment")
    Observable<MResponse> sendComment(@QueryMap Map<String, String> map);

    /**
     * 课程详情
     */
    @POST("/ejy/Course/mobile/detail")
    Observable<MResponse> getCourseDetail(@Query("id") String id);

    /**
     * 导师列表
     */
    @GET("/ejy/AccountLogin/mobile/mastertList")
    Observable<MResponse> getMasterList(@QueryMap Map<String, String> map);

    /**
     * 轮播图图片详情
     */
    @POST("/ejy/Course/mobile/tapBanner")
    Observable<MResponse> tabBanner(@Query("id") String id);

    /**
     * 演示课程轮播图
     */
    @POST("/ejy/Course/mobile/bannerList")
    Observable<MResponse> getBannerList(@QueryMap Map<String, String> body);

    /**
     * 课程Map列表
     */
    @POST("/ejy/Course/mobile/coursePage")
    Observable<MResponse> getCourseList(@QueryMap Map<String, String> map);

    /**
     * 导师主页获取课程列表
     */
    @POST("/ejy/Course/mobile/targetPage")
    Observable<MResponse> getMasterCourseList(@QueryMap Map<String,String> body);

    /**
     * 推荐导师
     */
    @POST("/ejy/AccountLogin/mobile/memberHotList")
    Observable<MResponse> getMemberHotList();

    /**
     * 热门课程
     */
    @POST("/ejy/Course/mobile/courseHotList")
    Observable<MResponse> getCourseHotList();

    /**
     * 上传课程进度
     */
    @POST("/ejy/Course/mobile/pushLog")
    Observable<MResponse> uploadChapterProgress(@QueryMap Map<String, String> params);

    /**
     * 课程观看人数
     */
    @POST("/ejy/Course/mobile/addPlayNum")
    Observable<MResponse> addPlayNum(@Query("id") String courseId);


    /**
     * 导师主页数据
     */
    @POST("/ejy/Course/mobile/masterInfo")
    Observable<MResponse> getMasterInfo(@Query("masterId") String id);

    /**
     * 课程关注取消
     */
    @POST("/ejy/Course/mobile/doGz")
    Observable<MResponse> toggleAttention(@Query("masterId") String masterId);

    /**
     * 课程创建订单
     */
    @POST("/ejy/Course/mobile/payCourse")
    Observable<MResponse> createCoursePayOrder(@Query("payType") String payType,
                                               @Query("id") String courseId);

    /**
     * 读取课程章节列表
     */
    @POST("/ejy/Course/mobile/chapterList")
    Observable<MResponse> getChapterList(@Query("id") String courseId);


}
