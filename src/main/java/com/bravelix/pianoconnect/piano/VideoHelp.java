/*
 * Shows a video in a player laid over the host Activity's content view and plays it together with
 * a MIDI file, sending the MIDI data to the connected piano through MyPianoUtil's shared MIDI
 * device. Both constructors store the paths and settings and then build the player at once. The
 * player's callbacks close the Activity, reapply the recorded piano type, stop the piano and
 * forward MIDI buffers. The other methods pass calls to the player, and most of them do nothing
 * when no player exists.
 */
package com.bravelix.pianoconnect.piano;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.dou361.ijkplayer.listener.OnPlayerBackListener;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoHelp {

    private Context mContext;

    private String videopath;

    private String midipath;

    private PlayerView mVideoPlayer;

    private int recordPianoType;
    private boolean isShowCover;
    private String mVideoCover;
    /**
     * Here the thumbnail is hidden unless isShowCover is true, and no cover image is loaded.
     */
    public VideoHelp(Context mContext, String videopath, String midipath,int recordPianoType,boolean isShowCover) {
        this.mContext = mContext;
        this.videopath = videopath;
        this.midipath = midipath;
        this.recordPianoType=recordPianoType;
        this.isShowCover=isShowCover;
        initPlayer();
    }
   // 带封面图的构造
    public VideoHelp(Context mContext, String videopath, String midipath,String coverImage,int recordPianoType) {
        // isShowCover stays false on this path, but because a cover is set the thumbnail is made
        // visible again and loaded with Glide.
        this.mContext = mContext;
        this.videopath = videopath;
        this.midipath = midipath;
        this.recordPianoType=recordPianoType;
        this.mVideoCover=coverImage;
        initPlayer();
    }

    // 初始化播放器相关
    private void initPlayer() {
        // 初始化播放器
        MyPianoUtil.getMyNetMidiDevice().writeConfig((byte) 0x09, (byte) 0x01);
        // mContext must be an Activity, because it is cast to attach the player to its content
        // view and to finish it on back. The override swaps the duration orientation between 1 and
        // 0.
        final PlayerView player = new PlayerView((Activity) mContext, ((Activity) mContext)
                .getWindow().getDecorView().findViewById(android.R.id.content)) {
            @Override
            public PlayerView toggleProcessDurationOrientation() {
                return setProcessDurationOrientation(getScreenOrientation() == 1 ? 0 : 1);
            }


        };

        mVideoPlayer = player.setTitle("测试")
                .setProcessDurationOrientation(1)
                .setScaleType(1)//缩放类型
                .forbidTouch(false)//触摸
                .hideSteam(true)
                .showThumbnail(ivThumbnail -> {
                            // Hiding comes first and showing second, so a non-null cover always
                            // ends with a visible thumbnail.
                            if (!isShowCover){
                                ivThumbnail.setVisibility(View.GONE);
                            }
                           if (mVideoCover!=null){
                               ivThumbnail.setVisibility(View.VISIBLE);
                               Glide.with(mContext)
                                       .load(mVideoCover)
                                       .into(ivThumbnail);
                           }

                        }
                )
                .setup(videopath, midipath, null).setPlayerBackListener(new OnPlayerBackListener() {
                    @Override
                    public void onPlayerBack() {
                        ((Activity) mContext).finish();
                    }

                    @Override
                    public void onPianoVolSettingcallBack(byte volue) {
                        try {
                            // The volume byte is ignored; the recorded piano type is sent again
                            // instead, and type 0 sends the default mode command.
                            MyPianoUtil.setPianoType(recordPianoType);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void stopPianoWork() {
                        try {
                            MyPianoUtil.getMyNetMidiDevice().writeConfig((byte)0xB0, (byte) 0x78);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void sendMidiData(ByteBuffer byteBuffer){
                        // Logs the buffer's whole backing array, not only the bytes between its
                        // position and limit.
                        Log.e("MIDI", Arrays.toString(byteBuffer.array()));
                        try {
                            MyPianoUtil.getMyNetMidiDevice().sendByteBuffer(byteBuffer);
                        } catch (Exception e) {

                        }
                    }
                    @Override
                    public boolean istranbyline(){
                        // Always false, so this listener never asks for the line-by-line mode that
                        // the player queries.
                        return false;
                    }
                })
                //切换流boolean
                .setHasSwitchStream(true)
                .setChargeTie(false,60)
                //是否隐藏菜单
                .hideMenu(true)
                .disablenovolumectrol(true)
                .setXunhuanShow(true).Prepared(); // 开始加载
        // 设置新旧琴的音量
        mVideoPlayer.SetPianoVSettings(false);
    }

    /**
     * 已连接钢琴且有MIDI文件时音量设为0，否则设为100
     */
    public void setvs() {
        // Mutes the video while a piano is connected, since the piano plays the MIDI part. For
        // example, connected with "song.mid" gives 0, connected with no MIDI path gives 100, and
        // not connected gives 100.
        int value = 100;
        if (GlobalUtils.isConnetWifi||GlobalUtils.isConnetBle){
            value=0;
        }
        if (midipath == null || "".equals(midipath)) {
            value = 100;
        }
        // 设置播放器音量
        try {
            mVideoPlayer.setVolume(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnlyFullScreen(boolean b) {
        if (mVideoPlayer != null) {
            mVideoPlayer.setOnlyFullScreen(b);
        }
    }

    public void hideFullScreen() {
        if (mVideoPlayer != null) {
            // Forces full-screen-only mode and then hides the full-screen control.
            mVideoPlayer.setOnlyFullScreen(true);
            mVideoPlayer.getFullScreenView().setVisibility(View.GONE);
        }
    }

    public void setForbidDoulbeUp() {
        if (mVideoPlayer != null) {
            mVideoPlayer.setForbidDoulbeUp(true);
        }
    }

    public void setDialog(boolean b) {
        if (mVideoPlayer != null) {
            mVideoPlayer.setDialog(b);
        }
    }


    public boolean onBanKeBackPressed() {
        // Returns false when no player exists, so the caller handles back itself.
        if (mVideoPlayer != null)
            return mVideoPlayer.onBankeBackPressed();
        return false;
    }

    public boolean onBackPressed() {
        if (mVideoPlayer != null)
            return mVideoPlayer.onBackPressed();
        return false;
    }

    public void stopPlay() {
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.stopPlay();
        }
    }

    public void pausePlay() {
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pausePlay();
        }
    }

    public void startPlay() {
        if (mVideoPlayer != null && !mVideoPlayer.isPlaying()) {
            mVideoPlayer.startPlay();
        }
    }

    public void seekTo(int value) {
        if (mVideoPlayer != null) {
            // The position is given in ticks, not in milliseconds.
            mVideoPlayer.seekToByTick(value);
        }
    }



    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    public void onDestroy() {
        if (mVideoPlayer != null)
            mVideoPlayer.onDestroy();
    }


    public void setOnPlayMsgListener(PlayerView.OnPlayMsgListener listener) {
        if (mVideoPlayer != null)
            mVideoPlayer.setOnPlayMsgListener(listener);
    }
}
