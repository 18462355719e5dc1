/*
 * Shows the order-paid screen opened through getIntent, which has two buttons: the back view
 * returns to the home screen at tab 0 through HomeActivity.backHomeToTab, and the course_info view
 * closes this activity, returning to the screen that started it.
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
 * 订单支付成功
 *
 */
public class MasterCoursePaySuccessActivity extends BaseActivity implements View.OnClickListener {

    public static Intent getIntent(Context context) {
        return new Intent(context, MasterCoursePaySuccessActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFf6f6f6"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_course_pay_success);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.course_info).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; only the two views registered in onCreate reach
        // this listener.
        int vId = v.getId();
        if (vId == R.id.back) {
            doBackHome();
        } else if (vId == R.id.course_info) {
            finish();
        }
    }

    private void doBackHome() {
        HomeActivity.backHomeToTab(this, 0);
    }
}
