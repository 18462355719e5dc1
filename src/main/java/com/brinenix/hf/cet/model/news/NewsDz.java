/*
 * Holds one like notification as plain fields filled through setters, and getLbText turns the
 * numeric kind in lb into the label a list can show next to the liker's avatar, nick name and
 * time.
 */
package com.brinenix.hf.cet.model.news;

/**
 * A like (点赞) notification.
 */
public class NewsDz {

    private String id;
    private String avatar;
    private String nickName;
    private String createTime;
    /**
     * Kept only through setRead; this class reads it nowhere.
     */
    private boolean read;
    private String targetId;
    /**
     * what was liked: 1 work, 2 course, 3 piece, 4 collection
     */
    private int lb;
    private String cover;

    public void setId(String id) {
        this.id = id;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setLb(int lb) {
        this.lb = lb;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * The kind of thing lb names: 1 work, 2 course, 3 piece, 4 collection.
     */
    public String getLbText() {
        // Any value outside 1 to 4 yields an empty label, including 0, which lb holds until setLb
        // is called.
        switch (lb) {
            case 1:
                return "作品";
            case 2:
                return "课程";
            case 3:
                return "乐曲";
            case 4:
                return "乐曲集";
            default:
                return "";
        }
    }

}
