/*
 * Collects a mobile number, checks it, and hands it to SmsVerifyCodeActivity through the base
 * class's result launcher. Only a RESULT_OK coming back from that screen makes this one finish
 * with RESULT_OK. Any other result leaves the user here to edit the number or retry. Back always
 * finishes with RESULT_CANCELED.
 */
package com.brinenix.hf.cet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

/**
 * After a first WeChat login: asks for the mobile number to bind, then SmsVerifyCodeActivity sends
 * the code and binds it. Finishes with RESULT_OK once bound, RESULT_CANCELED otherwise.
 */
public class BindMobileActivity extends BaseActivity {

    EditText mNumEt;

    public static Intent getIntent(Context context) {
        return new Intent(context, BindMobileActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);
        mNumEt = findViewById(R.id.num_et);
        findViewById(R.id.get_sms_code).setOnClickListener(v -> doNext());
    }

    private void doNext() {
        // The number is trimmed before the check, so spaces typed around it are dropped. A number
        // that fails the check only shows a toast and stays on this screen.
        String mobile = Helper.StrUtil.trim(mNumEt.getText().toString());
        if (!Helper.Regular.isMobileNum(mobile)) {
            Toast.makeText(this, getString(R.string.login_tip_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden before the next screen opens.
        Helper.System.hideKeyBoard(this, getWindow());
        getActivityForResult().startForResult(SmsVerifyCodeActivity.getIntent(this, mobile), (requestCode, resultCode, data) -> {
            // Any result other than RESULT_OK is ignored, so this screen stays open.
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });
    }

    @Override
    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A cancel result is set before finishing, so the caller always receives an explicit
        // result on back.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
