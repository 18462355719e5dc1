/*
 * Holds the id of the music library whose comment count changed.
 */
package com.brinenix.hf.cet.view.musiclib;

public class MusicLibCommentCountChangeEvent {
    public String musicLibId;

    public MusicLibCommentCountChangeEvent(String musicLibId) {
        this.musicLibId = musicLibId;
    }
}
