/*
 * Holds one collection's description, play, share and like counters, the user's like flag and the
 * pieces it contains, and moves it as a Parcel with the pieces nested last through MusicEntity's
 * CREATOR. The musicList field can be null. getMusicList creates and stores an empty list on first
 * read, so code that adds through the getter changes this entity's own list.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

/**
 * 乐曲集: a collection of pieces.
 */
public class MusicLibEntity implements Parcelable {

    private String id;
    private String name;
    private String cover;
    private String introduce;
    private int commentNum;
    private int playNum;
    /**
     * shareNum can be set and is parcelled, but has no getter in this class.
     */
    private int shareNum;
    private int thumbsNum;
    /**
     * the user liked it
     */
    private boolean thumbs;
    /**
     * memberId, createTime and createUser have setters but no getters here; they reach other
     * components only through the parcel.
     */
    private String memberId;
    private String createTime;
    private String createUser;
    private List<MusicEntity> musicList;

    public MusicLibEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public int getThumbsNum() {
        return thumbsNum;
    }

    public void setThumbsNum(int thumbsNum) {
        this.thumbsNum = thumbsNum;
    }

    public boolean isThumbs() {
        return thumbs;
    }

    public void setThumbs(boolean thumbs) {
        this.thumbs = thumbs;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * Passing null is allowed: the next getMusicList call replaces it with a fresh empty list.
     */
    public void setMusicList(List<MusicEntity> musicList) {
        this.musicList = musicList;
    }

    /**
     * Never null: an empty list until pieces are added or set.
     */
    public List<MusicEntity> getMusicList() {
        // The lazily made list is stored in the field, not returned as a temporary, so additions
        // made through the returned list are kept and parcelled.
        if (musicList == null) {
            musicList = new ArrayList<>();
        }
        return musicList;
    }

    protected MusicLibEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        cover = in.readString();
        introduce = in.readString();
        commentNum = in.readInt();
        playNum = in.readInt();
        shareNum = in.readInt();
        thumbsNum = in.readInt();
        thumbs = in.readByte() != 0;
        memberId = in.readString();
        createTime = in.readString();
        createUser = in.readString();
        // A null musicList was written as -1 and comes back null here; getMusicList then turns it
        // into an empty list on first read.
        musicList = in.createTypedArrayList(MusicEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(introduce);
        dest.writeInt(commentNum);
        dest.writeInt(playNum);
        dest.writeInt(shareNum);
        dest.writeInt(thumbsNum);
        dest.writeByte((byte) (thumbs ? 1 : 0));
        dest.writeString(memberId);
        dest.writeString(createTime);
        dest.writeString(createUser);
        // Writes the field, not getMusicList(), so an entity whose list was never read or set
        // sends a null list rather than an empty one.
        dest.writeTypedList(musicList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory Android uses to rebuild collections and collection arrays from a parcel.
     */
    public static final Creator<MusicLibEntity> CREATOR = new Creator<MusicLibEntity>() {
        @Override
        public MusicLibEntity createFromParcel(Parcel in) {
            return new MusicLibEntity(in);
        }

        @Override
        public MusicLibEntity[] newArray(int size) {
            return new MusicLibEntity[size];
        }
    };
}
