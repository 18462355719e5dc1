/*
 * Turns server JSON responses about the signed-in user, other members, purchased courses, app
 * versions and small lookups into model objects. Most methods read a top-level "data" entry. Those
 * using getJSONObject throw JSONException when it is missing, while those using optJSONObject or
 * optJSONArray fall back to an empty result. Most string fields are routed through
 * BaseJson.parserString. Member parsing is shared between the fan list and single-member responses
 * through parserMemberInfo(JSONObject). parserUser also writes the login token and account flag to
 * Hawk storage as a side effect.
 */
package com.brinenix.hf.cet.net.json.business;

import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.model.MAccount;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.model.comm.VersionInfo;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserJson {

    /**
     * Reads the login result, keeps token and wxId on a new User, and records whether a linked
     * account exists.
     */
    public static MAccount parserUser(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.getJSONObject("data");

        MAccount account = new MAccount();

        User u = new User();

        u.setToken(BaseJson.parserString(json_m.optString("token")));

        u.setWxId(BaseJson.parserString(json_m.optString("wxId")));

        account.setUser(u);

        account.setHasAccount(json_m.optBoolean("hashAccount"));

        // Persists both values to Hawk under these key names; the token stored here is the plain
        // optString value, not the BaseJson.parserString result placed on the User.
        Hawk.put("hashAccount", json_m.optBoolean("hashAccount"));
        Hawk.put("token", json_m.optString("token"));
        return account;
    }

    public static User parserBindMobileResult(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.getJSONObject("data");

        User u = new User();

        u.setToken(BaseJson.parserString(json_m.optString("token")));

        u.setWxId(BaseJson.parserString(json_m.optString("wxId")));

        return u;
    }

    public static User parserUserInfo(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.getJSONObject("data");

        User u = new User();

        u.setId(BaseJson.parserString(json_m.optString("id")));

        u.setAvatar(BaseJson.parserString(json_m.optString("avatar")));

        u.setNickName(BaseJson.parserString(json_m.optString("nickName")));

        u.setFsNum(json_m.optInt("fsNum"));

        u.setGzNum(json_m.optInt("gzNum"));

        u.setZpNum(json_m.optInt("zpNum"));

        /**
         * 详情
         */
        JSONObject json_detail = json_m.optJSONObject("detail");

        // Profile fields sit in an optional "detail" object; if it is absent or empty they are
        // left unset on the User.
        if (json_detail != null && json_detail.length() > 0) {

            u.setGender(BaseJson.parserString(json_detail.optString("gender")));

            u.setBirthday(BaseJson.parserString(json_detail.optString("birthday")));

            u.setAutograph(BaseJson.parserString(json_detail.optString("autograph")));

            u.setCity(BaseJson.parserString(json_detail.optString("city")));

            // backgroundUrl is taken straight from optString, unlike the neighbouring fields.
            u.setBackgroundUrl(json_detail.optString("backgroundUrl"));
        }

        return u;
    }

    public static List<CourseEntity> parserBuyCourseList(String responseData) throws JSONException {

        List<CourseEntity> array = new ArrayList();

        JSONObject json = new JSONObject(responseData);

        // Throws JSONException when "data" is missing, but a missing "records" array just yields
        // an empty list.
        JSONArray ary1 = json.getJSONObject("data").optJSONArray("records");

        if (ary1 != null && ary1.length() > 0) {

            int length1 = ary1.length();

            for (int i = 0; i < length1; i++) {

                JSONObject json_m2 = ary1.getJSONObject(i);

                // Records for which MusicHallJson.parserCourse returns null are dropped, so the
                // list can be shorter than "records".
                CourseEntity course = MusicHallJson.parserCourse(json_m2.optJSONObject("course"));

                if (course != null) {

                    array.add(course);
                }
            }
        }

        return array;
    }

    /**
     * 获取关注列表
     */
    public static List<MemberEntity> parserAttentionList(String responseData) throws JSONException {

        List<MemberEntity> array = new ArrayList();

        JSONObject json = new JSONObject(responseData);

        JSONArray ary1 = json.optJSONArray("data");

        if (ary1 != null && ary1.length() > 0) {

            int length1 = ary1.length();

            for (int i = 0; i < length1; i++) {

                JSONObject json_m2 = ary1.getJSONObject(i);

                MemberEntity member = new MemberEntity();

                member.setId(BaseJson.parserString(json_m2.optString("id")));

                member.setNickName(BaseJson.parserString(json_m2.optString("name")));

                member.setAvatar(BaseJson.parserString(json_m2.optString("avatar")));

                member.setAutograph(BaseJson.parserString(json_m2.optString("autograph")));

                // Every entry in this list is marked as followed regardless of the payload, and
                // the display name comes from "name" rather than "nickName".
                member.setIfGz(true);

                // An "lb" of 2 gives tag "master"; any other value, including a missing key read
                // as 0 by optInt, gives "member".
                member.setTag(json_m2.optInt("lb") == 2 ? "master" : "member");

                array.add(member);
            }
        }

        return array;
    }

    /**
     * 获取粉丝列表
     */
    public static List<MemberEntity> parserFansList(String responseData) throws JSONException {

        List<MemberEntity> array = new ArrayList();

        JSONObject json = new JSONObject(responseData);

        JSONArray ary1 = json.optJSONArray("data");

        if (ary1 != null && ary1.length() > 0) {

            int length1 = ary1.length();

            for (int i = 0; i < length1; i++) {

                JSONObject json_m2 = ary1.getJSONObject(i);

                // Elements that are empty objects come back null from parserMemberInfo and are
                // skipped.
                MemberEntity member = parserMemberInfo(json_m2);

                if(member!=null){

                    array.add(member);
                }
            }
        }

        return array;
    }

    /**
     * 获取用户详情
     */
    public static MemberEntity parserMemberInfo(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        // Throws JSONException if "data" is absent or not an object; an empty "data" object
        // returns null.
        return parserMemberInfo(json.getJSONObject("data"));
    }

    /**
     * Shared mapper for a single member object; it returns null for a null or empty object, so
     * callers must check the result.
     */
    public static MemberEntity parserMemberInfo(JSONObject json_m2) {

        if (json_m2 != null && json_m2.length() > 0) {

            MemberEntity member = new MemberEntity();

            member.setId(BaseJson.parserString(json_m2.optString("id")));

            member.setAvatar(BaseJson.parserString(json_m2.optString("avatar")));

            member.setNickName(BaseJson.parserString(json_m2.optString("nickName")));

            member.setIdentity(json_m2.optInt("identity"));

            // Any positive "ifGz" counts as followed; 0, a negative value or a missing key means
            // not followed.
            member.setIfGz(json_m2.optInt("ifGz") > 0);

            member.setFsNum(json_m2.optInt("fsNum"));

            member.setGzNum(json_m2.optInt("gzNum"));

            member.setZpNum(json_m2.optInt("zpNum"));

            JSONObject json_detail = json_m2.optJSONObject("detail");

            if (json_detail != null && json_detail.length() > 0) {

                member.setAutograph(BaseJson.parserString(json_detail.optString("autograph")));

                member.setBackgroundUrl(BaseJson.parserString(json_detail.optString("backgroundUrl")));
            }

            return member;
        }

        return null;
    }

    /**
     * 获取新版本信息
     */
    public static VersionInfo parserNewVersion(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.optJSONObject("data");

        // A VersionInfo is returned even when "data" is missing or empty, with its fields left
        // unset, so callers can't detect that case with a null check.
        VersionInfo v = new VersionInfo();

        if (json_m != null && json_m.length() > 0) {

            v.setApkUrl(json_m.optString("apkUrl"));

            v.setVersionNumber(json_m.optString("verNum"));
        }

        return v;
    }

    public static int[] parserMusicPlayCounts(String responseData) throws JSONException {

        // Fixed order: index 0 holds likeNum, 1 playNum and 2 musicNum; a missing count reads as
        // 0.
        int[] counts = new int[3];

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.getJSONObject("data");

        counts[0] = json_m.optInt("likeNum");

        counts[1] = json_m.optInt("playNum");

        counts[2] = json_m.optInt("musicNum");

        return counts;
    }

    public static String[] parserDict(String responseData) throws JSONException {

        String[] cnt = new String[2];

        JSONObject json = new JSONObject(responseData);

        JSONObject json_m = json.optJSONObject("data");

        // A missing or non-object "data" leaves both entries as empty strings. Otherwise index 0
        // holds "cnts" and index 1 holds "name", each passed through Helper.StrUtil.getSaleString.
        String cnts = json_m == null ? "" : Helper.StrUtil.getSaleString(json_m.optString("cnts"));

        String name = json_m == null ? "" : Helper.StrUtil.getSaleString(json_m.optString("name"));

        cnt[0] = cnts;
        cnt[1] = name;

        return cnt;
    }

    public static String parserAbouts(String responseData) throws JSONException {

        JSONObject json = new JSONObject(responseData);

        // "data" is returned as a string; org.json's optString gives an empty string when it is
        // absent.
        return json.optString("data");
    }
}
