/*
 * Drives one video screen. setup() records the video URL, MIDI path and headers; Prepared() builds
 * a fresh MediaPlayer and loads the MIDI on a background thread; startPlay() either starts at once
 * or, while preparation is still running, sets a flag that the prepared callback acts on. The MIDI
 * never keeps its own time: every start, resume, buffering end and seek realigns it to the video's
 * current position. All UI work and timers run on one main-looper Handler, with a 200 ms progress
 * loop and a 3 s timer that hides the bars while playing. onDestroy() cancels both timers, closes
 * the MIDI player and releases the MediaPlayer.
 */
package com.bravelix.pianoconnect.piano;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravelix.pianoconnect.R;
import com.bravelix.pianoconnect.piano.midi.MidiPlayer;
import com.dou361.ijkplayer.listener.OnPlayerBackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

/**
 * The video player of course chapters and works, over the views of simple_player_view_player
 * that the screen's layout includes. The video plays through MediaPlayer on a TextureView; the
 * piece's MIDI file plays alongside, at the video's position, and goes to the piano through the
 * OnPlayerBackListener.
 */
public class PlayerView {
    /**
     * Interval of the progress loop, and so also the pace of onProgress callbacks.
     */
    private static final int PROGRESS_MS = 200;
    /**
     * Delay before the bars hide while playing; each start, each showBars call and each release of
     * the seek bar restarts it.
     */
    private static final int HIDE_BARS_MS = 3000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View box;
    private final TextureView videoView;
    private final ImageView thumbnail;
    private final View loading;
    private final ImageView playIcon;
    private final View replay;
    private final TextView statusText;
    private final View freeTie;
    private final View topBar;
    private final View bottomBar;
    private final TextView title;
    private final View menu;
    private final SeekBar seekBar;
    private final TextView currentTime;
    private final TextView endTime;
    private final TextView currentTimeFull;
    private final TextView endTimeFull;
    private final View fullScreen;
    private final CheckBox loop;
    private final ImageView mute;
    private final View pianoVoice;
    private final SeekBar pianoVolume;
    private final TextView pianoVolumeText;
    /**
     * Height of the video box in the portrait layout, read once so that leaving full screen can
     * restore it.
     */
    private final int portraitHeight;

    private String videoUrl;
    private String midiUrl;
    private Map<String, String> headers;
    /**
     * Replaced on each Prepared() and null after release; the methods that use it first check for
     * null or for prepared.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set while the TextureView has a texture; whichever of the surface and the player arrives
     * second connects the two.
     */
    private Surface surface;
    /**
     * True only between the prepared callback and an error or a release; MediaPlayer calls that
     * need a prepared player are skipped while it is false.
     */
    private boolean prepared;
    /**
     * A start that was asked for before preparation finished; the prepared callback honours it,
     * and pausePlay or stopPlay cancels it.
     */
    private boolean startWhenPrepared;
    private final MidiPlayer midiPlayer = new MidiPlayer();
    /**
     * True once the current midiUrl's file is loaded into midiPlayer; until then startMidi does
     * nothing and the video plays alone.
     */
    private volatile boolean midiReady;
    private OnPlayerBackListener playerBackListener;
    private OnPlayMsgListener onPlayMsgListener;

    /**
     * Defaults to 0, which fits the whole picture in the view.
     */
    private int scaleType;
    private boolean forbidTouch;
    private boolean forbidDoubleUp;
    private boolean onlyFullScreen;
    private boolean isDialog;
    private boolean isCharge;
    private int maxPlaytime;
    private boolean pianoVSettings;
    private int volume = 100;
    /**
     * Last non-zero volume, which the mute button restores: at 60, mute sets 0 and a second tap
     * sets 60 again.
     */
    private int unmutedVolume = 100;

