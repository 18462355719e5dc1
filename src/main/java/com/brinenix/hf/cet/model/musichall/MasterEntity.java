/*
 * Holds one teacher's profile, star rating, follow state and follower count, and flattens it into
 * a Parcel field by field so it can travel inside another parcel or between components. The write
 * and read methods must list the eight fields in the same order. The boolean goes over as a byte,
 * because the two methods pair writeByte with readByte.
 */
package com.brinenix.hf.cet.model.musichall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 名师 (a certified teacher); carried inside CourseEntity's parcel.
 */
public class MasterEntity implements Parcelable {

    private String id;
    private String memberId;
    private String name;
    private String cover;
    private String introduction;
    /**
     * 星级认证
     */
    private int stars;
    /**
     * the user follows this teacher
     */
    private boolean ifGz;
    /**
     * 粉丝数量
     */
    private int fsNum;

    public MasterEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * memberId has a setter but no getter in this class; its value still goes out and comes back
     * through the parcel.
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public boolean isIfGz() {
        return ifGz;
    }

    public void setIfGz(boolean ifGz) {
        this.ifGz = ifGz;
    }

    public int getFsNum() {
        return fsNum;
    }

    public void setFsNum(int fsNum) {
        this.fsNum = fsNum;
    }

    protected MasterEntity(Parcel in) {
        id = in.readString();
        memberId = in.readString();
        name = in.readString();
        cover = in.readString();
        introduction = in.readString();
        stars = in.readInt();
        // Any non-zero byte reads as true, matching the 1 or 0 that writeToParcel stores for ifGz.
        ifGz = in.readByte() != 0;
        fsNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(introduction);
        dest.writeInt(stars);
        dest.writeByte((byte) (ifGz ? 1 : 0));
        dest.writeInt(fsNum);
    }

    /**
     * 0 tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android and enclosing parcels use this static field to rebuild MasterEntity objects and
     * arrays.
     */
    public static final Creator<MasterEntity> CREATOR = new Creator<MasterEntity>() {
        @Override
        public MasterEntity createFromParcel(Parcel in) {
            return new MasterEntity(in);
        }

        @Override
        public MasterEntity[] newArray(int size) {
            return new MasterEntity[size];
        }
    };
}
