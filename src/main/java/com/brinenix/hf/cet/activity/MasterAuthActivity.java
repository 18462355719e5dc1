/*
 * Android screen where a user applies for teacher certification, entering a name, an introduction
 * and a mobile number and choosing one cover photo plus qualification photos. On create it builds
 * the form, asks the server for the current certification status, and offers WeChat binding when
 * no stored openid and no stored account flag are found. Status 0 or 1 shows a result panel; any
 * other status leaves the form open. Photo choices live in mCoverImage and mDocImageList, which
 * the cover view and DocsAdapter redraw from. Submitting validates the fields, uploads every photo
 * to collect URLs, then posts the form; mDisposable and mCommitDisposable track the two network
 * chains and are disposed on destroy.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.UploadFileHelper;
import com.brinenix.hf.cet.helper.picture.GlideEngine;
import com.brinenix.hf.cet.helper.picture.PictureStyle;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.MAccount;
import com.brinenix.hf.cet.model.auth.AuthStatus;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.AuthApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.AuthJson;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.brinenix.hf.cet.view.ClearEditText;
import com.brinenix.hf.cet.view.StatusView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.online.ysej.wxapi.social.WxLoginCallback;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.online.ysej.wxapi.social.model.WxUserInfo;
import com.orhanobut.hawk.Hawk;
import com.qiniu.android.utils.StringUtils;
import com.tencent.smtt.sdk.ui.dialog.widget.RoundImageView;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * 名师认证
 */

public class MasterAuthActivity extends BaseActivity {

    
    private static final String TAG = "TeachingAuth";
    /**
     * Cached flag from Hawk that says an account already exists; onCreate and submit both use it,
     * with the openid, to decide whether WeChat binding must come first.
     */
    private boolean hashAccount;

    /**
     * Factory for the Intent that opens this screen; it carries no extras, so the screen needs
     * nothing from its caller.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, MasterAuthActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFAFAFA"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below must be bound before request() and setDocsImages() run, since both write
        // to them straight away.
        setContentView(R.layout.activity_auth_master);
        //name
        mNameEt = (ClearEditText) findViewById(R.id.name_et);
        //简介
        mIntroductionEt = (ClearEditText) findViewById(R.id.jj_et);
        //手机
        mMobileEt = (ClearEditText) findViewById(R.id.mobile_et);

        //名师精修照片
        mCoverImageIv = (RoundImageView) findViewById(R.id.pic_image);
        // Tapping the cover photo opens the single-image picker, which fills mCoverImage.
        mCoverImageIv.setOnClickListener(v -> {
            //Select Image
            selectedCovertPic();
        });
        // The close icon drops the chosen cover; setCovertImage() shows it only while a valid
        // image is selected.
        mCoverCloseIv = (ImageView) findViewById(R.id.pic_image_close);
        mCoverCloseIv.setOnClickListener(v -> {
            //清除当前选中的图片
            clearCoverPic();
        });
        //资质照片
        FlexboxLayoutManager manager = new FlexboxLayoutManager(this);
        //主轴为水平方向，起点在左端
        manager.setFlexDirection(FlexDirection.ROW);
        //按正常方向换行
        manager.setFlexWrap(FlexWrap.WRAP);
        //排列方式
        manager.setJustifyContent(JustifyContent.FLEX_START);
        // The qualification grid uses the flexbox manager set up above, so tiles fill a row left
        // to right and then wrap.
        mDicRv = (RecyclerView) findViewById(R.id.doc_rv);
        mDicRv.setLayoutManager(manager);
        // Nested scrolling is turned off so the grid scrolls with the enclosing page instead of on
        // its own.
        mDicRv.setNestedScrollingEnabled(false);
        mDocsAdapter = new DocsAdapter();
        mDicRv.setAdapter(mDocsAdapter);
        // Draws the empty grid first, which is a single camera tile because mDocImageList starts
        // empty.
        setDocsImages();
        //显示提交结果
        mResultLayout = (ConstraintLayout) findViewById(R.id.result_layout);
        mCommitStatusTv = (TextView) findViewById(R.id.commit_status);
        mCommitStatusDescTv = (TextView) findViewById(R.id.commit_status_desc);
        //返回
        findViewById(R.id.back).setOnClickListener(v -> {
            HomeActivity.backHomeToTab(this, 3);
        });
        //页面状态控制
        mStatusView = (StatusView) findViewById(R.id.status_view);
        //提交
        findViewById(R.id.commit).setOnClickListener(v -> {
            //提交
            doCommit();
        });
        //请求认证状态
        request();
        
        //是否已有账号
        hashAccount = Hawk.get("hashAccount", false);
        
        // The openid is read from Hawk; together with hashAccount it decides whether the bind
        // prompt appears.
        String openid = Hawk.get("openid");
        //没有绑定微信，也没有账号时弹出绑定对话框
        if (StringUtils.isNullOrEmpty(openid) && !hashAccount) {
            // The prompt appears only when both the openid is null or empty and hashAccount is
            // false; having either one skips it.
            showWxLoginDialog();
        }
    }

    /**
     * Shows the bind prompt; pressing its button runs wxLogin() and sends the returned profile to
     * the bindWX endpoint, then parses the reply into an MAccount.
     */
    private void showWxLoginDialog(){
        
        Helper.DialogUtil.showMsgDialog(getActivity(), "绑定微信\n" +
                        "申请名师需先绑定微信便于后续分佣",
                "去绑定", new MsgDialog.BtnClickCallBack() {
                    @Override
                    public void ok() {
                        // Login starts on the main thread because the SDK needs the activity; the
                        // bind request is moved to a new thread, and the result comes back on the
                        // main thread.
                        wxLogin()
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(Schedulers.newThread())
                                .flatMap(info-> {
                                    // Each profile field is passed through getSaleString before it
                                    // goes into the bind request's parameter map.
                                    Map<String,String> param = new HashMap<>();
                                    param.put("avatar", Helper.StrUtil.getSaleString(info.getHeadimgurl()));
                                    param.put("nickname", Helper.StrUtil.getSaleString(info.getNickname()));
                                    param.put("openid", Helper.StrUtil.getSaleString(info.getOpenid()));
                                    param.put("unionid", Helper.StrUtil.getSaleString(info.getUnionid()));

                                    return RetrofitManager.getApi(UserApi.class).bindWX(param);
                                }).map(MResponse::getRawData)
                                .map(UserJson::parserUser)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ObserverAdapter<MAccount>(getActivity()) {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(MAccount account) {
                                        // The outcome is only logged; hashAccount is not updated
                                        // here, so the field keeps the value read in onCreate.
                                        LoadingDialog.dis();
                                        if (account.isHasAccount()){
                                            Log.e(TAG,"Has Account");
                                        }else{
                                            Log.e(TAG,"NO Account");
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        LoadingDialog.dis();
                                    }
                                });
                    }
                });
    }
    
