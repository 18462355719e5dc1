/*
 * Signs a user in by phone number plus SMS code, or through the Wx social login, and reports the
 * outcome to the screen that opened it as an activity result. Callers normally go through the
 * static login method, which emits true at once if a valid user is already stored, or otherwise
 * opens this screen and emits whether it finished with RESULT_OK. Text watchers keep the send-code
 * and login buttons enabled only while the inputs are long enough. The agreement checkbox must be
 * ticked before any request is sent. Both login paths end in loginAccount or the bind-mobile
 * screen, which store the user, post login events and finish.
 */
package com.brinenix.hf.cet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.UserLoginEvent;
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
import com.brinenix.hf.cet.view.PhoneEditText;
import com.luck.picture.lib.utils.ToastUtils;
import com.online.ysej.wxapi.social.WxLoginCallback;
import com.online.ysej.wxapi.social.WxSocialHelper;
import com.online.ysej.wxapi.social.model.WxUserInfo;
import com.orhanobut.hawk.Hawk;
import com.bravelix.pianoconnect.view.ViewKt;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself so that onClick can route the agreement toggle, the Wx
 * login button and the code-login button by view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Login";
    ImageView mAgreeChoiceIv;
    TextView mAgreeTextTv;
    /**
     * Agreement checkbox state; it starts false, so the user must tick it before a code is sent or
     * either login path is allowed.
     */
    boolean mAgree;

    /**
     * Holds the running Wx login chain so that stopLogin can cancel it on a repeat tap, after it
     * finishes, or when the screen is destroyed.
     */
    Disposable mLoginDisposable;
    /**
     * Holds the running phone-code login request, which stopRequestH5 disposes in onDestroy.
     */
    Disposable mH5Disposable;
    EditText etLoginPassword;
    PhoneEditText etLoginPhone;
    TextView tvSend;
    TextView btnLogin;
    ImageView ivDelete;


    //获取验证码后的倒计时相关
    private String phone = "";
    private String code = "";
    /**
     * Countdown counter, set to 1 when a code is sent and advanced once per second by the handler
     * below.
     */
    private int time;
    /**
     * The handler drives the resend countdown by posting message 1 to itself every 1000 ms. On
     * each tick time rises by one and the label shows 60 minus time. For example, at time 2 it
     * shows 58 s and at time 60 it shows 0 s. When time reaches 61 the label, colour and enabled
     * state are restored.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                time++;
                if (time <= 60) {
                    int remain = 60 - time;
                    tvSend.setText("重新获取" + "(" + remain + "s)");
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    tvSend.setTextColor(getResources().getColor(R.color.orange_f7));
                    tvSend.setText(R.string.get_authcode);
                    tvSend.setEnabled(true);
                }
            }
        }
    };

    /**
     * The Observable is built with create, so nothing happens until it is subscribed. In the
     * logged-out case, subscribing launches this activity, and the emitted value mirrors the
     * result code it finishes with.
     */
    public static Observable<Boolean> login(Activity activity) {
        if (CetApp.isUserValid()) {
            Log.e(TAG, "本地已经存在登录用户:" + CetApp.getUser_2().toString());
            return Observable.create(emitter -> {
                emitter.onNext(true);
                emitter.onComplete();
            });
        } else {
            Log.e(TAG, "本地没有登录用户:去登录");
            return Observable.create(emitter -> {
                // AvoidOnResult delivers the result to this callback, so the caller needs no
                // onActivityResult of its own. Any result other than RESULT_OK, including the
                // cancel set by onBackPressed, emits false.
                new AvoidOnResult(activity).startForResult(getIntent(activity), (requestCode, resultCode, data) -> {
                    if (resultCode == RESULT_OK) {
                        emitter.onNext(true);
                        Log.e(TAG, "登录结果：true");
                    } else {
                        emitter.onNext(false);
                        Log.e(TAG, "登录结果：false");
                    }
                    emitter.onComplete();
                });
            });
        }
    }

    private static Intent getIntent(Context activity) {
        return new Intent(activity, LoginActivity.class);
    }


    @Override
    protected void setStatusBar() {
        // Sets a white colour-mode status bar.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        mAgreeChoiceIv = findViewById(R.id.agree_choice);
        tvSend = findViewById(R.id.tv_send);
        etLoginPhone = findViewById(R.id.et_login_phone);
        etLoginPassword = findViewById(R.id.et_login_password);
        tvSend = findViewById(R.id.tv_send);
        btnLogin = findViewById(R.id.tv_login);
        ivDelete = findViewById(R.id.iv_delete);

        mAgreeChoiceIv.setImageResource(mAgree ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        findViewById(R.id.agree_choice_click).setOnClickListener(this);

        mAgreeTextTv = findViewById(R.id.agree_text);
        // The agreement text is HTML whose anchors come from getAgreeHtml. LinkMovementMethod
        // below is what makes those links respond to taps, and the transparent highlight hides the
        // tap background.
        mAgreeTextTv.setText(Helper.HtmlUtil.getClickableHtml(this, getAgreeHtml(), getColor(R.color.mian_color), null));
        mAgreeTextTv.setHighlightColor(Color.TRANSPARENT);

        mAgreeTextTv.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.wx_login).setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        initListener();

        //清除本地保存的openid
        Hawk.delete("openid");

    }

    private void initListener() {

        etLoginPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getPhoneText is read on every change, which keeps the shared phone field current
                // for codeLogin and for the button-enable check in the code watcher.
                phone = etLoginPhone.getPhoneText();
                if (phone.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.GONE);
                }

                // Phone input needs at least 11 characters before a code can be requested. The
                // orange colour is applied only while tvSend is enabled, so a running countdown
                // keeps its grey look.
                if (phone.length() > 10) {
                    if (tvSend.isEnabled()) {
                        tvSend.setTextColor(getResources().getColor(R.color.orange_f7));
                    }
                    tvSend.setClickable(true);
                } else {
                    tvSend.setTextColor(getResources().getColor(R.color.gray_80));
                    tvSend.setClickable(false);
                }
                //更新登录按钮
                boolean enable = phone.length() > 10 && code.length() > 3;
                btnLogin.setEnabled(enable);
                btnLogin.setBackgroundResource(enable ? R.drawable.shape_368bfa_r100 : R.drawable.shape_368bfa_r100_gray);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code is trimmed, so surrounding spaces do not count toward the 4-character
                // minimum.
                code = etLoginPassword.getText().toString().trim();
                //更新登录按钮
                boolean enable = phone.length() > 10 && code.length() > 3;
                btnLogin.setEnabled(enable);
                btnLogin.setBackgroundResource(enable ? R.drawable.shape_368bfa_r100 : R.drawable.shape_368bfa_r100_gray);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The click listener uses a 1000 ms delay, which limits how often a tap can fire a new SMS
        // request.
        ViewKt.setOnDelayClickListener(tvSend, 1000L, view -> {
            if (!mAgree) {
                Toast.makeText(this, "请先阅读并同意服务协议", Toast.LENGTH_SHORT).show();
                return;
            }
            phone = etLoginPhone.getPhoneText();
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showToast(this, getResources().getString(R.string.login_tip_phone));
                return;
            }

            // Requests an SMS code for the phone number, using "1" as the second argument. The
            // call runs on a new thread and its result is handled on the main thread.
            RetrofitManager.getApi(UserApi.class)
                    .getSmsCode(phone, "1")
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter(getActivity()) {
                        @Override
                        public void onNext(Object o) {
                            super.onNext(o);
                            String result = (String) o;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // This local variable hides the code field, so parsing the
                                // response does not overwrite the entered code.
                                int code = jsonObject.getInt("code");
                                String mag = jsonObject.getString("msg");
                                // The send counts as successful if either the code is 200 or the
                                // message equals the success text. Only then does the countdown
                                // start, and other responses just leave the button as it was.
                                if (code == 200 || "发送成功".equals(mag)) {
                                    Toast.makeText(getActivity(), mag, Toast.LENGTH_SHORT).show();
                                    //按钮颜色变化，倒计时
                                    tvSend.setTextColor(getResources().getColor(R.color.gray_80));
                                    tvSend.setEnabled(false);
                                    tvSend.setText(getResources().getString(R.string.re_get) + "(60s)");
                                    // Starting at 1 while the label already reads 60 s lets the
                                    // first handler tick continue the countdown from this point.
                                    time = 1;
                                    handler.sendEmptyMessageDelayed(1, 1000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                        }
                    });

        });

        // Clearing the phone field also fires the phone watcher, which hides this delete icon and
        // greys out the buttons.
        findViewById(R.id.iv_delete).setOnClickListener(view -> {
            etLoginPhone.setText("");
            etLoginPhone.requestFocus();
        });
    }

    /**
     * Builds the two agreement links that the clickable-HTML helper turns into spans. The link
     * targets are the labels fwxy and yszc.
     */
    private String getAgreeHtml() {
        return "我已阅读并同意" + Helper.HtmlUtil.makeALabel("《服务协议》", "fwxy")
                + "及" + Helper.HtmlUtil.makeALabel("《隐私政策》", "yszc");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.agree_choice_click) {
            mAgree = !mAgree;
            mAgreeChoiceIv.setImageResource(mAgree ? R.drawable.icon_agree_choice : R.drawable.icon_agree_normal);
        } else if (id == R.id.wx_login) {
            thirdLogin();

        } else if (id == R.id.tv_login) {
            codeLogin();
        }
    }

    //手机验证码登录
    private void codeLogin() {
        if (!mAgree) {
            Toast.makeText(this, "请先阅读并同意服务协议", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both inputs are read again here rather than trusted from the watchers. Only an empty
        // phone is rejected at this point, so any other check on the code is left to the server
        // response.
        phone = etLoginPhone.getPhoneText();
        code = etLoginPassword.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(this, getResources().getString(R.string.login_tip_phone));
            return;
        }

        RetrofitManager.getApi(UserApi.class)
                .codeLogin(phone, code)
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserUser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MAccount>(getActivity()) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mH5Disposable = d;

                    }

                    @Override
                    public void onNext(MAccount mAccount) {
                        loginAccount(mAccount);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                });
    }


    /**
     * Disposing also cancels the server request, and clearing the field lets the next thirdLogin
     * start from a clean state.
     */
    private void stopLogin() {

        if (mLoginDisposable != null) {
            if (!mLoginDisposable.isDisposed()) {
                mLoginDisposable.dispose();
            }
        }
        mLoginDisposable = null;
    }

    /**
     * Kept as a field because the flatMap fills it on a worker thread and onNext later reads the
     * openid from it on the main thread.
     */
    Map<String, String> params ;
    /**
     * Chains three steps: the Wx authorisation, the server login with the returned profile, and
     * parsing the account. The loading dialog stays open until onNext or onError dismisses it.
     */
    private void thirdLogin() {

        // Cancels any earlier Wx login before the agreement check, so a second tap never leaves
        // two chains running.
        stopLogin();
        if (!mAgree) {
            Toast.makeText(this, "请先阅读并同意服务协议", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.build(this).show("正在登录");
        wxLogin()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .flatMap(info -> {
                    params = new HashMap<>();
                    // Each profile value passes through getSaleString before it goes into the
                    // request map.
                    params.put("avatar", Helper.StrUtil.getSaleString(info.getHeadimgurl()));
                    params.put("nickname", Helper.StrUtil.getSaleString(info.getNickname()));
                    params.put("openid", Helper.StrUtil.getSaleString(info.getOpenid()));
                    params.put("unionid", Helper.StrUtil.getSaleString((info.getUnionid())));
                    return RetrofitManager.getApi(UserApi.class).userWxLogin(params);


                })
                .map(MResponse::getRawData)
                .map(UserJson::parserUser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MAccount>(this) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        mLoginDisposable = d;

                    }

                    @Override
                    public void onNext(MAccount mAccount) {
                        // The chain is done, so its disposable is released before handling the
                        // account.
                        stopLogin();
                        LoadingDialog.dis();
                        //将openid存储到本地
                        if (null != params) {
                            Hawk.put("openid", params.get("openid"));
                        }
                        // An existing account finishes through loginAccount. Otherwise the user is
                        // stored provisionally and the bind-mobile screen decides the final
                        // result.
                        if (mAccount.isHasAccount()) {
                            loginAccount(mAccount);
                        } else {  //没有账号，去绑定手机号
                            Log.e(TAG, "NO Account");
                            //保存用户数据
                            CetApp.setUser(mAccount.getUser());
                            getActivityForResult().startForResult(BindMobileActivity.getIntent(getActivity()), (requestCode, resultCode, data) -> {
                                if (resultCode == RESULT_OK) {
                                    EventBus.getDefault().post(new LoginStatusChangeEvent());

                                    //登录成功后同步通知各界登录成功
                                    EventBus.getDefault().post(new UserLoginEvent());

                                    setResult(Activity.RESULT_OK, new Intent());
                                } else {
                                    setResult(Activity.RESULT_CANCELED, new Intent());
                                }
                                // The screen finishes whichever result the bind screen returns, so
                                // the caller's login observable always gets an answer.
                                finish();
                            });
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopLogin();
                        LoadingDialog.dis();

                    }

                });
    }


    /**
     * If a valid user already exists, only its token is refreshed from the new account; otherwise
     * the new user is stored. Either way both events are posted and RESULT_OK is set before
     * finishing, which makes login emit true.
     */
    private void loginAccount(MAccount mAccount) {
        Log.e(TAG, "Has Account");

        //用户信息
        if (CetApp.isUserValid()) {
            CetApp.getUser_2().updateToken(mAccount.getUser());
        } else {
            CetApp.setUser(mAccount.getUser());
        }

        //登录成功后同步更新各页面
        EventBus.getDefault().post(new LoginStatusChangeEvent());

        //登录成功后同步通知各界登录成功
        EventBus.getDefault().post(new UserLoginEvent());

        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }


    /**
     * Wraps the callback-based Wx helper in an Observable. Success emits the profile and
     * completes. Every failure shows a toast chosen by error code and ends the stream with
     * onError, which the thirdLogin chain handles by closing the dialog.
     */
    private Observable<WxUserInfo> wxLogin() {

        return Observable.create(emitter -> {
            WxSocialHelper.getInstance().login(getActivity(), new WxLoginCallback() {
                @Override
                public void success(WxUserInfo userInfo) {
                    emitter.onNext(userInfo);
                    emitter.onComplete();
                }

                @Override
                public void fail(int errCode) {
                    if (errCode == -100) {
                        Toast.makeText(getActivity(), "请检查是否安装微信客户端", Toast.LENGTH_SHORT).show();
                        emitter.onError(new Throwable());
                    } else if (errCode == -200) {
                        Toast.makeText(getActivity(), "用户取消授权登录", Toast.LENGTH_SHORT).show();
                        emitter.onError(new Throwable());
                    } else {
                        Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
                        emitter.onError(new Throwable());
                    }
                }
            });
        });
    }

    private void stopRequestH5() {
        if (mH5Disposable != null) {
            if (!mH5Disposable.isDisposed()) {
                mH5Disposable.dispose();
            }
        }
        mH5Disposable = null;
    }


    @Override
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Setting RESULT_CANCELED explicitly makes the static login observable emit false when the
        // user backs out.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Disposing both requests here stops their callbacks from running after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLogin();
        stopRequestH5();
    }


}
