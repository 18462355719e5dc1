/*
 * An overlay that switches between two states. The loading state shows an animated indicator and
 * message. The abnormal state, used for both empty and failure, shows an icon, text and an
 * optional click listener. Colours come from XML attributes in the constructor and are applied
 * once to the inflated children. Every show method makes this view visible and sets both inner
 * layouts' visibility, so they can be called in any order; dis hides the indicator and the whole
 * view without touching the inner layouts.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.wang.avi.AVLoadingIndicatorView;

public class StatusView extends LinearLayout {

    ConstraintLayout mLoadingLayout;
    AVLoadingIndicatorView mLoadingView;
    TextView mLoadingTv;
    ConstraintLayout mAbnormalLayout;
    TextView mAbnormalTv;
    ImageView mAbnormalIv;


    int mBgColor = 0xFFF6F6F6;
    /**
     * Field initializers run after the super constructor, so getContext() is already set here.
     */
    int mLoadMsgColor = getContext().getColor(R.color.mian_color);
    int mAbnormalTvColor = 0xFF999999;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null && context != null) {
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, R.styleable.StatusView, 0, 0);

            mBgColor = typedArray.getInt(R.styleable.StatusView_bg_color, Color.parseColor("#FFF6F6F6"));
            // When attributes are given, a missing load_msg_color falls back to grey 0xFF999999,
            // not to the mian_color value used when attrs is null.
            mLoadMsgColor = typedArray.getInt(R.styleable.StatusView_load_msg_color, 0xFF999999);
            mAbnormalTvColor = typedArray.getInt(R.styleable.StatusView_abnormal_msg_color, 0xFF999999);

        }

        // attachToRoot true puts the layout's children under this LinearLayout, so the
        // findViewById calls below resolve.
        LayoutInflater.from(getContext()).inflate(R.layout.view_status, this, true);

        mLoadingLayout = findViewById(R.id.loading_layout);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingTv = findViewById(R.id.loading_text);
        mAbnormalLayout = findViewById(R.id.abnormal_layout);
        mAbnormalTv = findViewById(R.id.abnormal_text);
        mAbnormalIv = findViewById(R.id.abnormal_icon);

        mLoadingLayout.setBackgroundColor(mBgColor);
        mAbnormalLayout.setBackgroundColor(mBgColor);

        mLoadingView.setIndicatorColor(mLoadMsgColor);
        mLoadingTv.setTextColor(mLoadMsgColor);
        mAbnormalTv.setTextColor(mAbnormalTvColor);
    }

    public StatusView(Context context) {
        this(context, null);
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String msg) {
        setVisibility(VISIBLE);
        mAbnormalLayout.setVisibility(GONE);
        mLoadingLayout.setVisibility(VISIBLE);
        mLoadingView.smoothToShow();
        // The message goes through Helper.StrUtil.getSaleString together with a default text;
        // showLoading() passes null here.
        mLoadingTv.setText(Helper.StrUtil.getSaleString(msg, "加载中"));
    }

    public void showEmpty() {
        showEmpty("暂无数据");
    }

    public void showEmpty(String msg) {
        showEmpty(msg, null);
    }

    public void showEmpty(String msg, View.OnClickListener listener) {

        setVisibility(VISIBLE);
        mLoadingLayout.setVisibility(GONE);
        mLoadingView.smoothToHide();

        mAbnormalLayout.setVisibility(VISIBLE);
        mAbnormalIv.setImageResource(R.drawable.icon_empty_v2);

        // A null or empty message hides the text view, but the listener below is still set on it.
        if (TextUtils.isEmpty(msg)) {

            mAbnormalTv.setVisibility(GONE);
        } else {

            mAbnormalTv.setText(msg);
            mAbnormalTv.setVisibility(VISIBLE);
        }

        // The listener is set directly, so passing null replaces an earlier one.
        mAbnormalTv.setOnClickListener(listener);
    }

    public void showFail(View.OnClickListener listener) {
        showFail("加载失败", listener);
    }

    public void showFail(String msg, View.OnClickListener listener) {

        setVisibility(VISIBLE);
        mLoadingLayout.setVisibility(GONE);
        mLoadingView.smoothToHide();

        mAbnormalLayout.setVisibility(VISIBLE);
        mAbnormalIv.setImageResource(R.drawable.icon_empty_v2);

        if (TextUtils.isEmpty(msg)) {
            mAbnormalTv.setVisibility(GONE);
        } else {
            mAbnormalTv.setText(msg);
            mAbnormalTv.setVisibility(VISIBLE);
        }

        // The lambda checks for null on each click, so a null listener leaves the text clickable
        // but doing nothing.
        mAbnormalTv.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
        });
    }

    public void dis() {

        mLoadingView.smoothToHide();
        setVisibility(GONE);
    }
}
