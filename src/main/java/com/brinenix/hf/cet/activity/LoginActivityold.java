/*
 * Runs a sign-in screen that makes the user tick an agreement box, then gets a profile from
 * WxSocialHelper, posts its avatar, nickname, openid and unionid to UserApi.userWxLogin, and
 * stores the returned user in CetApp. The static login method lets other screens ask for a
 * signed-in user as an Observable of Boolean. It emits true at once when CetApp already holds a
 * valid user, and otherwise emits the result of launching a screen. Two disposables, one for the
 * login chain and one for the agreement lookup, are cleared on completion, on error and in
 * onDestroy. Accounts with no match go through BindMobileActivity before the screen finishes with
 * its result.
 */
package com.brinenix.hf.cet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.UserLoginEvent;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.avoid.AvoidOnResult;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.MAccount;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.online.ysej.wxapi.social.WxLoginCallback;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.online.ysej.wxapi.social.model.WxUserInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginActivityold extends BaseActivity implements View.OnClickListener {

    private static final String TAG="Login";
    /**
     * Each branch emits exactly one value and then completes. When no user is held, the screen is
     * launched only when the Observable is subscribed. RESULT_OK maps to true, and any other
     * result, including the RESULT_CANCELED set on back press, maps to false.
     */
    public static Observable<Boolean> login(Activity activity) {
        if (CetApp.isUserValid()){
            Log.e(TAG,"本地已经存在登录用户:"+CetApp.getUser_2().toString());
            return Observable.create(emitter -> {
                emitter.onNext(true);
                emitter.onComplete();
            });
        }else {
            Log.e(TAG,"本地没有登录用户:去登录");
            return Observable.create(emitter -> new AvoidOnResult(activity)
                    .startForResult(getIntent(activity), (requestCode, resultCode, data) -> {
                        if (resultCode == Activity.RESULT_OK){
                            emitter.onNext(true);
                            Log.e(TAG,"登录结果：true");
                        }else {
                            emitter.onNext(false);
                            Log.e(TAG,"登录结果：false");
                        }
                        emitter.onComplete();
                    }));
        }
    }

    /**
     * Targets LoginActivity, not this class, so the static login flow launches that screen.
     */
    private static Intent getIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }


    /**
     * Shows the agreement tick, and its image must be reset whenever mAgree changes.
     */
    ImageView mAgreeChoiceIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAgreeChoiceIv=findViewById(R.id.agree_choice);
        // mAgree starts false, so the unchecked icon shows first and login is refused until the
        // box is tapped.
        mAgreeChoiceIv.setImageResource(mAgree?R.drawable.icon_agree_choice:R.drawable.icon_agree_normal);
        findViewById(R.id.agree_choice_click).setOnClickListener(this);
        mAgreeTextTv =findViewById(R.id.agree_text);
        // The link inside the agreement HTML is made clickable. Tapping it opens the agreement
        // through jumpH5, and returning true reports the click as handled.
        mAgreeTextTv.setText(Helper.HtmlUtil.getClickableHtml(this,getAgreeHtml(),getColor(R.color.mian_color),(s)->{
            jumpH5();
            return true;
        }));
        this.mAgreeTextTv.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮
        // Without LinkMovementMethod the link span would not receive clicks.
        this.mAgreeTextTv.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.wx_login).setOnClickListener(this);
    }

    private String getAgreeHtml(){
        return "我已阅读并同意"+Helper.HtmlUtil.makeALabel("《云上E教软件服务协议》","https://www.baidu.com");
    }

    TextView mAgreeTextTv;
    /**
     * Held only in memory and never restored in onCreate, so it is false again whenever the
     * activity is recreated.
     */
    boolean mAgree;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wx_login://微信登录
                login();
                break;
            case R.id.agree_choice_click://是否同意点击
                mAgree=!mAgree;
                mAgreeChoiceIv.setImageResource(mAgree?R.drawable.icon_agree_choice:R.drawable.icon_agree_normal);
                break;
            default:
                break;
        }
    }

    Disposable mLoginDisposable;

    /**
     * Can be called repeatedly, because it disposes only a live subscription and then clears the
     * field, so the next login starts from null.
     */
    private void stopLogin(){
        if (null!=mLoginDisposable&&!mLoginDisposable.isDisposed()){
            mLoginDisposable.dispose();
        }
        mLoginDisposable=null;
    }

    private void login(){
        // Cancels any login already running, so repeated taps leave only one chain alive.
        stopLogin();
        if (!mAgree){
            Toast.makeText(this,"请先阅读并同意服务协议",Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.build(this).show("正在登录");
        // Order of steps: the social login is subscribed on the main thread, its profile is turned
        // into a request on a new thread, and the raw response is parsed into an MAccount and
        // delivered back on the main thread.
        wxLogin()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .flatMap(info -> {
                    final Map<String, String> map = new HashMap<>();
                    // The map always holds these four keys, whatever getSaleString returns for a
                    // missing field.
                    map.put("avatar", Helper.StrUtil.getSaleString(info.getHeadimgurl()));
                    map.put("nickname", Helper.StrUtil.getSaleString(info.getNickname()));
                    map.put("openid", Helper.StrUtil.getSaleString(info.getOpenid()));
                    map.put("unionid", Helper.StrUtil.getSaleString(info.getUnionid()));
                    return RetrofitManager.getApi(UserApi.class).userWxLogin(map);
                })
                .map(MResponse::getRawData)
                .map(UserJson::parserUser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MAccount>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that stopLogin and onDestroy can cancel the chain.
                        mLoginDisposable=d;
                    }

                    @Override
                    public void onNext(MAccount account) {
                        // The chain is done once an account arrives, so its subscription is
                        // released and the dialog is closed before branching.
                        stopLogin();
                        LoadingDialog.dis();
                        if (account.isHasAccount()){
                            Log.e(TAG,"Has Account");
                            //存在这个账号，登录成功，直接关闭就行
                            if (CetApp.isUserValid()){
                                CetApp.getUser_2().updateToken(account.getUser());
                            }else {
                                CetApp.setUser(account.getUser());
                            }
                            // Both events are posted before finishing so listeners see the new
                            // login state, and RESULT_OK makes the static login emit true.
                            EventBus.getDefault().post(new LoginStatusChangeEvent());
                            EventBus.getDefault().post(new UserLoginEvent());
                            setResult(Activity.RESULT_OK,new Intent());
                            finish();
                        }else {
                            Log.e(TAG,"NO Account");
                            //没有这个账号，需要绑定手机号后才能使用
                            CetApp.setUser(account.getUser());
                            getActivityForResult().startForResult(BindMobileActivity.getIntent(getActivity()), (requestCode, resultCode, data) -> {
                                if (resultCode == Activity.RESULT_OK){
                                    EventBus.getDefault().post(new LoginStatusChangeEvent());
                                    EventBus.getDefault().post(new UserLoginEvent());
                                    setResult(Activity.RESULT_OK,new Intent());
                                }else {
                                    setResult(Activity.RESULT_CANCELED,new Intent());
                                }
                                finish();
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the adapter's own handling, the subscription is cleared and the
                        // dialog is closed. The screen stays open, so the user can try again.
                        super.onError(e);
                        stopLogin();
                        LoadingDialog.dis();
                    }
                });
    }

    /**
     * Turns the callback API into an Observable that either emits the profile once and completes,
     * or errors.
     */
    private Observable<WxUserInfo> wxLogin() {
        return Observable.create(emitter -> WxSocialHelper.getInstance()
                .login(getActivity(), new WxLoginCallback() {
                    @Override
                    public void success(WxUserInfo userInfo) {
                        emitter.onNext(userInfo);
                        emitter.onComplete();
                    }

                    @Override
                    public void fail(int errorCode) {
                        // Each failure code gets its own toast, but all three branches fail the
                        // chain the same way, which ends in onError inside login.
                        if (errorCode == -100) {
                            Toast.makeText(getActivity(), "请检查是否安装微信客户端", Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        } else if (errorCode == -200) {
                            Toast.makeText(getActivity(), "用户取消授权登录", Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        } else {
                            Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
                            emitter.onError(new Throwable());
                        }
                    }
                }));
    }

    Disposable mH5Disposable;
    /**
     * Follows the same pattern as stopLogin, for the agreement request.
     */
    private void stopRequestH5(){
        if (null!=mH5Disposable&&!mH5Disposable.isDisposed()){
            mH5Disposable.dispose();
        }
        mH5Disposable=null;
    }

    private void jumpH5(){
        stopRequestH5();
        // Cancelling the dialog disposes the pending request, so no result arrives after the user
        // backs out.
        LoadingDialog.build(this).show("加载中", dialogInterface -> stopRequestH5());
        // Asks for the dictionary entry keyed fwxy on a new thread and parses it into a string
        // array.
        RetrofitManager.getApi(UserApi.class)
                .getDict("fwxy")
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserDict)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String[]>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mH5Disposable=d;
                    }

                    @Override
                    public void onNext(String[] dict) {
                        stopRequestH5();
                        LoadingDialog.dis();
                        // An empty first entry leads to the no-agreement toast. Otherwise the
                        // first two entries are passed to H5Activity.loadHtml.
                        if (TextUtils.isEmpty(dict[0])){
                            Toast.makeText(getActivity(), "暂无协议", Toast.LENGTH_SHORT).show();
                        }else {
                            H5Activity.loadHtml(getActivity(),dict[0],dict[1]);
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

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, which the static login turns into false.
        setResult(Activity.RESULT_CANCELED,new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both chains are disposed so their observers stop receiving results once the activity is
        // destroyed.
        stopLogin();
        stopRequestH5();
    }
}
