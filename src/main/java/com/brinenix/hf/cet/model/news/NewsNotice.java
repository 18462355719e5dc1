/*
 * Holds one system notice as plain fields set through setters; title, sub and createTime have
 * getters, while id and read are only written.
 */
package com.brinenix.hf.cet.model.news;

/**
 * A system notice; "#" in sub marks a line break.
 */
public class NewsNotice {

    private String id;
    private String title;
    /**
     * The '#' markers stay in the text as received; nothing here turns them into line breaks.
     */
    private String sub;
    private String createTime;
    private boolean read;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
