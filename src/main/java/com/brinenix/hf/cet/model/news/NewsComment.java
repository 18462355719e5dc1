/*
 * Plain mutable holder of one comment or reply notification, with who sent it, the text, a cover
 * picture, read state and two type codes; unlike the other entities it is not Parcelable. Only
 * getLbText derives anything, turning the lb code into a display label.
 */
package com.brinenix.hf.cet.model.news;

/**
 * A comment or reply notification.
 */
public class NewsComment {

    private String id;
    private String nickName;
    private String avatar;
    private String createTime;
    private String cover;
    private String sub;
    /**
     * what was commented on: 1 work, 2 course, 3 piece, 4 collection
     */
    private int lb;
    /**
     * 2 = a reply
     */
    private int lx;
    /**
     * read defaults to false until set.
     */
    private boolean read;
    private String targetId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public int getLb() {
        return lb;
    }

    public void setLb(int lb) {
        this.lb = lb;
    }

    public int getLx() {
        return lx;
    }

    /**
     * Only the value 2 has a documented meaning, a reply; nothing in this class checks the range.
     */
    public void setLx(int lx) {
        this.lx = lx;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * The kind of thing lb names: 1 work, 2 course, 3 piece, 4 collection.
     */
    public String getLbText() {
        // Codes outside 1 to 4, including the default 0 of an unset lb, fall to the default branch
        // and give the empty string, so a caller showing the label shows nothing rather than
        // failing.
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