    public PlayerView(Activity activity, View rootView) {
        this.activity = activity;
        box = rootView.findViewById(R.id.app_video_box);
        videoView = rootView.findViewById(R.id.video_view);
        thumbnail = rootView.findViewById(R.id.iv_trumb);
        loading = rootView.findViewById(R.id.app_video_loading);
        playIcon = rootView.findViewById(R.id.play_icon);
        replay = rootView.findViewById(R.id.app_video_replay);
        statusText = rootView.findViewById(R.id.app_video_status_text);
        freeTie = rootView.findViewById(R.id.app_video_freeTie);
        topBar = rootView.findViewById(R.id.app_video_top_box);
        bottomBar = rootView.findViewById(R.id.app_video_process_panl);
        title = rootView.findViewById(R.id.app_video_title);
        menu = rootView.findViewById(R.id.app_video_menu);
        seekBar = rootView.findViewById(R.id.app_video_seekBar);
        currentTime = rootView.findViewById(R.id.app_video_currentTime);
        endTime = rootView.findViewById(R.id.app_video_endTime);
        currentTimeFull = rootView.findViewById(R.id.app_video_currentTime_full);
        endTimeFull = rootView.findViewById(R.id.app_video_endTime_full);
        fullScreen = rootView.findViewById(R.id.app_video_fullscreen);
        loop = rootView.findViewById(R.id.cb_xunhuan);
        mute = rootView.findViewById(R.id.neednovicecontrl);
        pianoVoice = rootView.findViewById(R.id.ll_piano_voice);
        pianoVolume = rootView.findViewById(R.id.seekBarVol);
        pianoVolumeText = rootView.findViewById(R.id.textViewVol);
        portraitHeight = box.getLayoutParams().height;

        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The player may already exist when the texture arrives, and it gets the surface
                // here; when the texture came first, Prepared() connects it instead.
                surface = new Surface(texture);
                if (mediaPlayer != null) mediaPlayer.setSurface(surface);
                applyScale();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                applyScale();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) mediaPlayer.setSurface(null);
                surface = null;
                // Returning true lets the view release the texture itself, once the player has let
                // go of the surface.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture, so taps
                // can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap shows the bars when the bottom bar is hidden, and hides them
                // otherwise.
                showBars(bottomBar.getVisibility() != View.VISIBLE);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (forbidDoubleUp) return false;
                togglePlay();
                return true;
            }
        });
        // With touch forbidden, the detector is not fed and the event is not consumed, so no tap
        // or double tap acts.
        box.setOnTouchListener((v, event) -> !forbidTouch && gestures.onTouchEvent(event));
        playIcon.setOnClickListener(v -> togglePlay());
        replay.setOnClickListener(v -> {
            // After an error, prepared is false, so the player is rebuilt. The seek then does
            // nothing and startPlay only records the request, so playback begins from the start
            // once preparation completes.
            if (!prepared) Prepared();
            seekToByTick(0);
            startPlay();
        });
        rootView.findViewById(R.id.app_video_finish).setOnClickListener(v -> {
            // Back first leaves full screen; the listener hears about it only when there was no
            // full screen to leave.
            if (!onBackPressed() && playerBackListener != null) playerBackListener.onPlayerBack();
        });
        fullScreen.setOnClickListener(v -> toggleFullScreen());
        menu.setOnClickListener(v -> {
            // The menu toggles the piano-voice panel only after SetPianoVSettings has enabled it.
            if (pianoVSettings) {
                pianoVoice.setVisibility(pianoVoice.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mute.setOnClickListener(v -> setVolume(volume == 0 ? unmutedVolume : 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the bars on screen while the thumb is dragged; nothing seeks until the
                // thumb is released.
                handler.removeCallbacks(hideBars);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Progress maps linearly onto the duration, computed in long so the product cannot
                // overflow: at 500 of 1000 on a 300000 ms video, the seek goes to 150000 ms.
                if (prepared) seekToByTick((int) ((long) mediaPlayer.getDuration() * bar.getProgress() / bar.getMax()));
                handler.postDelayed(hideBars, HIDE_BARS_MS);
            }
        });
        pianoVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The number follows the thumb live, but the piano gets the value only on release,
                // as one byte.
                pianoVolumeText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (playerBackListener != null) playerBackListener.onPianoVolSettingcallBack((byte) bar.getProgress());
            }
        });
        // Only the messages meant for the piano are passed on; the MIDI player's own progress and
        // finish reports are left empty, since the screen follows the video's progress loop.
        midiPlayer.setplayCallback(new com.bravelix.pianoconnect.piano.callback.OnPlayerBackListener() {
            @Override
            public void onPlayFinished() {
            }

            @Override
            public void onPorcessCallBack(int ms) {
            }

            @Override
            public void onPorcessxjCallBack(int now, int max) {
            }

            @Override
            public void sendMidiData(ByteBuffer byteBuffer) {
                if (playerBackListener != null) playerBackListener.sendMidiData(byteBuffer);
            }

            @Override
            public void stopPianoWork() {
                if (playerBackListener != null) playerBackListener.stopPianoWork();
            }
        });
    }

    /** Flips the times' layout between the screen's two orientations; a full-screen toggle calls it first. */
    public PlayerView toggleProcessDurationOrientation() {
        // Lays out for the orientation opposite to the current one, so calling it before
        // requesting the turn prepares the times for the orientation about to come.
        return setProcessDurationOrientation(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Portrait: the times at both ends of the seek bar; landscape: "now / length" after it. */
    public PlayerView setProcessDurationOrientation(int orientation) {
        boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        currentTime.setVisibility(portrait ? View.VISIBLE : View.GONE);
        endTime.setVisibility(portrait ? View.VISIBLE : View.GONE);
        currentTimeFull.setVisibility(portrait ? View.GONE : View.VISIBLE);
        endTimeFull.setVisibility(portrait ? View.GONE : View.VISIBLE);
        return this;
    }

    public int getScreenOrientation() {
        // Any configuration other than landscape, including an undefined one, counts as portrait.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public PlayerView setTitle(String text) {
        title.setText(text);
        return this;
    }

    /** 0 fits the whole picture in, 1 fills the view and crops, any other value stretches. */
    public PlayerView setScaleType(int scaleType) {
        this.scaleType = scaleType;
        // Takes effect at once if the video is prepared and laid out; otherwise the next
        // applyScale call, on prepare or on a size change, uses it.
        applyScale();
        return this;
    }

    public PlayerView forbidTouch(boolean forbid) {
        forbidTouch = forbid;
        return this;
    }

    /** A video has one stream here, so there is none to switch to or hide. */
    public PlayerView hideSteam(boolean hide) {
        return this;
    }

    public PlayerView setHasSwitchStream(boolean has) {
        return this;
    }

    public PlayerView showThumbnail(OnShowThumbnailListener listener) {
        // The thumbnail stays visible until the first successful startPlay hides it.
        if (listener != null) listener.onShowThumbnail(thumbnail);
        return this;
    }

    /** headers: extra HTTP headers for the video request, or null. */
    public PlayerView setup(String videoUrl, String midiUrl, Map<String, String> headers) {
        // Nothing is loaded here; the next Prepared() uses these values.
        this.videoUrl = videoUrl;
        this.midiUrl = midiUrl;
        this.headers = headers;
        return this;
    }

    public PlayerView setPlayerBackListener(OnPlayerBackListener listener) {
        playerBackListener = listener;
        return this;
    }

    /** A charged video plays its first maxPlaytime seconds only. */
    public PlayerView setChargeTie(boolean isCharge, int maxPlaytime) {
        this.isCharge = isCharge;
        // The limit is in seconds and is compared against the position in ms. At 30, play pauses
        // once the position reaches 30000 ms and the freeTie view shows; startPlay then refuses to
        // start until a seek moves the position back, which also hides freeTie.
        this.maxPlaytime = maxPlaytime;
        return this;
    }

    public PlayerView hideMenu(boolean hide) {
        menu.setVisibility(hide ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Hides the mute button. */
    public PlayerView disablenovolumectrol(boolean disable) {
        mute.setVisibility(disable ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Shows the loop box: checked, the video starts again when it ends. */
    public PlayerView setXunhuanShow(boolean show) {
        loop.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Loads the video and the MIDI file; OnPlayMsgListener.prepared() tells when it can play. */
    public PlayerView Prepared() {
        // Dropping the old player and the MIDI first lets Prepared() be called again, as replay
        // does after an error, and it resets prepared until the new player is ready.
        releaseMediaPlayer();
        midiPlayer.stop();
        loading.setVisibility(View.VISIBLE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            loading.setVisibility(View.GONE);
            // The new player starts at MediaPlayer's default volume and has only now learned its
            // video size, so both the volume and the scale are applied again here.
            applyVolume();
            applyScale();
            updateProgress();
            if (onPlayMsgListener != null) onPlayMsgListener.prepared();
            // Honours a startPlay that arrived while the player was preparing.
            if (startWhenPrepared) startPlay();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // Loops only while the loop box is both shown and checked; otherwise the MIDI stops
            // and the end state shows.
            if (loop.getVisibility() == View.VISIBLE && loop.isChecked()) {
                seekToByTick(0);
                startPlay();
                return;
            }
            midiPlayer.stop();
            showState(R.string.player_play_over);
            if (onPlayMsgListener != null) onPlayMsgListener.playOver();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e("PlayerView", "video error " + what + "/" + extra);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener. Clearing prepared makes later calls skip this player and makes
            // replay rebuild it.
            prepared = false;
            midiPlayer.pause();
            showState(R.string.player_error);
            return true;
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            // While the video stalls to buffer, the MIDI pauses with it; when buffering ends with
            // the video playing, startMidi resumes the MIDI at the video's position.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                loading.setVisibility(View.VISIBLE);
                midiPlayer.pause();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                loading.setVisibility(View.GONE);
                if (isPlaying()) startMidi();
            }
            return false;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> applyScale());
        if (surface != null) mediaPlayer.setSurface(surface);
        try {
            mediaPlayer.setDataSource(activity, Uri.parse(videoUrl), headers);
            // Preparation is asynchronous; the prepared or error listener reports how it went.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("PlayerView", "video " + videoUrl + ": " + e);
            // A bad source shows the error state, yet the MIDI below still loads.
            showState(R.string.player_error);
        }
        loadMidi();
        return this;
    }

    private void loadMidi() {
        // Cleared first, so that a file from the previous URL is not treated as ready.
        midiReady = false;
        if (midiUrl == null || midiUrl.isEmpty()) return;
        final String url = midiUrl;
        new Thread(() -> {
            try {
                // Strings starting with http are downloaded to a cache file; anything else is
                // taken as a local path.
                File file = url.startsWith("http") ? download(url) : new File(url);
                // The file is parsed on this background thread; setDataSource holds midiPlayer's
                // lock while it replaces the data.
                midiPlayer.setDataSource(file);
                handler.post(() -> {
                    // Back on the main thread, a result for a URL that setup has since replaced is
                    // not marked ready.
                    if (!url.equals(midiUrl)) return;
                    midiReady = true;
                    // If the video is already playing, the MIDI joins it at the video's current
                    // position.
                    if (isPlaying()) startMidi();
                });
            } catch (Exception e) {
                // On failure midiReady stays false, and the video plays without MIDI.
                Log.e("PlayerView", "midi " + url + ": " + e);
            }
        }, "player-midi").start();
    }

    private File download(String url) throws Exception {
        String[] parts = url.split("/");
        // The cache file is named after the URL's last path segment, in the app's external midi
        // folder: a URL ending in /songs/a.mid becomes midi/a.mid. A file already there is reused
        // without connecting to the server.
        File file = new File(activity.getExternalFilesDir("midi"), parts[parts.length - 1]);
        if (file.exists()) return file;
        // The body is written under a .part name and renamed only once it has all arrived, so an
        // interrupted download never sits under the name the cache check looks for.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) throw new IOException("cannot keep " + file);
        return file;
    }

    /** The MIDI follows the video: it starts or resumes at the video's position. */
    private void startMidi() {
        if (!midiReady || mediaPlayer == null) return;
        // A MIDI that is stopped or was never started begins from tick 0, and a paused one
        // resumes; either way, the seek after it lines the MIDI up with the video.
        if (!midiPlayer.isRunning) {
            MidiPlayer.setClickMidiTick(0);
            midiPlayer.start();
        } else {
            midiPlayer.resume();
        }
        midiPlayer.seekToPosition(mediaPlayer.getCurrentPosition());
    }

    public void SetPianoVSettings(boolean show) {
        pianoVSettings = show;
        pianoVoice.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public View getFullScreenView() {
        return fullScreen;
    }

    public boolean isPlaying() {
        // prepared is checked before the player is asked, so a player that is still preparing, or
        // has failed, counts as not playing.
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void startPlay() {
        if (mediaPlayer == null) return;
        if (!prepared) {
            // Before preparation ends the request is only remembered; the prepared callback calls
            // startPlay again.
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        // A charged video at or past its limit does not start.
        if (isCharge && mediaPlayer.getCurrentPosition() >= maxPlaytime * 1000) return;
        mediaPlayer.start();
        thumbnail.setVisibility(View.GONE);
        replay.setVisibility(View.GONE);
        playIcon.setImageResource(android.R.drawable.ic_media_pause);
        startMidi();
        if (onPlayMsgListener != null) onPlayMsgListener.playStart();
        // Removing the callback before posting keeps a single progress chain running, however
        // often start is pressed.
        handler.removeCallbacks(progress);
        handler.post(progress);
        handler.removeCallbacks(hideBars);
        handler.postDelayed(hideBars, HIDE_BARS_MS);
    }

    public void pausePlay() {
        // Cleared even when nothing is playing, so a start asked for during preparation is
        // cancelled.
        startWhenPrepared = false;
        if (!isPlaying()) return;
        mediaPlayer.pause();
        midiPlayer.pause();
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        // The bars stay shown while paused, because showBars schedules hiding only while playing.
        showBars(true);
        if (onPlayMsgListener != null) onPlayMsgListener.playPause();
    }

    /** Stops and goes back to the start. */
    public void stopPlay() {
        startWhenPrepared = false;
        // Only a prepared player can pause and seek. The MIDI is stopped fully, so the next
        // startMidi begins it afresh from tick 0 and then aligns it.
        if (prepared) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        midiPlayer.stop();
        handler.removeCallbacks(progress);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        showBars(true);
        if (onPlayMsgListener != null) onPlayMsgListener.playStop();
    }

    private void togglePlay() {
        if (isPlaying()) {
            pausePlay();
        } else {
            startPlay();
        }
    }

    /** Moves the video, and the MIDI with it, to ms. */
    public void seekToByTick(int ms) {
        // Takes milliseconds, and does nothing until the video is prepared.
        if (!prepared) return;
        mediaPlayer.seekTo(ms);
        freeTie.setVisibility(View.GONE);
        // A MIDI that has not started takes its position from the video when startMidi runs.
        if (midiPlayer.isRunning) midiPlayer.seekToPosition(ms);
        updateProgress();
    }

    public void setDialog(boolean dialog) {
        isDialog = dialog;
        // The full-screen button is hidden when either dialog mode or only-full-screen is set.
        fullScreen.setVisibility(dialog || onlyFullScreen ? View.GONE : View.VISIBLE);
    }

    public void setForbidDoulbeUp(boolean forbid) {
        forbidDoubleUp = forbid;
    }

    /** Only full screen: the screen turns to landscape and the full-screen button goes away. */
    public PlayerView setOnlyFullScreen(boolean only) {
        onlyFullScreen = only;
        if (only) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setFullScreenLayout(true);
        }
        fullScreen.setVisibility(only || isDialog ? View.GONE : View.VISIBLE);
        return this;
    }

    /** 0 to 100. */
    public void setVolume(int volume) {
        this.volume = volume;
        // Zero mutes without forgetting the level to return to.
        if (volume > 0) unmutedVolume = volume;
        applyVolume();
    }

    private void applyVolume() {
        mute.setImageResource(volume == 0 ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        // MediaPlayer takes 0 to 1 per channel, so 60 becomes 0.6 on both channels.
        if (mediaPlayer != null) mediaPlayer.setVolume(volume / 100f, volume / 100f);
    }

    /** Leaves full screen if it is on and may be left; true when it did. */
    public boolean onBackPressed() {
        // Only a full screen entered with the button can be left with back; in only-full-screen
        // mode, back falls through to the caller.
        if (!onlyFullScreen && getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    /** The same for course pages. */
    public boolean onBankeBackPressed() {
        return onBackPressed();
    }

    public void onDestroy() {
        // Cancels the progress loop and the hide timer, so neither of them touches a released
        // player.
        handler.removeCallbacksAndMessages(null);
        midiPlayer.close();
        releaseMediaPlayer();
    }

    public void setOnPlayMsgListener(OnPlayMsgListener listener) {
        onPlayMsgListener = listener;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Together with the null player, this makes later calls leave the released player alone.
        prepared = false;
    }

    private void toggleFullScreen() {
        // The times are laid out first. The orientation request takes effect later, so
        // getScreenOrientation below still reads the old orientation, and a portrait screen goes
        // to landscape.
        toggleProcessDurationOrientation();
        boolean toLandscape = getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        activity.setRequestedOrientation(toLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setFullScreenLayout(toLandscape);
    }

    private void setFullScreenLayout(boolean full) {
        if (full) {
            // Full screen also hides the status bar; the box grows to its parent's height, and
            // leaving full screen restores the height captured at construction.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ViewGroup.LayoutParams params = box.getLayoutParams();
        params.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : portraitHeight;
        box.setLayoutParams(params);
    }

    private void applyScale() {
        // Needs both the prepared video's size and the laid-out view's size; while either is
        // unknown it returns, and a later call applies the scale.
        if (mediaPlayer == null || !prepared) return;
        float viewW = videoView.getWidth(), viewH = videoView.getHeight();
        int videoW = mediaPlayer.getVideoWidth(), videoH = mediaPlayer.getVideoHeight();
        if (viewW == 0 || viewH == 0 || videoW == 0 || videoH == 0) return;
        Matrix matrix = new Matrix();
        // With a 1080x608 view and a 640x480 video, fitW is 1.6875 and fitH is about 1.267. Type 0
        // uses 1.267, scaling x by about 0.75 and y by 1 about the centre, so the picture is 810
        // wide with bars at the sides. Type 1 uses 1.6875, giving x 1 and y about 1.33, which
        // crops the top and bottom.
        if (scaleType == 0 || scaleType == 1) {
            float fitW = viewW / videoW, fitH = viewH / videoH;
            float scale = scaleType == 0 ? Math.min(fitW, fitH) : Math.max(fitW, fitH);
            matrix.setScale(videoW * scale / viewW, videoH * scale / viewH, viewW / 2, viewH / 2);
        }
        // Any other type keeps the identity matrix, so the frame is stretched over the whole view.
        videoView.setTransform(matrix);
    }

    private void showState(int text) {
        // Used for the end and error states: the status text, the replay button, the play icon and
        // the bars all show.
        loading.setVisibility(View.GONE);
        statusText.setText(text);
        replay.setVisibility(View.VISIBLE);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        showBars(true);
    }

    private void showBars(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);
        playIcon.setVisibility(visibility);
        // At most one hide is pending: the old one is dropped, and a new one is set only while
        // playing.
        handler.removeCallbacks(hideBars);
        if (show && isPlaying()) handler.postDelayed(hideBars, HIDE_BARS_MS);
    }

    private final Runnable hideBars = () -> {
        // Checked when the timer fires, so bars shown by a pause in the meantime stay visible.
        if (isPlaying()) showBars(false);
    };

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The chain ends once play stops; startPlay starts it again.
            if (!isPlaying()) return;
            int position = updateProgress();
            if (onPlayMsgListener != null) onPlayMsgListener.onProgress(position);
            // Once the charged limit is reached, it pauses, shows the freeTie view and ends the
            // chain.
            if (isCharge && position >= maxPlaytime * 1000) {
                pausePlay();
                freeTie.setVisibility(View.VISIBLE);
                return;
            }
            handler.postDelayed(this, PROGRESS_MS);
        }
    };

    private int updateProgress() {
        if (!prepared) return 0;
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // Left unchanged when the duration is unknown. With a max of 1000, a position of 75000 ms
        // in 300000 ms gives progress 250.
        if (duration > 0) seekBar.setProgress((int) ((long) seekBar.getMax() * position / duration));
        currentTime.setText(time(position));
        endTime.setText(time(duration));
        currentTimeFull.setText(time(position));
        endTimeFull.setText("/" + time(duration));
        return position;
    }

    private static String time(int ms) {
        // Negative times show as 00:00; 125000 ms gives 02:05, and the minutes are not capped at
        // two digits.
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public interface OnShowThumbnailListener {
        void onShowThumbnail(ImageView thumbnail);
    }

    /**
     * prepared() follows each successful preparation, onProgress comes from the 200 ms loop while
     * playing, and playOver comes only when an unlooped video reaches its end.
     */
    public interface OnPlayMsgListener {
        void playStart();

        void playPause();

        void playStop();

        void prepared();

        void playOver();

        void onProgress(int ms);
    }
}
