/*
 * Holds one audio list item as four strings and makes it Parcelable. An item can be rebuilt from a
 * parcel in two ways: CREATOR with the protected constructor yields a new object, and
 * readFromParcel refills an existing one. Both read the strings in the order writeToParcel writes
 * them.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description: 音频列表数据model
 */

public class AduList implements Parcelable{
    private String aduName;
    private String aduUrl;
    private String gtime;
    private String lb;



    /**
     * Arguments follow the parcel layout: aduName, aduUrl, gtime, lb.
     */
    public AduList(String aduName, String aduUrl, String gtime, String lb) {
        this.aduName = aduName;
        this.aduUrl = aduUrl;
        this.gtime = gtime;
        this.lb = lb;
    }

    public String getAduName() {
        return aduName;
    }

    public void setAduName(String aduName) {
        this.aduName = aduName;
    }

    public String getAduUrl() {
        return aduUrl;
    }

    public void setAduUrl(String aduUrl) {
        this.aduUrl = aduUrl;
    }

    public String getGtime() {
        return gtime;
    }

    public void setGtime(String gtime) {
        this.gtime = gtime;
    }

    public String getLb() {
        return lb;
    }

    public void setLb(String lb) {
        this.lb = lb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aduName);
        dest.writeString(aduUrl);
        dest.writeString(gtime);
        dest.writeString(lb);
    }

    /**
     * Overwrites all four fields from the parcel's current read position; the order must match
     * writeToParcel or values land in the wrong fields.
     */
    public void readFromParcel(Parcel source) {
        aduName = source.readString();
        aduUrl = source.readString();
        gtime = source.readString();
        lb = source.readString();
    }
    /**
     * Leaves all four fields null, for use with setters or readFromParcel.
     */
    public  AduList(){

    }
    protected AduList(Parcel in) {

        aduName = in.readString();
        aduUrl = in.readString();
        gtime = in.readString();
        lb = in.readString();
    }

    public static final Creator <AduList> CREATOR = new Creator <AduList>() {
        @Override
        public AduList createFromParcel(Parcel source) {
            return new AduList(source);
        }

        @Override
        public AduList[] newArray(int size) {
            return new AduList[size];
        }
    };
}
