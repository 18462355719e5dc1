/*
 * Shows a single video in a full-screen player when the activity is created and stops playback
 * when it stops. onCreate reads the work id, sets a fixed video URL, then calls initPlayer.
 * initPlayer builds and configures a PlayerView through a builder chain and keeps it in
 * mVideoPlayer. onStop relies on that field having been set by then.
 */
package com.dou361.ijkplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dou361.ijkplayer.listener.OnPlayerBackListener;
import com.bravelix.pianoconnect.piano.PlayerView;

import java.nio.ByteBuffer;

public class WoksDetailsActivity extends Activity {
    private String videopath;

    private String midipath;
    private PlayerView mVideoPlayer;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woks_details);
        // getStringExtra returns null when the intent carries no "workId" extra.
        id = getIntent().getStringExtra("workId");
        videopath = "http://media.example/2021/11/03/3ae65a85af7e4af6b767b21bc09c86fe.mp4";
        // This must come after videopath is assigned, because the builder chain passes videopath
        // to setup.
        initPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        //退出释放播放器
        mVideoPlayer.stopPlay();
    }

    private void initPlayer() {
        // onCreate runs on the UI thread, so runOnUiThread executes this Runnable at once rather
        // than queueing it. That means mVideoPlayer is already assigned when the calls after this
        // block use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayerView player = new PlayerView(WoksDetailsActivity.this, getWindow().getDecorView()) {
                    @Override
                    public PlayerView toggleProcessDurationOrientation() {
                        // Flips the orientation of the progress/duration display. For example, if
                        // the current orientation is SCREEN_ORIENTATION_PORTRAIT, landscape is
                        // set; any other value gives portrait.
                        return setProcessDurationOrientation(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                        .setTitle("测试")
                        .setProcessDurationOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        .setScaleType(1)
                        .forbidTouch(false)
                        .hideSteam(true)
                        .showThumbnail(ivThumbnail -> {
                        })
                        .setup(videopath, midipath, null)
                        .setOnlyFullScreen(true)
                        .setPlayerBackListener(new OnPlayerBackListener() {
                            @Override
                            public void onPlayerBack() {
                                // 返回具体操作
                                WoksDetailsActivity.this.finish();

                            }

                            @Override
                            public boolean istranbyline() {
                                return false;
                            }

                            @Override
                            public void stopPianoWork() {

                            }

                            @Override
                            public void sendMidiData(ByteBuffer midiData) {

                            }

                            @Override
                            public void onPianoVolSettingcallBack(byte panVol) {

                            }
                        })
                        .setChargeTie(false, 60)
                        .hideMenu(true)
                        .Prepared();

                mVideoPlayer = player;
            }
        });
        mVideoPlayer.SetPianoVSettings(true);
        mVideoPlayer.setOnlyFullScreen(true);
    }
}
