/*
 * Hosts two order lists in a ViewPager2 that stays in step with a MyOrdersTabView: page 0 is
 * CourseOrderListFragment and page 1 is MusicOrderListFragment. Callers choose the starting tab
 * through an int extra. Tapping a tab scrolls the pager, and each page change sets the tab
 * selection again.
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
import com.brinenix.hf.cet.activity.ordersfragment.CourseOrderListFragment;
import com.brinenix.hf.cet.activity.ordersfragment.MusicOrderListFragment;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.view.my.MyOrdersTabView;

public class OrderListActivity extends BaseActivity {

    ViewPager2 mViewPager2;
    MyOrdersTabView mTabView;
    OrdersFragmentAdapter mPagerAdapter;

    public static Intent getIntent(Context context) {
        return getIntent(context, 0);
    }

    /**
     * targetTabId is stored under "t_extra_data": 0 opens the course page and 1 the music page.
     */
    public static Intent getIntent(Context context, int targetTabId) {
        Intent intent = new Intent(context, OrderListActivity.class);
        intent.putExtra("t_extra_data", targetTabId);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        int tarTabId = 0;
        // The extra is read only on first creation; when the activity is rebuilt from saved state,
        // tarTabId stays 0.
        if (savedInstanceState == null) {
            tarTabId = getIntent().getIntExtra("t_extra_data", 0);
        }
        mTabView = findViewById(R.id.tabs_view);
        mTabView.initChoice(tarTabId);
        // The lambda reads mViewPager2 only when a tab is tapped, so it works as long as the field
        // is set a few lines below before any tap.
        mTabView.setTabCallback(i -> mViewPager2.setCurrentItem(i, true));

        mViewPager2 = findViewById(R.id.view_pager2);
        // With only two pages, a limit of 2 keeps both fragments alive while switching between
        // them.
        mViewPager2.setOffscreenPageLimit(2);
        mViewPager2.setAdapter(mPagerAdapter = new OrdersFragmentAdapter());
        // Jumps without animation so the screen opens directly on the requested tab.
        mViewPager2.setCurrentItem(tarTabId, false);
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){

            @Override
            public void onPageSelected(int position) {
                mTabView.initChoice(position);
            }
        });
    }

    private class OrdersFragmentAdapter extends FragmentStateAdapter {

        public OrdersFragmentAdapter() {
            super(OrderListActivity.this.getSupportFragmentManager(),
                    OrderListActivity.this.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 1: return new MusicOrderListFragment();
                // Any position other than 1, including 0, gets the course list.
                case 0: default: return new CourseOrderListFragment();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
