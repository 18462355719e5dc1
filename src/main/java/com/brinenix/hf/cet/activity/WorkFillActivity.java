/*
 * Records a camera video while a MidiResolveThread turns the piano's MIDI messages, collected
 * through a queue, into a .mid file. The preview camera and the recorder share one SurfaceView, so
 * the preview is released before each take and reopened after it. isRecording gates the MIDI
 * intake, mVideoPath and mMidiPath name the current take's files, and mFirstNoteTime lines the
 * MIDI up with the video. The order is permission, preview, start and stop, then either delete or
 * Next, which waits for the MIDI, saves a cover and hands a WorkEntity on.
 */
package com.brinenix.hf.cet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.helper.VideoRecordUtils;
import com.brinenix.hf.cet.helper.rxrermission.RxPermissions;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.RTCMidiSendCallBack;
import com.melveren.savemidi.MidiResolveThread;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 录制作品: the camera video and, at the same time, the notes played on the linked piano as a MIDI
 * file. Next hands both local files to WorkReleaseActivity.
 */
public class WorkFillActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

    public static Intent getIntent(Context context) {
        return new Intent(context, WorkFillActivity.class);
    }

    SurfaceView mCameraView;
    ImageView mRecordIv;
    View mDeleteIv;
    View mNextIv;
    Camera mCamera;
    /**
     * Set only by the permission result; a record tap and openCamera do nothing until it is true.
     */
    boolean isPermissionGranted;

    boolean isRecording;
    long mRecordStartTime;
    /** ms from the start of the video to the first note, -1 while no note came in */
    long mFirstNoteTime = -1;
    /**
     * Filled by onPianoMidi and drained by the MIDI thread, hence a concurrent queue.
     */
    final ConcurrentLinkedQueue<byte[]> mMidiInput = new ConcurrentLinkedQueue<>();
    /**
     * A new thread is made for each take.
     */
    MidiResolveThread mMidiThread;

    /**
     * Null when there is no take; mMidiPath is also null for a take without notes.
     */
    String mVideoPath;
    String mMidiPath;
    /**
     * Length of the last take in whole seconds, truncated: 12,900 ms gives 12.
     */
    int mSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_fill);
        mCameraView = findViewById(R.id.camera);
        mCameraView.getHolder().addCallback(this);
        mRecordIv = findViewById(R.id.record);
        mDeleteIv = findViewById(R.id.iv_recoder_delete);
        mNextIv = findViewById(R.id.iv_recoder_next);
        mRecordIv.setOnClickListener(this);
        mDeleteIv.setOnClickListener(this);
        mNextIv.setOnClickListener(this);
        // Starts with no take: delete and next are hidden and the record icon is idle.
        setRecorded(false);

        // The piano reports each key as an 8-byte record: status, data1, data2, 0, 4-byte tick.
        MyPianoUtil.getInstance(this).setMidirecivercallback(new RTCMidiSendCallBack() {
            @Override
            public void connectDevice(int type) {
            }

            @Override
            public void disConnectDevice(int type) {
            }

            @Override
            public void SendAMidi(byte[] mididate) {
                // Every record is passed on, and onPianoMidi drops those that arrive outside a
                // take.
                onPianoMidi(mididate);
            }
        });

        getCompositeDisposable().add(new RxPermissions(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if (granted) {
                        isPermissionGranted = true;
                        // If the surface is not ready yet, this returns early and surfaceCreated
                        // opens the preview later.
                        openCamera();
                    } else {
                        Toast.makeText(this, "需要相机和录音权限", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.record) {
            if (isRecording) {
                stopRecord();
            } else if (isPermissionGranted) {
                startRecord();
            }
        } else if (id == R.id.iv_recoder_delete) {
            deleteRecord();
        } else if (id == R.id.iv_recoder_next) {
            doNext();
        }
    }

    /**
     * The buttons follow the argument but the icon follows isRecording, so callers set isRecording
     * before calling.
     */
    private void setRecorded(boolean recorded) {
        mDeleteIv.setVisibility(recorded ? View.VISIBLE : View.GONE);
        mNextIv.setVisibility(recorded ? View.VISIBLE : View.GONE);
        mRecordIv.setImageResource(isRecording ? R.drawable.icon_work_fill_2 : R.drawable.icon_work_fill_1);
    }

    /**
     * The preview needs both the permission and a ready surface, so it is tried from either side.
     */
    private void openCamera() {
        // These checks let onResume, surfaceCreated, the permission result and stopRecord all call
        // this without opening the camera twice or taking it from the recorder.
        if (mCamera != null || isRecording || !isPermissionGranted
                || mCameraView.getHolder().getSurface() == null || !mCameraView.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mCameraView.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // A half-opened camera is released so that mCamera is null and a later call can try
            // again.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The recorder takes the camera over from the preview; a new take replaces the last one.
     */
    private void startRecord() {
        // Removes the files of the previous take before new paths are made.
        deleteRecord();
        releaseCamera();
        File dir = getExternalFilesDir("WorkFill");
        // One time-based stem names the .mp4, the .mid and later the .jpg cover; deleteRecord and
        // doNext derive the cover path from the video path.
        String name = "work_" + System.currentTimeMillis();
        mVideoPath = new File(dir, name + ".mp4").getAbsolutePath();
        mMidiPath = new File(dir, name + ".mid").getAbsolutePath();
        try {
            VideoRecordUtils.getInstance(this);
            // setVedioWH runs only when a 720p profile exists, and it is told whether a 1080p
            // profile exists too.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                VideoRecordUtils.setVedioWH(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P));
            }
            VideoRecordUtils.setOrientation(false);
            VideoRecordUtils.setStoreFile(mVideoPath);
            VideoRecordUtils.setInputSurface(mCameraView.getHolder().getSurface());
            VideoRecordUtils.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            VideoRecordUtils.Destroy();
            mVideoPath = null;
            mMidiPath = null;
            Toast.makeText(this, "无法录像", Toast.LENGTH_SHORT).show();
            openCamera();
            return;
        }
        // Clears messages left from an earlier take before the new thread reads the queue.
        mMidiInput.clear();
        mMidiThread = new MidiResolveThread(mMidiInput);
        mMidiThread.start();
        mFirstNoteTime = -1;
        // The clock starts after the recorder has started, so note offsets are measured from that
        // moment.
        mRecordStartTime = System.currentTimeMillis();
        // Set last, because onPianoMidi uses mMidiThread as soon as this is true.
        isRecording = true;
        setRecorded(false);
    }

    private void onPianoMidi(byte[] midi) {
        if (!isRecording || midi == null) {
            return;
        }
        // Only the first note sets the offset: with the take starting at 1000 ms and the first
        // note at 3500 ms, the offset is 2500.
        if (mFirstNoteTime < 0) {
            mFirstNoteTime = System.currentTimeMillis() - mRecordStartTime;
        }
        mMidiInput.add(midi);
        mMidiThread.startSolve();
    }

    /**
     * The MIDI file is written on its own thread, starting the first note at its offset in the
     * video. Without a note there is no MIDI file.
     */
    private void stopRecord() {
        // Cleared first, so notes that arrive while the recorder stops are dropped.
        isRecording = false;
        mSecond = (int) ((System.currentTimeMillis() - mRecordStartTime) / 1000);
        boolean isVideoValid = true;
        try {
            VideoRecordUtils.stopRecord();
        } catch (RuntimeException e) {
            // stopped before any frame was written
            isVideoValid = false;
        }
        // The recorder is destroyed whether or not the stop succeeded.
        VideoRecordUtils.Destroy();
        if (mFirstNoteTime >= 0) {
            mMidiThread.postMessageEvent(mMidiPath, mFirstNoteTime);
        } else {
            // With no notes the thread is ended and no MIDI path is kept, so Next sends none.
            mMidiThread.stopThread();
            mMidiPath = null;
        }
        if (isVideoValid) {
            setRecorded(true);
        } else {
            // A take with no usable video loses its files and its buttons.
            deleteRecord();
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
        }
        // The camera is free again, so the preview comes back.
        openCamera();
    }

    private void deleteRecord() {
        if (mVideoPath != null) {
            new File(mVideoPath).delete();
            // The cover path is derived the same way doNext builds it.
            new File(mVideoPath.replace(".mp4", ".jpg")).delete();
        }
        if (mMidiPath != null) {
            new File(mMidiPath).delete();
        }
        mVideoPath = null;
        mMidiPath = null;
        setRecorded(false);
    }

    /**
     * Waits for the MIDI file (its thread ends once the file is written), takes the first frame as
     * the cover, then opens the release screen with the local files.
     */
    private void doNext() {
        // Next does nothing until a take exists.
        if (mVideoPath == null) {
            return;
        }
        LoadingDialog.build(this).show("正在处理");
        // Copied into locals so that a new take, which rewrites the fields, cannot change what
        // this job works on.
        String videoPath = mVideoPath;
        String midiPath = mMidiPath;
        MidiResolveThread midiThread = mMidiThread;
        getCompositeDisposable().add(Observable.fromCallable(() -> {
                    // Waits at most 5 s; after a take without notes the thread has already been
                    // told to stop.
                    midiThread.join(5000);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    Bitmap frame = retriever.getFrameAtTime();
                    retriever.release();
                    String coverPath = videoPath.replace(".mp4", ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(coverPath)) {
                        // Writes a JPEG at quality 90; the try closes the stream either way.
                        frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                    return coverPath;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(coverPath -> {
                    LoadingDialog.dis();
                    WorkEntity work = new WorkEntity();
                    work.setCover(coverPath);
                    work.setPlayUrl(videoPath);
                    // MIDI counts only with a path and a non-empty file, so a take with no notes
                    // gives a null path and false.
                    boolean isMidi = midiPath != null && new File(midiPath).length() > 0;
                    work.setMidiUrl(isMidi ? midiPath : null);
                    work.setMidi(isMidi);
                    work.setSecond(mSecond);
                    startActivity(WorkReleaseActivity.getIntent(this, work));
                }, e -> {
                    e.printStackTrace();
                    LoadingDialog.dis();
                    Toast.makeText(this, "视频处理失败", Toast.LENGTH_SHORT).show();
                }));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview cannot outlive its surface.
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving mid-take ends it through stopRecord, which keeps a take with a usable video.
        if (isRecording) {
            stopRecord();
        }
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the piano callback so notes stop reaching this destroyed screen.
        MyPianoUtil.getInstance(this).setMidirecivercallback(null);
        VideoRecordUtils.Destroy();
        releaseCamera();
    }
}
