/*
 * Carries an authentication status as an integer code plus a detail string. It implements
 * Parcelable so it can pass through Android parcels, which means writeToParcel and the Parcel
 * constructor must keep the same field order and types.
 */
package com.brinenix.hf.cet.model.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：认证状态
 */
public class AuthStatus implements Parcelable {

    private String approveDetail;
    private int status;

    public AuthStatus() {
    }

    public String getApproveDetail() {
        return approveDetail;
    }

    public void setApproveDetail(String approveDetail) {
        this.approveDetail = approveDetail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the detail string first,
     * then the status int.
     */
    protected AuthStatus(Parcel in) {
        approveDetail = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(approveDetail);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AuthStatus> CREATOR = new Parcelable.Creator<AuthStatus>() {
        @Override
        public AuthStatus createFromParcel(Parcel in) {
            return new AuthStatus(in);
        }

        @Override
        public AuthStatus[] newArray(int size) {
            return new AuthStatus[size];
        }
    };
}
