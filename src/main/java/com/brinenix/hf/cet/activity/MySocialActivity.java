/*
 * Shows two fragment pages in a ViewPager2 under a tab view and keeps the two in step both ways: a
 * tab tap scrolls the pager, and each settled page re-marks its tab. The first page comes from the
 * intent extra only on a fresh start.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.mysocial.MyAttentionsFragment;
import com.brinenix.hf.cet.activity.mysocial.MyFansFragment;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.view.my.MySocialTabView;

/**
 * My followings (tab 0) and my fans (tab 1) in a ViewPager2, switched by MySocialTabView.
 */
public class MySocialActivity extends BaseActivity {

    ViewPager2 mViewPager2;
    MySocialTabView mTabView;

    /**
     * targetTabId picks the first page: 0 opens my followings and 1 opens my fans.
     */
    public static Intent getIntent(Context context, int targetTabId) {
        Intent intent = new Intent(context, MySocialActivity.class);
        intent.putExtra(EXTRA_DATA, targetTabId);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_social);
        // Nothing is saved for the tab here, so after re-creation this falls back to 0.
        int tarTabId = savedInstanceState == null ? getIntent().getIntExtra(EXTRA_DATA, 0) : 0;
        mTabView = findViewById(R.id.tabs_view);
        mTabView.initChoice(tarTabId);
        // The lambda reads mViewPager2 only when a tab is tapped, which is after onCreate has
        // assigned it below.
        mTabView.setTabCallback(i -> mViewPager2.setCurrentItem(i, true));

        mViewPager2 = findViewById(R.id.view_pager2);
        // A limit of 2 covers both pages, so both stay attached once created.
        mViewPager2.setOffscreenPageLimit(2);
        mViewPager2.setAdapter(new SocialFragmentAdapter());
        mViewPager2.setCurrentItem(tarTabId, false);
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mTabView.initChoice(position);
            }
        });
    }

    private class SocialFragmentAdapter extends FragmentStateAdapter {

        SocialFragmentAdapter() {
            super(MySocialActivity.this.getSupportFragmentManager(), MySocialActivity.this.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            // Any position other than 1 yields the followings page; with two items that can only
            // be 0.
            return position == 1 ? new MyFansFragment() : new MyAttentionsFragment();
        }

        @Override
        public int getItemCount() {
            // Must match the two tabs of the tab view and the index mapping in createFragment.
            return 2;
        }
    }
}
