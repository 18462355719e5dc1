/*
 * Plays a MIDI file on a connected piano through one shared MidiPlayer. play() turns the stored
 * tempo and transpose settings into a speed factor and an offset. It then stops any running player
 * and builds a new one in initMidiPlayer. Next it parses the locally cached file, or downloads the
 * file first and waits for a broadcast. After parsing, SaveMidiUtil writes a copy into the "mid"
 * folder, and its callback hands that path to playMidi, which starts the player. The player's
 * callbacks send progress to the MidiProcessCallBack and raw MIDI bytes to
 * MyPianoUtil.sendDatatoPiano.
 */
package com.bravelix.pianoconnect.piano.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.yaoxiaowen.download.DownloadHelper;
import com.yaoxiaowen.download.FileInfo;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.MidiProcessCallBack;
import com.bravelix.pianoconnect.piano.callback.OnPlayerBackListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.kshoji.javax.sound.midi.InvalidMidiDataException;
import jp.kshoji.javax.sound.midi.io.StandardMidiFileReader;

public class PlayMidiHelp {
    private Context mContext;

    private String midiPath;
    /**
     * Base tempo that changeSudu is divided by in getsudu; reSetCacheData puts it back to 90.
     */
    private int suducode = 90;
    /**
     * -1 means no tempo has been chosen; getsudu treats any value below 20 as normal speed.
     */
    private int changeSudu = -1;
    /**
     * yidiaoId is the file's own key; diffYidiaoId is the transpose sent to the player as its
     * offset.
     */
    private int yidiaoId = 0;
    private int diffYidiaoId = 0;
    /**
     * Start tick given to MidiPlayer on each initMidiPlayer call, so a new value takes effect only
     * on the next play().
     */
    private int clickMidiTick;
    public boolean isPlaying;
    public MidiProcessCallBack mMidiProcessCallBack;
    private PowerManager.WakeLock wl;
    private static PlayMidiHelp instance;

    public PlayMidiHelp(Context context) {
        this.mContext = context;
    }

    /**
     * Lazy singleton with a double check; only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public static PlayMidiHelp getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayMidiHelp.class) {
                if (instance == null) {
                    instance = new PlayMidiHelp(context);
                }
            }
        }
        return instance;
    }

    public int getYidiaoId() {
        return yidiaoId;
    }

    //设置文件原调，移调偏移归零
    public void setFileYidiaoId(int yidiaoId) {
        this.yidiaoId = yidiaoId;
        diffYidiaoId = 0;
        if (sp != null) {
            sp.setOffset(0);
        }
    }

    //按与文件原调的差值移调
    public void setYidiaoId(int yidiaoId) {
        // Example: file key 3 and requested key 5 give offset 2. A live player gets the new offset
        // at once.
        diffYidiaoId = yidiaoId - this.yidiaoId;
        if (sp != null) {
            sp.setOffset(diffYidiaoId);
        }
    }

    public void setMidiPath(String midiPath) {
        this.midiPath = midiPath;
    }

    public String getMidiPath() {
        return midiPath;
    }

    public void setChangeSudu(int changeSudu) {
        // Zero is ignored, so the previous tempo stays.
        if (changeSudu != 0) {
            this.changeSudu = changeSudu;
        }
    }

    public void setSuducode(int suducode) {
        this.suducode = suducode;
    }

    /**
     * Speed factor for the player. Example: changeSudu 120 with suducode 90 gives about 1.33,
     * while -1 or any value under 20 gives 1.
     */
    float getsudu() {
        if (changeSudu < 20)
            return 1;
        return (float) changeSudu / suducode;
    }

    public void play() {
        isPlaying = true;
        float sudu = getsudu();
        MyPianoUtil.setPianoType(0);
        // 100 becomes the player's jiepaiTime; the current transpose offset goes along with it.
        playMidiRestart(midiPath, 100, sudu, diffYidiaoId);
    }

    public void pause() {
        isPlaying = false;
        if (sp != null) {
            sp.pause();
        }
    }

    public void resume() {
        if (sp != null) {
            sp.resume();
        }
    }

    public void stop() {
        isPlaying = false;
        if (sp != null) {
            sp.stop();
        }
    }

    public void setClickMidiTick(float clickMidiTick) {
        this.clickMidiTick = (int) clickMidiTick;
    }

    public void seekTo(float clickMidiTick) {
        // Seeking restarts playback from scratch; the new tick reaches the player through
        // initMidiPlayer.
        this.clickMidiTick = (int) clickMidiTick;
        play();
    }

    public void setMidiProcessCallBack(MidiProcessCallBack callBack) {
        mMidiProcessCallBack = callBack;
    }

    private MidiPlayer sp;//负责播放midi的类

    public void setWakeLock(PowerManager.WakeLock wl) {
        this.wl = wl;
    }

