/*
 * Represents one published work as an AttentionBase list item, so its UI type and getItemType come
 * from the parent. It adds a cover, title, counters, two flags, playback and download URLs, a
 * review note, a display time and the owning member. Parcelling is layered: the parent's uiType
 * goes first, then this class's fields, with the member nested as its own Parcelable. getMember
 * never returns null, because it creates an empty member on demand.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：作品实例
 */
public class WorkEntity extends AttentionBase {

    private String id;
    private String cover; // 作品封面
    private String title; // 标题
    private String createTime; // 发布时间
    private int playNum; // 播放量
    private int thumbsNum; // 点赞数量
    private boolean isThumbs;  // 该作品是否已点赞

    private int shareNum; // 分享数量
    private int commentNum; // 评论数量
    private boolean isMidi; // 是否是midi作品
    private String playUrl; // 作品oss链接，交给播放器播放的地址
    private String midiUrl; // midi作品下载地址

    private String approvalDesc; // 审核描述
    private int second; // 作比时作品展示时间

    private MemberEntity member;

    public WorkEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMidiUrl() {
        return midiUrl;
    }

    public void setMidiUrl(String midiUrl) {
        this.midiUrl = midiUrl;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    public int getThumbsNum() {
        return thumbsNum;
    }

    /**
     * Negative like counts are clamped to zero, so -3 becomes 0. The other counters are stored as
     * given.
     */
    public void setThumbsNum(int thumbsNum) {
        this.thumbsNum = thumbsNum < 0 ? 0 : thumbsNum;
    }

    public boolean isThumbs() {
        return isThumbs;
    }

    public void setThumbs(boolean thumbs) {
        isThumbs = thumbs;
    }

    public int getShareNum() {
        return shareNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public boolean isMidi() {
        return isMidi;
    }

    public void setMidi(boolean midi) {
        isMidi = midi;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getApprovalDesc() {
        return approvalDesc;
    }

    public void setApprovalDesc(String approvalDesc) {
        this.approvalDesc = approvalDesc;
    }

    /**
     * Lazily creates and keeps an empty MemberEntity when none is set, so callers can chain
     * getters without a null check. A later setMember(null) clears it, and the next call creates a
     * fresh one.
     */
    public MemberEntity getMember() {
        if (member == null) {
            member = new MemberEntity();
        }
        return member;
    }

    public void setMember(MemberEntity member) {
        this.member = member;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * super(in) must run first because writeToParcel writes the parent's uiType before anything
     * else. After that, the reads follow the write order exactly, including member before
     * approvalDesc and second.
     */
    protected WorkEntity(Parcel in) {
        super(in);
        id = in.readString();
        cover = in.readString();
        title = in.readString();
        createTime = in.readString();
        playNum = in.readInt();
        thumbsNum = in.readInt();
        isThumbs = in.readByte() != 0;
        shareNum = in.readInt();
        commentNum = in.readInt();
        isMidi = in.readByte() != 0;
        playUrl = in.readString();
        midiUrl = in.readString();
        // Passes MemberEntity's class loader so the nested Parcelable can be resolved. If a null
        // member was written, this yields null, and getMember later substitutes an empty one.
        member = in.readParcelable(MemberEntity.class.getClassLoader());
        approvalDesc = in.readString();
        second = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(cover);
        dest.writeString(title);
        dest.writeString(createTime);
        dest.writeInt(playNum);
        dest.writeInt(thumbsNum);
        dest.writeByte((byte) (isThumbs ? 1 : 0));
        dest.writeInt(shareNum);
        dest.writeInt(commentNum);
        dest.writeByte((byte) (isMidi ? 1 : 0));
        dest.writeString(playUrl);
        dest.writeString(midiUrl);
        // Writes the member field directly rather than through getMember, so a null member is
        // parcelled as null instead of as an empty profile.
        dest.writeParcelable(member, flags);
        dest.writeString(approvalDesc);
        dest.writeInt(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Declares its own CREATOR so that reading a parcel back yields a WorkEntity built by the
     * Parcel constructor above, with all of its fields restored.
     */
    public static final Creator<WorkEntity> CREATOR = new Creator<WorkEntity>() {
        @Override
        public WorkEntity createFromParcel(Parcel in) {
            return new WorkEntity(in);
        }

        @Override
        public WorkEntity[] newArray(int size) {
            return new WorkEntity[size];
        }
    };
}
