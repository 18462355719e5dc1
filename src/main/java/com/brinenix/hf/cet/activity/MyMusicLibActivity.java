/*
 * Shows three pages in a ViewPager2 with a MagicIndicator tab row above it. TABS supplies both the
 * page count for the FragmentStateAdapter and the titles for the CommonNavigator, so an added
 * entry needs a matching branch in createFragment. Swiping is turned off, so a page changes only
 * when its title is clicked, which calls setCurrentItem. ViewPager2Helper.bind links the indicator
 * and the pager, so the selected title follows the current page.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.qukufragment.MyBuyMusicPlateListFragment;
import com.brinenix.hf.cet.activity.qukufragment.MyMusicLibFragment;
import com.brinenix.hf.cet.activity.qukufragment.MyMusicLikeFragment;
import com.brinenix.hf.cet.helper.magicindicator.ScaleTransitionPagerTitleView;
import com.brinenix.hf.cet.helper.magicindicator.ViewPager2Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 我的音乐: recently played, liked collections and pieces, bought plates, one tab each.
 */
public class MyMusicLibActivity extends BaseActivity {

    /**
     * Order matters: the title at index i belongs to the page created for position i.
     */
    private static final String[] TABS = {"最近播放", "我喜欢", "已购曲谱"};

    ViewPager2 mViewPager2;

    public static Intent getIntent(Context context) {
        return new Intent(context, MyMusicLibActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music_lib);
        MagicIndicator tabView = findViewById(R.id.tab_view);
        mViewPager2 = findViewById(R.id.view_pager2);
        // The bought plates page swipes between its own plate tabs, so pages change by the tabs.
        mViewPager2.setUserInputEnabled(false);
        // With three pages, a limit equal to TABS.length keeps all of them loaded, so switching
        // tabs does not recreate their fragments.
        mViewPager2.setOffscreenPageLimit(TABS.length);
        mViewPager2.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 gives recently played and 1 gives liked; position 2, or any other
                // value, falls through to bought plates.
                if (position == 0) return new MyMusicLibFragment();
                if (position == 1) return new MyMusicLikeFragment();
                return new MyBuyMusicPlateListFragment();
            }

            @Override
            public int getItemCount() {
                return TABS.length;
            }
        });

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                // Each title is built per index, using a scaling title view in place of a plain
                // SimplePagerTitleView.
                SimplePagerTitleView titleView = new ScaleTransitionPagerTitleView(context);
                titleView.setNormalColor(0xffb1b3c2);
                titleView.setSelectedColor(0xff09081b);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                titleView.setText(TABS[index]);
                // The index is captured for each title, so a click selects that title's own page.
                titleView.setOnClickListener(v -> mViewPager2.setCurrentItem(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed width set below rather than at the
                // title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                // Sizes are given in dp and converted to pixels for the device density.
                indicator.setRoundRadius(UIUtil.dip2px(context, 2));
                indicator.setLineWidth(UIUtil.dip2px(context, 20));
                indicator.setLineHeight(UIUtil.dip2px(context, 4));
                indicator.setColors(context.getResources().getColor(R.color.mian_color));
                return indicator;
            }
        });
        tabView.setNavigator(navigator);
        // Bound after setNavigator, so page changes drive the navigator just attached.
        ViewPager2Helper.bind(tabView, mViewPager2);
    }
}
