/*
 * Shows a fixed row of four tabs and tracks which one is selected. The grid's adapter builds its
 * entries once from getHomeTabItems, and each bind compares the row's position with
 * mChoicePosition to choose the highlighted or the normal colour and icon. A tap goes through
 * choiceTab, which updates the selection, redraws every item and notifies the optional callback.
 * check() changes the selection in the same way but never calls the callback.
 */
package com.brinenix.hf.cet.view.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.model.home.HomeTabEntity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HomeTabView extends LinearLayout {

    public HomeTabView(Context context) {
        this(context, null);
    }

    public HomeTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls that follow can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_home_tab, this, true);

        mRecyclerView = findViewById(R.id.recycler_view);
        // With nested scrolling off, the grid does not take part in the scrolling of an enclosing
        // scroll container.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Four columns match the four entries from getHomeTabItems, so all tabs sit in one row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        mRecyclerView.setAdapter(mAdapter = new TabsAdapter());
        mAdapter.setOnItemClickListener((adapter, view, position) -> choiceTab(position));
    }

    /**
     * A full notifyDataSetChanged is used because both the old and the new selected items must
     * redraw. The callback fires even when the tapped tab is already selected.
     */
    private void choiceTab(int position) {
        mChoicePosition = position;
        mAdapter.notifyDataSetChanged();
        if (null != mCallback) {
            mCallback.onTabChange(mChoicePosition);
        }
    }

    /**
     * The order of insertion sets each tab's position: the first entry is position 0 and the last
     * is position 3. These are the positions reported to the callback.
     */
    private List<HomeTabEntity> getHomeTabItems() {
        List<HomeTabEntity> list = new ArrayList<>();
        HomeTabEntity t0 = new HomeTabEntity("音乐厅", R.drawable.icon_home_tab0_choice, R.drawable.icon_home_tab0_normal);
        HomeTabEntity t1 = new HomeTabEntity("音乐圈", R.drawable.icon_home_tab1_choice, R.drawable.icon_home_tab1_normal);
        HomeTabEntity t2 = new HomeTabEntity("曲谱库", R.drawable.icon_home_tab2_choice, R.drawable.icon_home_tab2_normal);
        HomeTabEntity t3 = new HomeTabEntity("我的", R.drawable.icon_home_tab3_choice, R.drawable.icon_home_tab3_normal);

        list.add(t0);
        list.add(t1);
        list.add(t2);
        list.add(t3);
        return list;
    }

    RecyclerView mRecyclerView;
    TabsAdapter mAdapter;
    /**
     * Position 0 is highlighted until a tap or check() changes it.
     */
    int mChoicePosition = 0;

    OnTabChangeCallback mCallback;

    public void setOnTabChangeCallback(OnTabChangeCallback callback) {
        mCallback = callback;
    }

    /**
     * There is no range check. A position outside 0 to 3 leaves every tab drawn in its normal
     * style.
     */
    public void check(int position) {
        mChoicePosition = position;
        mAdapter.notifyDataSetChanged();
    }

    public interface OnTabChangeCallback {
        void onTabChange(int position);
    }

    private class TabsAdapter extends BaseQuickAdapter<HomeTabEntity, XBaseViewHolder> {

        public TabsAdapter() {
            super(R.layout.item_home_tab, getHomeTabItems());
        }

        @Override
        protected void convert(XBaseViewHolder holder, HomeTabEntity model) {
            holder.setText(R.id.tab_name, model.getName());
            // Only the row whose adapter position equals mChoicePosition gets the highlight colour
            // and the "choice" icon. Every other row is reset to the normal style, so recycled
            // views never keep a stale highlight.
            if (mChoicePosition == holder.getAdapterPosition1()) {
                holder.setTextColor(R.id.tab_name, getResources().getColor(R.color.mian_color));
                holder.setImageResource(R.id.tab_icon, model.getImageChoiceResId());
            } else {
                holder.setTextColor(R.id.tab_name, getResources().getColor(R.color.invalid_color));
                holder.setImageResource(R.id.tab_icon, model.getImageNormalResId());
            }
        }
    }
}
