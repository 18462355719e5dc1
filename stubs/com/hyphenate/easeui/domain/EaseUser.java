// Stand-in for EaseIMKit's EaseUser (com.hyphenate.easeui.domain).
package com.hyphenate.easeui.domain;

/**
 * How a chat user is shown: user name, nickname and avatar URL.
 */
public class EaseUser {

    private String username;
    private String nickname;
    private String avatar;

    public EaseUser() {
    }

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
