/*
 * Turns message-centre JSON responses into models: an unread-count summary plus three lists of
 * comments, likes and notices. Every list method reads a "records" array from a required "data"
 * object, skips empty record objects and maps fields with lenient opt* reads, so absent strings
 * become "" and absent numbers become 0. The methods are static and stateless, and a malformed
 * body or a missing "data" object throws JSONException.
 */
package com.brinenix.hf.cet.net.json.business;

import com.brinenix.hf.cet.model.news.NewsComment;
import com.brinenix.hf.cet.model.news.NewsCount;
import com.brinenix.hf.cet.model.news.NewsDz;
import com.brinenix.hf.cet.model.news.NewsNotice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息相关解析
 */

public class NewsJson {

    /**
     * "noteNum" feeds the notice count, and the other two counts keep their own key names. Missing
     * keys give 0.
     */
    public static NewsCount parserCount(String res) throws JSONException {
        JSONObject json_root = new JSONObject(res);
        JSONObject json_iter = json_root.getJSONObject("data");
        NewsCount entity = new NewsCount();
        entity.setNotice(json_iter.optInt("noteNum"));
        entity.setCommentNum(json_iter.optInt("commentNum"));
        entity.setThumbsNum(json_iter.optInt("thumbsNum"));
        return entity;
    }

    /**
     * Maps comment messages. "lb" and "lx" are kept as raw ints, and isRead is true for any
     * positive value.
     */
    public static List<NewsComment> parserComments(String res) throws JSONException {
        List<NewsComment> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if(json_list != null && json_list.length() > 0){
            int size = json_list.length();
            JSONObject json_iter;
            NewsComment entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                // getJSONObject never returns null, so this check in effect skips only "{}"
                // records. A non-object element throws instead of being skipped.
                if(json_iter == null || json_iter.length() <= 0){
                    continue;
                }
                entity = new NewsComment();
                entity.setId(json_iter.optString("id"));
                entity.setNickName(json_iter.optString("nickName"));
                entity.setAvatar(json_iter.optString("avatar"));
                entity.setCreateTime(json_iter.optString("createTime"));
                entity.setCover(json_iter.optString(""));
                entity.setSub(json_iter.optString("sub"));
                entity.setLb(json_iter.optInt("lb"));
                entity.setLx(json_iter.optInt("lx"));
                entity.setRead(json_iter.optInt("isRead") > 0 ? true : false);
                entity.setTargetId(json_iter.optString("targetId"));
                entity.setCover(json_iter.optString("cover"));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Maps like messages with the same record rules as parserComments. Its fields are a subset of
     * a comment's and it has no body text.
     */
    public static List<NewsDz> parserDz(String res) throws JSONException {
        List<NewsDz> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if(json_list != null && json_list.length() > 0){
            int size = json_list.length();
            JSONObject json_iter;
            NewsDz entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                if(json_iter == null || json_iter.length() <= 0){
                    continue;
                }
                entity = new NewsDz();
                entity.setId(json_iter.optString("id"));
                entity.setAvatar(json_iter.optString("avatar"));
                entity.setNickName(json_iter.optString("nickName"));
                entity.setCreateTime(json_iter.optString("createTime"));
                entity.setRead(json_iter.optInt("isRead") > 0 ? true : false);
                entity.setTargetId(json_iter.optString("targetId"));
                entity.setLb(json_iter.optInt("lb"));
                entity.setCover(json_iter.optString("cover"));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Maps system notices: title, body, time and a read flag where any positive "isRead" counts as
     * read.
     */
    public static List<NewsNotice> parserNoticeList(String res) throws JSONException {
        List<NewsNotice> list = new ArrayList<>();
        JSONObject json_root = new JSONObject(res);
        json_root = json_root.getJSONObject("data");
        JSONArray json_list = json_root.optJSONArray("records");
        if(json_list != null && json_list.length() > 0){
            int size = json_list.length();
            JSONObject json_iter;
            NewsNotice entity;
            for (int i = 0; i < size; i++) {
                json_iter = json_list.getJSONObject(i);
                if(json_iter == null || json_iter.length() <= 0){
                    continue;
                }
                entity = new NewsNotice();
                entity.setId(json_iter.optString("id"));
                entity.setTitle(json_iter.optString("title"));
                entity.setSub(json_iter.optString("sub"));
                entity.setCreateTime(json_iter.optString("createTime"));
                entity.setRead(json_iter.optInt("isRead") > 0 ? true : false);
                list.add(entity);
            }
        }
        return list;
    }

}
