/*
 * Wraps one MediaRecorder in a lazily created singleton for recording camera video to an MPEG-4
 * file. The constructor fixes sources, container, AAC audio and H.264 video; the static setters
 * then adjust size, orientation, output file and preview surface, each doing nothing while no
 * instance exists. MediaRecorder requires these settings before prepare, so they must come before
 * startRecord. After stop the recorder returns to its initial state and loses the constructor's
 * setup, so a new recording needs Destroy followed by getInstance.
 */
package com.brinenix.hf.cet.helper;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

//录像
public class VideoRecordUtils {
    private static VideoRecordUtils instance;

    private MediaRecorder mMediaRecord;

    /**
     * Starts true; setOrientation reads it to pick 90 or 270 degrees.
     */
    private boolean isCameraBack = true;

    /**
     * MediaRecorder requires sources set before the output format and encoders after it, which is
     * the order kept below.
     */
    private VideoRecordUtils(Context mContext) {
        // From API 31 the context-taking constructor is used; the no-argument one is deprecated
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mMediaRecord = new MediaRecorder(mContext);
        }else {
            mMediaRecord = new MediaRecorder();
        }

        /* 设置视频源为Camera */
        mMediaRecord.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        /* 设置音频输入源为VOICE_COMMUNICATION */
        mMediaRecord.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        /* 设置输出格式为MPEG_4 */
        mMediaRecord.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        /* 设置音频编码为AAC */
        mMediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        /* 设置音频采样率 */
        mMediaRecord.setAudioSamplingRate(44100);
        /* 设置音频编码比特率（被下一行覆盖） */
        mMediaRecord.setAudioEncodingBitRate(16);
        /* 设置音频编码比特率 */
        mMediaRecord.setAudioEncodingBitRate(96000);
        /*设置视频编码比特率*/
        mMediaRecord.setVideoEncodingBitRate(3072000);
        /*设置视频编码格式*/
        mMediaRecord.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    }

    /**
     * The context matters only on the first call or after Destroy; later calls return the existing
     * recorder and ignore it.
     */
    public static VideoRecordUtils getInstance(Context mConext) {
        if (instance == null) {
            instance = new VideoRecordUtils(mConext);
        }

        return instance;
    }

    /**
     * 销毁此对象
     */
    public static void Destroy() {
        // stop throws when nothing is recording, so it is caught separately so that release still
        // runs.
        if (instance != null) {
            try {
                instance.mMediaRecord.stop();
            } catch (Exception e) {
                // 未开始录制时停止会失败，忽略
            }
            try {
                instance.mMediaRecord.release();
            } catch (Exception e) {
                // 忽略释放失败
            }
            // Clearing the field lets the next getInstance build a freshly configured recorder.
            instance = null;
        }
    }

    public static void setVedioWH(boolean suport1080P) {
        if (instance == null) {
            return;
        }

        CamcorderProfile mCamcorderProfile;
        // Only the profile's frame width and height are used, for example 1920 by 1080 for 1080P;
        // its frame rate and bitrates are not applied.
        if (suport1080P) {
            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else {
            mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        instance.mMediaRecord.setVideoSize(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight);
    }

    public static void setOrientation(boolean islandscape) {
        if (instance == null) {
            return;
        }
        // Landscape leaves the hint unset; portrait tags back-camera video with 90 degrees and
        // front-camera video with 270.
        if (!islandscape) {
            if (instance.isCameraBack) {
                instance.mMediaRecord.setOrientationHint(90);
            } else {
                instance.mMediaRecord.setOrientationHint(270);
            }
        }
    }

    /**
     * 视频录制的存放文件
     *
     * @param urlMp4 生成文件的地址
     */
    public static void setStoreFile(String urlMp4) {
        // Must precede startRecord, since prepare fails without an output file.
        if (instance != null) {
            instance.mMediaRecord.setOutputFile(urlMp4);
        }
    }

    /**
     * 开始录制
     *
     * @throws IOException 准备录制失败
     */
    public static void startRecord() throws IOException {
        if (instance != null) {
            // An IOException from prepare propagates and start is then skipped.
            instance.mMediaRecord.prepare();
            instance.mMediaRecord.start();
        }
    }

    /**
     * 停止录制
     */
    public static void stopRecord() {
        if (instance != null) {
            // stop throws a RuntimeException if no valid data was recorded; it is not caught here.
            instance.mMediaRecord.stop();
        }
    }

    /**
     * 设置录制的预览Surface (the camera source shows its preview there)
     */
    public static void setInputSurface(Surface surface) {
        if (instance != null) {
            // Must be set before startRecord, since prepare reads it.
            instance.mMediaRecord.setPreviewDisplay(surface);
        }
    }

}
