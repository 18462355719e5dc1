/*
 * Bundles a list of music entries with the index of the chosen one for the playback screen; init
 * pulls that index back inside the list.
 */
package com.brinenix.hf.cet.model.musiclib;

import java.util.List;

/**
 * 传递到播放页面的数据包装类
 */
public class MusicDetailIntentData {

    /**
     * 曲目列表
     */
    private List<MusicEntity> musicList;

    /**
     * 索引值, 当前点击的是哪个曲目
     */
    private int choiceIndex;

    public MusicDetailIntentData() {
    }

    public MusicDetailIntentData(List<MusicEntity> musicList, int choiceIndex) {
        this.musicList = musicList;
        this.choiceIndex = choiceIndex;
    }

    public List<MusicEntity> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<MusicEntity> musicList) {
        this.musicList = musicList;
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
    }

    /**
     * Resets an out-of-range index to 0 only when the list has at least one element. For example,
     * with 3 entries, 5 or -1 becomes 0 while 2 stays. A null or empty list leaves choiceIndex
     * unchanged.
     */
    public void init() {
        if (musicList != null && musicList.size() > 0) {
            if (choiceIndex < 0 || choiceIndex > musicList.size() - 1) {
                choiceIndex = 0;
            }
        }
    }
}
