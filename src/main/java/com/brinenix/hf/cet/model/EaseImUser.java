/*
 * A plain bean of chat account fields: id, member id and uuid can only be set, while username,
 * password, nick name and avatar also have getters.
 */
package com.brinenix.hf.cet.model;

/**
 * The user's chat (Hyphenate) account; kept inside the cached User.
 */
public class EaseImUser {

    private String id;
    private String memberId;
    private String username;
    private String password;
    private String uuid;
    private String nickName;
    private String avatar;

    public void setId(String id) {
        this.id = id;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Password, nick name and avatar are left out, so logging the object does not print the
        // password.
        return "EaseImUser{id='" + id + "', memberId='" + memberId + "', username='" + username
                + "', uuid='" + uuid + "'}";
    }
}
