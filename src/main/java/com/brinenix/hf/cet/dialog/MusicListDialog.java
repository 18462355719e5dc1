/*
 * A bottom, screen-wide sheet that lists tracks and marks the one MusicPlayer2 is playing. The
 * constructor registers the dialog as a play callback, and every playback event except progress
 * refreshes the whole list so the indicator follows the player; onDetachedFromWindow unregisters
 * it. show(datas) replaces the rows and, only when the dialog is not yet visible, writes a header
 * with the current play mode and track count. Tapping a row closes the dialog, then calls
 * togglePlay for the playing track or starts playback at the tapped position.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.view.VoicePlayingIcon;

import java.util.List;

public class MusicListDialog extends Dialog implements MusicPlayer2.OnPlayCallback {
    MusicsAdapter mAdapter;
    TextView mAlbumTitleTv;

    public MusicListDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_music_list);
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        getWindow().setAttributes(lp);
        mAlbumTitleTv = findViewById(R.id.album_title);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mAdapter = new MusicsAdapter());
        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
        });
        MusicPlayer2.getInstance(context).addCallback(this);
    }

    public void show(List<MusicEntity> datas) {
        // When Helper.SetUtil.isListValid rejects the list, nothing changes and no dialog appears.
        if(Helper.SetUtil.isListValid(datas)){
            mAdapter.setNewInstance(datas);
            // If the dialog is already visible, only the rows are replaced; the header keeps its
            // earlier mode and count.
            if (!isShowing()) {
                int mode = MusicPlayer2.getInstance(getContext()).getPlayType();
                String playModeName = "顺序播放";
                // Play types other than 1 and 2 keep the sequential-play label set above.
                switch (mode) {
                    case 1:
                        playModeName = "单曲循环";
                        break;
                    case 2:
                        playModeName = "随机播放";
                        break;
                }
                // For example, play type 2 with 12 tracks gives the header 随机播放(共12首).
                mAlbumTitleTv.setText(String.format("%s(共%s首)", playModeName, datas.size()));
                super.show();
            }
        }
    }

    @Override
    public void onPlayStart(boolean isNextPlayer) {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Progress ticks are ignored, so the list is not rebuilt on every position update.
     */
    @Override
    public void onPlayProgress(long progress, long duration) {
    }

    @Override
    public void onPlaying() {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayResume() {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayPause() {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayComplete() {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayError() {
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the addCallback in the constructor, so playback events stop reaching this
        // dialog once it leaves the window.
        MusicPlayer2.getInstance(getContext()).removeCallback(this);
    }

    public class MusicsAdapter extends BaseQuickAdapter<MusicEntity, XBaseViewHolder> {
        public MusicsAdapter() {
            super(R.layout.item_music_dialog);
        }

        @Override
        protected void convert(XBaseViewHolder holder, MusicEntity MusicEntity) {
            holder.setText(R.id.track_title, Helper.StrUtil.getSaleString(MusicEntity.getTitle()));
            VoicePlayingIcon playingIcon = (VoicePlayingIcon) holder.getView(R.id.player_start);
            ImageView playerBtn = holder.getView(R.id.player_btn);
            // Each row asks the player for its playing state when it is bound, instead of storing
            // that state in the adapter; this is why a plain notifyDataSetChanged on each event is
            // enough to move the indicator.
            if(MusicPlayer2.getInstance(getContext()).isPlaying(MusicEntity)){
                playingIcon.setVisibility(View.VISIBLE);
                playingIcon.start();
                playerBtn.setImageResource(R.drawable.icon_player_resume_new);
            }else{
                playingIcon.stop();
                playingIcon.setVisibility(View.GONE);
                playerBtn.setImageResource(R.drawable.icon_player_pause_new);
            }
            holder.itemView().setOnClickListener(v->{ // 切换, 暂停/播放
                dismiss(); // 切换, 暂停/播放都要 关闭当前dialog
                if(MusicPlayer2.getInstance(getContext()).isPlaying(MusicEntity)){
                    MusicPlayer2.getInstance(getContext()).togglePlay();
                }else{
                    // startPlayer receives the adapter's whole data list and the row's current
                    // position, so the tapped track plays within the list shown here.
                    MusicPlayer2.getInstance(getContext()).startPlayer(getData(), holder.getAdapterPosition1(), true, true);
                }
            });
        }
    }

}
