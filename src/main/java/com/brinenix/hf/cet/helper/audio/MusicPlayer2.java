/*
 * Singleton that plays a list of MusicEntity items, sending each one either to a MIDI helper (when
 * its lb is "midi") or to an IjkMaterialPlayer that prepares a URL, and passes state changes to
 * registered OnPlayCallback listeners on the UI thread of mContext, but only when that context is
 * a live Activity. startPlayer builds the play order with calculate and then calls playMusic,
 * which finds the current item through getCurrentIndex. getCurrentIndex also refreshes the shared
 * isMidi flag that most other methods branch on. The public tag field is set only inside the
 * callback helpers, so togglePlay's choices depend on those helpers having run. The context given
 * on the first getInstance call is kept, so later callers must use setmContext to replace it
 * before playing.
 */
package com.brinenix.hf.cet.helper.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brinenix.hf.cet.activity.piano.BleConnectDialogActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiclib.AduList;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.FloatViewHelper;
import com.bravelix.pianoconnect.piano.callback.MidiProcessCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.midi.PlayMidiHelp;
import com.bravelix.pianoconnect.piano.mp3.IMaterialPlayer;
import com.bravelix.pianoconnect.piano.mp3.IjkMaterialPlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer2 implements MusicView {

    private static final String TAG = "MusicPlayer";
    private static final String TAG2 = "MusicPlayer_info";

    /**
     * Twelve names in order from C to B; the two Show arrays use the same positions, so an index
     * found here also picks the matching sharp or flat label there.
     */
    public static String[] yiDiao = {"C", "bD/#C", "D", "bE/#D", "E", "F", "bG/#F", "G", "bA/#G", "A", "bB/#A", "B"};
    public static String[] ShowyiDiaoSheng = {"C", "#C", "D", "#D", "E", "F", "#F", "G", "#G", "A", "#A", "B"};
    public static String[] ShowyiDiaoJiang = {"C", "bD", "D", "bE", "E", "F", "bG", "G", "bA", "A", "bB", "B"};

    /**
     * Shared through static fields; keyValue is computed once at class load ("C" for index 0), and
     * nothing in this class reassigns it when keyIndex changes.
     */
    public static int keyIndex = 0;
    public static String keyValue = ShowyiDiaoSheng[keyIndex];
    /**
     * Holds the last zTimePointxj from processxj; seekTo and setCurrentClickMidiTick scale a 0..1
     * fraction by it, so before the first processxj call both target tick 0.
     */
    float Maxxj;
    /**
     * Static value pushed to the MIDI helper by addSpeed and minusSpeed; callers change it before
     * calling them.
     */
    public static int speed = 90;

    /**
     * Handed to the MIDI helper on every initPlayMidiHelp call, so it must be set before playback
     * starts to take effect.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * 设置唤醒锁，如需保持唤醒则在启动播放前传入
     *
     * @param wakeLock
     */
    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }


    /**
     * 播放模式：默认 1，2 为随机播放
     */
    private int mPlayMode = 1;

    /**
     * Used both to launch the connection dialog and, through getActivity, to post listener
     * callbacks to the UI thread.
     */
    Context mContext;

    /**
     * 当前鉴赏正在播放音频下标
     * 默认为0，即当前鉴赏音频集合中的第一个音频
     * 不需要每次播放鉴赏的时候都从头开始播放
     * 如果需要从头播放，使用 {@link #setmCurrentPlayIndex}
     */
    private int mCurrentPlayIndex = 0;

    /**
     * Selects an entry inside the current item's AduList; setting the same value is a no-op even
     * when play is true, and otherwise play restarts through playMusic(true, false), which resets
     * both engines.
     */
    public void setmCurrentPlayIndex(int mCurrentPlayIndex, boolean play) {
        if (this.mCurrentPlayIndex == mCurrentPlayIndex) {
            return;
        }
        this.mCurrentPlayIndex = mCurrentPlayIndex;
        if (play) {
            playMusic(true, false);
        }

    }

    public int getmCurrentPlayIndex() {
        return mCurrentPlayIndex;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }



    /**
     * When true, callbackComplete replays the same item through playMusic(false, true) instead of
     * moving on; for MIDI items this rewinds the tick to 0 in initPlayMidiHelp, while non-MIDI
     * items are not prepared again on that path.
     */
    private boolean isLoop;


    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    /**
     * 当前播放音频实体列表
     */
    private List<MusicEntity> mMusicList;

    /**
     * 播放控制音频下标实体列表
     */
    private List<Integer> mMusicIndexList;

    /**
     * 当前播放音频下标
     */
    private int mCurrentIndexPosition = 0;

    /**
     * 音频回调列表
     */
    private List<OnPlayCallback> mCallbackList;
    /**
     * Stored only for callers to read back; this class never inspects it.
     */
    private MusicDetailIntentData mIntentData;

    public MusicDetailIntentData getmIntentData() {
        return mIntentData;
    }

    /**
     * Also fetches the MIDI helper so the key and speed methods, which return early when midiHelp
     * is null, can work before anything has played; mContext must already be set.
     */
    public void setmIntentData(MusicDetailIntentData intentData) {
        mIntentData = intentData;
        midiHelp = PlayMidiHelp.getInstance(mContext.getApplicationContext());
    }

    /**
     * 音频单例
     */
    private static MusicPlayer2 mPlayer;

    /**
     * Converts the fraction from the progress callback into a tick, e.g. currentRate 0.25 with
     * Maxxj 800 gives tick 200.
     */
    public void setCurrentClickMidiTick() {
        if (midiHelp == null) {
            return;
        }
        midiHelp.setClickMidiTick(Maxxj * currentRate);

    }

    /**
     * Exact match against yiDiao, so combined labels such as "bE/#D" must be passed whole (giving
     * 3); a lone "#D", an unknown label or null all return 0.
     */
    public static int getYidiaoIndex(String value) {
        for (int i = 0; i < yiDiao.length; i++) {
            if (yiDiao[i].equals(value)) {
                return i;
            }

        }
        return 0;
    }



    /**
     * mMusicIndexList stays null until calculate runs, and getCurrentIndex treats that as no
     * current item.
     */
    private MusicPlayer2(Context context) {
        mContext = context;
        mMusicList = new ArrayList<>();
        mCallbackList = new ArrayList<>();
    }

    /**
     * 获取音频实例
     *
     * @param context 上下文
     * @return 音频实例对象
     */
    public static MusicPlayer2 getInstance(Context context) {
        // Only the first call's context is stored; later contexts are ignored unless passed
        // through setmContext.
        if (mPlayer == null) {
            synchronized (MusicPlayer2.class) {
                if (mPlayer == null) {
                    mPlayer = new MusicPlayer2(context);
                }
            }
        }
        return mPlayer;
    }

    /**
     * 设置开始播放
     *
     * @param list         音频列表
     * @param choiceIndex  所选下标
     * @param isSwitch     是否切换音频并从头开始播放
     * @param play         准备好后是否立即播放
     */
    public void startPlayer(List<MusicEntity> list, int choiceIndex, boolean isSwitch, boolean play) {
        // The flag is stored first because it is read later, asynchronously, by onMaterialPrepared
        // and by initPlayMidiHelp; isSwitch also resets the AduList entry to the first one.
        this.play = play;
        calculate(list, choiceIndex);
        if (isSwitch) {
            this.mCurrentPlayIndex = 0;
        }
        playMusic(isSwitch, false);
    }

    /**
     * 初始化 MIDI 播放，并根据连接状态开始播放
     * @param data
     * @param IsSwitch
     * @param isLoop
     */
    private void initPlayMidiHelp(MusicEntity data, boolean IsSwitch, boolean isLoop) {
        Log.d("jumper", "initPlayMidiHelp======" + data.getTitle());
        midiHelp = PlayMidiHelp.getInstance(mContext.getApplicationContext());
        midiHelp.setWakeLock(wakeLock);
        // An item with an AduList plays the entry at mCurrentPlayIndex; otherwise it plays its own
        // aduUrl.
        if (data.getAduList() != null) {
            midiHelp.setMidiPath(data.getAduList().get(mCurrentPlayIndex).getAduUrl());
        } else {
            midiHelp.setMidiPath(data.getAduUrl());
        }
        if (isMidi) {
            PlayMidiHelp.getInstance(mContext.getApplicationContext()).setMidiProcessCallBack(new MidiProcessCallBack() {
                @Override
                public void process(int sayMidiTick, int zTimePoint) {
                    // The float cast avoids integer division, which would give 0 for every tick
                    // before the end; e.g. tick 300 of 1200 gives 0.25.
                    currentRate = (float) sayMidiTick / zTimePoint;
                    callbackProgress(sayMidiTick, zTimePoint);
                }

                @Override
                public void processxj(int sayMidiTick, int zTimePointxj) {
                    Maxxj = zTimePointxj;
                    Log.d("jumper", "processxj:" + sayMidiTick + "maxxj:" + zTimePointxj);
                }

                @Override
                public void playFinish() {
                    // Clears the flag before callbackComplete so isPlaying() already reports false
                    // if looping restarts the piece.
                    if (midiHelp != null) {
                        midiHelp.isPlaying = false;
                    }
                    callbackComplete();
                }
            });
        }

        // Without a Wi-Fi or BLE link the dialog is opened and the item is reported paused; tag is
        // then forced from 2 to 0 so the next togglePlay goes through startPlayer again.
        if (!checkBle()) {
            callbackPause();
            tag = 0;
        } else {
            // Rewinds only on a switch or a loop; otherwise the helper keeps its current tick.
            if (IsSwitch || isLoop) {
                if (midiHelp != null) {
                    currentRate = 0f;
                    midiHelp.setClickMidiTick(0);
                }
            }

            // When play is false, listeners are told the engine's current state instead of
            // starting it.
            if (midiHelp != null && play) {
                midiHelp.play();
                callbackPlaying();
            } else if (isPlaying()) {
                callbackPlaying();
            } else {
                callbackPause();
            }
        }


    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and Android
     * requires that flag to start an activity from a non-Activity context.
     */
    private boolean checkBle() {
        //连接
        if (!GlobalUtils.isConnetWifi && !GlobalUtils.isConnetBle) {
            Intent intent = new Intent(mContext, BleConnectDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return false;

        }

        return true;
    }

    /**
     * A fresh player is built on each call, and the URL passes through
     * Helper.StrUtil.getSaleString with a fixed second argument; actual playback starts later in
     * onMaterialPrepared, depending on the play flag.
     */
    private void startUrl(String aduUrl) {

        Log.e(TAG, "music aduUrl:" + aduUrl);
        String DecodeUrl = Helper.StrUtil.getSaleString(aduUrl, "123");
        initVideoView();
        mVideoView.prepare(DecodeUrl);
    }

    /**
     * 根据MusicEntity判断当前是否正在播放
     */
    public boolean isPlaying(MusicEntity entity) {
        // Matches by id against the current item, so an empty current id never counts as playing;
        // the engine checked follows isMidi.
        if (entity != null) {
            MusicEntity currentEntity = getCurrentPlayEntity();
            if (currentEntity != null && !TextUtils.isEmpty(currentEntity.getId()) && currentEntity.getId().equals(entity.getId())) {
                if (!isMidi) {
                    return mVideoView != null && mVideoView.isPlaying();
                }
                if (isMidi) {
                    return midiHelp != null && midiHelp.isPlaying;
                }

            }
        }
        return false;
    }

    /**
     * 类似于 {@link #isPlaying(MusicEntity)}，该方法只能用作背景音乐是否正在播放的
     * 判断，不能用于具体音乐文件对比播放与否
     */
    public boolean isPlaying() {
        // Reports whichever engine the last getCurrentIndex or playMusic call selected through
        // isMidi.
        if (isMidi) {
            return midiHelp == null ? false : midiHelp.isPlaying;
        }
        return mVideoView == null ? false : mVideoView.isPlaying();
    }

    /**
     * 获取当前播放音频的播放模式
     */
    public int getPlayType() {
        return mPlayMode;
    }

    /**
     * 获取当前播放下标
     */
    public int getCurrentIndex() {
        // Maps the play-order position to a list index, e.g. shuffled order [2, 0, 1] at position
        // 0 gives index 2, and refreshes isMidi as a side effect; any invalid step returns -1.
        if (Helper.SetUtil.isListValid(mMusicList) && Helper.SetUtil.isListValid(mMusicIndexList)) {
            if (mCurrentIndexPosition >= 0 && mCurrentIndexPosition < mMusicIndexList.size()) {
                Integer integer = mMusicIndexList.get(mCurrentIndexPosition);
                int curIndex = integer == null ? -1 : integer;
                if (curIndex >= 0 && curIndex < mMusicList.size()) {
                    if (mMusicList.get(curIndex).getAduList() != null) {
                        // mCurrentPlayIndex must lie within the entry's AduList, because the list
                        // is indexed without a bounds check.
                        isMidi = "midi".equals(mMusicList.get(curIndex).getAduList().get(mCurrentPlayIndex).getLb());
                    } else {
                        isMidi = "midi".equals(mMusicList.get(curIndex).getLb());

                    }
                    return curIndex;
                }
            }
        }
        return -1;
    }

    // 视频进度
    public long getCurrentProgress() {
        // Returns 0 until a non-MIDI item has created a player.
        return mVideoView == null ? 0 : mVideoView.getCurrentPosition();
    }

    /**
     * Requires mVideoView to exist, which happens only after a non-MIDI item has gone through
     * startUrl.
     */
    public long getCurrentDuration() {

        return mVideoView.getDuration();
    }

    IjkMaterialPlayer mVideoView;
    /**
     * Set to 1 by callbackPlaying and callbackResume, to 2 by callbackPause, and to 0 by
     * callbackComplete and by initPlayMidiHelp when there is no connection.
     */
    public int tag = 0;//0 未播放 1 播放中 2 暂停
    /**
     * Stays null until setmIntentData or the first MIDI playback; every use below checks for null.
     */
    public PlayMidiHelp midiHelp;

    /**
     * 播放与暂停的状态切换
     */
    public void togglePlay() {
        // The MIDI path requires a connection first; with tag 0 it rebuilds the order, passing
        // mCurrentIndexPosition as the choice, which matches the same item in sequential mode.
        if (isMidi) {
            if (!checkBle()) {
                return;
            }
            if (tag == 0) {
                startPlayer(mMusicList, mCurrentIndexPosition, false, true);
                callbackPlaying();
            } else if (tag == 1) {
                if (midiHelp != null) {
                    midiHelp.pause();
                }
                callbackPause();
            } else {
                // From pause (tag 2) playback resumes by seeking to the last reported fraction,
                // e.g. 0.4 with Maxxj 1000 seeks to tick 400.
                seekTo(currentRate);
                callbackResume();
            }

        } else {
            // This branch needs mVideoView to exist, so a non-MIDI item must have been started
            // before toggling.
            Log.e(TAG, "togglePlay curVideo duration:" + mVideoView.getDuration() + ", isPlaying" + mVideoView.isPlaying());
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                callbackPause();
            } else {
                if (mVideoView.getDuration() == 0) {//未曾播放过
                    startPlayer(mMusicList, mCurrentIndexPosition, false, true);
                    callbackPlaying();
                } else {
                    // A prepared player with a known duration is resumed rather than started again
                    // from the list.
                    mVideoView.resume();
                    callbackResume();
                }
            }

        }
    }

    /**
     * Pauses only the MIDI helper, whatever isMidi says, and always reports a pause (tag 2).
     */
    public void MidiPause() {
        if (midiHelp != null) {
            midiHelp.pause();
        }
        callbackPause();
    }

    /**
     * Pauses only the media player, whatever isMidi says, and always reports a pause (tag 2).
     */
    public void Mp3Pause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
        callbackPause();
    }

    /**
     * 播放列表中的音乐
     */
    private void playMusic(boolean curStart, boolean isLoop) {
        // curStart decides whether both engines are reset and whether a non-MIDI URL is loaded
        // again; with curStart false a non-MIDI item keeps its current player.
        if (Helper.SetUtil.isListValid(mMusicList)) {
            int curIndex = getCurrentIndex();
            if (curIndex >= 0) {
                if (mMusicList.get(curIndex).getAduList() != null) {
                    isMidi = "midi".equals(mMusicList.get(curIndex).getAduList().get(mCurrentPlayIndex).getLb());
                } else {
                    isMidi = "midi".equals(mMusicList.get(curIndex).getLb());

                }
                // Both engines are reset when starting anew, whichever one the new item uses, so
                // the engine of the previous item is reset too.
                if (midiHelp != null && curStart) {
                    midiHelp.reSetCacheData();
                }
                if (mVideoView != null && curStart) {
                    mVideoView.release();
                }

                if (isMidi) {
                    initPlayMidiHelp(mMusicList.get(curIndex), curStart, isLoop);
                } else if (curStart) {
                    startUrl(mMusicList.get(curIndex).getAduList() == null ? mMusicList.get(curIndex).getAduUrl() : mMusicList.get(curIndex).getAduList().get(mCurrentPlayIndex).getAduUrl());
                }
                // Sent even when the MIDI branch stopped for lack of a connection.
                callbackStart(curStart);
            }
        }
    }

    /**
     * 获取当前播放音频实体
     */
    public MusicEntity getCurrentPlayEntity() {

        // Returns null for an empty list or an invalid position, and refreshes isMidi through
        // getCurrentIndex.
        int curIndex = getCurrentIndex();
        if (curIndex >= 0) {
            return mMusicList.get(curIndex);
        }
        return null;
    }

    /**
     * 快进慢退
     *
     * @param progress 进度
     */
    public void seekTo(float progress) {
        Log.e(TAG, "seekTo:" + progress);
        // progress is a 0..1 fraction; MIDI seeks to Maxxj * progress, and the MIDI progress
        // reports come later from the process callback.
        if (isMidi) {
            if (midiHelp != null) {
                midiHelp.seekTo(Maxxj * progress);
            }
        } else {
            if (mVideoView == null) return;
            // Ignored until the duration is known; the target is truncated, e.g. duration 200000
            // with progress 0.5 gives 100000, and progress is then pushed at once.
            if (mVideoView.getDuration() > 0) {
                long target = (long) (mVideoView.getDuration() * progress);
                mVideoView.seekTo(target);
                callbackProgress(mVideoView.getCurrentPosition(), mVideoView.getDuration());
            }
        }

    }

    /**
     * 添加播放监听
     *
     * @param l MusicPlayer2.OnPlayCallback
     */
    public MusicPlayer2 addCallback(OnPlayCallback l) {
        // Nulls and listeners already present (by equals) are ignored, so each listener is
        // notified once per event; returning this allows chaining.
        if (l != null && !mCallbackList.contains(l)) {
            mCallbackList.add(l);
        }
        return this;
    }

    /**
     * 移除播放监听
     *
     * @param l MusicPlayer2.OnPlayCallback
     */
    public MusicPlayer2 removeCallback(OnPlayCallback l) {

        if (l != null) {
            mCallbackList.remove(l);
        }
        return this;
    }

    /**
     * Last positive max seen by callbackProgress; callbackStart resets it, and callbackComplete
     * reports it as both position and maximum to show a full bar.
     */
    private long mLastDuration;

    /**
     * @param isSwitchMusic 是否在播放过程中停止当前的歌曲切换到下一首重新播放
     */
    private void callbackStart(boolean isSwitchMusic) {
        mLastDuration = 0L;
        // getActivity returns null for non-Activity contexts, so listeners receive nothing unless
        // mContext is a live Activity.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                for (OnPlayCallback l : mCallbackList) {
                    l.onPlayStart(isSwitchMusic);
                }
            });
        }
    }

    /**
     * 回调正在播放
     */
    private void callbackPlaying() {
        // tag is updated before the Activity check, so state stays correct even when no listener
        // can be reached.
        tag = 1;
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                for (OnPlayCallback l : mCallbackList) {
                    l.onPlaying();
                }
            });
            // MIDI progress arrives through the process callback, so only the media player needs
            // an immediate progress push here.
            if (!isMidi) {
                callbackProgress(mVideoView.getCurrentPosition(), mVideoView.getDuration());
            }
            // A play record is reported each time playing is signalled, and any earlier request
            // still in flight is cancelled.
            pushLog();
        }
    }

    private void callbackResume() {
        // Same state as playing (tag 1) but without reporting a play record.
        tag = 1;
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                for (MusicPlayer2.OnPlayCallback l : mCallbackList) {
                    l.onPlayResume();
                }
            });
            if (!isMidi) {
                callbackProgress(mVideoView.getCurrentPosition(), mVideoView.getDuration());
            }

        }
    }

    /**
     * 回调暂停播放
     */
    private void callbackPause() {
        // Sets tag 2 even when no Activity is available to notify listeners.
        tag = 2;
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                for (MusicPlayer2.OnPlayCallback l : mCallbackList) {
                    l.onPlayPause();
                }
            });
        }

    }

    /**
     * 回调播放完成
     */
    private void callbackComplete() {
        // Resets state and the MIDI tick, reports a full bar, optionally restarts the same item,
        // and then hides the floating view and notifies listeners on the UI thread.
        tag = 0;
        if (midiHelp != null)
            midiHelp.setClickMidiTick(0);
        callbackProgress(mLastDuration, mLastDuration);
        if (isLoop) {//单个循环
            playMusic(false, true);
        }
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {

                FloatViewHelper.getInstance(mContext).hideMusicFloat();
                for (OnPlayCallback l : mCallbackList) {
                    l.onPlayComplete();
                }
            });
        }

    }

    /**
     * 回调播放错误
     */
    private void callbackError() {

        // The toast uses the application context, but it is shown only when an Activity is
        // available, like the listener calls.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(() -> {
                for (OnPlayCallback l : mCallbackList) {
                    l.onPlayError();
                }
            });
            Toast.makeText(CetApp.getInstance().getApplicationContext(), "播放错误", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 回调播放进度
     *
     */
    private void callbackProgress(long pos, long max) {
        Log.d("jumper", "callbackProgress: "+pos+"==="+max);
        // A zero or negative max keeps the previous duration, so completion can still report a
        // full bar.
        if (max > 0L) {
            mLastDuration = max;
        }
        try {
            if (getActivity() != null && !getActivity().isDestroyed()) {
                getActivity().runOnUiThread(() -> {
                    for (OnPlayCallback l : mCallbackList) {
                        l.onPlayProgress(pos, max);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every method is called through runOnUiThread on mContext, so implementations run on the main
     * thread.
     */
    public interface OnPlayCallback {

        /**
         * @param isSwitchMusic 是否重新开始播放音乐
         */
        void onPlayStart(boolean isSwitchMusic);

        void onPlaying();

        void onPlayResume();

        void onPlayPause();

        void onPlayProgress(long pos, long max);

        void onPlayComplete();

        void onPlayError();

    }

    /**
     * The value is overwritten the next time getCurrentIndex or playMusic inspects the current
     * item.
     */
    public void setIsMidi(boolean isMidi) {
        this.isMidi = isMidi;
    }

    public boolean isMidi() {
        return isMidi;
    }

    /**
     * Defaults to true, so before any list is set, isPlaying and togglePlay take the MIDI path.
     */
    private boolean isMidi = true;
    /**
     * Read asynchronously in onMaterialPrepared and in initPlayMidiHelp, so it holds the value
     * from the latest startPlayer call.
     */
    boolean play = false;

    /**
     * Pushes the static keyIndex unchanged; the caller adjusts keyIndex before calling.
     */
    @Override
    public void addKey() {
        if (midiHelp != null) {
            midiHelp.setYidiaoId(keyIndex);
        }

    }

    /**
     * Also pushes keyIndex unchanged, so the direction comes from how the caller changed it.
     */
    @Override
    public void minusKey() {
        if (midiHelp == null) {
            return;
        }
        midiHelp.setYidiaoId(keyIndex);
        midiHelp.setYidiaoId(keyIndex);
    }

    /**
     * Applies speed and restarts the piece from tick 0 through retryPlay.
     */
    @Override
    public void addSpeed() {
        if (midiHelp == null) {
            return;
        }
        midiHelp.setChangeSudu(speed);
        retryPlay();
    }

    /**
     * Applies speed and then leaves playback paused with tag 2 through rePlay.
     */
    @Override
    public void minusSpeed() {
        if (midiHelp == null) {
            return;
        }

        midiHelp.setChangeSudu(speed);
        rePlay();
    }

    /**
     * Pauses, rewinds and plays without firing any callbacks, so tag and listeners keep their
     * previous state.
     */
    public void retryPlay() {
        if (midiHelp == null) {
            return;
        }
        midiHelp.pause();
        midiHelp.setClickMidiTick(0);
        midiHelp.play();
    }

    public void rePlay() {
        if (midiHelp == null) {
            return;
        }
        // Reports the pause so tag becomes 2 and the next togglePlay resumes through seekTo.
        midiHelp.pause();
        callbackPause();
    }


    /**
     * Holds the in-flight report so that a newer pushLog or its completion can cancel it.
     */
    Disposable mPushLogDisposable;
    /**
     * Fraction of the piece played, from the process callback; reset to 0 on a switch or loop.
     */
    public float currentRate = 0f;


    /**
     * Can be called repeatedly; it disposes only a live subscription and then clears the handle.
     */
    public void stopPushLog() {
        if (mPushLogDisposable != null && !mPushLogDisposable.isDisposed()) {
            mPushLogDisposable.dispose();
        }
        mPushLogDisposable = null;
    }

    /**
     * 上报当前音频的播放记录
     */
    public void pushLog() {
        // Only for a valid user; the request runs on a new thread, the result is observed on the
        // main thread, and both success and error only release the handle.
        if (CetApp.isUserValid()) {
            MusicEntity currentPlayEntity = getCurrentPlayEntity();
            if (currentPlayEntity != null) {
                stopPushLog();
                RetrofitManager.getApi(MusicLibApi.class)
                        .pushLog(Helper.StrUtil.getSaleString(currentPlayEntity.getId()))
                        .subscribeOn(Schedulers.newThread())
                        .map(MResponse::getRawData)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mPushLogDisposable = d;
                            }

                            @Override
                            public void onNext(String s) {
                                stopPushLog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                stopPushLog();
                            }
                        });
            }
        }
    }

    /**
     * 判断音频列表集合列表是否不同
     *
     * 如果不同则说明需要重新设置新的音频列表了
     * 不需要播放该音频列表对应的其他音频
     * 因为列表已经不同则不需要再从当前位置开始播放
     *
     */
    public boolean isDiffMusicList(List<MusicEntity> list, int choiceIndex) {
        // True when either list is empty, when the sizes differ, or when some new id is missing
        // from the current list; with the same ids it is true unless the chosen entry is playing.
        boolean result = true;
        if (Helper.SetUtil.isListValid(list) && Helper.SetUtil.isListValid(mMusicList)) {
            if (list.size() == mMusicList.size()) {
                List<String> list1 = new ArrayList<>();
                List<String> list2 = new ArrayList<>();
                for (MusicEntity datumBean : list) {
                    list1.add(Helper.StrUtil.getSaleString(datumBean.getId()));
                }
                for (MusicEntity datumBean : mMusicList) {
                    list2.add(Helper.StrUtil.getSaleString(datumBean.getId()));
                }
                // removeAll ignores counts, e.g. ids [a, a, b] against [a, b, b] leave nothing, so
                // both lists count as equal.
                list1.removeAll(list2);
                result = !list1.isEmpty();
            }
            if (!result) {//如果不是新的音频列表，则需要继续判断播放状态
                // choiceIndex must be a valid index of list here, since it is used without a
                // bounds check.
                result = !isPlaying(list.get(choiceIndex));
            }
        }
        Log.e(TAG, "isDiffMusicList:" + result);
        return result;
    }

    /**
     * 计算音频播放下标列表，以便实现播放列表切换和随机播放
     */
    private void calculate(List<MusicEntity> list, int choiceIndex) {
        // A null list becomes empty, and an out-of-range choice falls back to 0.
        mMusicList = list;
        if (mMusicList == null) {
            mMusicList = new ArrayList<>();
        }
        if (choiceIndex < 0 || choiceIndex > mMusicList.size() - 1) {
            choiceIndex = 0;
        }
        List<Integer> indexList = new ArrayList<>();
        if (Helper.SetUtil.isListValid(mMusicList)) {
            int size = mMusicList.size();
            if (mPlayMode == 2) {//需要实现随机播放
                Random random = new Random();
                // Draws random indices until each of the size values is present, e.g. size 3 might
                // give [1, 2, 0].
                while (indexList.size() < size) {
                    int nextInt = random.nextInt(size);
                    if (!indexList.contains(nextInt)) {
                        indexList.add(nextInt);
                    }
                }
                //无论如何都要将第一首交换到choiceIndex
                indexList.remove((Integer) choiceIndex);
                indexList.add(0, choiceIndex);
                mCurrentIndexPosition = 0;
            } else {
                //顺序播放由于都是初始化
                //因此mCurrentIndexPosition = 
                //choiceIndex对应的位置
                for (int i = 0; i < size; i++) {
                    indexList.add(i);
                }
                // With identity order the position equals the chosen list index.
                mCurrentIndexPosition = choiceIndex;
            }
        }
        mMusicIndexList = indexList;
    }

    /**
     * 注册Activity生命周期监听
     *
     * @param application 应用实例
     */
    public void registerLifecycle(Application application) {
        // Uses whatever mVideoView holds at call time; startUrl replaces the player, so register
        // and unregister must see the same instance to pair up.
        application.registerActivityLifecycleCallbacks(mVideoView);

    }

    /**
     * 销毁Activity生命周期监听
     *
     * @param application 应用实例
     */
    public void unRegisterLifecycle(Application application) {
        application.unregisterActivityLifecycleCallbacks(mVideoView);
    }

    public void initVideoView() {

        // Each call replaces the player and attaches a listener that turns player events into the
        // callbacks above.
        mVideoView = new IjkMaterialPlayer();
        mVideoView.setOnMaterialPlayerListener(new IMaterialPlayer.OnMaterialPlayerListener() {

            @Override
            public void onMaterialResume() {
                callbackResume();
            }

            @Override
            public void onMaterialCompleted() {
                callbackComplete();
            }

            @Override
            public void onMaterialPrepared(IMaterialPlayer completedPlayer) {
                // Whether to start is decided at prepare time from the play flag of the latest
                // startPlayer call.
                if (play) {
                    mVideoView.play();
                    callbackPlaying();
                } else {
                    callbackPause();
                }
            }

            @Override
            public void onMaterialError(Throwable msg) {

                // The failed player is released before listeners and the toast are notified.
                if (mVideoView != null) {
                    mVideoView.release();
                }
                callbackError();
            }

            @Override
            public void onMaterialPlay() {
                callbackPlaying();
            }

            @Override
            public void onMaterialPause() {
                callbackPause();
            }

            @Override
            public void onMaterialPlayProgress(long tDuration, long curr) {
                // The listener supplies (duration, current) while callbackProgress takes (pos,
                // max), hence the swapped order.
                callbackProgress(curr, tDuration);

            }

            @Override
            public void onMaterialSpeedChanged(float currentSpeed) {

            }
        });
    }



    /**
     * A context that is not an Activity makes the cast throw; the exception is caught and null is
     * returned, which silences every callback helper.
     */
    public Activity getActivity() {
        Activity activity = null;
        try {
            activity = (Activity) mContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }
}
