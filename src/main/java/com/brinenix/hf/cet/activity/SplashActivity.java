package com.brinenix.hf.cet.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.orhanobut.hawk.Hawk;

/**
 * Launcher. On the first start it asks the user to agree to the service agreement and the privacy
 * policy; agreeing stores Hawk "hasconfirm" and lets CetApp start its SDKs (checkProtocol). Once
 * agreed, it goes straight on to the home screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // With no stored "hasconfirm" the read falls back to false, so the first start and any
        // start before agreeing show the dialog. Once stored, the dialog never shows again.
        if (Hawk.get("hasconfirm", false)) {
            goHome();
            return;
        }
        TextView agreeTv = findViewById(R.id.tv_xieyi);
        agreeTv.setText(Helper.HtmlUtil.getClickableHtml(this, getAgreeHtml(), getColor(R.color.mian_color), null));
        // The transparent highlight stops a tapped link from being painted over. The link movement
        // method is what lets the two links in the text react to taps.
        agreeTv.setHighlightColor(Color.TRANSPARENT);
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.first_dialog).setVisibility(View.VISIBLE);
        findViewById(R.id.iknow).setOnClickListener(v -> {
            // The flag is stored before the SDKs start and before leaving, so every later start
            // goes straight home.
            Hawk.put("hasconfirm", true);
            CetApp.getInstance().checkProtocol();
            goHome();
        });
        // Without the agreement the app does not start.
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
    }

    private String getAgreeHtml() {
        return "欢迎使用云上E教！在使用前，请您仔细阅读并充分理解"
                + Helper.HtmlUtil.makeALabel("《服务协议》", "fwxy") + "和"
                + Helper.HtmlUtil.makeALabel("《隐私政策》", "yszc")
                + "。我们会按照上述协议收集、使用您的信息，点击“同意”即表示您已阅读并同意以上协议。";
    }

    private void goHome() {
        startActivity(HomeActivity.getIntent(this));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as 取消: the app closes without reaching the home screen.
        finish();
    }
}
