/*
 * Holds one reply under a comment, with its author, text, time and the nickname answered, and
 * travels as a Parcel on top of CommentBase. The base part comes first, then eight strings follow
 * in a fixed order. The public constructor tags the item with ui type 1, the counterpart of
 * CommentEntity's 0. The parcel constructor relies on super(in) for the base part instead.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;

/**
 * 回复: a reply under a comment, shown as item type 1.
 */
public class ReplyEntity extends CommentBase {

    private String id;
    private String commentId;  // the comment replied under
    private String memberId;
    private String avatar;
    private String nickName;
    private String sub;  // 正文
    private String createTime;
    private String targetNickName;  // the user answered, if not the comment's author

    public ReplyEntity() {
        setUiType(1);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTargetNickName() {
        return targetNickName;
    }

    public void setTargetNickName(String targetNickName) {
        this.targetNickName = targetNickName;
    }

    /**
     * Reads after super(in) has taken the base part, in writeToParcel's exact order; commentId
     * sits second here, so a field inserted anywhere must be mirrored at the same spot in both
     * methods.
     */
    protected ReplyEntity(Parcel in) {
        super(in);
        id = in.readString();
        commentId = in.readString();
        memberId = in.readString();
        avatar = in.readString();
        nickName = in.readString();
        sub = in.readString();
        createTime = in.readString();
        targetNickName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base part is written first because the parcel constructor calls super(in) before
        // reading any of this class's strings; a null string is written and read back as null.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(commentId);
        dest.writeString(memberId);
        dest.writeString(avatar);
        dest.writeString(nickName);
        dest.writeString(sub);
        dest.writeString(createTime);
        dest.writeString(targetNickName);
    }

    /**
     * Static factory Android uses to rebuild replies and reply arrays from a parcel.
     */
    public static final Creator<ReplyEntity> CREATOR = new Creator<ReplyEntity>() {
        @Override
        public ReplyEntity createFromParcel(Parcel in) {
            return new ReplyEntity(in);
        }

        @Override
        public ReplyEntity[] newArray(int size) {
            return new ReplyEntity[size];
        }
    };
}
