/*
 * Holds one piece's descriptive data, its audio and video lists, score page pictures, like and
 * comment counts, key, tonality and speed values, and plate purchase details, and flattens all of
 * it into a Parcel. The parcel constructor and writeToParcel walk the same twenty-five fields in
 * the same order. AduList and VodList items are nested as typed lists and the pictures as a string
 * list. MusicLibEntity rebuilds its pieces through this class's CREATOR, so a mismatch here also
 * garbles collections that carry pieces.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * 乐曲: a piece, with its audio, videos and score pages.
 */
public class MusicEntity implements Parcelable {

    private String id;
    private String title;
    private String cover;
    private String aduUrl;
    /**
     * Both lists are parcelled with writeTypedList, so AduList and VodList must be Parcelable
     * types whose CREATOR reads back exactly what they write.
     */
    private List<AduList> aduList;
    private List<VodList> vodList;
    /**
     * score page pictures
     */
    private List<String> pictures;
    /**
     * "midi" for a MIDI piece
     */
    private String lb;
    private boolean like;
    private int likeNum;
    private int commentNum;
    /**
     * gtime, gtimeStamp, authorId and createUser have setters but no getters here; they still
     * travel through the parcel.
     */
    private String gtime;
    private int gtimeStamp;
    private String authorId;
    private String createTime;
    private String createUser;
    /**
     * 调式 (key)
     */
    private String mode;
    /**
     * 1 sharp, 2 flat
     */
    private int tonality;
    private int speed;
    private String authorName;
    private String musicSetName;
    /**
     * its plate must be bought
     */
    private boolean ifPay;
    private String plateId;
    private String plateName;
    /**
     * Parcelled with a paired writeFloat and readFloat; changing this field's type means changing
     * both calls.
     */
    private float salePrice;

    public MusicEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAduUrl() {
        return aduUrl;
    }

    public void setAduUrl(String aduUrl) {
        this.aduUrl = aduUrl;
    }

    public List<AduList> getAduList() {
        return aduList;
    }

    public void setAduList(List<AduList> aduList) {
        this.aduList = aduList;
    }

    public List<VodList> getVodList() {
        return vodList;
    }

    public void setVodList(List<VodList> vodList) {
        this.vodList = vodList;
    }

    public List<String> getPictures() {
        return pictures;
    }

    public void setPictures(List<String> pictures) {
        this.pictures = pictures;
    }

    public String getLb() {
        return lb;
    }

    public void setLb(String lb) {
        this.lb = lb;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setGtime(String gtime) {
        this.gtime = gtime;
    }

    public void setGtimeStamp(int gtimeStamp) {
        this.gtimeStamp = gtimeStamp;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTonality() {
        return tonality;
    }

    public void setTonality(int tonality) {
        this.tonality = tonality;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getMusicSetName() {
        return musicSetName;
    }

    public void setMusicSetName(String musicSetName) {
        this.musicSetName = musicSetName;
    }

    public boolean isIfPay() {
        return ifPay;
    }

    public void setIfPay(boolean ifPay) {
        this.ifPay = ifPay;
    }

    public String getPlateId() {
        return plateId;
    }

    public void setPlateId(String plateId) {
        this.plateId = plateId;
    }

    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String plateName) {
        this.plateName = plateName;
    }

    public float getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(float salePrice) {
        this.salePrice = salePrice;
    }

    /**
     * Reads in writeToParcel's exact order. A null list was written as a count of -1 and comes
     * back null, while an empty list comes back as a new empty ArrayList, so callers must still
     * null-check aduList, vodList and pictures.
     */
    protected MusicEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        cover = in.readString();
        aduUrl = in.readString();
        aduList = in.createTypedArrayList(AduList.CREATOR);
        vodList = in.createTypedArrayList(VodList.CREATOR);
        pictures = in.createStringArrayList();
        lb = in.readString();
        // Booleans travel as one byte: any non-zero value reads as true, and writeToParcel stores
        // only 1 or 0.
        like = in.readByte() != 0;
        likeNum = in.readInt();
        commentNum = in.readInt();
        gtime = in.readString();
        gtimeStamp = in.readInt();
        authorId = in.readString();
        createTime = in.readString();
        createUser = in.readString();
        mode = in.readString();
        tonality = in.readInt();
        speed = in.readInt();
        authorName = in.readString();
        musicSetName = in.readString();
        ifPay = in.readByte() != 0;
        plateId = in.readString();
        plateName = in.readString();
        salePrice = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here pairs with the read at the same position in the parcel constructor.
        // Inserting a field, say between lb and like, means inserting the matching read at the
        // same spot, or every later value is read into the wrong field.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(aduUrl);
        // writeTypedList writes the list size, or -1 for null, then each element; the parcel
        // constructor's createTypedArrayList uses AduList.CREATOR and VodList.CREATOR to rebuild
        // them in the same order.
        dest.writeTypedList(aduList);
        dest.writeTypedList(vodList);
        dest.writeStringList(pictures);
        dest.writeString(lb);
        dest.writeByte((byte) (like ? 1 : 0));
        dest.writeInt(likeNum);
        dest.writeInt(commentNum);
        dest.writeString(gtime);
        dest.writeInt(gtimeStamp);
        dest.writeString(authorId);
        dest.writeString(createTime);
        dest.writeString(createUser);
        dest.writeString(mode);
        dest.writeInt(tonality);
        dest.writeInt(speed);
        dest.writeString(authorName);
        dest.writeString(musicSetName);
        dest.writeByte((byte) (ifPay ? 1 : 0));
        dest.writeString(plateId);
        dest.writeString(plateName);
        dest.writeFloat(salePrice);
    }

    /**
     * 0: the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory Android and MusicLibEntity use to rebuild pieces and piece arrays from a
     * parcel.
     */
    public static final Creator<MusicEntity> CREATOR = new Creator<MusicEntity>() {
        @Override
        public MusicEntity createFromParcel(Parcel in) {
            return new MusicEntity(in);
        }

        @Override
        public MusicEntity[] newArray(int size) {
            return new MusicEntity[size];
        }
    };
}
