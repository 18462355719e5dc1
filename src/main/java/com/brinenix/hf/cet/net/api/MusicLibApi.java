package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * description：音乐库相关
 */

public interface MusicLibApi {

    /**
     * 搜索
     */
    @POST("/ejy/Music/mobile/querySearch")
    Observable<MResponse> search(@Query("keyword") String keyword);

    /**
     * 更多slg非会员列表
     */
    @POST("/ejy/Music/mobile/chapterTenList")
    Observable<MResponse> getMusicHotList(@Query("plateId") String plateId);

    /**
     *
     * 更多slg非会员列表
     */
    @POST("/ejy/Music/mobile/musicTenList")
    Observable<MResponse> getMusicLibHotList(@Query("plateId") String plateId);

    /**
     * 查看更多Slg音乐列表
     */
    @POST("/ejy/Music/mobile/moreChapterPages")
    Observable<MResponse> getMoreMusicList(@QueryMap Map<String, String> map);

    /**
     * 查看更多音乐库
     */
    @POST("/ejy/Music/mobile/moreMusicPages")
    Observable<MResponse> getMoreMusicLibList(@QueryMap Map<String, String> map);

    /**
     * 音乐殿详情
     */
    @POST("/ejy/Music/mobile/chapterDetail")
    Observable<MResponse> musicDetail(@Query("id") String id);

    /**
     * 音乐库详情
     */
    @GET("/ejy/Music/mobile/musicDetail")
    Observable<MResponse> musicLibDetail(@Query("musicId") String musicId);

    /**
     * 点赞
     */
    @POST("/ejy/Music/mobile/doThumbs")
    Observable<MResponse> toggleMusicLibLike(@Query("musicId") String musicId);

    /**
     * 评论列表
     */
    @POST("/ejy/Music/mobile/commentChapterPage")
    Observable<MResponse> getMusicComments(@QueryMap Map<String, String> map);

    /**
     * 音乐库评论列表
     */
    @POST("/ejy/Music/mobile/commentMusicPage")
    Observable<MResponse> getMusicLibComments(@QueryMap Map<String, String> map);

    /**
     * 回复评论
     */
    @POST("/ejy/Music/mobile/chapterReply")
    Observable<MResponse> replyMusicComment(@QueryMap Map<String, String> map);

    /**
     * 回复音乐库评论
     */
    @POST("/ejy/Music/mobile/musicReply")
    Observable<MResponse> replyMusicLibComment(@QueryMap Map<String, String> map);

    /**
     * 课程点赞收藏取消
     */
    @POST("/ejy/Music/mobile/doLike")
    Observable<MResponse> toggleMusicLike(@Query("musicChapterId") String musicChapterId);

    /**
     * 判断是不是机构
     */
    @POST("/ejy/Music/mobile/ifOrg")
    Observable<MResponse> getOrg();

    /**
     * 课程发送评论
     */
    @POST("/ejy/Music/mobile/doChapterComment")
    Observable<MResponse> sendMusicComment(@QueryMap Map<String, String> map);

    /**
     * 音乐库发送评论
     */
    @POST("/ejy/Music/mobile/doMusicComment")
    Observable<MResponse> sendMusicLibComment(@QueryMap Map<String, String> map);

    /**
     * 创建购买音乐库订单接口
     */
    @POST("/ejy/Music/mobile/payPlate")
    Observable<MResponse> createMusicPlateCreateOrder(@Query("payType") String payType,
                                                      @Query("plateId") String plateId);

    /**
     * 音乐库是否付费
     */
    @POST("/ejy/Music/mobile/ifPay")
    Observable<MResponse> musicPlatIsPay(@Query("plateId") String plateId);

    /**
     * 读取分类
     */
    @POST("/ejy/Music/mobile/plateList")
    Observable<MResponse> getTabList();

    /**
     * 开始播放
     */
    @POST("/ejy/Music/mobile/pushLog")
    Observable<MResponse> pushLog(@Query("musicChapterId") String musicChapterId);

    /**
     * 读取音乐库详情
     */
    @POST("/ejy/Music/mobile/queryById")
    Observable<MResponse> getLibMusicList(@Query("musicId") String musicId);


}
