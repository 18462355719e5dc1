/*
 * Base list item that stores a UI type and returns it from getItemType, so a multi-type adapter
 * can pick a layout for each item. It parcels only that one int.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class AttentionBase implements MultiItemEntity, Parcelable {

    private int uiType;

    public AttentionBase() {
    }

    public int getUiType() {
        return uiType;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    /**
     * Subclasses call this first and then read their own fields, which matches the super-first
     * order in their writeToParcel.
     */
    protected AttentionBase(Parcel in) {
        uiType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uiType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AttentionBase> CREATOR = new Creator<AttentionBase>() {
        @Override
        public AttentionBase createFromParcel(Parcel in) {
            return new AttentionBase(in);
        }

        @Override
        public AttentionBase[] newArray(int size) {
            return new AttentionBase[size];
        }
    };

    @Override
    public int getItemType() {
        return getUiType();
    }
}
