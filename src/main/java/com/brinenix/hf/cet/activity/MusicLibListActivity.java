package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.homefragment.MusicLibChannelFragment2;
import com.brinenix.hf.cet.dialog.MusicPlateBuyDialog;
import com.brinenix.hf.cet.event.musiclib.MusicPlatePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicLibTabItemEntity;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 乐库 - 某板块的全部乐曲集（"点击查看更多"）. The list itself is MusicLibChannelFragment2. A plate
 * that still has to be bought shows its buy dialog instead, and the screen closes if the dialog
 * is left without buying.
 */
public class MusicLibListActivity extends BaseActivity {

    String mPlateId;
    MusicPlatePayEntity mPayData;
    MusicPlateBuyDialog mBuyDialog;

    /**
     * payData may be null when the plate's pay state is not known yet; the list is shown then.
     */
    public static Intent getIntent(Context context, String plateId, MusicPlatePayEntity payData) {
        Intent intent = new Intent(context, MusicLibListActivity.class);
        intent.putExtra("t_extra_data", plateId);
        intent.putExtra("t_extra_result", payData);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_lib_list);
        // onSaveInstanceState writes the same keys as the intent extras, so one read path serves a
        // fresh start and a restore.
        Bundle data = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        mPlateId = data.getString("t_extra_data");
        mPayData = data.getParcelable("t_extra_result");
        if (mPayData != null && !TextUtils.isEmpty(mPayData.getName())) {
            ((TextView) findViewById(R.id.title)).setText(mPayData.getName());
        }

        // An unpaid plate shows its dialog on every creation, recreation included, and no list is
        // added.
        if (mPayData != null && mPayData.isIfPay()) {
            mBuyDialog = new MusicPlateBuyDialog(this);
            // Leaving the dialog without buying leaves nothing to show here.
            mBuyDialog.setOnDismissListener(dialog -> {
                // The flag is checked when the dialog closes. A purchase clears it first, so that
                // close keeps the screen open.
                if (mPayData.isIfPay()) finish();
            });
            mBuyDialog.show(mPayData);
        } else if (savedInstanceState == null) {
            showList();
        }
    }

    private void showList() {
        MusicLibTabItemEntity tab = new MusicLibTabItemEntity();
        tab.setId(mPlateId);
        tab.setName(mPayData == null ? null : mPayData.getName());
        // Allows state loss because showList can also run from the purchase event, which may
        // arrive after state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MusicLibChannelFragment2.newInstance(tab))
                .commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", mPlateId);
        outState.putParcelable("t_extra_result", mPayData);
    }

    /**
     * The plate was bought (paid, or enrolled at no cost): its collections are open now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicPlatePaySuccessEvent event) {
        // Acts only while this plate is still unpaid and the event names this plate.
        if (event != null && mPayData != null && mPayData.isIfPay()
                && Helper.StrUtil.getSaleString(mPlateId).equals(event.musicPlateId)) {
            // Must be cleared before the dialog closes, or its dismiss listener would finish this
            // screen.
            mPayData.setIfPay(false);
            Helper.DialogUtil.saleCloseDialog(mBuyDialog);
            showList();
        }
    }
}
