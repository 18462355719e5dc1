/*
 * Payload holding a music library id, a like flag and a scene string; the constructor takes isLike
 * before scenes, unlike the field order.
 */
package com.brinenix.hf.cet.event.musiclib;

public class MusicLibDzChangeEvent {

    /** 音乐库id */
    public String musicLibId;

    /** 点赞/取消点赞来源 */
    public String scenes;

    /** 点赞结果：true-点赞 */
    public boolean isLike;

    public MusicLibDzChangeEvent(String musicLibId, boolean isLike, String scenes) {
        this.musicLibId = musicLibId;
        this.scenes = scenes;
        this.isLike = isLike;
    }
}
