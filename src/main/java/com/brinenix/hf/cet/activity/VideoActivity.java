/*
 * Plays one video through VideoHelp, which also gets the MIDI url, and forwards the activity
 * lifecycle to it: pause in onPause, release in onDestroy, and the back key offered to it first.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.bravelix.pianoconnect.piano.VideoHelp;

/**
 * A piece's demo video; its MIDI goes to the linked piano while the video plays (VideoHelp).
 */
public class VideoActivity extends BaseActivity {

    VideoHelp mVideoHelp;

    /**
     * The two urls travel as extras named videoUrl and midiUrl, which onCreate reads back.
     */
    public static Intent getIntent(Context context, String videoUrl, String midiUrl) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("midiUrl", midiUrl);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FF000000"), 112, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVideoHelp = new VideoHelp(this, getIntent().getStringExtra("videoUrl"), getIntent().getStringExtra("midiUrl"), 0, true);
        // With a piano linked the video is muted and the piano plays the MIDI.
        mVideoHelp.setvs();
        mVideoHelp.setOnlyFullScreen(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Halts playback while the screen is not in front.
        mVideoHelp.pausePlay();
    }

    @Override
    public void onBackPressed() {
        // Only when the player does not take the back press itself does the caller get RESULT_OK
        // before the screen closes.
        if (!mVideoHelp.onBackPressed()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoHelp.onDestroy();
    }
}
