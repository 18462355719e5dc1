/*
 * Opens the piano play settings screen: it sets a white status bar and inflates
 * activity_piano_play_setting, and the code here adds no further behavior.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

public class PianoPlaySettingActivity extends BaseActivity {

    /**
     * Explicit intent with no extras, as this activity reads none.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, PianoPlaySettingActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_play_setting);
    }
}