    /**
     * Turns the callback-based WeChat login into an Observable that emits one WxUserInfo and then
     * completes, or fails with an error.
     */
    private Observable<WxUserInfo> wxLogin(){
        return Observable.create(new ObservableOnSubscribe<WxUserInfo>() {
            @Override
            public void subscribe(ObservableEmitter<WxUserInfo> emitter) throws Exception {

                // Login starts only when the Observable is subscribed, so each subscription opens
                // a new login attempt.
                WxSocialHelper.getInstance().login(getActivity(), new WxLoginCallback() {
                    @Override
                    public void success(WxUserInfo userInfo) {
                        emitter.onNext(userInfo);
                        emitter.onComplete();
                    }

                    @Override
                    public void fail(int type) {
                        // Failure codes -100 and -200 each get their own message and any other
                        // code gets a general one; every branch signals onError so the bind chain
                        // stops.
                        if (type == -100) {
                            Toast.makeText(getActivity(),"请检查是否安装微信客户端",Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        } else if (type == -200) {
                            Toast.makeText(getActivity(),"用户取消授权登录",Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        } else {
                            Toast.makeText(getActivity(),"登录失败",Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        }
                        // A failed login also finishes this activity, so the user leaves the
                        // screen after the message.
                        finish();
                    }
                });
            }
        });
    }
    
    //执行请求
    Disposable mDisposable;
    /**
     * Both chains are disposed here so that no callback updates views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止所有请求
        stopRequest();
        stopCommit();
    }
    //停止请求
    private void stopRequest() {
        // Disposes only a live subscription, then clears the field, so calling this twice or with
        // nothing running does no harm.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }
    //请求认证状态
    StatusView mStatusView;
    /**
     * Loads the certification status; the status view shows loading until a result or a failure
     * arrives.
     */
    private void request() {
        //停止请求
        stopRequest();
        //显示加载
        mStatusView.showLoading();
        //发起请求
        RetrofitManager.getApi(AuthApi.class)
                .getTeachingAuthStatus()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(AuthJson::parserAuthStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<AuthStatus>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is kept so a new request() call or onDestroy can cancel
                        // this one.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(AuthStatus authStatus) {
                        //停止请求
                        stopRequest();
                        //隐藏加载
                        mStatusView.dis();
                        // Status 0 means submitted and status 1 means passed; both cover the form
                        // with the result panel. For example, 1 sets the text to "认证已通过".
                        if (authStatus.getStatus() == 0
                                || authStatus.getStatus() == 1) {
                            //认证中或成功
                            mResultLayout.setVisibility(View.VISIBLE);
                            if (authStatus.getStatus() == 0) {
                                mCommitStatusTv.setText("认证已提交");
                                mCommitStatusDescTv.setText("");
                            } else {
                                mCommitStatusTv.setText("认证已通过");
                                mCommitStatusDescTv.setText("");
                            }
                        } else {
                            //未认证或失败
                            mResultLayout.setVisibility(View.GONE);
                            // Any other status leaves the form usable and redraws the cover slot
                            // from whatever is already selected.
                            setCovertImage();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        //停止请求
                        stopRequest();
                        //显示加载失败
                        mStatusView.showFail("加载失败", v -> {
                            // The failure view's retry button calls request() again, which first
                            // disposes whatever chain is left.
                            request();
                        });
                    }
                });
    }

    //name
    ClearEditText mNameEt;
    //介绍
    ClearEditText mIntroductionEt;
    //手机
    ClearEditText mMobileEt;
    //cover image
    RoundImageView mCoverImageIv;
    ImageView mCoverCloseIv;
    /**
     * The cover photo the user picked, or null when none is chosen; doCommit requires it to be
     * non-null and of an image type.
     */
    LocalMedia mCoverImage;
    /**
     * Shows the cover only if an item exists, has an image MIME type and has a non-empty path;
     * otherwise it resets to the camera icon and hides the close button.
     */
    private void setCovertImage() {
        //cover image
        if (mCoverImage != null && PictureMimeType.isHasImage(mCoverImage.getMimeType())
                && !TextUtils.isEmpty(mCoverImage.getAvailablePath())) {
            //有选择过 且是图片
            String path = mCoverImage.getAvailablePath();
            // Content-scheme paths are passed to Glide as a Uri and file paths as plain strings,
            // so both kinds load.
            Object coverImage = PictureMimeType.isContent(path) ? Uri.parse(path) : path;
            mCoverCloseIv.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(coverImage)
                    .placeholder(R.drawable.icon_camera)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mCoverImageIv);
        } else {
            mCoverImageIv.setImageResource(R.drawable.icon_camera);
            mCoverCloseIv.setVisibility(View.GONE);
        }
    }
    /**
     * Clearing the field and redrawing goes through the same check, which brings back the camera
     * placeholder.
     */
    private void clearCoverPic() {
        mCoverImage = null;
        setCovertImage();
    }
    /**
     * Opens a single-select image picker seeded with the current cover, so it shows as already
     * selected.
     */
    private void selectedCovertPic() {
        closeKeyboard();
        // When no cover is set the picker gets an empty list, and nothing starts out selected.
        List<LocalMedia> selectedList = new ArrayList<>();
        if (mCoverImage != null) {
            selectedList.add(mCoverImage);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setPermissionDescriptionListener(new OnPermissionDescriptionListener() {
                    @Override
                    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
                        // Checks whether the request includes the camera permission, which selects
                        // the camera explanation dialog over the storage one.
                        Boolean needshowcamretip = Arrays.stream(permissionArray).anyMatch(s -> s.equals("android.permission.CAMERA"));
                        // Each request takes a new token. Example: if the token becomes 4 and
                        // onDismiss raises it to 5 within the 500 ms delay, the pending dialog
                        // sees 5 ≠ 4 and is not shown.
                        final int token = ++mPermissionDescToken;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The explanation is shown after a 500 ms wait on a background
                                    // thread, and the UI work is handed back to the main thread.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                // If the fragment is no longer attached by then, there is no
                                // activity to show the dialog on, so nothing is shown.
                                FragmentActivity activity = fragment.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    // It is also skipped when the activity is finishing, to avoid
                                    // opening a dialog on a window that is closing.
                                    if (token != mPermissionDescToken || activity.isFinishing()) {
                                        return;
                                    }
                                    if (needshowcamretip) {
                                        dialog = PermissionChecker.showCameraPermissionDialog2(activity);
                                    } else {
                                        dialog = PermissionChecker.showStorePermissionDialog(activity);
                                    }

                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onDismiss(Fragment fragment) {
                        // The token is raised on the main thread, the same thread that reads it,
                        // so a delayed show already queued sees the change.
                        fragment.getActivity().runOnUiThread(() -> {
                            mPermissionDescToken++;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setMaxSelectNum(1)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Compression runs through Luban; on success the picker gets the compressed
                    // file's absolute path, and on error it gets null.
                    Luban.with(MasterAuthActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String s, File file) {
                                    // A null callback is allowed, in which case the compression
                                    // result is dropped.
                                    if (call != null) {
                                        call.onCallback(s, file.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String s, Throwable throwable) {
                                    if (call != null) {
                                        call.onCallback(s, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, newPath, onCallbackListener) -> {
                    // Copies the chosen file into the app sandbox via SandboxTransformUtils and
                    // returns the new path to the picker.
                    if (onCallbackListener != null) {
                        onCallbackListener.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, newPath));
                    }
                })
                .setSelectedData(selectedList)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only a non-empty result replaces the cover, and only its first item is
                        // used, which matches single-select mode.
                        if (Helper.SetUtil.isListValid(result)) {
                            mCoverImage = result.get(0);
                            //set cover image
                            setCovertImage();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    //资质照片
    RecyclerView mDicRv;
    /**
     * Adapter for the qualification grid; its data is rebuilt by setDocsImages() every time
     * mDocImageList changes.
     */
    DocsAdapter mDocsAdapter;
    /**
     * Chosen qualification photos in display order; the picker callback swaps in a new list, and
     * the close button removes items by index.
     */
    List<LocalMedia> mDocImageList = new ArrayList<>();
    /**
     * Binds each grid tile; an item whose MIME type is "camera" is the add tile, and any other
     * item is a picked photo.
     */
    private class DocsAdapter extends BaseQuickAdapter<LocalMedia, XBaseViewHolder> {

        public DocsAdapter() {
            super(R.layout.item_auth_pic);
        }

        @Override
        protected void convert(XBaseViewHolder helper, LocalMedia item) {
            //图片
            if ("camera".equalsIgnoreCase(item.getMimeType())) {
                // The add tile shows the camera icon and hides its close button, so it cannot be
                // removed.
                helper.setImageResource(R.id.image_view, R.drawable.icon_camera);
                helper.setGone(R.id.image_close, true);
            } else {
                // Photos load through Glide the same way as the cover, using a Uri for content
                // paths and a string otherwise.
                String path = item.getAvailablePath();
                Object url = PictureMimeType.isContent(path) ? Uri.parse(path) : path;
                Glide.with(getActivity())
                        .load(url)
                        .placeholder(R.drawable.image_holder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into((ImageView) helper.getView(R.id.image_view));
                helper.setGone(R.id.image_close, false);
            }
            //关闭
            helper.getView(R.id.image_close).setOnClickListener(v -> {
                closeKeyboard();
                // The tile's position maps straight to mDocImageList, because setDocsImages() puts
                // the photos first and the add tile last.
                int position = helper.getBindingAdapterPosition1();
                // The size check skips positions past the photos. Example: with 3 photos the add
                // tile sits at 3, and 3 > 3 is false.
                if (mDocImageList.size() > position) {
                    mDocImageList.remove(position);
                    setDocsImages();
                }
            });
            //点击
            helper.itemView().setOnClickListener(v -> {
                selectedDocPics();
            });
        }
    }
    /**
     * Rebuilds the grid data as a copy of mDocImageList plus a trailing add tile, then hands it to
     * the adapter.
     */
    private void setDocsImages() {
        List<LocalMedia> data = new ArrayList<>();
        if (Helper.SetUtil.isListValid(mDocImageList)) {
            data.addAll(mDocImageList);
        }
        //最多9张
        if (data.size() < 9) {
            // The add tile is added only while there are fewer than 9 photos. For example, 3
            // photos give 4 tiles and 9 photos give 9 tiles.
            LocalMedia media = new LocalMedia();
            media.setMimeType("camera");
            data.add(media);
        }
        // The adapter gets a fresh list each time, so changing mDocImageList later does not touch
        // the data it shows.
        mDocsAdapter.setNewInstance(data);
    }
    /**
     * Holds the permission explanation dialog now on screen; both pickers write it and onDismiss
     * closes it.
     */
    AlertDialog dialog;
    /**
     * Identifies the latest permission explanation request; a dismiss advances it so a delayed
     * dialog from an earlier request is not shown.
     */
    int mPermissionDescToken;
    /**
     * Opens a multi-select picker seeded with every current qualification photo, so the returned
     * list replaces the old one as a whole.
     */
    private void selectedDocPics() {
        closeKeyboard();
        List<LocalMedia> selectedList = new ArrayList<>();
        // mDocImageList starts as an empty list; this check covers the case where it is null.
        if (mDocImageList != null) {
            selectedList.addAll(mDocImageList);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setPermissionDescriptionListener(new OnPermissionDescriptionListener() {
                    @Override
                    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
                        // Uses the same delayed, token-guarded explanation dialog as the cover
                        // picker and shares its token and dialog fields.
                        Boolean needshowcamretip = Arrays.stream(permissionArray).anyMatch(s -> s.equals("android.permission.CAMERA"));
                        final int token = ++mPermissionDescToken;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                FragmentActivity activity = fragment.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    if (token != mPermissionDescToken || activity.isFinishing()) {
                                        return;
                                    }
                                    if (needshowcamretip) {
                                        dialog = PermissionChecker.showCameraPermissionDialog2(activity);
                                    } else {
                                        dialog = PermissionChecker.showStorePermissionDialog(activity);
                                    }

                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onDismiss(Fragment fragment) {
                        // Raising the token cancels any explanation still waiting, and a dialog
                        // already shown is dismissed.
                        fragment.getActivity().runOnUiThread(() -> {
                            mPermissionDescToken++;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setMaxSelectNum(1)
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setMaxSelectNum(9)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Same Luban compression and sandbox copy as the cover picker, so uploaded
                    // files come from the paths these callbacks return.
                    Luban.with(MasterAuthActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String s, File file) {
                                    if (call != null) {
                                        call.onCallback(s, file.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String s, Throwable throwable) {
                                    if (call != null) {
                                        call.onCallback(s, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine((context, srcPath, newPath, onCallbackListener) -> {
                    if (onCallbackListener != null) {
                        onCallbackListener.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, newPath));
                    }
                })
                .setSelectedData(selectedList)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // An empty or cancelled result keeps the earlier selection; a non-empty
                        // one becomes the new list and redraws the grid.
                        if (Helper.SetUtil.isListValid(result)) {
                            mDocImageList = result;
                            setDocsImages();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    //结果
    ConstraintLayout mResultLayout;
    TextView mCommitStatusTv;
    TextView mCommitStatusDescTv;

    //提交
    Disposable mCommitDisposable;
    /**
     * Disposes the upload or submit chain now running and clears the field, the same pattern as
     * stopRequest().
     */
    private void stopCommit() {
        if (mCommitDisposable != null && !mCommitDisposable.isDisposed()) {
            mCommitDisposable.dispose();
        }
        mCommitDisposable = null;
    }
    /**
     * Checks name, mobile, cover and at least one qualification photo, in that order, stopping
     * with a toast at the first one missing; it then uploads the photos and calls submit.
     */
    private void doCommit() {
        // Any earlier commit still running is cancelled first, so two submissions never overlap.
        stopCommit();
        //Check Name
        String name = Helper.StrUtil.trim(mNameEt.getText().toString());
        // The name is trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入名师姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        //Check Mobile
        String mobile = Helper.StrUtil.getSaleString(mMobileEt.getText().toString());
        // The mobile number is passed through getSaleString without being trimmed, and its format
        // is not checked here.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请输入联系手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        //Cover Image
        if (mCoverImage == null || !PictureMimeType.isHasImage(mCoverImage.getMimeType())) {
            //未设置
            Toast.makeText(this, "请选择名师相片", Toast.LENGTH_SHORT).show();
            return;
        }
        //Docs
        if (!Helper.SetUtil.isListValid(mDocImageList)) {
            //未设置
            Toast.makeText(this, "请选择资质照片", Toast.LENGTH_SHORT).show();
            return;
        }
        //jj
        String jj = Helper.StrUtil.trim(mIntroductionEt.getText().toString());

        //显示提交动画
        LoadingDialog.build(this).show("提交中", dialog -> {
            //停止提交
            stopCommit();
        });
        //先依次上传图片
        List<String> urlList = new ArrayList<>();
        // Upload order is the cover first and then each qualification photo, which is why submit
        // reads the cover from index 0.
        List<LocalMedia> mediaList = new ArrayList<>();
        // mCoverImage is non-null here because the check above returns early when it is missing.
        mediaList.add(mCoverImage);
        mediaList.addAll(mDocImageList);
        Log.e(TAG, "imageList:" + mediaList.size());
        // Turns each photo into a File on a new thread and uploads it through UploadFileHelper,
        // collecting each non-empty URL on the main thread.
        Observable.fromIterable(mediaList)
                .subscribeOn(Schedulers.newThread())
                .map(media -> {
                    //判断是否需要特殊处理
                    String uri = media.getAvailablePath();
                    // Content-scheme paths are turned into file-system paths before a File is made
                    // from them.
                    if (PictureMimeType.isContent(uri)) {
                        //需要特殊处理 是Uri类型
                        uri = PictureFileUtils.getPath(getActivity(), Uri.parse(uri));
                    }
                    return new File(uri);
                })
                .flatMap(UploadFileHelper::uploadFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the subscription lets the loading dialog's cancel action and
                        // onDestroy stop the uploads.
                        mCommitDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        Log.e(TAG, "onNext imageUrl:" + s);
                        // Empty URLs are not added, so a failed upload shows up as a size mismatch
                        // in onComplete.
                        if (!TextUtils.isEmpty(s)) {
                            //添加到URL列表
                            urlList.add(s);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.e(TAG, "onError");
                        LoadingDialog.dis();
                        stopCommit();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        Log.e(TAG, "onComplete imageUrlList:" + urlList.size());
                        // Every photo needs a URL. Example: one cover and 3 photos make 4 items;
                        // if one returns an empty string, 3 ≠ 4 and the user sees "上传失败".
                        if (urlList.size() == mediaList.size()) {
                            //上传OK
                            Log.e(TAG, "成功");
                            stopCommit();
                            //提交数据
                            submit(name, jj, mobile, urlList);
                        } else {
                            // On a mismatch the chain is stopped and the loading dialog closed,
                            // and submit is not called.
                            stopCommit();
                            LoadingDialog.dis();
                            Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Builds the form from the collected URLs, with index 0 as the cover and the rest as pictures,
     * then posts it if account binding allows.
     */
    private void submit(String name, String jj, String mobile, List<String> urlList) {
        //上传数据
        Map<String, String> params = new HashMap<>();
        //cover
        String url = urlList.get(0);
        // urlList is not empty here, since doCommit calls this only when its size equals the
        // number of photos, which includes the cover.
        params.put("cover", Helper.StrUtil.getSaleString(url));
        //name
        params.put("name", Helper.StrUtil.getSaleString(name));
        //jj
        params.put("introduction", Helper.StrUtil.getSaleString(jj));
        //mobile
        params.put("mobile", Helper.StrUtil.getSaleString(mobile));
        //pictures
        int size = urlList.size();
        // Starts empty so the first URL gets no leading comma. For example, [c, a, b] gives "a,b"
        // and c goes into cover.
        String urls = "";
        for (int i = 1; i < size; i++) {
            if (!TextUtils.isEmpty(urls)) {
                urls += ",";
            }
            urls += urlList.get(i);
        }
        // Unlike the other fields, the joined string goes in without getSaleString.
        params.put("pictures", urls);
        
        // Binding state is checked again after upload, so a user who skipped binding at startup is
        // stopped here.
        String openid = Hawk.get("openid");

        // With no account and no openid, the loading dialog is closed and the bind prompt is
        // shown; the uploaded URLs are dropped, and the next commit uploads again.
        if (!hashAccount && StringUtils.isNullOrEmpty(openid)) {
            //没有账号，也没有绑定微信，弹出对话框
            LoadingDialog.dis();
            showWxLoginDialog();
            return;
        }
        
        //提交
        RetrofitManager.getApi(AuthApi.class)
                .submitTeachingAuth(params)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Replaces the upload subscription, which is already disposed, so cancel
                        // and onDestroy now stop the submit request.
                        mCommitDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // On success the result panel covers the form and shows "认证已提交"; the
                        // status description text is not changed.
                        stopCommit();
                        LoadingDialog.dis();
                        mResultLayout.setVisibility(View.VISIBLE);
                        mCommitStatusTv.setText("认证已提交");
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopCommit();
                        LoadingDialog.dis();
                    }
                });
    }
    /**
     * Hides the soft keyboard before a picker opens or a tile is removed, so it does not stay over
     * the next screen.
     */
    public void closeKeyboard() {
        Helper.System.hideKeyBoard(this, getWindow());
    }
    
    
}
