/*
 * Hosts the four home tabs as fragments in one container, each kept in mFragments. After
 * recreation the fragments are found again by tag, so restored instances are reused rather than
 * added twice. Tab requests come from the launch intent, saved state, a new intent (backHomeToTab)
 * or the tab view. Each passes through validTab and then showTab, which hides the other fragments,
 * adds or shows the target, commits at once, records mCurrentTab and calls dispatchSelected. If
 * the fragment has no view yet, mSelectPending defers that call to onResumeFragments.
 */
package com.brinenix.hf.cet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.homefragment.IHomeBaseFragment;
import com.brinenix.hf.cet.activity.homefragment.MeFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicCircleFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicHallFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicLibraryFragment;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.view.home.HomeTabView;

/**
 * Home: the four bottom tabs 音乐厅 (0), 音乐圈 (1), 曲谱库 (2) and 我的 (3), each a fragment that is
 * created on its first show and then only hidden and shown. The shown fragment is told through
 * IHomeBaseFragment.onFragmentSelected.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Index equals tab number; the array length bounds validTab and both loops.
     */
    private static final String[] TAGS = {"home_tab_0", "home_tab_1", "home_tab_2", "home_tab_3"};

    HomeTabView mTabView;
    final Fragment[] mFragments = new Fragment[4];
    /**
     * Stays -1 until the first showTab, which onCreate always makes.
     */
    int mCurrentTab = -1;
    boolean mSelectPending;

    public static Intent getIntent(Context context) {
        return getIntent(context, 0);
    }

    public static Intent getIntent(Context context, int tab) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_DATA, tab);
        return intent;
    }

    /**
     * Brings the running home screen to the front (closing the screens above it) on the given tab;
     * starts it if there is none.
     */
    public static void backHomeToTab(Context context, int tab) {
        Intent intent = getIntent(context, tab);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < TAGS.length; i++) {
            // Null for tabs never shown; a restored fragment is picked up here so showTab shows it
            // instead of creating a second copy.
            mFragments[i] = fm.findFragmentByTag(TAGS[i]);
        }
        mTabView = findViewById(R.id.tab_view);
        mTabView.setOnTabChangeCallback(this::showTab);
        int tab = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_DATA, 0)
                : getIntent().getIntExtra(EXTRA_DATA, 0);
        mTabView.check(validTab(tab));
        showTab(tab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent without the extra keeps the current tab; for example, a tab of 7 falls back to
        // 0.
        int tab = validTab(intent.getIntExtra(EXTRA_DATA, mCurrentTab));
        mTabView.check(tab);
        showTab(tab);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key, so recreation returns to the same tab.
        outState.putInt(EXTRA_DATA, mCurrentTab);
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    private static int validTab(int tab) {
        // Anything outside 0..3 maps to the first tab, e.g. -1 or 4 becomes 0.
        return tab < 0 || tab >= TAGS.length ? 0 : tab;
    }

    private Fragment createFragment(int tab) {
        switch (tab) {
            case 1: return new MusicCircleFragment();
            case 2: return new MusicLibraryFragment();
            case 3: return new MeFragment();
            // The default branch catches any tab number not matched above, giving the first tab.
            case 0: default: return new MusicHallFragment();
        }
    }

    private void showTab(int tab) {
        tab = validTab(tab);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            // Fragments already hidden are skipped, so the transaction holds only real changes.
            if (i != tab && mFragments[i] != null && !mFragments[i].isHidden()) {
                ft.hide(mFragments[i]);
            }
        }
        if (mFragments[tab] == null) {
            mFragments[tab] = createFragment(tab);
            ft.add(R.id.container, mFragments[tab], TAGS[tab]);
        } else {
            ft.show(mFragments[tab]);
        }
        // A synchronous commit makes the added fragment exist before dispatchSelected checks its
        // view. Allowing state loss lets it run after the state has been saved, for example from
        // onNewIntent.
        ft.commitNowAllowingStateLoss();
        mCurrentTab = tab;
        dispatchSelected();
    }

    /**
     * Tells the shown fragment it was selected, once its view exists (a fragment added while this
     * screen is not yet started gets its view later, see onResumeFragments).
     */
    private void dispatchSelected() {
        Fragment fragment = mFragments[mCurrentTab];
        // A fragment whose view is not created yet is marked pending and notified from
        // onResumeFragments.
        if (fragment != null && fragment.getView() != null) {
            mSelectPending = false;
            if (fragment instanceof IHomeBaseFragment) {
                ((IHomeBaseFragment) fragment).onFragmentSelected(TAGS[mCurrentTab]);
            }
        } else {
            mSelectPending = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mSelectPending) {
            dispatchSelected();
        }
    }
}
