/*
 * Holds a tab's id and display name and moves it between components as a Parcel of two strings.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tab (plate) of the score library.
 */
public class MusicLibTabItemEntity implements Parcelable {

    private String id;
    private String name;

    public MusicLibTabItemEntity() {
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

    /**
     * Reads id then name, the order writeToParcel writes them; swapping one side alone would swap
     * the two values on arrival.
     */
    protected MusicLibTabItemEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory Android uses to rebuild tab items and arrays of them from a parcel.
     */
    public static final Creator<MusicLibTabItemEntity> CREATOR = new Creator<MusicLibTabItemEntity>() {
        @Override
        public MusicLibTabItemEntity createFromParcel(Parcel in) {
            return new MusicLibTabItemEntity(in);
        }

        @Override
        public MusicLibTabItemEntity[] newArray(int size) {
            return new MusicLibTabItemEntity[size];
        }
    };
}
