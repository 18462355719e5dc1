/*
 * Shows a zoomable full-screen image loaded with Glide from the "url" intent extra, closes when
 * the image is tapped, and uses a white status bar.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.graphics.Color;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.luck.picture.lib.photoview.PhotoView;

public class PhotoViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        PhotoView photoView = (PhotoView) findViewById(R.id.ps_tv_photo);
        Glide.with(this).load(getIntent().getStringExtra("url")).into(photoView);
        photoView.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void setStatusBar() {
        // An opaque white status bar colour is passed with 112 and true, through
        // StatusBarHelper.MODE_COLOR.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }
}
