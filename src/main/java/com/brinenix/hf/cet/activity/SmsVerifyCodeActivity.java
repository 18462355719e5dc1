/*
 * Sends an SMS verification code to a phone number passed in the intent, then binds that number to
 * the current user once the code is entered. A code is requested on creation and again from the
 * button, which is disabled for a 50-second CountDownTimer countdown. When the code field reports
 * a complete entry, the keyboard is hidden and the bind request runs behind a cancellable loading
 * dialog. Success stores the returned user, sets RESULT_OK and closes the screen; back sets
 * RESULT_CANCELED.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.songsenior.verifyedittext.VerifyEditText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SmsVerifyCodeActivity extends BaseActivity {
    /**
     * Code input, resend button and the phone number being verified.
     */
    VerifyEditText mPhoneCodeView;
    TextView mVerifyBtn;
    String mMobileNum;

    /**
     * Subscriptions of the code request and the bind request; non-null while the matching request
     * may still be running.
     */
    Disposable mSmsVerifyCodeDisposable, mBindMobileDisposable;
    /**
     * Countdown that re-enables the resend button; null when none is running.
     */
    CountDownTimer mTimer;

    /**
     * The number travels under the "t_extra_data" key, the same key onSaveInstanceState uses.
     */
    public static Intent getIntent(Context context, String mobileNum) {
        Intent intent = new Intent(context, SmsVerifyCodeActivity.class);
        intent.putExtra("t_extra_data", mobileNum);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR,
                Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify_code);
        TextView tipView2 = findViewById(R.id.tip2);
        mPhoneCodeView = findViewById(R.id.phonecode);
        // Fires when the code field reports a complete entry, so binding starts without a submit
        // button.
        mPhoneCodeView.addInputCompleteListener( code -> {
            Helper.System.hideKeyBoard(getActivity(), getWindow());
            requestBindMobile( code );
        });
        mVerifyBtn = findViewById(R.id.verify_btn);

        // After recreation the number comes from the saved state rather than the launching intent.
        mMobileNum = savedInstanceState == null ? getIntent().getStringExtra("t_extra_data")
                : savedInstanceState.getString("t_extra_data");
        tipView2.setText( String.format("验证码已发送至 %s", getFormatMobile()));

        mVerifyBtn.setText( "点击获取验证码");
        mVerifyBtn.setClickable( true );
        mVerifyBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        // Runs on every creation, including recreation after a configuration change, so each
        // creation sends its own code request.
        requestVerifyCode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated activity still knows the number.
        outState.putString("t_extra_data", mMobileNum);
    }

    private String getFormatMobile() {
        String formatMobile = "";
        // Only 11-character numbers are split 3-4-4, e.g. "12345678901" becomes "123 4567 8901".
        if( mMobileNum != null && mMobileNum.length() == 11 ) {
            formatMobile = mMobileNum.substring(0, 3) + " "+mMobileNum.substring(3, 7)+" "+mMobileNum.substring(7);
        }else {
            // Any other length is shown unchanged; a null number prints as "null" through
            // String.format.
            formatMobile = mMobileNum;
        }
        return formatMobile;
    }

    private void stopRequestVerifyCode() {
        if( mSmsVerifyCodeDisposable != null && !mSmsVerifyCodeDisposable.isDisposed() ) {
            mSmsVerifyCodeDisposable.dispose();
        }
        mSmsVerifyCodeDisposable = null;
    }

    private void requestVerifyCode() {
        // Skips the call while a code request is still in flight, so repeated taps do not send
        // duplicate SMS requests.
        if( mSmsVerifyCodeDisposable != null && !mSmsVerifyCodeDisposable.isDisposed() )
            return;

        Map<String, String> params = new HashMap<>();
        // The "model" value is sent as given; the number is passed through
        // Helper.StrUtil.getSaleString before sending.
        params.put("mobile", Helper.StrUtil.getSaleString( mMobileNum ));
        params.put("model", "1");
        RetrofitManager.getApi( UserApi.class )
                .getSmsVerifyCode( params )
                .subscribeOn( Schedulers.newThread() )
                .map(new Function<MResponse<String>, String>() {
                    @Override
                    public String apply(MResponse<String> stringMResponse) throws Exception {
                        return stringMResponse.getRawData();
                    }
                })
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(new ObserverAdapter<String>( this ) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mSmsVerifyCodeDisposable = d;
                    }

                    @Override
                    public void onNext(String o) {
                        // The request has finished, so the guard field is cleared before the
                        // countdown starts.
                        stopRequestVerifyCode();

                        // Text set right away to match the 50-second timer length, before the
                        // first tick arrives.
                        mVerifyBtn.setText( "50秒后重新获取验证码");
                        mVerifyBtn.setClickable( false );
                        startTimeDown();
                        Toast.makeText( SmsVerifyCodeActivity.this.getActivity(), "验证码发送成功", Toast.LENGTH_SHORT ).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    private void startTimeDown() {
        stopTimeDown();
        // Counts down 50 seconds, ticking once a second, after cancelling any earlier timer so two
        // timers never write to the button.
        mTimer = new CountDownTimer(50*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 37,400 ms left shows 37.
                String text = String.valueOf(millisUntilFinished/1000);
                if( millisUntilFinished > 0 )
                    mVerifyBtn.setText( String.format("%s秒后重新获取验证码", text));
            }

            @Override
            public void onFinish() {
                // The button becomes clickable again only when the countdown ends.
                mVerifyBtn.setText( "点击重新获取验证码");
                mVerifyBtn.setClickable( true );
            }
        }.start();
    }

    private void stopTimeDown() {
        if( mTimer != null ) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    private void stopBindMobile() {
        if( mBindMobileDisposable != null && !mBindMobileDisposable.isDisposed() )
            mBindMobileDisposable.dispose();
        mBindMobileDisposable = null;
    }

    /**
     * Any earlier bind request is cancelled first, so only one bind result can arrive.
     */
    private void requestBindMobile(String verifyCode) {
        stopBindMobile();
        LoadingDialog.build( SmsVerifyCodeActivity.this ).show("正在绑定", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopBindMobile();
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("mobile", Helper.StrUtil.getSaleString( mMobileNum ));
        params.put("validCode", Helper.StrUtil.getSaleString( verifyCode ));
        // Sends an empty wxId when CetApp.getUser_2 returns null.
        params.put("wxId", CetApp.getUser_2() != null ? Helper.StrUtil.getSaleString( CetApp.getUser_2().getWxId() ) : "");

        RetrofitManager.getApi( UserApi.class )
                .bindMobile( params )
                .subscribeOn( Schedulers.newThread() )
                .map(new Function<MResponse<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(MResponse<JSONObject> jsonObjectMResponse) throws Exception {
                        return new JSONObject(jsonObjectMResponse.getRawData());
                    }
                })
                .map(new Function<JSONObject, User>() {
                    @Override
                    public User apply(JSONObject o) throws Exception {
                        // The bind response is parsed into the User that replaces the current one.
                        return UserJson.parserBindMobileResult( o.toString() );
                    }
                })
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(new ObserverAdapter<User>( this ) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mBindMobileDisposable = d;
                    }

                    @Override
                    public void onNext(User user) {
                        stopBindMobile();
                        LoadingDialog.dis();
                        // The bound user becomes the app's current user before the caller is told
                        // the result.
                        CetApp.setUser( user );
                        Log.e("SmsVerifyCode", "user:"+user.toString());
                        Toast.makeText( SmsVerifyCodeActivity.this.getActivity(), "绑定成功", Toast.LENGTH_SHORT ).show();
                        // RESULT_OK tells the launching screen that binding succeeded; the intent
                        // carries no data.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopBindMobile();
                        LoadingDialog.dis();
                    }
                });
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * The hardware back key and the toolbar back button both end here, hiding the keyboard and
     * reporting RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Helper.System.hideKeyBoard(this, getWindow());
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer here keeps its ticks from updating the button after the activity is
        // destroyed.
        super.onDestroy();
        stopRequestVerifyCode();
        stopTimeDown();
    }
}
