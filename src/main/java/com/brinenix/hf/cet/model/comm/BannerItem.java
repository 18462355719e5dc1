/*
 * Plain mutable holder of three strings, read and written only through its getters and setters;
 * nothing is checked or defaulted, so each field stays null until it is set, and any setter simply
 * overwrites the previous value.
 */
package com.brinenix.hf.cet.model.comm;

/**
 * One banner slide: its picture and the page a tap opens.
 */
public class BannerItem {

    private String id;
    private String bannerUrl;
    private String clickUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
