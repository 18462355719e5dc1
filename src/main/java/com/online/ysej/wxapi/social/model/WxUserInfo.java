/*
 * Profile that Gson fills from the WeChat user info JSON. It has only getters because Gson sets
 * the private fields directly by name.
 */
package com.online.ysej.wxapi.social.model;

/**
 * The WeChat user from sns/userinfo (Gson names match the JSON keys).
 */
public class WxUserInfo {
    private String openid;
    private String unionid;
    private String nickname;
    private String headimgurl;
    /**
     * Kept as the raw number from the JSON. A key missing from the reply leaves it 0, and missing
     * text fields stay null.
     */
    private int sex;
    private String province;
    private String city;
    private String country;

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public int getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
