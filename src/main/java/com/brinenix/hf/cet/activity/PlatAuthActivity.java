/*
 * Runs the organisation authentication screen. On open it fetches the current authentication
 * status: if a request is already submitted or approved, a result panel is shown; otherwise the
 * user fills in the form. The form takes text fields, an area picked from a three-level dialog,
 * and one image picked, compressed and copied to the sandbox through PictureSelector. On submit,
 * every required field is checked in a fixed order. The image is then uploaded, and its returned
 * URL is added to the request map before the form is submitted. The status request and the submit
 * chain each keep their own Disposable, and both are cancelled on destroy; mDocuImage and the
 * three area strings hold the form state between calls.
 */
package com.brinenix.hf.cet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.dialog.PlaceLevelDialog;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.UploadFileHelper;
import com.brinenix.hf.cet.helper.picture.GlideEngine;
import com.brinenix.hf.cet.helper.picture.PictureStyle;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.auth.AuthStatus;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.AuthApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.AuthJson;
import com.brinenix.hf.cet.view.ClearEditText;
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
import com.tencent.smtt.sdk.ui.dialog.widget.RoundImageView;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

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
 * Implements View.OnClickListener so that a single onClick sends every registered tap to its
 * handler by view id.
 */
public class PlatAuthActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Builds an explicit intent with no extras, since this screen reads none.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, PlatAuthActivity.class);
    }

    /**
     * Overrides the BaseActivity status bar hook with StatusBarHelper's colour mode and a
     * near-white colour.
     */
    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFAFAFA"), 112, true);
    }


    /**
     * All view fields are bound in onCreate. Each *LenTv field shows the current length of its
     * edit text against a limit.
     */
    TextView mPlatLenTv;
    ClearEditText mPlatNameEt;
    TextView mSaleLenTv;
    ClearEditText mSaleEt;
    TextView mIntroductionLenTv;
    ClearEditText mIntroductionEt;
    TextView mContactNameLenTv;
    ClearEditText mContactNameEt;
    ClearEditText mContactMobileEt;
    TextView mProvinceTv;
    TextView mCityTv;
    TextView mDistTv;
    TextView mAddressLenTv;
    ClearEditText mAddressEt;
    RoundImageView mPicIv;
    ImageView mPicCloseIv;
    TextView mCommitStatusTv;
    TextView mCommitStatusDescTv;

    StatusView mStatusView;
    ConstraintLayout mResultLayout;

    /**
     * Binding comes first, then the watchers and click listeners. setAreaData must run after the
     * three area TextViews are found, and request then starts loading the status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_plat);
        mPlatLenTv = findViewById(R.id.plat_count);
        mPlatNameEt = findViewById(R.id.plat_et);
        mPlatNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Rebuilds the counter from the full text after each edit. For example, typing "abc"
            // shows "3/30". The limit is only displayed here; nothing in this watcher truncates
            // input.
            @Override
            public void afterTextChanged(Editable s) {
                mPlatLenTv.setText(String.format("%s/30", mPlatNameEt.getText().toString().length()));
            }
        });
        mSaleLenTv = findViewById(R.id.sale_count);
        mSaleEt = findViewById(R.id.sale_et);
        mSaleEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same counter pattern, with a displayed limit of 100.
                mSaleLenTv.setText(String.format("%s/100", mSaleEt.getText().toString().length()));
            }
        });
        mIntroductionLenTv = findViewById(R.id.jj_count);
        mIntroductionEt = findViewById(R.id.jj_et);
        mIntroductionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same counter pattern for the introduction, with a displayed limit of 100.
                mIntroductionLenTv.setText(String.format("%s/100", mIntroductionEt.getText().toString().length()));
            }
        });
        mContactNameLenTv = findViewById(R.id.contact_name_count);
        mContactNameEt = findViewById(R.id.contact_name_et);
        mContactNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same counter pattern for the contact name, with a displayed limit of 20.
                mContactNameLenTv.setText(String.format("%s/20", mContactNameEt.getText().toString().length()));
            }
        });
        // The mobile field has no length counter.
        mContactMobileEt = findViewById(R.id.mobile_et);
        mProvinceTv = findViewById(R.id.province);
        mCityTv = findViewById(R.id.city);
        mDistTv = findViewById(R.id.dist);
        mAddressLenTv = findViewById(R.id.address_count);
        mAddressEt = findViewById(R.id.address_et);
        mAddressEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same counter pattern for the detailed address, with a displayed limit of 100.
                mAddressLenTv.setText(String.format("%s/100", mAddressEt.getText().toString().length()));
            }
        });
        mPicIv = findViewById(R.id.pic_image);
        mPicCloseIv = findViewById(R.id.pic_image_close);
        mResultLayout = findViewById(R.id.result_layout);
        mCommitStatusTv = findViewById(R.id.commit_status);
        mCommitStatusDescTv = findViewById(R.id.commit_status_desc);
        mStatusView = findViewById(R.id.status_view);
        // These five views share onClick, which dispatches on the view id.
        mPicIv.setOnClickListener(this);
        mPicCloseIv.setOnClickListener(this);
        findViewById(R.id.area_layout).setOnClickListener(this);
        findViewById(R.id.commit).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Fills the area labels with the default province, city and district before the user opens
        // the dialog.
        setAreaData();

        request();
    }

    /**
     * Subscription of the status request. onSubscribe sets it and stopRequest clears it.
     */
    Disposable mDisposable;

    /**
     * Can be called any number of times. A null or already disposed subscription is skipped, and
     * the field always ends up null.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    /**
     * Cancels any earlier status request and shows loading. It then fetches on a new thread, takes
     * the raw data, parses it into an AuthStatus, and delivers the result on the main thread.
     */
    private void request() {
        stopRequest();

        mStatusView.showLoading();
        RetrofitManager.getApi(AuthApi.class)
                .getPlatAuthStatus()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(AuthJson::parserAuthStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<AuthStatus>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(AuthStatus authStatus) {
                        // Clears the finished subscription before touching views, so a later
                        // request starts from a null field.
                        stopRequest();
                        mStatusView.dis();
                        // Any status other than 0 or 1 hides the result panel and leaves the form
                        // usable. setDocuImage then refreshes the picture slot from mDocuImage.
                        if (authStatus.getStatus() == 0 || authStatus.getStatus() == 1) {
                            //0已提交 1已通过
                            mResultLayout.setVisibility(View.VISIBLE);
                            if (authStatus.getStatus() == 0) {
                                mCommitStatusTv.setText("认证已提交");
                                mCommitStatusDescTv.setText("");
                            } else {
                                mCommitStatusTv.setText("认证已通过");
                                mCommitStatusDescTv.setText("");
                            }
                        } else {
                            mResultLayout.setVisibility(View.GONE);
                            setDocuImage();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view's retry callback calls request again, and request
                        // cancels any leftover subscription first.
                        mStatusView.showFail("加载失败", v -> request());
                    }
                });
    }

    /**
     * The single picked image, or null when none is picked. It is passed back to the picker as the
     * preselection and checked in doCommit.
     */
    LocalMedia mDocuImage;

    /**
     * Shows the image only when it has an image MIME type and a non-empty path. Otherwise it falls
     * back to the camera icon and hides the close button.
     */
    private void setDocuImage() {
        if (mDocuImage != null && PictureMimeType.isHasImage(mDocuImage.getMimeType()) && !TextUtils.isEmpty(mDocuImage.getAvailablePath())) {
            String path = mDocuImage.getAvailablePath();
            Object obj;
            if (PictureMimeType.isContent(path)) {
                obj = Uri.parse(path);
            } else {
                obj = path;
            }
            mPicCloseIv.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(obj)
                    .placeholder(R.drawable.icon_camera)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mPicIv);
        } else {
            mPicIv.setImageResource(R.drawable.icon_camera);
            mPicCloseIv.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the picked image and resets the slot to the camera icon.
     */
    private void clearDocuImage() {
        mDocuImage = null;
        setDocuImage();
    }

    /**
     * Hides the keyboard, then opens the gallery for images only. The current image is passed as
     * preselected, so reopening shows it checked.
     */
    private void selectedDocuPic() {
        closeKeyboard();
        List<LocalMedia> selected = new ArrayList<>();
        if (mDocuImage != null) {
            selected.add(mDocuImage);
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setPermissionDescriptionListener(new OnPermissionDescriptionListener() {
                    @Override
                    public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
                        // Picks which explanation dialog to show: the camera one if CAMERA is
                        // among the requested permissions, otherwise the storage one.
                        Boolean needshowcamretip = false;
                        if (Arrays.stream(permissionArray).anyMatch(s -> s.equals(Manifest.permission.CAMERA))) {
                            needshowcamretip = true;
                        }
                        Boolean finalNeedshowcamretip = needshowcamretip;
                        // The explanation dialog is shown 500 ms later from a background thread
                        // and then posted back to the UI thread. If the picker is dismissed before
                        // that, the token no longer matches and no dialog is created.
                        final int token = ++mPermissionDescToken;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                // fragment.getActivity() can return null if the picker fragment
                                // has been detached by the time the delay ends; nothing is shown then.
                                FragmentActivity activity = fragment.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    // This check and the increment in onDismiss both run on the UI
                                    // thread, so they never interleave. A dismiss that ran first
                                    // makes the tokens differ, and the dialog is skipped.
                                    if (token != mPermissionDescToken || activity.isFinishing()) {
                                        return;
                                    }
                                    if (finalNeedshowcamretip) {
                                        // The dialog is kept in the field so that onDismiss can
                                        // close it.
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
                        // Advancing the token cancels any delayed dialog still pending, and an
                        // already shown one is dismissed here.
                        fragment.getActivity().runOnUiThread(() -> {
                            mPermissionDescToken++;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setSelectorUIStyle(PictureStyle.getPicturePickerStyle(this))
                .setSelectionMode(1)
                .setMaxSelectNum(1)
                .setMaxSelectNum(1)
                .isDisplayTimeAxis(false)
                .isMaxSelectEnabledMask(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setCompressEngine((CompressFileEngine) (context, source, call) -> {
                    // Compresses each picked file with Luban. ignoreBy(1024) sets Luban's size
                    // threshold, below which a file is not compressed.
                    Luban.with(PlatAuthActivity.this)
                            .load(source)
                            .ignoreBy(1024)
                            .setCompressListener(new OnNewCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(String source, File compressFile) {
                                    // Hands the compressed file's absolute path back to the picker
                                    // for this source.
                                    if (call != null) {
                                        call.onCallback(source, compressFile.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(String source, Throwable e) {
                                    if (call != null) {
                                        // On a compression error, the picker is called back with a
                                        // null result path for this source.
                                        call.onCallback(source, null);
                                    }
                                }
                            }).launch();
                })
                .setSandboxFileEngine(((context, srcPath, mineType, call) -> {
                    if (call != null) {
                        // Copies the source into the app sandbox and returns that copy's path to
                        // the picker.
                        call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                    }
                }))
                .setSelectedData(selected)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first result is used, which matches the single selection. An
                        // empty result, or a cancel, leaves the current image unchanged.
                        if (Helper.SetUtil.isListValid(result)) {
                            mDocuImage = result.get(0);
                            setDocuImage();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Default area shown before any choice. These three fields are what doCommit validates and
     * sends.
     */
    String mProvince = "北京市";
    String mCity = "北京市";
    String mDistrict = "东城区";

    /**
     * Opens the area dialog preset to the current values. Its callback replaces all three values
     * together and then refreshes the labels.
     */
    private void doAreaSelected() {
        PlaceLevelDialog dialog = new PlaceLevelDialog(this);
        dialog.show(mProvince, mCity, mDistrict, (province, city, dist) -> {
            mProvince = province;
            mCity = city;
            mDistrict = dist;
            setAreaData();
        });
    }

    private void setAreaData() {
        mProvinceTv.setText(Helper.StrUtil.getSaleString(mProvince));
        mCityTv.setText(Helper.StrUtil.getSaleString(mCity));
        mDistTv.setText(Helper.StrUtil.getSaleString(mDistrict));
    }

    /**
     * Ids not listed here are ignored. Back calls HomeActivity.backHomeToTab with tab 3 instead of
     * calling finish().
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.area_layout) {
            doAreaSelected();
        } else if (id == R.id.pic_image_close) {
            clearDocuImage();
        } else if (id == R.id.pic_image) {
            selectedDocuPic();
        } else if (id == R.id.commit) {
            doCommit();
        } else if (id == R.id.back) {
            HomeActivity.backHomeToTab(this, 3);
        }
    }

    /**
     * Subscription of the upload-and-submit chain. onSubscribe sets it and stopCommit clears it.
     */
    Disposable mCommitDisposable;

    private void stopCommit() {
        if (mCommitDisposable != null && !mCommitDisposable.isDisposed()) {
            mCommitDisposable.dispose();
        }
        mCommitDisposable = null;
    }

    /**
     * Checks fields in order: name, main category, contact, mobile, area, address, image. The
     * first failure shows a toast and returns, so nothing is sent. The introduction is optional.
     */
    private void doCommit() {
        String platName = Helper.StrUtil.getSaleString(mPlatNameEt.getText().toString());
        if (TextUtils.isEmpty(platName)) {
            Toast.makeText(this, "请输入机构名称", Toast.LENGTH_SHORT).show();
            return;
        }

        String saleProject = Helper.StrUtil.getSaleString(mSaleEt.getText().toString());
        if (TextUtils.isEmpty(saleProject)) {
            Toast.makeText(this, "请输入主营类目", Toast.LENGTH_SHORT).show();
            return;
        }

        String contactName = Helper.StrUtil.getSaleString(mContactNameEt.getText().toString());
        if (TextUtils.isEmpty(contactName)) {
            Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        String contactMobile = Helper.StrUtil.getSaleString(mContactMobileEt.getText().toString());
        if (TextUtils.isEmpty(contactMobile)) {
            Toast.makeText(this, "请输入联系手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The area fields start with defaults, so this only fails if the dialog returns an empty
        // value.
        if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity) || TextUtils.isEmpty(mDistrict)) {
            Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show();
            return;
        }

        String detailAddress = Helper.StrUtil.getSaleString(mAddressEt.getText().toString());
        if (TextUtils.isEmpty(detailAddress)) {
            Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
            return;
        }


        // A picked file without an image MIME type counts as no image.
        if (mDocuImage == null || !PictureMimeType.isHasImage(mDocuImage.getMimeType())) {
            Toast.makeText(this, "请选择营业执照", Toast.LENGTH_SHORT).show();
            return;
        }


        String introduction = Helper.StrUtil.trim(mIntroductionEt.getText().toString());

        // Cancelling the loading dialog disposes the submit chain through stopCommit.
        LoadingDialog.build(this).show("提交中", d -> {
            stopCommit();
        });

        // The keys are the field names sent to submitPlatAuth. The image URL is added later under
        // "yyzz", once the upload returns.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("address", detailAddress);
        requestMap.put("area", Helper.StrUtil.getSaleString(mDistrict));
        requestMap.put("city", Helper.StrUtil.getSaleString(mCity));
        requestMap.put("mobile", contactMobile);
        requestMap.put("name", contactName);
        requestMap.put("orgName", platName);
        requestMap.put("province", Helper.StrUtil.getSaleString(mProvince));
        requestMap.put("zylm", saleProject);
        requestMap.put("introduction", Helper.StrUtil.getSaleString(introduction));
        String yyzzPath = mDocuImage.getAvailablePath();
        if (PictureMimeType.isContent(yyzzPath)) {
            Uri uri = Uri.parse(yyzzPath);
            yyzzPath = PictureFileUtils.getPath(getActivity(), uri);
        }
        // The upload runs first. Its map step writes the returned URL into requestMap, and flatMap
        // then submits the whole map. If the upload fails, no submission is made and control goes
        // to onError.
        UploadFileHelper.uploadFile(new File(yyzzPath))
                .subscribeOn(Schedulers.newThread())
                .map(url -> {
                    requestMap.put("yyzz", Helper.StrUtil.getSaleString(url));
                    return url;
                })
                .flatMap(url -> RetrofitManager
                        .getApi(AuthApi.class)
                        .submitPlatAuth(requestMap)
                )
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCommitDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        // On success, a message dialog is shown, and its OK button finishes the
                        // screen.
                        stopCommit();
                        LoadingDialog.dis();
                        Helper.DialogUtil.showMsgDialog(getActivity(), "机构认证\n申请提交成功", new MsgDialog.BtnClickCallBack() {
                            @Override
                            public void ok() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clears only the subscription and the loading dialog. Form values and the
                        // picked image are kept, so the user can submit again.
                        super.onError(e);
                        stopCommit();
                        LoadingDialog.dis();
                    }
                });

    }

    /**
     * Called before the picker opens, so the soft keyboard does not stay over it.
     */
    public void closeKeyboard() {
        Helper.System.hideKeyBoard(PlatAuthActivity.this, getWindow());
    }

    /**
     * The permission explanation dialog currently shown, if any. It is assigned and dismissed only
     * on the UI thread.
     */
    AlertDialog dialog;

    /**
     * Identifies the latest permission explanation request; a dismiss advances it so a delayed
     * dialog from an earlier request is not shown.
     */
    int mPermissionDescToken;

    /**
     * Disposes both subscriptions so that no callback updates views after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCommit();
        stopRequest();
    }
}
