/*
 * Holds one chapter entry of a course as plain fields with getters and setters, and lets it travel
 * between Android components as a Parcelable. writeToParcel flattens the fields in a fixed
 * sequence, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence. The two must be kept in step whenever a field is added, removed or reordered.
 */
package com.brinenix.hf.cet.model.musichall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @file CourseChapterEntity.java
 * @brief 课程目录章节
 */
public class CourseChapterEntity implements Parcelable {

    /**
     * id : 1
     * courseId : 1
     * gtime : 00:00
     * gtimeStamp : 100
     * title : title_test
     * url : url_test
     * lookNum : 10000
     * isLock : 0
     * isSee : 1
     */

    private String id; //自己的ID：StringoptionalASC各个乐章id中间用“，”逗号隔开
    private String courseId; //String
    private String gtime; //乐章时间
    /**
     * Kept as an int separate from the gtime string; the two are set independently and nothing
     * here derives one from the other.
     */
    private int gtimeStamp;  //乐章时间戳
    private String title;  //乐曲名称
    private String url;  //仅播放地址
    private String midiUrl; //乐谱地址
    private int lookNum;  //浏览量
    private int playNum; //播放次数
    private boolean isLock;  //是否购买
    private boolean isMidi; //是否有乐谱
    private boolean isSee;  //是否观看，true-是 ,false - 否

    /**
     * Leaves every String null, every int 0 and every boolean false until setters fill them.
     */
    public CourseChapterEntity() {
    }

    public boolean isMidi() {
        return isMidi;
    }

    public void setMidi(boolean midi) {
        isMidi = midi;
    }

    public String getMidiUrl() {
        return midiUrl;
    }

    public void setMidiUrl(String midiUrl) {
        this.midiUrl = midiUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getGtime() {
        return gtime;
    }

    public void setGtime(String gtime) {
        this.gtime = gtime;
    }

    public int getGtimeStamp() {
        return gtimeStamp;
    }

    public void setGtimeStamp(int gtimeStamp) {
        this.gtimeStamp = gtimeStamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLookNum() {
        return lookNum;
    }

    public void setLookNum(int lookNum) {
        this.lookNum = lookNum;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public boolean isSee() {
        return isSee;
    }

    public void setSee(boolean see) {
        isSee = see;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    /**
     * Rebuilds an instance from a Parcel. Each read must mirror writeToParcel in type and
     * position, because a Parcel carries no field names and one mismatch shifts every later value.
     */
    protected CourseChapterEntity(Parcel in) {
        this.id = in.readString();
        this.courseId = in.readString();
        this.gtime = in.readString();
        this.gtimeStamp = in.readInt();
        this.title = in.readString();
        this.url = in.readString();
        this.midiUrl = in.readString();
        this.lookNum = in.readInt();
        // A boolean comes back true for any non-zero byte; writeToParcel only ever writes 1 or 0.
        this.isLock = in.readByte() != 0;
        this.isMidi = in.readByte() != 0;
        this.isSee = in.readByte() != 0;
        // playNum is read last, after the three flags, because writeToParcel writes it last rather
        // than in field declaration order.
        this.playNum = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.courseId);
        dest.writeString(this.gtime);
        dest.writeInt(this.gtimeStamp);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.midiUrl);
        dest.writeInt(this.lookNum);
        dest.writeByte(this.isLock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMidi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSee ? (byte) 1 : (byte) 0);
        dest.writeInt(this.playNum);
    }

    /**
     * The Android framework looks up this static CREATOR by name to rebuild instances from a
     * Parcel; newArray only allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<CourseChapterEntity> CREATOR = new Parcelable.Creator<CourseChapterEntity>() {
        @Override
        public CourseChapterEntity createFromParcel(Parcel source) {
            return new CourseChapterEntity(source);
        }

        @Override
        public CourseChapterEntity[] newArray(int size) {
            return new CourseChapterEntity[size];
        }
    };
}
