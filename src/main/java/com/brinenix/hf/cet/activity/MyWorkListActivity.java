/*
 * Shows released works and drafts as two ViewPager2 pages under a tab view that is kept in step
 * with the pager. The tab and the starting review filter come from the intent on a fresh start and
 * from this activity's own saved state afterwards, under the same two keys. The filter reaches the
 * release list only through newInstance, when that page is built.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.myworksfragment.MyWorkDraftListFragment;
import com.brinenix.hf.cet.activity.myworksfragment.MyWorkReleaseListFragment;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.view.my.MyWorksTabView;

/**
 * 我的作品: tab 0 the released works, filtered by review status, tab 1 the saved drafts.
 */
public class MyWorkListActivity extends BaseActivity {

    /**
     * Both keys serve as intent extras and as saved-state entries, so onCreate reads them the same
     * way from either bundle.
     */
    private static final String EXTRA_TAB = "extra_tab";
    private static final String EXTRA_TYPE = "extra_type";

    /**
     * type is the review status the released list starts on: 0 in review, 1 passed, 2 refused.
     */
    public static Intent getIntent(Context context, int tab, int type) {
        Intent intent = new Intent(context, MyWorkListActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    MyWorksTabView mTabView;
    ViewPager2 mViewPager2;
    int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_works);
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        // A missing bundle or key gives 0, which is the first tab and the in-review filter.
        int tab = bundle == null ? 0 : bundle.getInt(EXTRA_TAB, 0);
        mType = bundle == null ? 0 : bundle.getInt(EXTRA_TYPE, 0);

        mTabView = findViewById(R.id.tab_layout);
        mTabView.initChoice(tab);
        mTabView.setTabCallback(index -> mViewPager2.setCurrentItem(index, true));

        mViewPager2 = findViewById(R.id.view_pager2);
        mViewPager2.setOffscreenPageLimit(2);
        mViewPager2.setAdapter(new PagesAdapter());
        // Reads back the tab view's choice so the pager opens on the same page the tabs show.
        mViewPager2.setCurrentItem(mTabView.getCurrentTabIndex(), false);
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mTabView.initChoice(position);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TAB, mTabView.getCurrentTabIndex());
        // Nothing shown changes mType after onCreate, so this keeps the starting filter across
        // re-creation.
        outState.putInt(EXTRA_TYPE, mType);
    }

    private class PagesAdapter extends FragmentStateAdapter {
        PagesAdapter() {
            super(MyWorkListActivity.this.getSupportFragmentManager(), MyWorkListActivity.this.getLifecycle());
        }

        @Override
        public Fragment createFragment(int position) {
            // mType is read when the page is built, so it only sets the list's first filter.
            return position == 1 ? new MyWorkDraftListFragment() : MyWorkReleaseListFragment.newInstance(mType);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
