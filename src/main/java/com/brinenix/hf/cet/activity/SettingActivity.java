/*
 * Settings screen that sends every row's click to one handler and runs slow work off the main
 * thread with Rx, returning to the main thread to update views. On open it computes the cache size
 * and runs a silent version check. Tapping the version row repeats that check with dialogs. The
 * about page, the version check and account deregistration share one pattern: cancel any earlier
 * request, show a cancellable loading dialog, keep the request's Disposable in a field, and clear
 * both the field and the dialog on success or error. Logging out and deregistering both drop the
 * current user, post EventBus events and send the user back to HomeActivity.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.ChangeServiceDialog;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.UserLogoutEvent;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.helper.FileCacheUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.comm.VersionInfo;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.NetConst;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.orhanobut.hawk.Hawk;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Version label, cache-size label and the logout row; the logout row is shown only while
     * CetApp reports a valid user.
     */
    TextView mVersionTv, mCacheSizeTv, mLogoutTv;

    /**
     * Each field holds the subscription of one in-flight request (about page, version check,
     * deregistration). That lets a loading dialog's cancel, a repeat call or onDestroy stop the
     * request; null means no request of that kind is running.
     */
    Disposable mH5Disposable, mCheckNewVersionDisposable, mRemoveDisposable;

    /**
     * Plain explicit intent for this screen; it carries no extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR,
                Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mVersionTv = findViewById(R.id.version_tv);
        mCacheSizeTv = findViewById(R.id.cache_size);
        mLogoutTv = findViewById(R.id.logout);
        mLogoutTv.setOnClickListener(this);
        findViewById(R.id.version_layout).setOnClickListener(this);
        findViewById(R.id.private_layout).setOnClickListener(this);
        findViewById(R.id.user_agreement_layout).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.cache_layout).setOnClickListener(this);

        findViewById(R.id.clear_number).setOnClickListener(this);

        // Both loads start at once. The cache size fills its label when it is ready. The version
        // check runs with isNeedDialog false, so it only updates the version label and shows no
        // dialog or toast.
        queryCacheSize();
        checkNewVersion(false);
        // Evaluated once at creation, so the row keeps this visibility until the activity is
        // recreated.
        mLogoutTv.setVisibility(!CetApp.isUserValid() ? View.GONE : View.VISIBLE);
    }

    /**
     * When the dialog reports a chosen base URL, the given label shows which environment it is and
     * logout() then clears the user and returns home.
     */
    private void showChangeServiceDialog(final TextView textView, final View headView) {
        ChangeServiceDialog dialog = new ChangeServiceDialog();
        dialog.setDialogCallBack( new ChangeServiceDialog.ChangeServiceDialogCallBack() {
            @Override
            public void startChangeService(String type) {
                // Only an exact match with NetConst.BASE_URL_PRODUCT is labelled as the production
                // environment; any other value gets the pre-release label.
                textView.setText(type.equals(NetConst.BASE_URL_PRODUCT) ? "正式环境" : "预发布环境");
                logout();
            }
        });
        dialog.show( getSupportFragmentManager(), "changeService" );
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; ids not listed fall through and do nothing. Only the version row
        // asks for dialogs, through checkNewVersion(true).
        int id = v.getId();
        if( id == R.id.version_layout) {
            checkNewVersion(true);
        }else if( id == R.id.private_layout) {
            // jumpH5 picks the page title from this key: "fwxy" gets the service-agreement title
            // and every other key gets the privacy title.
            jumpH5("yszc");
        }else if( id == R.id.user_agreement_layout) {
            jumpH5("fwxy");
        }else if( id == R.id.about_layout) {
            jumpAboutsH5();
        }else if( id == R.id.cache_layout) {
            clearCache();
        }else if( id == R.id.logout) {
            logout();
        }else if( id == R.id.clear_number) {
            removeLogonNumber();
        }
    }

    // ------------------ 缓存相关 --------------------

    private void queryCacheSize() {
        // Placeholder shown until the background computation delivers the real size.
        mCacheSizeTv.setText("0.0M");
        // FileCacheUtil.getTotalCacheSize runs on a new thread so the cache walk stays off the
        // main thread. The subscription goes into BaseActivity's composite disposable rather than
        // a field of its own.
        getCompositeDisposable().add( Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.onNext( FileCacheUtil.getTotalCacheSize() );
            }
        }).subscribeOn( Schedulers.newThread() )
                .observeOn( AndroidSchedulers.mainThread() ).subscribe(new Consumer<String>() {
            @Override
            public void accept(String cache) throws Exception {
                mCacheSizeTv.setText(cache);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On failure the trace is printed and the label keeps its placeholder.
                throwable.printStackTrace();
            }
        }));
    }

    /**
     * Clears the file cache on an io thread and reports the outcome on the main thread. On success
     * the label is set straight to a zero size instead of querying the size again.
     */
    private void clearCache() {
        getCompositeDisposable().add(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(FileCacheUtil.clearCache());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // The WebView cache is cleared on every delivered result, whatever
                        // FileCacheUtil.clearCache returned.
                        FileCacheUtil.clearWebviewCache();
                        if( aBoolean ) {
                            mCacheSizeTv.setText("0.00B");
                            Toast.makeText( getActivity(), "成功清除缓存", Toast.LENGTH_SHORT ).show();
                        }else {
                            // 清空失败
                            Toast.makeText( getActivity(), "清空缓存失败", Toast.LENGTH_SHORT ).show();
                        }
                    }
                }));
    }

    // -------------------------- 退出登录 ---------------------
    public void logout() {
        // The user is cleared and storage wiped before the events are posted, so subscribers that
        // react to them already find no signed-in user.
        CetApp.setUser(null);
        // Hawk.deleteAll removes every key stored through Hawk, not only login data.
        Hawk.deleteAll();
        EventBus.getDefault().post(new LoginStatusChangeEvent());
        EventBus.getDefault().post(new UserLogoutEvent());
        // Leaves settings by returning to HomeActivity at tab index 3.
        HomeActivity.backHomeToTab( this, 3 );
    }

    // ----------------------- 版本检测相关 --------------------------
    private void stopCheckNewVersion() {
        // Shared stop pattern: dispose only if still live, then always null the field so the next
        // call starts clean. It is called before a new check, on dialog cancel, after each result
        // and in onDestroy.
        if( mCheckNewVersionDisposable != null && !mCheckNewVersionDisposable.isDisposed() )
            mCheckNewVersionDisposable.dispose();
        mCheckNewVersionDisposable = null;
    }

    private void checkNewVersion(final boolean isNeedDialog) {
        // Cancels any earlier check first, so a tap during the silent startup check replaces that
        // check instead of producing two results.
        stopCheckNewVersion();

        if( isNeedDialog ) {
            // Cancelling the loading dialog disposes the request, so no result dialog or toast
            // follows.
            LoadingDialog.build( getActivity() ).show("检查中", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopCheckNewVersion();
                }
            });
        }

        // Pipeline: the raw response text is parsed into a JSONObject, turned back into a string
        // for UserJson.parserNewVersion, and the resulting VersionInfo is delivered on the main
        // thread. A parse exception in either map step ends up in onError.
        RetrofitManager.getApi( UserApi.class )
                .checkNewVersion("1")
                .subscribeOn( Schedulers.newThread() )
                .map(new Function<MResponse<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(MResponse<JSONObject> jsonObjectMResponse) throws Exception {
                        return new JSONObject(jsonObjectMResponse.getRawData());
                    }
                })
                .map(new Function<JSONObject, VersionInfo>() {
                    @Override
                    public VersionInfo apply(JSONObject jsonObject) throws Exception {
                        return UserJson.parserNewVersion( jsonObject.toString() );
                    }
                })
                .observeOn( AndroidSchedulers.mainThread() ).subscribe(new ObserverAdapter<VersionInfo>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so stopCheckNewVersion can cancel this request while it is running.
                        mCheckNewVersionDisposable = d;
                    }

                    @Override
                    public void onNext(VersionInfo info) {
                        stopCheckNewVersion();
                        // The request has delivered its one result, so the field is cleared and
                        // the loading dialog is closed. LoadingDialog.dis is called even for the
                        // silent check, when no dialog was built.
                        LoadingDialog.dis();
                        // The label is updated in both branches whether or not dialogs were asked
                        // for; only the popup and the toast depend on isNeedDialog.
                        if( info.hasNewVersion() ) {
                            mVersionTv.setText("发现新版本");
                            mVersionTv.setTextColor( 0xFFFF5050 );
                            if( isNeedDialog ) {
                                // For example, a version number of 2.1.0 gives "发现新版本2.1.0", then
                                // a line break and the update question.
                                String msg = "发现新版本"+info.getVersionNumber()+"\n是否现在更新?";

                                MsgDialog updateDialog = new MsgDialog( SettingActivity.this.getActivity());
                                updateDialog.setMsg( msg );
                                updateDialog.getMsgView().setGravity(Gravity.CENTER);
                                updateDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);

                                // A touch outside the dialog does not close it, but the back key
                                // still does because the dialog stays cancelable.
                                updateDialog.setCanceledOnTouchOutside( false );
                                updateDialog.setCancelable( true );
                                updateDialog.setOk("现在下载");
                                updateDialog.setCancel("稍后更新");

                                // "Download now" hands the APK address to the browser, which downloads it.
                                updateDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                                    @Override
                                    public void ok() {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl())));
                                    }
                                });

                                updateDialog.show();
                            }
                        }else {
                            mVersionTv.setText("当前已是最新版本");
                            // Resets the label to normal style in case it was styled differently.
                            mVersionTv.setTypeface(null, Typeface.NORMAL);
                            mVersionTv.setTextColor( 0xFF666666);
                            if( isNeedDialog ) {
                                Toast.makeText( SettingActivity.this.getActivity(), "当前已是最新版本", Toast.LENGTH_SHORT ).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base handler runs first; the request field and loading dialog are
                        // then cleared so a later tap can start a fresh check.
                        super.onError(e);
                        stopCheckNewVersion();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same stop pattern as stopCheckNewVersion, for the about-page request.
     */
    private void stopRequestH5() {
        if( mH5Disposable != null && !mH5Disposable.isDisposed() )
            mH5Disposable.dispose();
        mH5Disposable = null;
    }

    private void jumpH5(String html) {
        // The page key goes into the URL's type parameter, e.g. "fwxy" produces a URL ending in
        // "richText?type=fwxy".
        H5Activity.loadUrl( SettingActivity.this, NetConst.BASE_H5_URL + "/univ/course/index.html#/pages/teachersDetails/richText?type="+html, html.equals("fwxy") ? "服务协议" : "隐私协议" );
    }

    private void jumpAboutsH5() {
        // Fetches the about page's HTML from the server rather than a fixed URL. It follows the
        // same cancel-first, loading-dialog, store-Disposable sequence as the version check.
        stopRequestH5();
        LoadingDialog.build( SettingActivity.this ).show("加载中", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopRequestH5();
            }
        });
        RetrofitManager.getApi( UserApi.class )
                .getAboutsHtml("abouts")
                .subscribeOn( Schedulers.newThread() )
                .map(new Function<MResponse<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(MResponse<JSONObject> jsonObjectMResponse) throws Exception {
                        return new JSONObject(jsonObjectMResponse.getRawData());
                    }
                })
                .map(new Function<JSONObject, String>() {
                    @Override
                    public String apply(JSONObject jsonObject) throws Exception {
                        // parserAbouts extracts the HTML string that is loaded directly into
                        // H5Activity.
                        return UserJson.parserAbouts( jsonObject.toString() );
                    }
                })
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(new ObserverAdapter<String>( getActivity() ) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mH5Disposable = d;
                    }

                    @Override
                    public void onNext(String html) {
                        stopRequestH5();
                        LoadingDialog.dis();
                        // An empty or null body shows a toast instead of opening an empty page.
                        if( !TextUtils.isEmpty( html ) ) {
                            H5Activity.loadHtml( SettingActivity.this.getActivity(), html, "关于我们" );
                        }else {
                            Toast.makeText( SettingActivity.this.getActivity(), "暂无协议", Toast.LENGTH_SHORT ).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequestH5();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Same stop pattern, for the deregistration request.
     */
    private void stopRemoveRequest() {
        if( mRemoveDisposable != null && !mRemoveDisposable.isDisposed() )
            mRemoveDisposable.dispose();
        mRemoveDisposable = null;
    }

    /**
     * Deregisters the signed-in account on the server, behind a cancellable loading dialog.
     */
    public void removeLogonNumber() {
        stopRemoveRequest();
        LoadingDialog.build( SettingActivity.this ).show("正在注销", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopRemoveRequest();
            }
        });
        RetrofitManager.getApi( UserApi.class )
                .removeLoginNumber()
                .subscribeOn( Schedulers.newThread() )
                .map(new Function<MResponse<String>, String>() {
                    @Override
                    public String apply(MResponse<String> stringMResponse) throws Exception {
                        // Only the raw response text is passed on. onNext does not read it, so any
                        // successful response counts as completed.
                        return stringMResponse.getRawData();
                    }
                })
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(new ObserverAdapter<String>( getActivity() ) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mRemoveDisposable = d;
                    }

                    @Override
                    public void onNext(String msg) {
                        stopRemoveRequest();
                        LoadingDialog.dis();
                        // Unlike logout(), this clears only the in-memory user and posts only
                        // LoginStatusChangeEvent; Hawk storage is left as it is and no
                        // UserLogoutEvent is sent.
                        CetApp.setUser(null);
                        LoginStatusChangeEvent event = new LoginStatusChangeEvent();
                        EventBus.getDefault().post(event);
                        HomeActivity.backHomeToTab( SettingActivity.this.getActivity(), 3 );
                        Toast.makeText( SettingActivity.this.getActivity(), "注销成功", Toast.LENGTH_SHORT ).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRemoveRequest();
                        LoadingDialog.dis();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposes all three field-held requests so none of their callbacks update views or open
        // dialogs after the screen is gone.
        super.onDestroy();
        stopCheckNewVersion();
        stopRequestH5();
        stopRemoveRequest();
    }
}
