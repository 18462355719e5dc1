/*
 * Lets the user pick a video, previews it as a cover, and saves (action 1) or publishes (action 2)
 * it with a title as a work. A cover tap checks storage permission, opens a single-video picker
 * and stores the pick in mVideoMedia, which setCover renders. Releasing a newly picked video
 * uploads its thumbnail, then fetches a token and uploads the video, then calls postWork with the
 * resulting URLs. With no usable new video but a passed-in work that has a play URL, the edit path
 * runs instead: it requests per-file tokens, re-uploads whichever of cover, video and MIDI are
 * local files, and posts. mDisposable always holds the current stage's subscription, and isEdit
 * tells postWork which set of URL fields to send.
 */
package com.brinenix.hf.cet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.arialyy.aria.util.FileUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.dialog.ProgressDialog;
import com.brinenix.hf.cet.dialog.SuccessDialog;
import com.brinenix.hf.cet.event.work.WorkReleaseEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.UploadFileHelper;
import com.brinenix.hf.cet.helper.picture.GlideEngine;
import com.brinenix.hf.cet.helper.picture.PictureStyle;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.rxrermission.RxPermissions;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.file.GsonTokenBean;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.FileApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.view.ClearEditText;
import com.brinenix.hf.cet.view.RoundImageView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.orhanobut.hawk.Hawk;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WorkReleaseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Work passed in under "t_extra_data", or null for a new work; it is restored from saved state
     * after recreation, and when it has a play URL, releasing without a new video takes the edit
     * path.
     */
    WorkEntity mWork;
    ClearEditText mInputEt;
    RoundImageView mCoverIv;
    ImageView mCloseIv;
    ImageView mPlayIv;
    /**
     * Set from the picker result and cleared by the close button; setCover, doWokeRelease and
     * onBackPressed all read it.
     */
    LocalMedia mVideoMedia;//作品视频信息
    /**
     * Subscription of the current release stage; each stage's onSubscribe overwrites it, so
     * stopRelease cancels only the latest stage, and the edit upload callback compares against it
     * to ignore a run that was cancelled or replaced.
     */
    Disposable mDisposable;
    ProgressDialog mProgressDialog;

    /**
     * Both URLs are written from inside the new-video upload chain, and postWork reads them only
     * when isEdit is false.
     */
    String mCoverUrl;//封面图片链接数据
    String mVideoUrl;//作品视频链接数据
    /**
     * 是否编辑模式
     */
    boolean isEdit = false;

    /**
     * Duration in milliseconds copied from the picked media; postWork turns it into whole seconds,
     * for example 125400 becomes 125.
     */
    long videoDuration = 0;//录像时长



    /**
     * Builds an intent for a new work, with a null extra, so onCreate leaves mWork null.
     */
    public static Intent getIntent(Context context) {
        return getIntent(context, null);
    }

    /**
     * The work may be null; the key must match the one onCreate and onSaveInstanceState use.
     */
    public static Intent getIntent(Context context, WorkEntity work) {
        Intent intent = new Intent(context, WorkReleaseActivity.class);
        intent.putExtra("t_extra_data", work);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFf6f6f6"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_release);
        // After recreation the intent may be stale, so the copy written by onSaveInstanceState
        // wins.
        if (savedInstanceState == null) {
            mWork = getIntent().getParcelableExtra("t_extra_data");
        } else {
            mWork = savedInstanceState.getParcelable("t_extra_data");
        }
        mInputEt = findViewById(R.id.input_et);
        if (mWork != null && !TextUtils.isEmpty(mWork.getTitle())) {
            mInputEt.setText(mWork.getTitle());
            mInputEt.setSelection(mWork.getTitle().length());
        }
        mCoverIv = findViewById(R.id.cover);
        if (mWork != null) {
            // The cover is decoded as a local file path; if it cannot be decoded, BitmapFactory
            // returns null and the view shows no image.
            mCoverIv.setImageBitmap(BitmapFactory.decodeFile(mWork.getCover()));
        }
        mCloseIv = findViewById(R.id.close);
        mPlayIv = findViewById(R.id.play);
        mCoverIv.setOnClickListener(this);
        mCloseIv.setOnClickListener(this);
        findViewById(R.id.zc).setOnClickListener(this);
        findViewById(R.id.fb).setOnClickListener(this);
        // The edit path in doWokeRelease uploads through this manager, so it must exist before any
        // release starts.
        uploadManager = new UploadManager(UploadFileHelper.qiNiuConfig().build());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("t_extra_data", mWork);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cover) {
            // The picker opens only when the permission observable emits true; a false result
            // leaves the screen unchanged.
            getCompositeDisposable().add(writePermission()
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            doVideoSelected();
                        }
                    }));
        } else if (id == R.id.close) {
            // Clearing the pick and calling setCover restores the camera placeholder and hides the
            // close and play icons.
            mVideoMedia = null;
            setCover();
        } else if (id == R.id.zc) {
            // Action 1 becomes status 1 in postWork and gives the saving titles; action 2 gives
            // the publishing ones.
            doWokeRelease(1);
        } else if (id == R.id.fb) {
            doWokeRelease(2);
        }
    }

    /**
     * Asks for storage permission at most once per install: the first time it is not granted, it
     * shows an explanatory dialog that closes itself after 3 seconds and requests the permission.
     * After that it emits false while the permission is still missing, and true once it is
     * granted.
     */
    private Observable<Boolean> writePermission() {
        Boolean notGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (!Hawk.get("PERMISSION_WRITE2", false) && notGranted) {
            // The flag is stored before the request, so even a denial stops this branch from
            // running again later.
            Hawk.put("PERMISSION_WRITE2", true);
            AlertDialog alertDialog = PermissionChecker.showPermissionDialog3(getActivity());
            alertDialog.show();
            Handler handler = new Handler();
            handler.postDelayed(() -> alertDialog.dismiss(), 3000);
            return new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (notGranted) {
            return Observable.just(false);
        }
        return Observable.just(true);
    }

    /**
     * Opens a single-video picker preselected with the current pick. Both the gallery filter and
     * recording are capped at 60 * 10 = 600 seconds. Thumbnails are generated into the app's
     * VideoThumbnail folder, and picked files are copied into the app sandbox. A non-empty result
     * replaces mVideoMedia with its first item and redraws the cover; cancelling keeps the
     * previous pick.
     */
    private void doVideoSelected() {
        List<LocalMedia> selectList = new ArrayList<>();
        if (mVideoMedia != null) {
            selectList.add(mVideoMedia);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofVideo())
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setMaxSelectNum(1)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setFilterVideoMaxSecond(60 * 10)
                .setRecordVideoMaxSecond(60 * 10)
                .setVideoThumbnailListener(new MeOnVideoThumbnailEventListener(getVideoThumbnailDir()))
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    // The picker's callback receives the original path with its sandbox copy; with
                    // no callback, nothing is copied.
                    if (call != null) {
                        String sandboxPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
                        call.onCallback(srcPath, sandboxPath);
                    }
                })
                .setSelectedData(selectList)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (Helper.SetUtil.isListValid(result)) {
                            mVideoMedia = result.get(0);
                            setCover();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * 视频缩略图保存地址
     */
    private String getVideoThumbnailDir() {
        // getExternalFilesDir("") is the app-specific external folder, so the thumbnail folder
        // sits under it and is created on first use.
        File externalFilesDir = getActivity().getExternalFilesDir("");
        File customFile = new File(externalFilesDir.getAbsolutePath(), "VideoThumbnail");
        if (!customFile.exists()) {
            customFile.mkdirs();
        }
        // The returned path ends with a separator.
        return customFile.getAbsolutePath() + File.separator;
    }


    /**
     * 停止上传
     */
    private void stopRelease() {
        // Disposes the current stage if it is still live and clears the field, so a second call
        // does nothing.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Validates the input, shows a cancellable progress dialog, and builds the upload chain for
     * either the new-video path or the edit path, then hands off to postWork.
     */
    private void doWokeRelease(int action) {
        // Ends any earlier run first, so a repeated tap does not leave two releases running.
        stopRelease();
        String title = Helper.StrUtil.trim(mInputEt.getText().toString());

        isEdit = false;
        // A new pick is usable only if it is a video with both a file path and a thumbnail path;
        // otherwise the release falls back to editing mWork, and with nothing to edit it stops
        // after a toast.
        if (mVideoMedia == null || !PictureMimeType.isHasVideo(mVideoMedia.getMimeType()) ||
                TextUtils.isEmpty(mVideoMedia.getAvailablePath()) || TextUtils.isEmpty(mVideoMedia.getVideoThumbnailPath())) {
            if (mWork == null || TextUtils.isEmpty(mWork.getPlayUrl())) {
                Toast.makeText(this, "请添加作品视频", Toast.LENGTH_SHORT).show();
                return;
            } else {
                isEdit = true;
            }
        }

        if (!isEdit) {
            videoDuration = mVideoMedia.getDuration();
        }


        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(action == 1 ? "正在保存" : "正在发布");
        // Cancelling raises the helper's cancel flag only when a new video is being uploaded, then
        // disposes whichever stage is current.
        mProgressDialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void cancel() {
                if (!isEdit) {
                    UploadFileHelper.mIsQiNiuCancel = true;
                }
                stopRelease();
            }
        });

        Observable<String> observable1;
        if (!isEdit) {
            String videoThumbnailPath = mVideoMedia.getVideoThumbnailPath();
            if (PictureMimeType.isContent(videoThumbnailPath)) {
                Uri uri = Uri.parse(videoThumbnailPath);
                videoThumbnailPath = PictureFileUtils.getPath(getActivity(), uri);
            }
            String videoPath = mVideoMedia.getAvailablePath();
            if (PictureMimeType.isContent(videoPath)) {
                Uri uri = Uri.parse(videoPath);
                videoPath = PictureFileUtils.getPath(getActivity(), uri);
            }
            String finalVideoPath = videoPath;

            // The thumbnail is uploaded on a new thread and its URL kept as the cover. The video
            // is uploaded after a token fetch, with its percent driving the dialog. An empty video
            // URL closes the dialog, shows a failure and emits nothing, so postWork is never
            // reached.
            observable1 = UploadFileHelper.uploadFile(new File(videoThumbnailPath))
                    .subscribeOn(Schedulers.newThread())
                    .map(s -> {
                        mCoverUrl = s;
                        return s;
                    })
                    .flatMap(s -> UploadFileHelper.getQiNiuToken())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(qiNiuBean -> UploadFileHelper.uploadQiNiu(finalVideoPath, qiNiuBean, percent -> {
                        if (Helper.DialogUtil.isShowing(mProgressDialog)) {
                            mProgressDialog.setProgress((float) percent);
                        }
                    }))
                    .map(s -> {
                        mVideoUrl = s;
                        return s;
                    })
                    .filter(s -> {
                        boolean is = !TextUtils.isEmpty(s);
                        if (!is) {
                            Helper.DialogUtil.saleCloseDialog(mProgressDialog);
                            Helper.DialogUtil.showMsgDialog(getActivity(), "上传失败");
                        }
                        return is;
                    });
        } else {

            // The edit path emits a single placeholder so that the same downstream chain runs.
            observable1 = Observable.just("1");
        }

        // On the new-video path the flatMap posts the work directly and completes empty, so the
        // observer's onNext runs only for the edit path.
        observable1.observeOn(Schedulers.newThread())
                .flatMap(s1 -> {
                    // 取得token
                    if (!isEdit) {
                        postWork(title, action);
                        return Observable.<GsonTokenBean>empty();
                    }
                    // One quoted extension is listed per file, in the order cover, video, then
                    // MIDI only when present. Arrays.toString joins them as a JSON string array,
                    // and the token list that comes back is read by the same indexes in onNext.
                    List<String> mediaFile = new ArrayList<>();
                    mediaFile.add("\"" + FileUtil.getFileExtensionName(mWork.getCover()) + "\"");
                    mediaFile.add("\"" + FileUtil.getFileExtensionName(mWork.getPlayUrl()) + "\"");
                    if (!TextUtils.isEmpty(mWork.getMidiUrl())) {
                        mediaFile.add("\"" + FileUtil.getFileExtensionName(mWork.getMidiUrl()) + "\"");
                    }

                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), Arrays.toString(mediaFile.toArray()));
                    return RetrofitManager.getApi(FileApi.class).getQiNiuToken(requestBody);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<GsonTokenBean>() {
                    // Keeps this subscription's own handle so an upload callback can tell whether
                    // the run is still the current one.
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(GsonTokenBean gsonTokenBean) {
                        // Index 0 is the cover, 1 the video and 2 the MIDI. Each entry's target
                        // URL is its visit URL, a slash and its path, so visit URL v and path p
                        // give v/p.
                        for (int i = 0; i < gsonTokenBean.getResultData().size(); i++) {
                            String fileName = "";
                            String mineType = "";
                            if (i == 0) {
                                fileName = mWork.getCover();
                                mineType = "image/" + FileUtil.getFileExtensionName(mWork.getCover());
                                imgUrl = gsonTokenBean.getResultData().get(i).getVisitUrl() + "/" + gsonTokenBean.getResultData().get(i).getPath();
                            } else if (i == 1) {
                                fileName = mWork.getPlayUrl();
                                mineType = "vedio/" + FileUtil.getFileExtensionName(mWork.getPlayUrl());
                                mp4Url = gsonTokenBean.getResultData().get(i).getVisitUrl() + "/" + gsonTokenBean.getResultData().get(i).getPath();
                            } else if (i == 2) {
                                fileName = mWork.getMidiUrl();
                                mineType = "audio/" + FileUtil.getFileExtensionName(mWork.getMidiUrl());
                                midiUrl = gsonTokenBean.getResultData().get(i).getVisitUrl() + "/" + gsonTokenBean.getResultData().get(i).getPath();
                            }
                            // A file already on the server (a saved work being edited) keeps its
                            // URL and is not uploaded again.
                            if (!new File(fileName).isFile()) {
                                if (i == 0) imgUrl = fileName; else if (i == 1) mp4Url = fileName; else midiUrl = fileName;
                                continue;
                            }

                            // Each local file is uploaded under its entry's path and token; only
                            // the video, index 1, reports progress to the dialog.
                            uploadManager.put(fileName, gsonTokenBean.getResultData().get(i).getPath(), gsonTokenBean.getResultData().get(i).getToken(),
                                    new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            if (info.isOK()) {
                                                // Only the video's completion triggers the post, and
                                                // only while this run is still current. After a
                                                // cancel, stopRelease has nulled mDisposable, so a
                                                // late completion posts nothing.
                                                if (key.equals(gsonTokenBean.getResultData().get(1).getPath()) && disposable == mDisposable) {
                                                    postWork(title, action);
                                                }
                                            } else {
                                                Helper.DialogUtil.showMsgDialog(getActivity(), "上传失败");
                                            }
                                        }
                                    }, new UploadOptions(null, mineType, false, i == 1 ? upProgressHandler : null, null));
                        }
                        // A video that is not a local file is never uploaded, so no completion
                        // callback would post; the post is made here instead.
                        if (!new File(mWork.getPlayUrl()).isFile()) {
                            postWork(title, action);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure in the token request ends the run, closes the dialog and
                        // reports the upload as failed.
                        super.onError(e);
                        stopRelease();
                        Helper.DialogUtil.saleCloseDialog(mProgressDialog);
                        Helper.DialogUtil.showMsgDialog(getActivity(), "上传失败");
                    }
                });

    }


    UploadManager uploadManager;
    /**
     * Target URLs for the edit path, filled in onNext; an empty midiUrl makes postWork send isMidi
     * 0 and an empty MIDI URL.
     */
    private String imgUrl;
    private String mp4Url;
    private String midiUrl;

    /**
     * Shared progress handler, passed only to the video upload so that the dialog tracks a single
     * file.
     */
    UpProgressHandler upProgressHandler = (key, percent) -> {
        if (Helper.DialogUtil.isShowing(mProgressDialog)) {
            mProgressDialog.setProgress((float) percent);
        }
    };


    /**
     * Builds the form fields on a new thread and sends them to pushWorks. The edit path reads
     * imgUrl, mp4Url, midiUrl and the work's stored seconds, while a new work reads mCoverUrl,
     * mVideoUrl and videoDuration. Success and failure are both reported on the main thread.
     */
    private void postWork(String title, int action) {

        Observable.just("0")
                .observeOn(Schedulers.newThread())
                .flatMap(s -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("isMidi", TextUtils.isEmpty(midiUrl) ? "0" : "1");
                    params.put("cover", isEdit ? imgUrl : Helper.StrUtil.getSaleString(mCoverUrl));
                    params.put("playUrl", isEdit ? mp4Url : Helper.StrUtil.getSaleString(mVideoUrl));
                    params.put("midiUrl", isEdit ? TextUtils.isEmpty(midiUrl) ? "" : midiUrl : "");
                    // A positive duration is divided by 1000, so 125400 ms gives 125; zero or a
                    // negative value is sent unchanged.
                    params.put("second", isEdit ? String.valueOf(mWork.getSecond()) : String.valueOf(videoDuration > 0 ? videoDuration / 1000 : videoDuration));
                    params.put("status", String.valueOf(action));
                    params.put("title", TextUtils.isEmpty(title) ? "" : title);
                    // The id is empty for a new work and the existing id when a work was passed
                    // in.
                    params.put("id", mWork != null ? Helper.StrUtil.getSaleString(mWork.getId()) : "");

                    return RetrofitManager.getApi(UserApi.class).pushWorks(params);
                })
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Taking over mDisposable lets the dialog's cancel button stop this
                        // request as well.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String workEntity) {
                        // On success the run is cleared, the dialog closed and a WorkReleaseEvent
                        // posted before the success dialog appears.
                        stopRelease();
                        Helper.DialogUtil.saleCloseDialog(mProgressDialog);
                        String tip = action == 1 ? "保存成功" : "上传成功";
                        EventBus.getDefault().post(new WorkReleaseEvent());
                        SuccessDialog successDialog = new SuccessDialog(getActivity());
                        successDialog.setMsg(tip).show(new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                // Confirming opens MyWorkListActivity with 1 after a save and 0
                                // after a publish; CLEAR_TOP reuses an instance already on the
                                // back stack.
                                Intent intent = MyWorkListActivity.getIntent(getActivity(), action == 1 ? 1 : 0, 0);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRelease();
                        Helper.DialogUtil.saleCloseDialog(mProgressDialog);
                        Helper.DialogUtil.showMsgDialog(getActivity(), "上传失败");
                    }
                });
    }


    private void setCover() {
        if (mVideoMedia != null && PictureMimeType.isHasVideo(mVideoMedia.getMimeType()) &&
                !TextUtils.isEmpty(mVideoMedia.getAvailablePath())) {
            mCloseIv.setVisibility(View.VISIBLE);
            mPlayIv.setVisibility(View.VISIBLE);

            String videoPath = mVideoMedia.getAvailablePath();
            Object model;
            if (PictureMimeType.isContent(videoPath)) {
                model = Uri.parse(videoPath);
            } else {
                model = videoPath;
            }
            mCoverIv.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(model)
                    .placeholder(R.drawable.icon_camera)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mCoverIv);
        } else {
            mCoverIv.setImageResource(R.drawable.icon_camera);
            mCloseIv.setVisibility(View.GONE);
            mPlayIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Leaves at once when the title is blank and no video is picked; otherwise asks for
     * confirmation in a dialog that cannot be dismissed by touching outside or by going back.
     */
    @Override
    public void onBackPressed() {
        if (TextUtils.isEmpty(Helper.StrUtil.trim(mInputEt.getText().toString())) && mVideoMedia == null) {
            finish();
            return;
        }
        MsgDialog msgDialog = new MsgDialog(getActivity());
        msgDialog.setMsg("确定放弃作品发布吗?");
        msgDialog.getMsgView().setGravity(Gravity.CENTER);
        msgDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        msgDialog.setCanceledOnTouchOutside(false);
        msgDialog.setCancelable(false);
        msgDialog.setCancel("取消");
        msgDialog.setOk("确定");
        msgDialog.show(new MsgDialog.BtnClickCallBack() {
            @Override
            public void ok() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes any pending stage so that its callbacks stop when the screen goes away.
        stopRelease();
    }


    /**
     * Supplies the picker's video thumbnails by rendering a frame through Glide at 0.9 scale,
     * compressing it as JPEG at quality 90, and writing it to thumbnails_ followed by the current
     * milliseconds and .jpg in the target folder. The written path goes back through the callback;
     * it is null if writing fails and empty if the load is cleared.
     */
    private static class MeOnVideoThumbnailEventListener implements OnVideoThumbnailEventListener {
        private final String targetPath;

        public MeOnVideoThumbnailEventListener(String targetPath) {
            this.targetPath = targetPath;
        }

        @Override
        public void onVideoThumbnail(Context context, String videoPath, OnKeyValueResultCallbackListener call) {
            Glide.with(context)
                    .asBitmap()
                    .sizeMultiplier(0.9f)
                    .load(videoPath)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            FileOutputStream fos = null;
                            String result = null;
                            try {
                                File outPutFile = new File(targetPath, "thumbnails_" + System.currentTimeMillis() + ".jpg");
                                fos = new FileOutputStream(outPutFile);
                                fos.write(bos.toByteArray());
                                fos.flush();
                                result = outPutFile.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                PictureFileUtils.close(fos);
                                PictureFileUtils.close(bos);
                            }
                            if (call != null) {
                                call.onCallback(videoPath, result);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            if (call != null) {
                                call.onCallback(videoPath, "");
                            }
                        }
                    });
        }
    }


}
