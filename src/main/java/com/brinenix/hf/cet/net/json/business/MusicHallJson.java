/*
 * Turns JSON response bodies for the music-hall section (banners, courses, chapters, masters and
 * purchase history) into model objects. Each String-taking method parses the whole body, then
 * reads either a "data" array directly or a "records" array inside a "data" object. A missing
 * array yields an empty list, while a malformed body or a missing required "data" object throws
 * JSONException to the caller. Course records from the list, search and detail calls all pass
 * through parserCourse, so course field mapping lives in one place. All methods are static and
 * share no state, so they can be called in any order.
 */
package com.brinenix.hf.cet.net.json.business;

import android.text.TextUtils;

import com.brinenix.hf.cet.model.comm.BannerItem;
import com.brinenix.hf.cet.model.musichall.CourseChapterEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.model.musichall.MasterEntity;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐大师堂相关解析
 */

public class MusicHallJson {

    /**
     * Builds banners from the top-level "data" array and returns an empty list when that array is
     * absent or empty. A banner is kept only if it has a non-empty "picture": optString returns ""
     * for a missing key, so TextUtils.isEmpty drops it. For example, three entries where the
     * second has no picture give a list of two items.
     */
    public static List<BannerItem> parserBannerList(String res) throws JSONException {
        List<BannerItem> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_banners = json_root.optJSONArray("data");
        if (json_banners != null && json_banners.length() > 0){
            int size = json_banners.length();
            JSONObject json_banner;
            for (int i = 0; i < size; i++){
                // getJSONObject throws if an element is not an object, which aborts the whole list
                // rather than skipping that one entry.
                json_banner = json_banners.getJSONObject(i);
                String bannerUrl = json_banner.optString("picture");
                if(TextUtils.isEmpty(bannerUrl)){
                    continue;
                }
                BannerItem item = new BannerItem();
                item.setBannerUrl(bannerUrl);
                item.setClickUrl(json_banner.optString("linkUrl"));
                item.setId(json_banner.optString("id"));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Reads courses from a flat "data" array. Each element is mapped by parserCourse, which
     * returns null for an empty object, so "{}" entries are left out of the result instead of
     * becoming blank courses.
     */
    public static List<CourseEntity> parserCourseList(String res) throws JSONException {
        List<CourseEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            CourseEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserCourse(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Same mapping as parserCourseList, but here "data" must be an object holding a "records"
     * array. getJSONObject throws if "data" is missing or is not an object, whereas a missing
     * "records" only gives an empty list.
     */
    public static List<CourseEntity> parserCourseSearchList(String res) throws JSONException {
        List<CourseEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            CourseEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserCourse(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Unlike most parsers here, this one uses getInt and getString, so every field is required. If
     * any record lacks "fsNum", "cover", "memberId", "name", "introduction" or "id", or if "fsNum"
     * is not numeric, JSONException ends the whole parse. For example, three records where the
     * second lacks "introduction" return no list at all.
     */
    public static List<MasterEntity> parserMasterSearchList(String res) throws JSONException {
        List<MasterEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MasterEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = new MasterEntity();
                entity.setFsNum(json_iter.getInt("fsNum"));
                entity.setCover(json_iter.getString("cover"));
                entity.setMemberId(json_iter.getString("memberId"));
                entity.setName(json_iter.getString("name"));
                entity.setIntroduction(json_iter.getString("introduction"));
                entity.setId(json_iter.getString("id"));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Same required-field style as parserMasterSearchList. The entity id comes from "masterId"
     * instead of "id", and no introduction is read. A missing field in any record throws and
     * discards the whole list.
     */
    public static List<MasterEntity> parserMasterHotList(String res) throws JSONException {
        List<MasterEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MasterEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = new MasterEntity();
                entity.setFsNum(json_iter.getInt("fsNum"));
                entity.setCover(json_iter.getString("cover"));
                entity.setMemberId(json_iter.getString("memberId"));
                entity.setName(json_iter.getString("name"));
                entity.setId(json_iter.getString("masterId"));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Maps chapters from the "data" array using lenient opt* reads. Missing numbers become 0, and
     * the three flags become true only for a positive int.
     */
    public static List<CourseChapterEntity> parserChapterList(String res) throws JSONException {
        List<CourseChapterEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            CourseChapterEntity entity;
            JSONObject json_progress;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = new CourseChapterEntity();
                entity.setId(BaseJson.parserString(json_iter.optString("id")));
                entity.setCourseId(BaseJson.parserString(json_iter.optString("courseId")));
                entity.setGtime(BaseJson.parserString(json_iter.optString("gtime")));
                entity.setGtimeStamp(json_iter.optInt("gtimeStamp"));
                // Flags use "> 0", so 1 or 2 means true while 0, a negative value or a missing key
                // means false.
                entity.setSee(json_iter.optInt("isSee") > 0 ? true : false);
                entity.setTitle(BaseJson.parserString(json_iter.optString("title")));
                entity.setUrl(BaseJson.parserString(json_iter.optString("url")));
                entity.setMidiUrl(BaseJson.parserString(json_iter.optString("midiUrl")));
                entity.setLookNum(json_iter.optInt("lookNum"));
                entity.setLock(json_iter.optInt("isLock") > 0 ? true : false);
                entity.setMidi(json_iter.optInt("isMidi") > 0 ? true : false);
                // playNum is set only when a "progress" object is present; otherwise the entity
                // keeps its own default for that field.
                json_progress = json_iter.optJSONObject("progress");
                if(json_progress != null){
                    entity.setPlayNum(json_progress.optInt("playNum"));
                }
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * "data" must be an object or getJSONObject throws. If it is an empty object, parserCourse
     * returns null, and an empty CourseEntity is returned so callers never receive null from this
     * method.
     */
    public static CourseEntity parserCourseDetail(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        CourseEntity entity;
        JSONObject json_iter = json_root.getJSONObject("data");
        entity = parserCourse(json_iter);
        if(entity == null){
            return new CourseEntity();
        }
        return entity;
    }

    /**
     * Shared mapper for one course object, used by the list, search and detail parsers. It returns
     * null for null or "{}" input. Otherwise it fills counts with optInt (0 when absent) and
     * always attaches a MasterEntity, even when "master" is missing, so getMaster() on the result
     * is non-null.
     */
    public static CourseEntity parserCourse(JSONObject json_c) throws JSONException{
        if(json_c == null || json_c.length() <= 0){
            return null;
        }
        CourseEntity entity = new CourseEntity();
        // Every course built here gets uiType 1. The order parser further down does not set it.
        entity.setUiType(1);
        entity.setId(BaseJson.parserString(json_c.optString("id")));
        entity.setName(BaseJson.parserString(json_c.optString("name")));
        entity.setCover(BaseJson.parserString(json_c.optString("cover")));
        entity.setCnts(BaseJson.parserString(json_c.optString("cnts")));
        entity.setChapterNum(json_c.optInt("chapterNum"));
        entity.setInNum(json_c.optInt("inNum"));
        entity.setLearnNum(json_c.optInt("learnNum"));
        entity.setPlayNum(json_c.optInt("playNum"));
        entity.setShareNum(json_c.optInt("shareNum"));
        entity.setCommentNum(json_c.optInt("commentNum"));
        entity.setThumbsNum(json_c.optInt("thumbsNum"));
        // isThumbs and ifBuy are read as JSON booleans, but isPay is read as an int. A payload
        // with "isPay": true would give 0 from optInt and map to false.
        entity.setThumbs(json_c.optBoolean("isThumbs"));
        entity.setPay(json_c.optInt("isPay") > 0 ? true : false);
        entity.setSalePrice(BaseJson.parserFloat(json_c, "salePrice", 0));
        entity.setIfBuy(json_c.optBoolean("ifBuy"));
        entity.setCreateTime(BaseJson.parserString(json_c.optString("createTime")));
        entity.setMaster(new MasterEntity());
        // Master fields are filled only when "master" is a non-empty object. Otherwise the
        // attached MasterEntity keeps its constructor defaults.
        JSONObject json_master = json_c.optJSONObject("master");
        if(json_master != null && json_master.length() > 0){
            entity.getMaster().setId(BaseJson.parserString(json_master.optString("id")));
            entity.getMaster().setMemberId(BaseJson.parserString(json_master.optString("memberId")));
            entity.getMaster().setName(BaseJson.parserString(json_master.optString("name")));
            entity.getMaster().setCover(BaseJson.parserString(json_master.optString("cover")));
            entity.getMaster().setIntroduction(BaseJson.parserString(json_master.optString("introduction")));
            entity.getMaster().setStars(json_master.optInt("stars"));
            entity.getMaster().setIfGz(json_c.optBoolean("ifGzMaster"));
        }
        return entity;
    }

    /**
     * Reads a single master from the required "data" object. Unlike the course mapper, the follow
     * flag here comes from the int "isGz", where any positive value means followed.
     */
    public static MasterEntity parserMasterInfo(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        JSONObject json_master = json_root.getJSONObject("data");
        MasterEntity entity = new MasterEntity();
        entity.setId(BaseJson.parserString(json_master.optString("id")));
        entity.setMemberId(BaseJson.parserString(json_master.optString("memberId")));
        entity.setName(BaseJson.parserString(json_master.optString("name")));
        entity.setCover(BaseJson.parserString(json_master.optString("cover")));
        entity.setIntroduction(BaseJson.parserString(json_master.optString("introduction")));
        entity.setStars(json_master.optInt("stars"));
        entity.setIfGz(json_master.optInt("isGz") > 0 ? true : false);
        return entity;
    }

    /**
     * Builds purchase records for courses from "data.records", renaming order fields onto
     * CourseEntity: "courseId" to id, "payTime" to createTime and "totalPrice" to salePrice, with
     * 0 passed as the float fallback. It does not go through parserCourse, so uiType and the
     * course counters are not set here.
     */
    public static List<CourseEntity> parserCourseOrderList(String res) throws JSONException {
        List<CourseEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_c;
            CourseEntity entity;
            for (int i = 0; i < size; i++) {
                json_c = json_list.getJSONObject(i);
                entity = new CourseEntity();
                entity.setId(BaseJson.parserString(json_c.optString("courseId")));
                entity.setName(BaseJson.parserString(json_c.optString("courseName")));
                entity.setCover(BaseJson.parserString(json_c.optString("courseCover")));
                // The master's name and cover are written into the MasterEntity held by the new
                // CourseEntity.
                entity.getMaster().setName(BaseJson.parserString(json_c.optString("masterName")));
                entity.getMaster().setCover(BaseJson.parserString(json_c.optString("masterCover")));
                entity.setCreateTime(BaseJson.parserString(json_c.optString("payTime")));
                entity.setSalePrice(BaseJson.parserFloat(json_c, "totalPrice", 0));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Purchase records for music plates, also read from "data.records". "plateName" maps to name,
     * "payTime" to createTime and "totalPrice" to salePrice.
     */
    public static List<MusicPlatePayEntity> parserMusicOrderList(String res) throws JSONException {
        List<MusicPlatePayEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_c;
            MusicPlatePayEntity entity;
            for (int i = 0; i < size; i++) {
                json_c = json_list.getJSONObject(i);
                entity = new MusicPlatePayEntity();
                entity.setId(BaseJson.parserString(json_c.optString("id")));
                entity.setName(BaseJson.parserString(json_c.optString("plateName")));
                entity.setCreateTime(BaseJson.parserString(json_c.optString("payTime")));
                entity.setSalePrice(BaseJson.parserFloat(json_c, "totalPrice", 0));
                list.add(entity);
            }
        }
        return list;
    }
}
