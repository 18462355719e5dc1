/*
 * Holds three int counters (notice, thumbs, comments) and lets them pass between Android
 * components as a Parcelable. The three values are written and read back as ints in a fixed order.
 * hasNoReadNews reports whether any counter is above zero.
 */
package com.brinenix.hf.cet.model.news;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsCount implements Parcelable {

    private int notice;
    private int thumbsNum;
    private int commentNum;

    public NewsCount() {
    }

    public int getNotice() {
        return notice;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    public int getThumbsNum() {
        return thumbsNum;
    }

    public void setThumbsNum(int thumbsNum) {
        this.thumbsNum = thumbsNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    /**
     * Reads the ints in the same order writeToParcel writes them; reordering either side would
     * silently swap the counters.
     */
    protected NewsCount(Parcel in) {
        notice = in.readInt();
        thumbsNum = in.readInt();
        commentNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notice);
        dest.writeInt(thumbsNum);
        dest.writeInt(commentNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsCount> CREATOR = new Creator<NewsCount>() {
        @Override
        public NewsCount createFromParcel(Parcel in) {
            return new NewsCount(in);
        }

        @Override
        public NewsCount[] newArray(int size) {
            return new NewsCount[size];
        }
    };

    /**
     * Returns true when at least one counter is above zero. For example, notice=0, thumbsNum=2,
     * commentNum=0 gives true; all zero or negative gives false.
     */
    public boolean hasNoReadNews(){
        if(notice>0||thumbsNum>0||commentNum>0){
            return true;
        }else {
            return false;
        }
    }
}
