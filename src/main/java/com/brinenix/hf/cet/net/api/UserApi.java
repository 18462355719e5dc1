/*
 * Account endpoints: device lookup, SMS codes, version and dictionary lookups, login and binding,
 * and profile updates. It also covers the member's works, follows, fans, orders and music-library
 * statistics. Only getDevice is a GET. Every other call is a POST whose parameters are encoded
 * into the URL by @Query or @QueryMap, not sent as a body. The declared response type picks the
 * converter through RetrofitManager's order: scalars, then the custom type factory, then Gson. So
 * getSmsCode receives the raw body as a String.
 */
package com.brinenix.hf.cet.net.api;

import com.brinenix.hf.cet.model.file.GsonBaseBean1;
import com.brinenix.hf.cet.net.json.MResponse;

import io.reactivex.Observable;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface UserApi {

    /**
     * 获取设备信息
     */
    @GET("/ejy/sys/mobile/getDevice")
    Observable<GsonBaseBean1> getDevice(@Query("deviceNum") String deviceNum);

    /**
     * 获取短信验证码S
     */
    @POST("/ejy/AccountLogin/mobile/getSmsCode")
    Observable<String> getSmsCode(@Query("mobile") String mobile, @Query("model") String model);

    /*
     * 更加配置信息获取是否有更新
     * */
    @POST("/ejy/api/app/getVersion")
    Observable<MResponse<JSONObject>> checkNewVersion(@Query("lb") String lb);

    /**
     * 底部其他信息集成
     */
    @POST("/ejy/api/app/getDict")
    Observable<MResponse<JSONObject>> getAboutsHtml(@Query("code") String code);

    /**
     * 获取用户信息
     */
    @POST("/ejy/AccountLogin/mobile/mine")
    Observable<MResponse> getUserInfo();

    /**
     * 获取音乐馆版本相关信息
     */
    @POST("/ejy/XyData/mobile/getCode")
    Observable<MResponse> getDict(@Query("code") String code);

    /**
     * 获取验证码
     */
    @POST("/ejy/AccountLogin/mobile/getSmsCode")
    Observable<MResponse<String>> getSmsVerifyCode(@QueryMap Map<String, String> params);

    /**
     * 绑定微信
     */
    @POST("/ejy/AccountLogin/mobile/bindWx")
    Observable<MResponse> bindWX(@QueryMap Map<String, String> params);

    /**
     * 绑定手机号
     */
    @POST("/ejy/AccountLogin/mobile/bindMobile")
    Observable<MResponse<JSONObject>> bindMobile(@QueryMap Map<String, String> params);

    /**
     * 微信登录
     */
    @POST("/ejy/AccountLogin/mobile/wxLogin")
    Observable<MResponse> userWxLogin(@QueryMap Map<String, String> params);


    /**
     * 验证码登录
     *
     * @param mobile 手机号
     * @param code   验证码
     */
    @POST("/ejy/AccountLogin/mobile/codeLogin")
    Observable<MResponse> codeLogin(@Query("mobile") String mobile, @Query("validCode") String code);


    /**
     * 查询会员账户数量
     */
    @POST("/ejy/AccountLogin/mobile/myCount")
    Observable<MResponse> getUserCounts();


    /**
     * 查询我的作品
     */
    @POST("/ejy/Works/mobile/myWorksPages")
    Observable<MResponse> getMyWorks(@QueryMap Map<String, String> params);

    /**
     * 删除我的作品
     */
    @POST("/ejy/Works/mobile/delWorks")
    Observable<MResponse> delWork(@Query("id") String id);

    /**
     * 查询所有我的关注
     */
    @POST("/ejy/AccountLogin/mobile/gzPage")
    Observable<MResponse> getMyAttentionList();

    /**
     * 修改个人信息
     */
    @POST("/ejy/AccountLogin/mobile/upMember")
    Observable<MResponse> updateUserInfo(@QueryMap Map<String, String> params);

    /**
     * 设备移除
     */
    @POST("/ejy/AccountLogin/mobile/doEsc")
    Observable<MResponse<String>> removeLoginNumber();

    /**
     * 会员推广展示
     */
    @POST("/ejy/Works/mobile/toUserInfo")
    Observable<MResponse> getMemberHomeInfo(@Query("memberId") String memberId);

    /**
     * 他的作品列表
     */
    @POST("/ejy/Works/mobile/targetGzPages")
    Observable<MResponse> getMemberWorks(@QueryMap Map<String, String> map);

    /**
     * 关注取消
     */
    @POST("/ejy/AccountLogin/mobile/doGz")
    Observable<MResponse> toggleAttention(@Query("memberId") String memberId);

    /**
     * 我的粉丝列表
     */
    @POST("/ejy/AccountLogin/mobile/fsPage")
    Observable<MResponse> getMyFansList();

    /**
     * 设置作品状态
     */
    @POST("/ejy/Works/mobile/updateState")
    Observable<MResponse> updateWorkStatus(@Query("id") String id,
                                           @Query("status") String status);

    /**
     * 发布作品
     */
    @POST("/ejy/Works/mobile/pushWorks")
    Observable<MResponse> pushWorks(@QueryMap Map<String, String> map);

    /**
     * 课程订单列表
     */
    @POST("/ejy/AccountLogin/mobile/courseOrderList")
    Observable<MResponse> getCourseOrderList(@QueryMap Map<String, String> map);

    /**
     * 套码订单列表
     */
    @POST("/ejy/AccountLogin/mobile/plateOrderList")
    Observable<MResponse> getMusicOrderList(@QueryMap Map<String, String> map);


    /**
     * 购买了的课程列表
     */
    @POST("/ejy/Course/mobile/myCoursePage")
    Observable<MResponse> getBuyCourseList(@QueryMap Map<String,String> map);

    /**
     * 获取我的音乐库列表
     */
    @POST("/ejy/Music/mobile/myPlate")
    Observable<MResponse> getMyByMusicPlates();

    /**
     * 获取我的音乐库播放统计
     */
    @POST("/ejy/Music/mobile/myCount")
    Observable<MResponse> getMyMusicPlayCounts();

    /**
     * 获取我最近的播放列表
     */
    @POST("/ejy/Music/mobile/myPlayChapterPages")
    Observable<MResponse> getNearPlayMusicList(@QueryMap Map<String, String> map);

    /**
     * 获取我喜欢的音乐库
     */
    @POST("/ejy/Music/mobile/myLikeMusicPages")
    Observable<MResponse> getMyLikeMusicLib(@QueryMap Map<String, String> map);

    /**
     * 获取我喜欢的音乐
     */
    @POST("/ejy/Music/mobile/myLikeChapterPages")
    Observable<MResponse> getMyLikeMusic(@QueryMap Map<String, String> map);


}
