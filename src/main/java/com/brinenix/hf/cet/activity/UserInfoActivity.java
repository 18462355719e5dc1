/*
 * Shows the signed-in user's profile and lets each field be edited in place. On create it fetches
 * the profile, hands it to the user object held by CetApp.getUser_2(), and fills the text rows and
 * the round avatar from that cached object. Tapping a row opens a menu, input, date or place
 * dialog, and the result goes to requestChangeInfo. That method sends one field to updateUserInfo
 * and, only after the server answers, writes the value into the cached user, refreshes that row
 * and posts a UserDetailChangeEvent. The avatar path runs through the picker, compression and a
 * sandbox copy, then an upload token, a Qiniu upload and an updateUserInfo call carrying the new
 * address. Each of the three network chains keeps its own Disposable, and onDestroy disposes all
 * three.
 */
package com.brinenix.hf.cet.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.arialyy.aria.util.FileUtil;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.AlertMenuDialog;
import com.brinenix.hf.cet.dialog.InputDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.PlaceLevelDialog;
import com.brinenix.hf.cet.event.UserDetailChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.UploadFileHelper;
import com.brinenix.hf.cet.helper.date.DateHelper;
import com.brinenix.hf.cet.helper.picture.GlideEngine;
import com.brinenix.hf.cet.helper.picture.PictureStyle;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.FileApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.brinenix.hf.cet.view.StatusView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Serves as the single click listener for all six profile rows. The rows are wired in onCreate and
 * told apart by view id in onClick.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    //判断权限的对话框
    AlertDialog dialog;

    /**
     * Bound to the main looper, so runnables posted from the picker's permission callbacks run on
     * the UI thread whichever thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that a pending delayed show of the storage dialog can be removed before it runs, or
     * before a new one is scheduled.
     */
    private Runnable mShowStoreDialog;

    //用户头像图片控件
    CircleImageView mHeadImgIv;
    //用户昵称TextView
    TextView mNickTv;
    //用户性别TextView
    TextView mSexTv;
    //用户出生年月日TextView
    TextView birthdayTv ;
    //用户居住区域TextView
    TextView mCityTv;
    //用户签名TextView
    TextView mSignTv;

    /**
     * Builds a plain explicit intent with no extras. The screen reads everything it needs from the
     * network and the cached user.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        // Paints the status bar opaque white in colour mode. The other arguments go to
        // StatusBarHelper as they stand.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR,
                Color.parseColor("#FFFFFFFF"),
                112,
                true);
    }

    //加载中提示控件
    StatusView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        mHeadImgIv = findViewById(R.id.user_icon);
        mNickTv = findViewById(R.id.nick);
        mSexTv = findViewById(R.id.sex);
        birthdayTv = findViewById(R.id.birch);
        mCityTv = findViewById(R.id.city);
        mSignTv = findViewById(R.id.sign);

        mStatusView = findViewById(R.id.status_view);

        // The whole row layout takes the click, not just its text view, so a tap anywhere on a row
        // opens that row's editor.
        findViewById(R.id.head_img_layout).setOnClickListener(this);
        findViewById(R.id.nick_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.birth_layout).setOnClickListener(this);
        findViewById(R.id.city_layout).setOnClickListener(this);
        findViewById(R.id.sign_layout).setOnClickListener(this);

        //加载用户信息
        request();
        // One upload manager is built per screen from the shared Qiniu configuration and reused by
        // every avatar upload. It must exist before requestChangeHead runs, since that method
        // calls put on it.
        uploadManager = new UploadManager(UploadFileHelper.qiNiuConfig().build());
    }

    /**
     * Subscription of the profile load. It is set in onSubscribe and cleared by stopRequest.
     */
    Disposable mDisposable;

    /**
     * Disposes the load if it is still active and then drops the reference. Calling it twice, or
     * after the load has finished, therefore does nothing, and the field is null whenever no load
     * is held.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Makes the call on a new thread and parses the response's raw data into a User there with
     * UserJson.parserUserInfo. Results are delivered on the main thread so the views can be
     * touched. Besides onCreate, the only caller is the retry action on the failure view.
     */
    private void request() {
        //加载中
        mStatusView.showLoading();
        RetrofitManager.getApi(UserApi.class).getUserInfo()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserUserInfo)//执行网络解析
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<User>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the handle lets stopRequest and onDestroy cancel the load before
                        // the response arrives.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(User user) {
                        // The subscription is released as soon as the first user arrives.
                        stopRequest();
                        // The received user is passed to updateUserInfo on the shared cached user.
                        // Every later read on this screen goes through CetApp.getUser_2() rather
                        // than through this parameter.
                        CetApp.getUser_2().updateUserInfo(user);
                        //关闭加加载中控件
                        mStatusView.dis();
                        //设置数据
                        setUserData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The adapter's own error handling runs first. The failure view then
                        // offers a retry that calls request() again, which shows the loader anew.
                        super.onError(e);
                        stopRequest();
                        mStatusView.showFail("加载失败", view -> {
                            //重新加载
                            request();
                        });
                    }
                });
    }

    /**
     * Fills every row from the cached user. Each value passes through Helper.StrUtil.getSaleString
     * before it is shown.
     */
    private void setUserData() {
        //头像
        setUserHeadImg();
        User user = CetApp.getUser_2();
        //昵称等资料
        mNickTv.setText(Helper.StrUtil.getSaleString(user.getNickName()));
        mSexTv.setText(Helper.StrUtil.getSaleString(user.getGender()));
        birthdayTv.setText(Helper.StrUtil.getSaleString(user.getBirthday()));
        mCityTv.setText(Helper.StrUtil.getSaleString(user.getCity()));
        mSignTv.setText(Helper.StrUtil.getSaleString(user.getAutograph()));
    }

    /**
     * Loads the cached avatar address into the round image with Glide. The default icon is shown
     * while loading and also when the load fails.
     */
    private void setUserHeadImg() {
        User user = CetApp.getUser_2();
        Glide.with(getActivity())
                .load(user.getAvatar())
                .placeholder(R.drawable.icon_user_default)
                .error(R.drawable.icon_user_default)
                .into(mHeadImgIv);
    }

    /**
     * Dispatches by view id. A click coming from any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_img_layout) {
            //修改头像
            doChangeHeadImg();
        } else if (v.getId() == R.id.nick_layout) {
            //修改昵称
            doChangeNick();
        } else if (v.getId() == R.id.sex_layout) {
            //修改或者设置性别
            doChangeSex();
        } else if (v.getId() == R.id.birth_layout) {
            //修改或者设置出生年月日
            doChangeBirth();
        } else if (v.getId() == R.id.city_layout) {
            //修改或者设置所属地区
            doChangeCity();
        } else if (v.getId() == R.id.sign_layout) {
            //修改或者编辑用户签名
            doSignChange();
        }
    }

    //修改头像
    private void doChangeHeadImg() {
        AlertMenuDialog dialog = new AlertMenuDialog(getActivity());
        dialog.addMenuItem(1, "拍照", Color.BLACK);
        dialog.addMenuItem(2, "从手机相册选择", Color.BLACK);
        dialog.setTitleVisible(false);
        dialog.setMessageVisible(false);
        dialog.show();
        dialog.setMenuItemClickListener((position, item) -> {
            // Position 1 goes to the camera. Any other position opens the album picker.
            if (position == 1) {
                doCamera();
            } else {
                doPhoto();
            }
        });
    }

    /**
     * The last picked avatar. It is handed back to the picker as preselected data and is the file
     * that requestChangeHead uploads.
     */
    LocalMedia mHeadImgMedia;

    private void doCamera() {
        // A previous pick, if there is one, is passed to the picker as already selected. With
        // nothing picked yet, the list stays empty.
        List<LocalMedia> selectList = new ArrayList<>();
        if (mHeadImgMedia != null) {
            selectList.add(mHeadImgMedia);
        }
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setPermissionDescriptionListener(new OnPermissionDescriptionListener() {
                    @Override
                    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
                        // Unlike the album path, the camera explanation dialog is shown straight
                        // from the callback. Its handle goes into the shared dialog field so that
                        // onDismiss can close it.
                        dialog = PermissionChecker.showCameraPermissionDialog2(fragment.getActivity());
                    }

                    @Override
                    public void onDismiss(Fragment fragment) {
                        // Only a dialog that is still showing is dismissed. A second dismiss, or
                        // one that comes before any dialog was created, does nothing.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Luban leaves sources below the 1024 threshold given to ignoreBy
                    // uncompressed. Each finished source is reported back to the picker through
                    // call.
                    Luban.with(UserInfoActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    if (call != null) {
                                        // The picker receives the original source together with
                                        // the absolute path of the compressed copy.
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (call != null) {
                                        // On failure the source is still reported, with a null
                                        // compressed path, so the picker gets an answer for every
                                        // source.
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    // When call is null, no sandbox copy is made.
                    if (call != null) {
                        //沙盒路径转换（包括拍出的照片/视频）
                        String sandboxPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
                        // Reports the original path together with its copy inside the app's
                        // sandbox.
                        call.onCallback(srcPath, sandboxPath);
                    }
                })
                .setSelectedData(selectList)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // An empty or invalid result is ignored, which leaves mHeadImgMedia and
                        // the shown avatar unchanged. Otherwise only the first item is used; it
                        // replaces mHeadImgMedia before the upload starts.
                        if (Helper.SetUtil.isListValid(result)) {
                            mHeadImgMedia = result.get(0);
                            requestChangeHead();
                        }
                    }

                    // Closing the camera without a photo changes nothing and sends nothing.
                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Opens the album in single-select mode, with at most one image and no camera tile, so at most
     * one picture comes back.
     */
    private void doPhoto() {
        List<LocalMedia> selectList = new ArrayList<>();
        if (mHeadImgMedia != null) {
            selectList.add(mHeadImgMedia);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setPermissionDescriptionListener(new OnPermissionDescriptionListener() {
                    @Override
                    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
                        // The storage explanation dialog is shown after a 500 ms delay on the UI
                        // thread, because dialogs must be created there.
                        mHandler.removeCallbacks(mShowStoreDialog);
                        // The activity is checked when the runnable fires, since by then the
                        // picker fragment may have lost it. A null activity simply skips the
                        // dialog.
                        mShowStoreDialog = () -> {
                            if (fragment.getActivity() != null) {
                                dialog = PermissionChecker.showStorePermissionDialog(fragment.getActivity());
                            }
                        };
                        // For example, a request at time t shows the dialog at t plus 500 ms. If
                        // onDismiss arrives before that, the runnable is removed and no dialog
                        // ever appears.
                        mHandler.postDelayed(mShowStoreDialog, 500);
                    }

                    @Override
                    public void onDismiss(Fragment fragment) {
                        // A show that is still pending is cancelled, and dismissing goes through
                        // the UI thread.
                        mHandler.removeCallbacks(mShowStoreDialog);
                        // The dismiss runs as a main-thread message, so the shared dialog field is
                        // read and closed on the UI thread.
                        mHandler.post(() -> {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                //单选
                .setSelectionMode(1)
                //图片最大选择数量
                .setMaxSelectNum(1)
                //是否显示时间轴
                .isDisplayTimeAxis(false)
                //达到最大视频或图片选择数量时候是否显示蒙层
                .isMaxSelectEnabledMask(false)
                //是否开启拍照功能
                .isDisplayCamera(false)
                //图片加载引擎需要自己配置
                .setImageEngine(GlideEngine.createGlideEngine())
                //设置压缩引擎
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Uses the same Luban setup as the camera path: sources under the 1024
                    // threshold pass through as they are, and a failure reports a null compressed
                    // path.
                    Luban.with(UserInfoActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    if (call != null) {
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (call != null) {
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, mineType, call) -> {
                    if (call != null) {
                        //沙盒路径转换（包括拍出的照片/视频）
                        String sandboxPath = SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType);
                        // Pairs the original path with its sandbox copy, just as the camera path
                        // does.
                        call.onCallback(srcPath, sandboxPath);
                    }
                })
                .setSelectedData(selectList)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // As in the camera path, only the first result is kept, and it triggers
                        // the upload straight away.
                        if (Helper.SetUtil.isListValid(result)) {
                            mHeadImgMedia = result.get(0);
                            requestChangeHead();
                        }
                    }

                    // Closing the album without a pick leaves the avatar and mHeadImgMedia as they
                    // were.
                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Subscription of the chain that gets the token, uploads the file and then updates the avatar.
     */
    Disposable mHeadDisposable;

    /**
     * Uses the same dispose-and-clear pattern as stopRequest, applied to the avatar chain.
     */
    private void stopRequestChangeHeadImage() {
        if (mHeadDisposable != null && !mHeadDisposable.isDisposed()) {
            mHeadDisposable.dispose();
        }
        mHeadDisposable = null;
    }

    /**
     * Created in onCreate. Every avatar upload goes through this one instance.
     */
    private UploadManager uploadManager;

    /**
     * First asks for a token, sending the file's extension. It then uploads to the path the server
     * returns and calls updateUserInfo with the resulting address. All network steps run off the
     * main thread, and the outcome is handled on the main thread.
     */
    private void requestChangeHead() {
        // Any earlier avatar chain is disposed first, so the newest pick replaces one that is
        // still running.
        stopRequestChangeHeadImage();
        // Cancelling the loading dialog disposes the chain, so a cancelled change never reaches
        // onNext.
        LoadingDialog.build(this).show("修改中", dialog -> {
            stopRequestChangeHeadImage();
        });
        //头像图片路径
        String filePath = mHeadImgMedia.getAvailablePath();
        // uploadManager.put is given a file path, so a content URI is first resolved to one
        // through PictureFileUtils.getPath. Any other path is used as it is.
        if (PictureMimeType.isContent(filePath)) {
            Uri uri = Uri.parse(filePath);
            filePath = PictureFileUtils.getPath(getActivity(), uri);
        }
        // A final copy is needed because the lambdas below capture it.
        final String imgPath = filePath;

        //获取头像上传token
        RetrofitManager.getApi(FileApi.class).getQiNiuTokenbyOne(FileUtil.getFileExtensionName(imgPath))
                .subscribeOn(Schedulers.newThread())
                .flatMap(tokenBean -> {
                    // The content type is "image/" followed by whatever getFileExtensionName
                    // returns for the path. The same extension was sent when asking for the token.
                    String mimeType = "image/" + FileUtil.getFileExtensionName(imgPath);
                    //保存头像地址
                    mHeadImgUrl = tokenBean.getResultData().getVisitUrl() + "/" + tokenBean.getResultData().getPath();
                    // The update body carries only the avatar field.
                    Map<String, String> params = new HashMap<>();
                    //头像地址
                    params.put("avatar", mHeadImgUrl);
                    //上传图片并处理上传结果
                    return Observable.<ResponseInfo>create(emitter -> uploadManager.put(imgPath, tokenBean.getResultData().getPath(), tokenBean.getResultData().getToken(), new UpCompletionHandler() {
                        // Wrapping the upload callback in Observable.create turns the upload into
                        // one step of the chain. Success emits the ResponseInfo and completes,
                        // which lets the following flatMap send the new address.
                        @Override
                        public void complete(String key, ResponseInfo rinfo, JSONObject response) {
                            // On failure the error is passed down the chain and mHeadImgUrl
                            // keeps the new address even though the cached user still holds the
                            // old avatar.
                            if (rinfo.isOK()) {
                                //上传完成
                                emitter.onNext(rinfo);
                                emitter.onComplete();
                            } else {
                                //其它错误提示
                                Helper.DialogUtil.showMsgDialog(getActivity(), "上传失败");
                                // tryOnError drops the error, rather than sending it to RxJava's
                                // global handler, if the chain was already disposed, for example
                                // after the loading dialog was cancelled.
                                emitter.tryOnError(new Exception("上传失败"));
                            }
                        }
                    }, new UploadOptions(null, mimeType, false, null, null)))
                            //提交新的头像地址
                            .flatMap(info -> RetrofitManager.getApi(UserApi.class).updateUserInfo(params)
                                    .subscribeOn(Schedulers.newThread()));
                })
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saving the handle lets the loading dialog's cancel action and onDestroy
                        // dispose the chain.
                        mHeadDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopRequestChangeHeadImage();
                        LoadingDialog.dis();
                        // The cached user gets the new address only after the server has accepted
                        // it. The image is then reloaded from the cache, and other listeners are
                        // told through the event bus.
                        CetApp.getUser_2().setAvatar(mHeadImgUrl);
                        //刷新用户头像
                        setUserHeadImg();
                        EventBus.getDefault().post(new UserDetailChangeEvent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure in any step (token, upload or update) ends here. Only the
                        // loading dialog is closed, and the avatar on screen stays as it was.
                        super.onError(e);
                        stopRequestChangeHeadImage();
                        LoadingDialog.dis();
                    }
                });
    }

    //头像图片地址
    String mHeadImgUrl;

    //修改用户昵称
    private void doChangeNick() {
        //输入昵称
        new InputDialog(this).show(CetApp.getUser_2().getNickName(), "请输入昵称", 10, result -> {
            //下一步，提交修改
            requestChangeInfo(1, result);
        });
    }

    //修改用户性别
    private void doChangeSex() {
        AlertMenuDialog dialog = new AlertMenuDialog(getActivity());
        dialog.addMenuItem(1, "男性", Color.BLACK);
        dialog.addMenuItem(2, "女性", Color.BLACK);
        dialog.setTitleVisible(false);
        dialog.setMessageVisible(false);
        dialog.show();
        // The chosen label itself is the value sent as gender, and on success it is also what is
        // cached and shown in the row.
        dialog.setMenuItemClickListener((position, item) -> {
            //下一步，提交修改性别
            if (position == 1) {
                requestChangeInfo(2, "男性");
            } else {
                requestChangeInfo(2, "女性");
            }
        });
    }

    //修改用户出生年月日
    private void doChangeBirth() {
        //默认打开日期
        Calendar default_cal = DateHelper.dateToCal("1990-01-01", "yyyy-MM-dd");
        // The picker opens on the saved birthday when there is one, and on 1990-01-01 otherwise.
        // Both are parsed with the pattern yyyy-MM-dd.
        Calendar cur_cal;
        if (!TextUtils.isEmpty(CetApp.getUser_2().getBirthday())) {
            cur_cal = DateHelper.dateToCal(CetApp.getUser_2().getBirthday(), "yyyy-MM-dd");
        } else {
            cur_cal = default_cal;
        }
        //开始日期，向前推100年
        Calendar start_cal = DateHelper.getDateCal();
        // The range runs from 100 years before today up to today, so no future date can be picked.
        // For example, today's date in year Y gives an earliest choice of the same day in year
        // Y-100.
        start_cal.add(Calendar.YEAR, -100);
        //结束日期，当前日期即可
        Calendar end_cal = DateHelper.getDateCal();
        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
            // Formatting with the same yyyy-MM-dd pattern keeps the chosen value comparable with
            // the stored birthday string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String value = sdf.format(date);
            Log.e("UserInfo", "choice BirthDay:" + value);
            // Picking the date that is already saved sends nothing. Any other date goes to
            // requestChangeInfo with flag 3.
            if (!value.equals(CetApp.getUser_2().getBirthday())) {
                //确认选择后修改生日
                requestChangeInfo(3, value);
            }
        })//年月日时分秒 的显示与否，不设置则默认全部显示
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentTextSize(18)
                .setTitleSize(16)
                .setTitleText("请选择生日")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(Color.rgb(0x59, 0x59, 0x59))
                .setSubmitColor(getColor(R.color.mian_color))
                .setCancelColor(Color.rgb(0x99, 0x99, 0x99))
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setTextColorCenter(getColor(R.color.mian_color))
                .setDate(cur_cal)
                .setRangDate(start_cal, end_cal)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                //底部弹出来
                .isDialog(true)
                .build();

        // The picker was built in dialog mode, so its dialog is restyled here: full width, at the
        // bottom, with a slide animation and a 0.3 dim. If getDialog returns null, the picker is
        // shown with its default look.
        Dialog mDialog = pvTime.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                //设置动画样式
                dialogWindow.setWindowAnimations(com.bigkoo.pickerview.R.style.picker_view_slide_anim);
                dialogWindow.setGravity(Gravity.BOTTOM);//默认位置
                dialogWindow.setDimAmount(0.3f);//设置窗口盖布局背景透明度
            }
        }
        pvTime.show();
    }

    //修改用户所属的地区
    private void doChangeCity() {

        //已经选择的省市区行政单位
        String cur_city = CetApp.getUser_2().getCity();
        //选择省市区行政单位
        new PlaceLevelDialog(this)
                .show(null, cur_city, (province, city, district) -> {
                    //下一步，提交修改
                    requestChangeInfo(4, city);
                });
    }

    //修改用户签名
    private void doSignChange() {

        //当前签名
        String cur_sign = CetApp.getUser_2().getAutograph();
        //输入签名
        new InputDialog(this)
                .show(cur_sign, "这里描述一句签名内容", 100, result -> {
                    // An empty signature is dropped and the old one stays. The nickname input has
                    // no such check.
                    if (!TextUtils.isEmpty(result)) {
                        //下一步，提交修改
                        requestChangeInfo(5, result);
                    }
                });
    }

    /**
     * Subscription of the single-field update. All five flags share it, so each new edit disposes
     * the one before it.
     */
    Disposable mChangeDisposable;

    /**
     * Uses the same dispose-and-clear pattern, applied to the field update.
     */
    private void stopRequestChangeInfo() {
        if (mChangeDisposable != null && !mChangeDisposable.isDisposed()) {
            mChangeDisposable.dispose();
        }
        mChangeDisposable = null;
    }

    /**
     * 修改用户细信息
     * flag : 变更的类型，1.昵称，2.性别，3.出生年月日，4.所属地域，5.签名
     * arg : 变更的内容
     */
    private void requestChangeInfo(int flag, String arg) {
        //取消之前的修改请求，防止多次
        stopRequestChangeInfo();
        //加载中
        LoadingDialog.build(this).show("修改中", dialog -> {
            // Cancelling the loading dialog disposes the update, so neither the cached user nor
            // the row changes.
            stopRequestChangeInfo();
        });
        Map<String, String> params = new HashMap<>();
        // One key is put for each flag from 1 to 5, and an unknown flag sends an empty map. For
        // example, flag 4 puts only "city", mapped to the value getSaleString returns for arg.
        // Gender is the only value sent without getSaleString.
        if (flag == 1) {
            //昵称
            params.put("nickName", Helper.StrUtil.getSaleString(arg));
        } else if (flag == 2) {
            //性别
            params.put("gender", arg);
        } else if (flag == 3) {
            params.put("birthday", Helper.StrUtil.getSaleString(arg));
        } else if (flag == 4) {
            params.put("city", Helper.StrUtil.getSaleString(arg));
        } else if (flag == 5) {
            params.put("autograph", Helper.StrUtil.getSaleString(arg));
        }
        //请求
        RetrofitManager.getApi(UserApi.class).updateUserInfo(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saving the handle lets stopRequestChangeInfo, the loading dialog's
                        // cancel action and onDestroy cancel the update.
                        mChangeDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        //关闭进度框
                        stopRequestChangeInfo();
                        LoadingDialog.dis();
                        //当前终端数据，在成功接口后，进行修改
                        if (flag == 1) {
                            //昵称
                            CetApp.getUser_2().setNickName(arg);
                            // Each branch writes arg into the cached user and then reads it back
                            // from the cache for the row, so the row shows what setUserData would
                            // show.
                            mNickTv.setText(Helper.StrUtil.getSaleString(CetApp.getUser_2().getNickName()));
                        } else if (flag == 2) {
                            //性别
                            CetApp.getUser_2().setGender(arg);
                            mSexTv.setText(Helper.StrUtil.getSaleString(CetApp.getUser_2().getGender()));
                        } else if (flag == 3) {
                            //生日
                            CetApp.getUser_2().setBirthday(arg);
                            birthdayTv.setText(Helper.StrUtil.getSaleString(CetApp.getUser_2().getBirthday()));
                        } else if (flag == 4) {
                            //地址
                            CetApp.getUser_2().setCity(arg);
                            mCityTv.setText(Helper.StrUtil.getSaleString(CetApp.getUser_2().getCity()));
                        } else if (flag == 5) {
                            //签名
                            CetApp.getUser_2().setAutograph(arg);
                            mSignTv.setText(Helper.StrUtil.getSaleString(CetApp.getUser_2().getAutograph()));
                        }
                        //发送用户个人详情变化消息
                        EventBus.getDefault().post(new UserDetailChangeEvent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the cached user and the rows keep their old values. Only the
                        // progress dialog is closed.
                        super.onError(e);
                        //关闭进度框
                        stopRequestChangeInfo();
                        LoadingDialog.dis();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the update, avatar and load chains, so their observers stop receiving results
        // once the screen is destroyed.
        stopRequestChangeInfo();
        stopRequestChangeHeadImage();
        stopRequest();

    }
}
