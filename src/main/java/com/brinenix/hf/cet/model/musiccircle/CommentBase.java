/*
 * Base bean for comments. It stores a UI type that getItemType returns, so a multi-type list
 * adapter can choose a layout, and it parcels just that int.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 描述：评论bean基类
 */
public class CommentBase implements Parcelable, MultiItemEntity {

    private int uiType;

    /**
     * Protected, so only subclasses or same-package code can create instances. The CREATOR still
     * builds plain CommentBase objects through the protected Parcel constructor.
     */
    protected CommentBase() {
    }

    public int getUiType() {
        return uiType;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    protected CommentBase(Parcel in) {
        uiType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uiType);
    }

    @Override
    public int getItemType() {
        return getUiType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentBase> CREATOR = new Creator<CommentBase>() {
        @Override
        public CommentBase createFromParcel(Parcel in) {
            return new CommentBase(in);
        }

        @Override
        public CommentBase[] newArray(int size) {
            return new CommentBase[size];
        }
    };

}
