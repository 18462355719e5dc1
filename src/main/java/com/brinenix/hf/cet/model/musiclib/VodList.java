/*
 * Holds one video list item as four strings and makes it Parcelable. It has two read paths:
 * CREATOR with the protected constructor builds a new object, and readFromParcel refills an
 * existing one. Both read the strings in the order writeToParcel writes them.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description: 视频列表数据model
 */

public class VodList implements Parcelable{

    private String vodUrl;
    private String gtime;
    private String vodName;

    private String midUrl;

    /**
     * Arguments follow the parcel layout: vodUrl, gtime, vodName, midUrl.
     */
    public VodList(String vodUrl, String gtime, String vodName, String midUrl) {
        this.vodUrl = vodUrl;
        this.gtime = gtime;
        this.vodName = vodName;
        this.midUrl = midUrl;
    }

    public String getMidUrl() {
        return midUrl;
    }

    public void setMidUrl(String midUrl) {
        this.midUrl = midUrl;
    }

    public String getVodUrl() {
        return vodUrl;
    }

    public void setVodUrl(String vodUrl) {
        this.vodUrl = vodUrl;
    }

    public String getGtime() {
        return gtime;
    }

    public void setGtime(String gtime) {
        this.gtime = gtime;
    }

    public String getVodName() {
        return vodName;
    }

    public void setVodName(String vodName) {
        this.vodName = vodName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vodUrl);
        dest.writeString(gtime);
        dest.writeString(vodName);
        dest.writeString(midUrl);
    }

    /**
     * Refills this instance in place; reads must follow writeToParcel's order, since the parcel
     * carries no field names.
     */
    public void readFromParcel(Parcel source) {
        vodUrl = source.readString();
        gtime = source.readString();
        vodName = source.readString();
        midUrl = source.readString();
    }
    /**
     * Leaves every field null until setters or readFromParcel fill it.
     */
    public  VodList(){

    }

    protected VodList(Parcel in) {
        vodUrl = in.readString();
        gtime = in.readString();
        vodName = in.readString();
        midUrl = in.readString();
    }

    /**
     * The Android framework calls this to unparcel items; newArray only allocates an array of
     * nulls of the requested size.
     */
    public static final Creator <VodList> CREATOR = new Creator <VodList>() {
        @Override
        public VodList createFromParcel(Parcel source) {
            return new VodList(source);
        }

        @Override
        public VodList[] newArray(int size) {
            return new VodList[size];
        }
    };
}
