/*
 * Shows two fragment pages in a ViewPager2 under two text tabs. A tab tap only moves the pager;
 * the page-change callback then restyles the tabs, so the highlight always follows the pager's
 * page, whether it was swiped to or tapped.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.pianlsound.PianoLocationFragment;
import com.brinenix.hf.cet.activity.pianlsound.PianoSoundFragment;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

/**
 * 静音设置: the sound and location pages in a ViewPager2 under two tabs.
 */
public class PianoSoundSettingActivity extends BaseActivity implements View.OnClickListener {

    TextView mTab0;
    TextView mTab1;
    ViewPager2 mViewPager2;

    public static Intent getIntent(Context context) {
        return new Intent(context, PianoSoundSettingActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_sound_setting);
        mTab0 = findViewById(R.id.tab0_tv);
        mTab1 = findViewById(R.id.tab1_tv);
        mTab0.setOnClickListener(this);
        mTab1.setOnClickListener(this);
        mViewPager2 = findViewById(R.id.view_pager2);
        // The adapter is anonymous and keeps the default offscreen limit; page 1 is the location
        // page and any other position is the sound page.
        mViewPager2.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {
            @Override
            public Fragment createFragment(int position) {
                return position == 1 ? new PianoLocationFragment() : new PianoSoundFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setChoice(position);
            }
        });
        // Marks tab 0 before any page callback, to match the pager's first page.
        setChoice(0);
    }

    /**
     * The chosen tab turns bold in the theme colour and the other turns normal in dark grey
     * 0xFF292929; an index other than 0 or 1 leaves both tabs normal.
     */
    private void setChoice(int index) {
        mTab0.setTypeface(Typeface.defaultFromStyle(index == 0 ? Typeface.BOLD : Typeface.NORMAL));
        mTab0.setTextColor(index == 0 ? getColor(R.color.mian_color) : 0xFF292929);
        mTab1.setTypeface(Typeface.defaultFromStyle(index == 1 ? Typeface.BOLD : Typeface.NORMAL));
        mTab1.setTextColor(index == 1 ? getColor(R.color.mian_color) : 0xFF292929);
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the second tab leads to page 0; the smooth scroll then
        // triggers setChoice through the page callback.
        mViewPager2.setCurrentItem(v.getId() == R.id.tab1_tv ? 1 : 0, true);
    }
}
