/*
 * A menu screen with two tap areas: one opens PianoSoundSettingActivity and the other
 * PianoPlaySettingActivity. The activity itself is the click listener for both and routes taps by
 * view id in onClick.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

/**
 * @description: 我的钢琴
 */
public class MyPianoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds the launch intent; the screen reads no extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, MyPianoActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_piano);

        // Both areas share this activity as their listener; onClick tells them apart by id.
        findViewById(R.id.play_layout).setOnClickListener(this);
        findViewById(R.id.no_sound_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids that match neither branch are ignored.
        int id = v.getId();
        if (id == R.id.no_sound_layout) {
            startActivity(PianoSoundSettingActivity.getIntent(this));
        } else if (id == R.id.play_layout) {
            startActivity(PianoPlaySettingActivity.getIntent(this));
        }
    }
}
