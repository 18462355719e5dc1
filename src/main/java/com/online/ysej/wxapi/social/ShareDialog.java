/*
 * Bottom-anchored, screen-wide dialog. Each of its two share buttons closes it and then passes its
 * target name to the callback given to show(OnShareCallback), while cancel only closes it.
 */
package com.online.ysej.wxapi.social;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.WindowManager;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;

/**
 * Bottom sheet choosing where to share: a WeChat chat ("wx_chat") or Moments ("wx_circle").
 */
public class ShareDialog extends Dialog {

    private OnShareCallback mCallback;

    public ShareDialog(Activity activity) {
        super(activity, R.style.BaseDialogTheme_AlertMenuDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_share);
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        getWindow().setAttributes(lp);
        findViewById(R.id.wx_chat).setOnClickListener(v -> choose("wx_chat"));
        findViewById(R.id.wx_circle).setOnClickListener(v -> choose("wx_circle"));
        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Dismisses first, then calls back. If show() was used without a callback, a choice just
     * closes the dialog.
     */
    private void choose(String type) {
        dismiss();
        if (mCallback != null) {
            mCallback.onShare(type);
        }
    }

    public void show(OnShareCallback callback) {
        // Each call replaces the callback, so only the latest caller hears the choice.
        mCallback = callback;
        show();
    }

    public interface OnShareCallback {
        void onShare(String type);
    }
}
