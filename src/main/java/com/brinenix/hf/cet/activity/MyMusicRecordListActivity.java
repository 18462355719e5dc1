/*
 * Opens a screen whose status view is put into its empty state right after the layout is inflated;
 * nothing is fetched or listed.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.view.StatusView;

/**
 * @description: 演奏记录列表
 */
public class MyMusicRecordListActivity extends BaseActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, MyMusicRecordListActivity.class);
    }

    @Override
    protected void setStatusBar() {
        // White status bar in colour mode, with the same arguments the other screens pass.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music_record_list);

        StatusView statusView = findViewById(R.id.status_view);
        // The empty state is shown unconditionally, using StatusView's no-argument showEmpty().
        statusView.showEmpty();
    }
}
