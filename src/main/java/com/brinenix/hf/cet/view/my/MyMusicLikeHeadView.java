/*
 * Shows the head of a liked-items page: a title with the number of liked music libraries, a title
 * with the number of liked pieces, and a horizontal row of liked libraries with a more link.
 * setCounts and setMusicLibsData are fed separately. The row and library title follow the list
 * given, while the more link follows the counts. Each row item opens that library's detail screen,
 * and the more link opens the full liked-libraries list.
 */
package com.brinenix.hf.cet.view.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.MusicLibDetailActivity;
import com.brinenix.hf.cet.activity.MyMusicLibLikeMoreActivity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.view.recyler.RvVerDivider;

import java.util.List;

public class MyMusicLikeHeadView extends LinearLayout {
    TextView mMusicLibCountTv;
    TextView mMusicCountTv;
    RecyclerView mRecyclerView;
    MusicLibsAdapter mAdapter;
    TextView mMoreTv;
    /**
     * The last list given to setMusicLibsData, returned as is by getData.
     */
    List<MusicLibEntity> mList;

    public MyMusicLikeHeadView(Context context) {
        this(context, null);
    }

    public MyMusicLikeHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_my_music_like_head, this, true);
        mMusicLibCountTv = findViewById(R.id.hot_music_name);
        mMusicCountTv = findViewById(R.id.count);
        mRecyclerView = findViewById(R.id.rv1);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.addItemDecoration(new RvVerDivider(context, 10, 0, 0, 0));
        mRecyclerView.setAdapter(mAdapter = new MusicLibsAdapter());

        mMoreTv = findViewById(R.id.more);
        mMoreTv.setOnClickListener(view1 -> getContext().startActivity(MyMusicLibLikeMoreActivity.getIntent(getContext())));
    }

    /**
     * 统计结果数量
     */
    public void setCounts(int[] counts) {
        // counts must have at least three entries: index 2 is the liked-library count and index 0
        // the liked-piece count. A count of 5 gives "喜欢的乐曲集(5)", and zero gives the bare title.
        mMusicLibCountTv.setText(counts[2] > 0 ? String.format("喜欢的乐曲集(%s)", counts[2]) : "喜欢的乐曲集");
        mMusicCountTv.setText(counts[0] > 0 ? String.format("喜欢的乐曲(%s)", counts[0]) : "喜欢的乐曲");
        // The row is sized for three items, so the more link appears only for counts above 3: 4
        // shows it, 3 hides it.
        mMoreTv.setVisibility(counts[2] <= 3 ? GONE : VISIBLE);
    }

    /**
     * 我喜欢的乐曲集
     */
    public void setMusicLibsData(List<MusicLibEntity> list) {
        mList = list;
        // The adapter receives the same list object; an empty or invalid list hides the library
        // title and the row together.
        mAdapter.setNewInstance(list);
        if (Helper.SetUtil.isListValid(list)) {
            mMusicLibCountTv.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(VISIBLE);
        } else {
            mMusicLibCountTv.setVisibility(GONE);
            mRecyclerView.setVisibility(GONE);
        }
    }

    public void setMusicCountVisible(int visibility) {
        mMusicCountTv.setVisibility(visibility);
    }

    public List<MusicLibEntity> getData() {
        return mList;
    }

    private static class MusicLibsAdapter extends BaseQuickAdapter<MusicLibEntity, XBaseViewHolder> {
        public MusicLibsAdapter() {
            super(R.layout.item_my_music_lib_like);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MusicLibEntity entity) {
            Glide.with(getContext()).load(entity.getCover()).into((ImageView) holder.getView(R.id.icon));
            holder.setText(R.id.name, Helper.StrUtil.getSaleString(entity.getName()));
            // Tapping an item opens the detail screen for that item's library.
            holder.itemView().setOnClickListener(view -> getContext().startActivity(MusicLibDetailActivity.getIntent(getContext(), entity)));

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView().getLayoutParams();
            // Each item is a third of the screen width less 50 dp. With a 1080 px screen and 150
            // px returned for the 50 dp, each item is (1080 - 150) / 3 = 310 px wide.
            layoutParams.width = (PixelUtil.getScreenWidth(getContext()) - PixelUtil.dp2px(getContext(), 50)) / 3;
            holder.itemView().setLayoutParams(layoutParams);
        }
    }
}
