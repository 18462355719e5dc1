/*
 * Holds one comment's author, text and time, and lets it cross Android component boundaries as a
 * Parcel on top of CommentBase. The base part is written and read first, then six strings follow
 * in a fixed order. The public constructor tags the item with ui type 0. The parcel constructor
 * goes through super(in) instead, so any ui type the item carries comes back with the base part.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;

/**
 * 评论: a comment, shown as item type 0.
 */
public class CommentEntity extends CommentBase {

    private String id;
    private String memberId;
    private String avatar;
    private String nickName;
    private String sub;  // 正文
    private String createTime;

    public CommentEntity() {
        setUiType(0);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Must read the strings in the same order writeToParcel writes them; moving or adding a field
     * in only one of the two methods shifts every later value into the wrong field.
     */
    protected CommentEntity(Parcel in) {
        super(in);
        id = in.readString();
        memberId = in.readString();
        avatar = in.readString();
        nickName = in.readString();
        sub = in.readString();
        createTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(memberId);
        dest.writeString(avatar);
        dest.writeString(nickName);
        dest.writeString(sub);
        dest.writeString(createTime);
    }

    /**
     * Android looks up this static field to rebuild CommentEntity objects and arrays from a
     * parcel.
     */
    public static final Creator<CommentEntity> CREATOR = new Creator<CommentEntity>() {
        @Override
        public CommentEntity createFromParcel(Parcel in) {
            return new CommentEntity(in);
        }

        @Override
        public CommentEntity[] newArray(int size) {
            return new CommentEntity[size];
        }
    };
}
