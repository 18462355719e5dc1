/*
 * Turns music-library JSON responses (tabs, single pieces, library collections, plate purchase
 * state and search results) into model objects. List methods read either a top-level "data" array
 * or "data.records" and delegate each element to parserMusic or parserMusicLib, which return null
 * for empty objects so such elements are dropped. parserMusic also reads the nested "aduList" and
 * "vodList" arrays and the optional "author" and "music.plate" objects. All methods are static and
 * stateless, and a malformed body or a missing required "data" object throws JSONException.
 */
package com.brinenix.hf.cet.net.json.business;

import com.brinenix.hf.cet.model.musiclib.AduList;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.model.musiclib.VodList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乐库相关解析
 */

public class MusicLibJson {
    /**
     * Maps each "data" element to a tab holding only an id and a name. An absent array gives an
     * empty list.
     */
    public static List<MusicLibTabItemEntity> parserTabList(String res) throws JSONException {
        List<MusicLibTabItemEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_tabs = json_root.optJSONArray("data");
        if(json_tabs != null && json_tabs.length() > 0){
            int size = json_tabs.length();
            JSONObject json_tab ;
            MusicLibTabItemEntity entity;
            for (int i = 0; i < size; i++) {
                json_tab = json_tabs.getJSONObject(i);
                entity = new MusicLibTabItemEntity();
                entity.setId(BaseJson.parserString(json_tab.optString("id")));
                entity.setName(BaseJson.parserString(json_tab.optString("name")));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Flat "data" array of pieces, each mapped by parserMusic. Empty objects are skipped.
     */
    public static List<MusicEntity> parserMusicHotList(String res) throws JSONException {
        List<MusicEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MusicEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserMusic(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Flat "data" array of library collections, each mapped by parserMusicLib. Empty objects are
     * skipped.
     */
    public static List<MusicLibEntity> parserMusicLibList(String res) throws JSONException {
        List<MusicLibEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MusicLibEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserMusicLib(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Shared mapper for one piece. It returns null for null or "{}" input, and otherwise fills
     * scalar fields leniently with opt* reads.
     */
    public static MusicEntity parserMusic(JSONObject json_m) throws JSONException {
        if(json_m == null || json_m.length() <= 0){
            return null;
        }
        MusicEntity entity = new MusicEntity();
        entity.setId(BaseJson.parserString(json_m.optString("id")));
        entity.setTitle(BaseJson.parserString(json_m.optString("title")));
        entity.setCover(BaseJson.parserString(json_m.optString("cover")));
        entity.setAduUrl(BaseJson.parserString(json_m.optString("aduUrl")));
        // "pictures" is read as a single string and then split by BaseJson.parserStringArray, not
        // read as a JSON array.
        entity.setPictures(BaseJson.parserStringArray(BaseJson.parserString(json_m.optString("pictures"))));
        entity.setLb(BaseJson.parserString(json_m.optString("lb")));
        entity.setLike(json_m.optInt("isLike") > 0 ? true : false);
        entity.setLikeNum(json_m.optInt("likeNum"));
        entity.setCommentNum(json_m.optInt("commentNum"));
        entity.setGtime(BaseJson.parserString(json_m.optString("gtime")));
        entity.setGtimeStamp(json_m.optInt("gtimeStamp"));
        entity.setAuthorId(BaseJson.parserString(json_m.optString("authorId")));
        entity.setCreateTime(BaseJson.parserString(json_m.optString("createTime")));
        entity.setCreateUser(BaseJson.parserString(json_m.optString("createUser")));
        entity.setMode(BaseJson.parserString(json_m.optString("mode")));
        entity.setTonality(json_m.optInt("tonality"));
        // speed falls back to 90 when the key is absent or not numeric, while tonality falls back
        // to 0.
        entity.setSpeed(json_m.optInt("speed", 90));
        // The audio list is optional. If "aduList" is missing or not an array, or if any element
        // is not an object, the exception is caught and setAduList is never called. Items already
        // built in the loop are then discarded. For example, an array of three where the third is
        // a string leaves the audio list unset.
        try {
            JSONArray jsonArray = json_m.getJSONArray("aduList");
            List<AduList> yinfp = new ArrayList<>();
            for (int i =0;i<jsonArray.length();i++){
                JSONObject yin = jsonArray.getJSONObject(i);

                AduList yinegnt = new AduList(yin.optString("aduName"),yin.optString("aduUrl"),yin.optString("gtime"),yin.optString("lb"));
                yinfp.add(yinegnt);
            }
            entity.setAduList(yinfp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The video list follows the same all-or-nothing rule. The VodList constructor takes
        // vodUrl, gtime, vodName and midUrl in that order.
        try {
            JSONArray jsonArray = json_m.getJSONArray("vodList");
            List<VodList> yinfp = new ArrayList<>();
            for (int i =0;i<jsonArray.length();i++){
                JSONObject yin = jsonArray.getJSONObject(i);

                VodList yinegnt = new VodList(yin.optString("vodUrl"), yin.optString("gtime"), yin.optString("vodName"), yin.optString("midUrl"));
                yinfp.add(yinegnt);
            }
            entity.setVodList(yinfp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the author's name is copied, and only when "author" is a non-empty object.
        JSONObject json_author = json_m.optJSONObject("author");
        if(json_author != null && json_author.length() > 0){
            entity.setAuthorName(BaseJson.parserString(json_author.optString("name")));
        }
        // The plate (price) data sits two levels down, at "music.plate". When either object is
        // missing, the pay fields keep the entity's defaults.
        JSONObject json_music = json_m.optJSONObject("music");
        if(json_music != null && json_music.length() > 0){
            entity.setMusicSetName(BaseJson.parserString(json_music.optString("name")));
            JSONObject json_plate = json_music.optJSONObject("plate");
            if(json_plate != null && json_plate.length() > 0) {
                // ifPay is true only for exactly 1, so 2 maps to false. This differs from the ">
                // 0" flags elsewhere.
                entity.setIfPay(json_plate.optInt("ifPay") == 1 ? true : false);
                entity.setPlateId(BaseJson.parserString(json_plate.optString("id")));
                entity.setPlateName(BaseJson.parserString(json_plate.optString("name")));
                entity.setSalePrice(BaseJson.parserFloat(json_plate, "salePrice", 0.0f));
            }
        }
        return entity;
    }

    /**
     * Maps one library collection and returns null for null or "{}" input. It throws nothing,
     * because every read uses opt*.
     */
    public static MusicLibEntity parserMusicLib(JSONObject json_m) {
        if(json_m == null || json_m.length() <= 0){
            return null;
        }
        MusicLibEntity entity = new MusicLibEntity();
        entity.setId(BaseJson.parserString(json_m.optString("id")));
        entity.setName(BaseJson.parserString(json_m.optString("name")));
        entity.setCover(BaseJson.parserString(json_m.optString("cover")));
        entity.setIntroduce(BaseJson.parserString(json_m.optString("introduce")));
        entity.setCommentNum(json_m.optInt("commentNum"));
        entity.setPlayNum(json_m.optInt("playNum"));
        entity.setShareNum(json_m.optInt("shareNum"));
        entity.setThumbsNum(json_m.optInt("thumbsNum"));
        entity.setThumbs(json_m.optInt("isThumbs") > 0 ? true : false);
        entity.setMemberId(BaseJson.parserString(json_m.optString("memberId")));
        entity.setCreateTime(BaseJson.parserString(json_m.optString("createTime")));
        entity.setCreateUser(BaseJson.parserString(json_m.optString("createUser")));
        return entity;
    }

    /**
     * Unlike parserMusicDetail, this returns null when "data" is an empty object. getJSONObject
     * still throws if "data" is missing.
     */
    public static MusicLibEntity parserMusicLib(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        JSONObject json_m = json_root.getJSONObject("data");
        return parserMusicLib(json_m);
    }

    /**
     * Reads the plate's price and purchase state from the "data" object, using the same ifPay == 1
     * rule as parserMusic.
     */
    public static MusicPlatePayEntity parserMusicLibPay(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        JSONObject json_iter = json_root.getJSONObject("data");
        MusicPlatePayEntity entity = new MusicPlatePayEntity();
        entity.setId(BaseJson.parserString(json_iter.optString("id")));
        entity.setName(BaseJson.parserString(json_iter.optString("name")));
        entity.setIfPay(json_iter.optInt("ifPay") == 1 ? true : false);
        entity.setSalePrice(BaseJson.parserFloat(json_iter, "salePrice", 0.0f));
        return entity;
    }

    /**
     * Same as parserMusicHotList, but the array is "records" inside a required "data" object.
     */
    public static List<MusicEntity> parserMoreMusicList(String res) throws JSONException {
        List<MusicEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MusicEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserMusic(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Collections variant of parserMoreMusicList, also reading "data.records".
     */
    public static List<MusicLibEntity> parserMoreMusicLibList(String res) throws JSONException {
        List<MusicLibEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MusicLibEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserMusicLib(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Returns an empty MusicEntity instead of null when "data" is "{}", so callers do not need a
     * null check.
     */
    public static MusicEntity parserMusicDetail(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        MusicEntity entity;
        JSONObject json_iter = json_root.getJSONObject("data");
        entity = parserMusic(json_iter);
        if(entity == null){
            return new MusicEntity();
        }
        return entity;
    }

    /**
     * Returns "data" as text. optString gives "" when the key is absent, and gives the JSON text
     * when "data" is an object or an array.
     */
    public static String parserOrg(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        return json_root.optString("data");
    }

    /**
     * Search results arrive as a flat "data" array and are mapped exactly like the hot list.
     */
    public static List<MusicEntity> parserSearch(String res) throws JSONException {
        List<MusicEntity> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        JSONArray json_list = json_root.optJSONArray("data");
        if (json_list != null && json_list.length() > 0) {
            int size = json_list.length();
            JSONObject json_iter;
            MusicEntity entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                entity = parserMusic(json_iter);
                if(entity != null){
                    list.add(entity);
                }
            }
        }
        return list;
    }
}
