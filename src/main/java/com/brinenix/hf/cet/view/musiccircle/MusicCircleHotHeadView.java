/*
 * Shows a horizontal strip of member avatars with names. setData hands the list to the adapter and
 * hides the RecyclerView when Helper.SetUtil.isListValid rejects that list. Each bound item loads
 * its avatar through Glide and opens that member's home page when tapped.
 */
package com.brinenix.hf.cet.view.musiccircle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;

import java.util.List;

public class MusicCircleHotHeadView extends LinearLayout {
    RecyclerView mRecyclerView;
    HotArtistsAdapter mAdapter;

    public MusicCircleHotHeadView(Context context) {
        this(context, null);
    }

    public MusicCircleHotHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.view_music_circle_hot_head, this, true);
        mRecyclerView = findViewById(R.id.rv);
        // The horizontal orientation makes the artists scroll side by side instead of stacking.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter = new HotArtistsAdapter());
    }

    public void setData(List<MemberEntity> models) {
        // The adapter always receives the list, even one that is then judged not valid, so old
        // items never stay behind the hidden view.
        mAdapter.setNewInstance(models);
        if (Helper.SetUtil.isListValid(models)) {
            mRecyclerView.setVisibility(VISIBLE);
        } else {
            mRecyclerView.setVisibility(GONE);
        }
    }

    private class HotArtistsAdapter extends BaseQuickAdapter<MemberEntity, XBaseViewHolder> {
        public HotArtistsAdapter() {
            // No initial data is given here, so the strip stays empty until setData is called.
            super(R.layout.item_music_circle_hot_artist);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MemberEntity model) {
            // The same grey drawable serves while loading and when loading fails, so the icon slot
            // never shows the image of a recycled row.
            Glide.with(getContext())
                    .load(model.getAvatar())
                    .placeholder(R.drawable.image_holder_gray)
                    .error(R.drawable.image_holder_gray)
                    .into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.name, Helper.StrUtil.getSaleString(model.getNickName()));
            // The click listener is set again on every bind so it captures the id of the model now
            // shown in this recycled view.
            holder.itemView().setOnClickListener(v -> getContext().startActivity(MemberHomeActivity.getIntent(getContext(), model.getId())));
        }
    }
}
