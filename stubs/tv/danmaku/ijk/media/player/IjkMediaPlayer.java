// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), handing playback to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

/**
 * Plays through a MediaPlayer but, like ijkplayer, forgives calls made in the wrong state: stop,
 * pause and seek before preparing are ignored or remembered, duration is 0 until prepared.
 * ffmpeg options do not apply to MediaPlayer and are ignored.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private final MediaPlayer mPlayer = new MediaPlayer();
    private String mDataSource;
    private boolean mPrepared;
    private long mPendingSeek = -1;
    private float mSpeed = 1f;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    private OnInfoListener mOnInfo;

    public IjkMediaPlayer() {
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mPendingSeek >= 0) {
                mPlayer.seekTo((int) mPendingSeek);
                mPendingSeek = -1;
            }
            if (mOnPrepared != null) {
                mOnPrepared.onPrepared(this);
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletion != null) {
                mOnCompletion.onCompletion(this);
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            return mOnError != null && mOnError.onError(this, what, extra);
        });
        mPlayer.setOnInfoListener((mp, what, extra) -> mOnInfo != null && mOnInfo.onInfo(this, what, extra));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfo = listener;
    }

    public void resetListeners() {
        mOnPrepared = null;
        mOnCompletion = null;
        mOnError = null;
        mOnInfo = null;
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    public String getDataSource() {
        return mDataSource;
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
        mDataSource = path;
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public boolean isPlayable() {
        // This is false until prepared and again after a stop, error or reset, whereas ijkplayer's
        // isPlayable always gives true.
        return mPrepared;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long msec) {
        if (mPrepared) {
            mPlayer.seekTo((int) msec);
        } else {
            mPendingSeek = msec;
        }
    }

    /**
     * The speed set last (1 at first); the argument is not used.
     */
    public float getSpeed(float defaultSpeed) {
        return mSpeed;
    }

    /**
     * Applies now while playing, else on the next start (MediaPlayer starts when given a speed).
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        // Below Android 6.0 the speed is dropped, whereas ijkplayer applies it itself on any
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        }
    }

    public void start() {
        if (mPrepared) {
            mPlayer.start();
            if (mSpeed != 1f) {
                applySpeed();
            }
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    public void stop() {
        if (mPrepared) {
            mPlayer.stop();
            mPrepared = false;
        }
    }

    public void reset() {
        mPlayer.reset();
        mPrepared = false;
        mPendingSeek = -1;
        mDataSource = null;
    }

    public void release() {
        // Listeners stay set here, unlike ijkplayer's release, which also clears them through
        // resetListeners.
        mPlayer.release();
        mPrepared = false;
    }
}
