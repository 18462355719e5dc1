/*
 * Holds one course record: counts, price flags, the current user's state and a nested publisher
 * entity, on top of the fields inherited from AttentionBase, and makes it Parcelable.
 * writeToParcel first lets the base class write its part, then appends this class's fields. The
 * Parcel constructor calls super(in) first and reads in the same order, so both halves must stay
 * aligned with the base class as well. getMaster never returns null, and copy builds a partial
 * duplicate.
 */
package com.brinenix.hf.cet.model.musichall;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinenix.hf.cet.model.musiccircle.AttentionBase;

/**
 * @file CourseEntity.java
 * @brief 课程
 */
public class CourseEntity extends AttentionBase {

    /**
     * id : id_test
     * name : name_test
     * cover : cover_test
     * cnts : cnts_test
     * chapterNum : 1
     * inNum : 100
     * learnNum : 20
     * playNum : 30
     * shareNum : 40
     * commentNum : 50
     * thumbsNum : 60
     * isThumbs : false
     * isPay : true
     * salePrice : 100.00
     * ifBuy : false
     * createTime : 2020-01-01 20:00:00
     * master : {"id":"id_test","name":"name_test","cover":"cover_test"}
     */

    private String id;  //自己的ID：StringoptionalASC各个乐章id中间用“，”逗号隔开
    private String name;  //乐章名称
    private String cover;  //封面
    private String cnts;  //简介
    private int chapterNum;  //课程章节数
    private int inNum;  //观看人数
    private int learnNum;  //当前用户的 学习数
    private int playNum; //播放次数
    private int shareNum;  //转发数
    private int commentNum;  //评论数
    private int thumbsNum;  //点赞数
    private boolean isThumbs;  //当前用户是否点赞，true-是 ,false- 否
    private boolean isPay;  //是否付费，true- 是, false-否
    private float salePrice;  //价格
    private boolean ifBuy;  //是否购买，true-是 ,false- 否
    private String createTime;  //发表时间
    /**
     * May be null after construction or unparceling; getMaster replaces null with an empty
     * MasterEntity on first access.
     */
    private MasterEntity master;  //发布者信息

    public CourseEntity() {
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

    public String getCnts() {
        return cnts;
    }

    public void setCnts(String cnts) {
        this.cnts = cnts;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public int getInNum() {
        return inNum;
    }

    public void setInNum(int inNum) {
        this.inNum = inNum;
    }

    public int getLearnNum() {
        return learnNum;
    }

    public void setLearnNum(int learnNum) {
        this.learnNum = learnNum;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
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

    public int getThumbsNum() {
        return thumbsNum;
    }

    public void setThumbsNum(int thumbsNum) {
        this.thumbsNum = thumbsNum;
    }

    public boolean isThumbs() {
        return isThumbs;
    }

    public void setThumbs(boolean thumbs) {
        isThumbs = thumbs;
    }

    public boolean isPay() {
        return isPay;
    }

    public void setPay(boolean pay) {
        isPay = pay;
    }

    public float getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(float salePrice) {
        this.salePrice = salePrice;
    }

    public boolean isIfBuy() {
        return ifBuy;
    }

    public void setIfBuy(boolean ifBuy) {
        this.ifBuy = ifBuy;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Lazily creates an empty MasterEntity and stores it, so later calls and a later parcel write
     * see that same object, and callers can chain getters without a null check.
     */
    public MasterEntity getMaster() {
        if (master == null) {
            master = new MasterEntity();
        }
        return master;
    }

    public void setMaster(MasterEntity master) {
        this.master = master;
    }

    /**
     * super(in) must run first because the base class's data sits at the front of the parcel,
     * ahead of this class's fields.
     */
    protected CourseEntity(Parcel in) {
        super(in);
        this.id = in.readString();
        this.name = in.readString();
        this.cover = in.readString();
        this.cnts = in.readString();
        this.chapterNum = in.readInt();
        this.inNum = in.readInt();
        this.learnNum = in.readInt();
        this.playNum = in.readInt();
        this.shareNum = in.readInt();
        this.commentNum = in.readInt();
        this.thumbsNum = in.readInt();
        this.isThumbs = in.readByte() != 0;
        this.isPay = in.readByte() != 0;
        // salePrice is read as a float to match the writeFloat in writeToParcel.
        this.salePrice = in.readFloat();
        this.ifBuy = in.readByte() != 0;
        this.createTime = in.readString();
        // Reads the nested master with MasterEntity's class loader; if null was written,
        // readParcelable gives back null here, leaving getMaster to create an empty one later.
        this.master = in.readParcelable(MasterEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.cover);
        dest.writeString(this.cnts);
        dest.writeInt(this.chapterNum);
        dest.writeInt(this.inNum);
        dest.writeInt(this.learnNum);
        dest.writeInt(this.playNum);
        dest.writeInt(this.shareNum);
        dest.writeInt(this.commentNum);
        dest.writeInt(this.thumbsNum);
        dest.writeByte(this.isThumbs ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPay ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.salePrice);
        dest.writeByte(this.ifBuy ? (byte) 1 : (byte) 0);
        dest.writeString(this.createTime);
        // Writes the nested master in place, or a null marker when the field is null; reading it
        // back needs MasterEntity's own CREATOR.
        dest.writeParcelable(this.master, flags);
    }

    public static final Parcelable.Creator<CourseEntity> CREATOR = new Parcelable.Creator<CourseEntity>() {
        @Override
        public CourseEntity createFromParcel(Parcel source) {
            return new CourseEntity(source);
        }

        @Override
        public CourseEntity[] newArray(int size) {
            return new CourseEntity[size];
        }
    };

    /**
     * Builds a new CourseEntity with only id, name, cover, learnNum, playNum, shareNum, isPay,
     * salePrice, ifBuy, createTime and master set. cnts, chapterNum, inNum, commentNum, thumbsNum,
     * isThumbs and the inherited AttentionBase fields are not set by this method.
     */
    public CourseEntity copy() {
        CourseEntity courseEntity = new CourseEntity();

        courseEntity.setId(this.id);
        courseEntity.setName(this.name);
        courseEntity.setCover(cover);
        courseEntity.setLearnNum(this.learnNum);
        courseEntity.setPlayNum(this.playNum);
        courseEntity.setShareNum(this.shareNum);
        courseEntity.setPay(this.isPay);
        courseEntity.setSalePrice(this.salePrice);
        courseEntity.setIfBuy(this.ifBuy);
        courseEntity.setCreateTime(this.createTime);
        // Passes the same MasterEntity reference rather than a new one, so changes to the master
        // through either object show in both. It reads the field directly, so a null master stays
        // null in the result.
        courseEntity.setMaster(this.master);
        return courseEntity;
    }

    @Override
    public int describeContents() {
        // Returns 0 as no field declared here holds a file descriptor.
        return 0;
    }
}
