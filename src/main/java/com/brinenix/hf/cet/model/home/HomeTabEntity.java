/*
 * Describes one bottom tab of the home screen: a label and two drawable resource IDs, one for the
 * selected state and one for the normal state. It is Parcelable, so the Parcel constructor,
 * writeToParcel and CREATOR together rebuild the same entity on the receiving side.
 */
package com.brinenix.hf.cet.model.home;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：首页底部tab实体
 */
public class HomeTabEntity implements Parcelable {
    /**tab名称*/
    private String name;
    /**点击图标资源ID*/
    private int imageChoiceResId;
    /**未点击图标资源ID*/
    private int imageNormalResId;

    public HomeTabEntity() {
    }

    /**
     * The argument order is name, then selected icon, then normal icon. Swapping the two int IDs
     * still compiles but inverts the icons.
     */
    public HomeTabEntity(String name, int imageChoiceResId, int imageNormalResId) {
        this.name = name;
        this.imageChoiceResId = imageChoiceResId;
        this.imageNormalResId = imageNormalResId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageChoiceResId() {
        return imageChoiceResId;
    }

    public void setImageChoiceResId(int imageChoiceResId) {
        this.imageChoiceResId = imageChoiceResId;
    }

    public int getImageNormalResId() {
        return imageNormalResId;
    }

    public void setImageNormalResId(int imageNormalResId) {
        this.imageNormalResId = imageNormalResId;
    }

    /**
     * The read order must mirror writeToParcel: name, then selected ID, then normal ID. Both IDs
     * are ints, so a mismatch would not fail; it would silently swap them.
     */
    protected HomeTabEntity(Parcel in) {
        name = in.readString();
        imageChoiceResId = in.readInt();
        imageNormalResId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(imageChoiceResId);
        dest.writeInt(imageNormalResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HomeTabEntity> CREATOR = new Creator<HomeTabEntity>() {
        @Override
        public HomeTabEntity createFromParcel(Parcel in) {
            return new HomeTabEntity(in);
        }

        @Override
        public HomeTabEntity[] newArray(int size) {
            return new HomeTabEntity[size];
        }
    };
}
