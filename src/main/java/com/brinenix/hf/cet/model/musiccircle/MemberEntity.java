/*
 * Models a member profile with id, avatar, nickname, identity level, several counters, a boolean
 * flag, signature, background image and tag. It is Parcelable, and the Parcel constructor reads
 * exactly the sequence that writeToParcel writes, so any new field must be added at the same
 * position in both. Of the setters, only setFsNum alters its input.
 */
package com.brinenix.hf.cet.model.musiccircle;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberEntity implements Parcelable {

    private String id;
    private String avatar;
    private String nickName;
    /**
     * The Parcel constructor and writeToParcel below carry tag, so it survives a parcel round
     * trip.
     */
    private int identity; // 0 普通会员 1 蓝v 2 老师
    private String tag;

    private int fsNum; // 粉丝数量

    /**
     * Parcelled as a single byte: writeToParcel writes 1 for true and 0 for false, and the Parcel
     * constructor treats any nonzero byte as true.
     */
    private boolean ifGz;

    private String autograph; // 我的个人签名
    private String backgroundUrl; // 背景图片
    private int gzNum; // 我关注的用户数量
    private int zpNum; // 我发布的作品数量

    public MemberEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getFsNum() {
        return fsNum;
    }

    /**
     * Negative values are clamped to zero, so -1 becomes 0 while 5 stays 5. The Parcel constructor
     * assigns fsNum directly, so this clamp applies only to setter calls.
     */
    public void setFsNum(int fsNum) {
        this.fsNum = fsNum < 0 ? 0 : fsNum;
    }

    public boolean isIfGz() {
        return ifGz;
    }

    public void setIfGz(boolean ifGz) {
        this.ifGz = ifGz;
    }

    public String getAutograph() {
        return autograph;
    }

    public void setAutograph(String autograph) {
        this.autograph = autograph;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public int getGzNum() {
        return gzNum;
    }

    public void setGzNum(int gzNum) {
        this.gzNum = gzNum;
    }

    public int getZpNum() {
        return zpNum;
    }

    public void setZpNum(int zpNum) {
        this.zpNum = zpNum;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The field order here must match writeToParcel one-for-one because Parcel reads are
     * positional: id, avatar, nickName, identity, fsNum, ifGz, autograph, backgroundUrl, gzNum,
     * zpNum, tag. Reordering same-typed neighbours would not throw; it would silently swap their
     * values.
     */
    protected MemberEntity(Parcel in) {
        id = in.readString();
        avatar = in.readString();
        nickName = in.readString();
        identity = in.readInt();
        fsNum = in.readInt();
        ifGz = in.readByte() != 0;
        autograph = in.readString();
        backgroundUrl = in.readString();
        gzNum = in.readInt();
        zpNum = in.readInt();
        tag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(avatar);
        dest.writeString(nickName);
        dest.writeInt(identity);
        dest.writeInt(fsNum);
        dest.writeByte((byte) (ifGz ? 1 : 0));
        dest.writeString(autograph);
        dest.writeString(backgroundUrl);
        dest.writeInt(gzNum);
        dest.writeInt(zpNum);
        // The tag is written last, so a reader must consume all ten preceding fields before it.
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberEntity> CREATOR = new Creator<MemberEntity>() {
        @Override
        public MemberEntity createFromParcel(Parcel in) {
            return new MemberEntity(in);
        }

        @Override
        public MemberEntity[] newArray(int size) {
            return new MemberEntity[size];
        }
    };
}