    private void initMidiPlayer() {

        try {

            // The previous player is closed first, so only one is open at a time.
            if (sp != null) {
                sp.close();
                sp = null;
            }
            sp = new MidiPlayer();
            sp.setWakeLock(wl);
            sp.open();
            // The start tick is set statically on MidiPlayer, not on this instance.
            MidiPlayer.setClickMidiTick(clickMidiTick);

            sp.setpianocachetime(200);//发送数据的时间间隔

            sp.setplayCallback(new OnPlayerBackListener() {
                @Override
                public void onPlayFinished() {//播放完毕
                    if (mMidiProcessCallBack != null) {
                        mMidiProcessCallBack.playFinish();
                    }
                }

                @Override
                public void onPorcessCallBack(int timepassed) {//播放到哪里

                    System.out.println("piano display time is:" + timepassed / 1000 / 60 + ":" + timepassed / 1000 % 60);
                    if (mMidiProcessCallBack == null) {
                        return;
                    }
                    // When the total time is 0, the elapsed time is passed as both the position
                    // and the total.
                    if (sp.getTotalTime() == 0) {
                        mMidiProcessCallBack.process(timepassed, timepassed);
                    } else {
                        mMidiProcessCallBack.process(timepassed, sp.getTotalTime());
                    }
                }

                @Override
                public void onPorcessxjCallBack(int timepassed, int xjAllTime) {//播放到哪里

                    if (mMidiProcessCallBack == null) {
                        return;
                    }
                    mMidiProcessCallBack.processxj(timepassed,  xjAllTime);
                }

                @Override
                public void stopPianoWork() {
                    MyPianoUtil.getMyNetMidiDevice().sendStop();
                }

                @Override
                public void sendMidiData(ByteBuffer buffer) {
                    // Copies the first limit() bytes of the backing array, starting at
                    // arrayOffset, into a new array for sending.
                    int len = buffer.limit();
                    byte[] bytes = new byte[len];
                    for (int i = 0; i < len; i++) {
                        bytes[i] = buffer.array()[buffer.arrayOffset() + i];
                    }
                    Log.e("LTZ", "播放器：" + parse2(bytes));
                    MyPianoUtil.sendDatatoPiano(bytes);
                }

                protected final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

                public String parse2(byte[] bytes) {
                    if (bytes == null || bytes.length == 0) {
                        return "";
                    }
                    // Two hex digits per byte with a space between bytes: 3 bytes give 8 chars,
                    // e.g. "90 3c 64".
                    char[] hexChars = new char[bytes.length * 3 - 1];
                    for (int j = 0; j < bytes.length; j++) {
                        // Masking with 0xFF maps negative bytes to 128..255, so both nibbles index
                        // HEX_ARRAY correctly.
                        int v = bytes[j] & 0xFF;
                        hexChars[j * 3] = HEX_ARRAY[v >>> 4];// 转换成字符串
                        hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];// 转换成字符串
                        if (j != bytes.length - 1) {
                            hexChars[j * 3 + 2] = ' ';
                        }
                    }
                    return "钢琴返回：" + new String(hexChars);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playMidiRestart(String url, int time, float sudu, int yidiaoId) {
        Log.d("playMidiRestart", "url:" + url + " -- time:" + time + "-- sudu:" + sudu + "-- offset:" + yidiaoId);
        // A running player is rewound to 0 and stopped before the new one is built.
        if (sp != null && sp.isRunning) {
            sp.seekToPosition(0);
            sp.stop();
        }
        playMidiStart(url, time, sudu, yidiaoId);
    }

    private void playMidiStart(String url, int time, float sudu, int yidiaoId) {
        // Stops the piano and waits 30 ms before switching the play mode and building the player.
        MyPianoUtil.getMyNetMidiDevice().sendStop();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MyPianoUtil.getMyNetMidiDevice().setPlayModle(0);
        initMidiPlayer();
        sp.jiepaiTime = time;
        sp.setTempoFactor(sudu);
        sp.setOffset(yidiaoId);
        // Only the last path segment of the url is used as the local file name, so an existing
        // file of that name under "midi" counts as cached.
        String[] split = url.split("/");
        fileOverPath = mContext.getExternalFilesDir("midi") + "/" + split[split.length - 1];
        String zipPath = mContext.getExternalFilesDir("mid") + "/"+split[split.length - 1];


        DownloadHelper helper = DownloadHelper.getInstance();
        File file = new File(fileOverPath);
        // Cached file: it is parsed now, and the SaveMidiUtil callback then plays the path it
        // reports.
        if (file.exists()) {

            SaveMidiUtil.setCallBack(s -> playMidi(new File(s)));
            try {
                SaveMidiUtil.saveMidi(zipPath, new StandardMidiFileReader().getSequence(file));
            } catch (InvalidMidiDataException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Not cached: the file downloads to fileOverPath, and the receiver listens for
            // broadcasts whose action is that same path.
            helper.addTask(url, file, fileOverPath);
            helper.submit(mContext);
            //注册下载完成广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(fileOverPath);
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Set in playMidiStart and read by the receiver, so it always refers to the most recently
     * requested file.
     */
    private String fileOverPath;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                FileInfo info = (FileInfo) intent.getSerializableExtra("yaoxiaowen_download_extra");
                // 46: 下载完成
                if (info.getDownloadStatus() != 46) {
                    return;
                }
                // The copy's path swaps the "/midi/" folder for "/mid/", matching zipPath in
                // playMidiStart.
                File file = new File(fileOverPath);
                SaveMidiUtil.setCallBack(s -> playMidi(new File(s)));
                try {
                    SaveMidiUtil.saveMidi(fileOverPath.replace("/midi/","/mid/"), new StandardMidiFileReader().getSequence(file));
                } catch (InvalidMidiDataException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void playMidi(File files) {
        try {

            // Uses the player from the latest initMidiPlayer call; failures are only printed.
            sp.setDataSource(files);
            sp.start();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void reSetCacheData() {
        // Stops playback and resets tempo, transpose, start tick and callback. yidiaoId itself is
        // kept, and setYidiaoId(0) pushes its offset to the player before the stored offset is
        // cleared.
        stop();
        setChangeSudu(-1);
        setYidiaoId(0);
        diffYidiaoId = 0;
        suducode = 90;
        clickMidiTick = 0;
        isPlaying = false;
        setMidiProcessCallBack(null);
    }
}
