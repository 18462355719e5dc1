/*
 * Parses music-circle responses into entity objects: hot artists, works, comments with their
 * replies, the results of adding a comment or reply, and mixed attention lists. Every work is
 * built by the private parserWork, which returns null for a null or empty object, and the list
 * callers skip those nulls. Paged endpoints read the array from "data.records", while flat
 * endpoints read "data" itself as the array. Most string fields pass through
 * BaseJson.parserString, so the text "null" becomes a real null.
 */
package com.brinenix.hf.cet.net.json.business;

import android.text.TextUtils;

import com.brinenix.hf.cet.model.musiccircle.AttentionBase;
import com.brinenix.hf.cet.model.musiccircle.CommentBase;
import com.brinenix.hf.cet.model.musiccircle.CommentEntity;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.model.musiccircle.ReplyEntity;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.model.musichall.CourseEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicCircleJson {
    /**
     * Reads the flat "data" array. A missing or empty array gives an empty list.
     */
    public static List<MemberEntity> parserHotArtists(String json) throws JSONException {
        List<MemberEntity> members = new ArrayList<>();

        JSONArray dataArray = new JSONObject(json).optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();

            for (int i = 0; i < count; i++) {
                // A non-object element throws JSONException and aborts the whole list.
                JSONObject rowJson = dataArray.getJSONObject(i);
                MemberEntity member = new MemberEntity();
                member.setId(BaseJson.parserString(rowJson.optString("id")));
                member.setNickName(BaseJson.parserString(rowJson.optString("nickName")));
                member.setAvatar(BaseJson.parserString(rowJson.optString("avatar")));

                members.add(member);
            }
        }

        return members;
    }

    public static List<WorkEntity> parserSearchWorks(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // The paged "data" object is required, but its "records" array may be missing, which gives
        // an empty list.
        JSONObject pageObject = jsonObject.getJSONObject("data");

        List<WorkEntity> works = new ArrayList<>();
        JSONArray recordArray = pageObject.optJSONArray("records");
        if (recordArray != null && recordArray.length() > 0) {
            int count = recordArray.length();

            for (int i = 0; i < count; i++) {
                // An empty record {} makes parserWork return null, and that record is skipped.
                WorkEntity work = parserWork(recordArray.getJSONObject(i));
                if (work != null) {
                    works.add(work);
                }
            }
        }

        return works;
    }

    public static List<WorkEntity> parserHotWorks(String json) throws JSONException {
        List<WorkEntity> works = new ArrayList<>();

        // Same loop as parserSearchWorks, but "data" is itself the array.
        JSONArray dataArray = new JSONObject(json).optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();

            for (int i = 0; i < count; i++) {
                WorkEntity work = parserWork(dataArray.getJSONObject(i));
                if (work != null) {
                    works.add(work);
                }
            }
        }

        return works;
    }

    public static WorkEntity parserWorkDetail(String json) throws JSONException {
        // The "data" object is required. If it is empty, a blank WorkEntity is returned, so
        // callers always get a non-null work.
        JSONObject jsonObject = new JSONObject(json).getJSONObject("data");

        WorkEntity workEntity = parserWork(jsonObject);
        if (workEntity == null)
            workEntity = new WorkEntity();

        return workEntity;
    }

    /**
     * Same shape as parserSearchWorks: works are read from a paged "data.records" array.
     */
    public static List<WorkEntity> parserMemberWorks(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataJson = jsonObject.getJSONObject("data");
        // getJSONObject throws JSONException when "data" is missing or not an object.
        JSONArray recordArray = dataJson.optJSONArray("records");

        List<WorkEntity> works = new ArrayList<>();
        if (recordArray != null && recordArray.length() > 0) {
            int count = recordArray.length();
            for (int i = 0; i < count; i++) {
                WorkEntity work = parserWork(recordArray.getJSONObject(i));
                if (work != null)
                    works.add(work);
            }
        }

        return works;
    }

    /**
     * Flattens comments and their replies into one list in display order. For example, comment A
     * with replies r1 and r2, followed by comment B, gives [A, r1, r2, B]. Callers tell the two
     * kinds apart by their class, CommentEntity or ReplyEntity.
     */
    public static List<CommentBase> parserComments(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject pageObject = jsonObject.getJSONObject("data");

        List<CommentBase> commentList = new ArrayList<>();
        JSONArray recordArray = pageObject.optJSONArray("records");
        if (recordArray != null && recordArray.length() > 0) {
            int count = recordArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject commentJson = recordArray.getJSONObject(i);
                CommentEntity commentEntity = new CommentEntity();
                commentEntity.setId(BaseJson.parserString(commentJson.optString("id")));
                commentEntity.setMemberId(BaseJson.parserString(commentJson.optString("memberId")));
                commentEntity.setAvatar(BaseJson.parserString(commentJson.optString("avatar")));
                commentEntity.setNickName(BaseJson.parserString(commentJson.optString("nickName")));
                commentEntity.setSub(BaseJson.parserString(commentJson.optString("sub")));
                commentEntity.setCreateTime(BaseJson.parserString(commentJson.optString("createTime")));

                // The comment is added before its replies so each reply follows its parent.
                commentList.add(commentEntity);
                JSONArray replyArray = commentJson.optJSONArray("replyList");
                if (replyArray != null && replyArray.length() > 0) {
                    int replyCount = replyArray.length();

                    for (int j = 0; j < replyCount; j++) {
                        JSONObject replyJson = replyArray.getJSONObject(j);
                        ReplyEntity replyEntity = new ReplyEntity();

                        replyEntity.setId(BaseJson.parserString(replyJson.optString("id")));
                        replyEntity.setCommentId(BaseJson.parserString(replyJson.optString("commentId")));
                        replyEntity.setMemberId(BaseJson.parserString(replyJson.optString("memberId")));
                        replyEntity.setAvatar(BaseJson.parserString(replyJson.optString("avatar")));
                        replyEntity.setNickName(BaseJson.parserString(replyJson.optString("nickName")));
                        replyEntity.setSub(BaseJson.parserString(replyJson.optString("sub")));
                        replyEntity.setCreateTime(BaseJson.parserString(replyJson.optString("createTime")));

                        JSONObject jsonObject_child = replyJson.optJSONObject("targetUser");
                        // A missing or empty "targetUser" leaves the target nickname unset. Here
                        // the nickname is set whenever the target object has content.
                        if (jsonObject_child != null && jsonObject_child.length() > 0) {
                            replyEntity.setTargetNickName(BaseJson.parserString(jsonObject_child.optString("nickName")));
                        }

                        commentList.add(replyEntity);
                    }
                }
            }
        }

        return commentList;
    }

    /**
     * Builds the single comment returned after posting; the "data" object is required.
     */
    public static CommentEntity parserAddCommentResult(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataObject = jsonObject.getJSONObject("data");

        CommentEntity commentEntity = new CommentEntity();
        commentEntity.setId(BaseJson.parserString(dataObject.optString("id")));
        commentEntity.setMemberId(BaseJson.parserString(dataObject.optString("memberId")));
        commentEntity.setSub(BaseJson.parserString(dataObject.optString("sub")));
        commentEntity.setCreateTime(BaseJson.parserString(dataObject.optString("createTime")));
        commentEntity.setAvatar(BaseJson.parserString(dataObject.optString("avatar")));
        commentEntity.setNickName(BaseJson.parserString(dataObject.optString("nickName")));

        return commentEntity;
    }

    /**
     * Builds the single reply returned after posting; the "data" object is required.
     */
    public static ReplyEntity parserAddReplyResult(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataObject = jsonObject.getJSONObject("data");

        ReplyEntity replyEntity = new ReplyEntity();
        replyEntity.setId(BaseJson.parserString(dataObject.optString("id")));
        replyEntity.setCommentId(BaseJson.parserString(dataObject.optString("commentId")));
        replyEntity.setMemberId(BaseJson.parserString(dataObject.optString("memberId")));
        replyEntity.setAvatar(BaseJson.parserString(dataObject.optString("avatar")));
        replyEntity.setNickName(BaseJson.parserString(dataObject.optString("nickName")));
        replyEntity.setSub(BaseJson.parserString(dataObject.optString("sub")));
        replyEntity.setCreateTime(BaseJson.parserString(dataObject.optString("createTime")));

        JSONObject jsonObject_child = dataObject.optJSONObject("targetUser");
        if (jsonObject_child != null && jsonObject_child.length() > 0) {
            String memberId = BaseJson.parserString(jsonObject_child.optString("id"));
            // The target nickname is set only when the target id is non-empty and differs from the
            // replier's memberId. For example, replying to your own comment leaves it unset.
            if (!TextUtils.isEmpty(memberId) && !memberId.equals(replyEntity.getMemberId())) {
                replyEntity.setTargetNickName(BaseJson.parserString(jsonObject_child.optString("nickName")));
            }
        }

        return replyEntity;
    }

    /**
     * "lb" chooses the entry type: 1 parses the "works" object and 2 parses the "course" object.
     * Any other value is skipped, including a missing key, which optInt reads as 0. Null results
     * are skipped too, so the list holds only built entities.
     */
    public static List<AttentionBase> parserAttentionList(String json) throws JSONException {
        List<AttentionBase> attentionBases = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject dataJson = dataArray.getJSONObject(i);
                int listBelong = dataJson.optInt("lb");

                if (listBelong == 1) {
                    JSONObject workJson = dataJson.optJSONObject("works");
                    WorkEntity work = parserWork(workJson);
                    if (work != null)
                        attentionBases.add(work);

                } else if (listBelong == 2) {
                    JSONObject courseJson = dataJson.optJSONObject("course");
                    // Courses are built by MusicHallJson.parserCourse; a null result is left out
                    // of the list.
                    CourseEntity course = MusicHallJson.parserCourse(courseJson);
                    if (course != null)
                        attentionBases.add(course);
                }
            }
        }

        return attentionBases;
    }

    /**
     * 关注作品列表的数据解析2
     * @param json
     * @return
     * @throws JSONException
     */
    public static List<AttentionBase> parserAttentionList2(String json) throws JSONException {
        // Reads the same fields and applies the same "lb" selection as parserAttentionList.
        List<AttentionBase> attentionBases = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(json);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject dataJson = dataArray.getJSONObject(i);
                int listBelong = dataJson.optInt("lb");

                if (listBelong == 1) {
                    JSONObject workJson = dataJson.optJSONObject("works");
                    WorkEntity work = parserWork(workJson);
                    if (work != null)
                        attentionBases.add(work);

                } else if (listBelong == 2) {
                    JSONObject courseJson = dataJson.optJSONObject("course");
                    CourseEntity course = MusicHallJson.parserCourse(courseJson);
                    if (course != null)
                        attentionBases.add(course);
                }
            }
        }

        return attentionBases;
    }

    /**
     * Returns null for a null or empty object and a filled WorkEntity otherwise. Every list parser
     * in this class relies on that null to drop blank records.
     */
    private static WorkEntity parserWork(JSONObject json_w) {
        WorkEntity work = null;

        if (json_w != null && json_w.length() > 0) {
            work = new WorkEntity();
            work.setUiType(0); //UI类型抽象化
            work.setId(BaseJson.parserString(json_w.optString("id")));
            work.setCover(BaseJson.parserString(json_w.optString("cover")));
            work.setTitle(BaseJson.parserString(json_w.optString("title")));
            work.setCreateTime(BaseJson.parserString(json_w.optString("createTime")));
            // Missing or non-numeric counts give 0 through optInt, and missing flags give false
            // through optBoolean.
            work.setPlayNum(json_w.optInt("playNum"));
            work.setThumbsNum(json_w.optInt("thumbsNum"));
            work.setThumbs(json_w.optBoolean("isThumbs"));
            work.setShareNum(json_w.optInt("shareNum"));
            work.setCommentNum(json_w.optInt("commentNum"));
            // "isMidi" is numeric: any positive value means true, and 0 or a missing key means
            // false.
            work.setMidi(json_w.optInt("isMidi") > 0);
            work.setPlayUrl(BaseJson.parserString(json_w.optString("playUrl")));
            work.setMidiUrl(BaseJson.parserString(json_w.optString("midiUrl")));
            work.setSecond(json_w.optInt("second"));

            //member信息
            work.getMember().setId(BaseJson.parserString(json_w.optString("memberId")));
            // The member's fields come from the top level of the work object, not a nested one.
            // getMember() is dereferenced directly, so WorkEntity must return a member object
            // here.
            work.getMember().setAvatar(BaseJson.parserString(json_w.optString("avatar")));
            work.getMember().setNickName(BaseJson.parserString(json_w.optString("nickName")));
            work.getMember().setIdentity(json_w.optInt("identity"));
            work.getMember().setFsNum(json_w.optInt("fsNum"));
            work.getMember().setIfGz(json_w.optBoolean("ifGz"));

            // "approvalDesc" does not go through BaseJson.parserString, so the text "null" is kept
            // as is.
            work.setApprovalDesc(json_w.optString("approvalDesc"));
        }

        return work;
    }
}
