/*
 * Confirmation screen shown after a plate purchase, with one click listener for its two buttons.
 * Back goes to the home screen on tab 2 through HomeActivity.backHomeToTab, which brings home to
 * the front with CLEAR_TOP. Confirm only finishes, showing whichever screen lies underneath.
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
 * 曲谱板块购买成功
 */
public class MusicPlatePaySuccessActivity extends BaseActivity implements View.OnClickListener {

    public static Intent getIntent(Context context) {
        return new Intent(context, MusicPlatePaySuccessActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFf6f6f6"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_plate_pay_success);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confim).setOnClickListener(this);
    }

    /**
     * Back goes to the score library tab; "查看曲谱" returns to the plate below this screen.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.back) {
            // Tab 2 is the score library tab in HomeActivity. Clearing the screens above home also
            // closes this one.
            HomeActivity.backHomeToTab(this, 2);
        } else if (vId == R.id.confim) {
            // Nothing else is started; the screen below becomes visible again.
            finish();
        }
    }
}
