/*
 * updateToken and updateUserInfo copy fields from another User into this one and then call
 * UserCache.setUser(this), so the stored copy follows each update; the plain setters change only
 * this object and store nothing. toString prints the validity flag in place of the token.
 */
package com.brinenix.hf.cet.model;

import android.text.TextUtils;

import com.brinenix.hf.cet.cache.UserCache;

/**
 * The logged-in user, stored as JSON by UserCache. It is valid (logged in) while it holds a token.
 */
public class User {

    private String id;
    /**
     * Null or empty means logged out, so isValid is false.
     */
    private String token;
    private String wxId;
    private String avatar;
    private String nickName;
    private String gender;
    private String birthday;
    private String city;
    /**
     * 个人签名
     */
    private String autograph;
    private String backgroundUrl;
    /**
     * 粉丝, 关注, 作品数量
     */
    private int fsNum;
    private int gzNum;
    private int zpNum;
    /**
     * Neither update method touches the chat account, so it survives token and profile refreshes.
     */
    private EaseImUser easeImUser;

    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so an emptied token also counts as logged
        // out.
        return !TextUtils.isEmpty(token);
    }

    /**
     * Takes the token of a new login and stores this user again.
     */
    public void updateToken(User user) {
        // Only the token is taken; every other field of the new login object is ignored.
        token = user.getToken();
        // Stores this object, not the argument, so the cached user keeps its profile along with
        // the new token.
        UserCache.setUser(this);
    }

    /**
     * Takes the profile the server sent (UserJson.parserUserInfo) and stores this user again; the
     * token, WeChat id and chat account stay.
     */
    public void updateUserInfo(User user) {
        // Every profile field is copied even when null, so a field the server left out is cleared
        // here and in the cache.
        id = user.id;
        avatar = user.avatar;
        nickName = user.nickName;
        gender = user.gender;
        birthday = user.birthday;
        city = user.city;
        autograph = user.autograph;
        backgroundUrl = user.backgroundUrl;
        fsNum = user.fsNum;
        gzNum = user.gzNum;
        zpNum = user.zpNum;
        UserCache.setUser(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    /**
     * Setting the token alone stores nothing; updateToken or UserCache.setUser is needed to keep
     * it.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAutograph() {
        return autograph;
    }

    public void setAutograph(String autograph) {
        this.autograph = autograph;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setFsNum(int fsNum) {
        this.fsNum = fsNum;
    }

    public void setGzNum(int gzNum) {
        this.gzNum = gzNum;
    }

    public void setZpNum(int zpNum) {
        this.zpNum = zpNum;
    }

    public EaseImUser getEaseImUser() {
        return easeImUser;
    }

    public void setEaseImUser(EaseImUser easeImUser) {
        this.easeImUser = easeImUser;
    }

    @Override
    public String toString() {
        // The token itself is not printed, only whether one is set.
        return "User{id='" + id + "', nickName='" + nickName + "', wxId='" + wxId
                + "', valid=" + isValid() + ", easeImUser=" + easeImUser + "}";
    }
}
