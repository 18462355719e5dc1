/*
 * Holds a plate's id, name, purchase flag, sale price and creation time, and flattens these five
 * fields into a Parcel in one fixed order shared by the parcel constructor and writeToParcel.
 */
package com.brinenix.hf.cet.model.musiclib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plate of the score library that may need buying, or a bought plate in the order list.
 */
public class MusicPlatePayEntity implements Parcelable {

    private String id;
    private String name;
    /**
     * the plate must be bought before use
     */
    private boolean ifPay;
    private float salePrice;
    /**
     * createTime is a plain string; nothing here parses or formats it.
     */
    private String createTime;

    public MusicPlatePayEntity() {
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

    public boolean isIfPay() {
        return ifPay;
    }

    public void setIfPay(boolean ifPay) {
        this.ifPay = ifPay;
    }

    public float getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(float salePrice) {
        this.salePrice = salePrice;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    protected MusicPlatePayEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The byte written for ifPay is 1 or 0, and any non-zero byte reads back as true; this
        // read must stay third, between the name and the price, to match writeToParcel.
        ifPay = in.readByte() != 0;
        salePrice = in.readFloat();
        createTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // Mixed types make the order matter: writing the float before the byte would make the
        // reader take the float's bits as the flag and misread every field after it.
        dest.writeByte((byte) (ifPay ? 1 : 0));
        dest.writeFloat(salePrice);
        dest.writeString(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory Android uses to rebuild plates and plate arrays from a parcel.
     */
    public static final Creator<MusicPlatePayEntity> CREATOR = new Creator<MusicPlatePayEntity>() {
        @Override
        public MusicPlatePayEntity createFromParcel(Parcel in) {
            return new MusicPlatePayEntity(in);
        }

        @Override
        public MusicPlatePayEntity[] newArray(int size) {
            return new MusicPlatePayEntity[size];
        }
    };
}
