/*
 * A centred progress dialog shared through one static instance. build reuses that instance while
 * it is showing and otherwise creates a new one for the given context. show sets the label, hiding
 * it when the text is empty, and attaches the cancel listener and displays the dialog only when it
 * is not already visible. dis dismisses the shared dialog if it is visible and then clears the
 * static reference, so the next build creates a fresh dialog. Exceptions from showing or
 * dismissing are caught and printed.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog {
    private Context mContext;
    private static LoadingDialog mDialog;

    AVLoadingIndicatorView mLoadingView;
    TextView mLoadingTv;

    public LoadingDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        this.mContext = context;
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_loading);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingTv = findViewById(R.id.loading_text);
    }

    public static LoadingDialog build(Context context) {

        if (mDialog == null || !mDialog.isShowing()) {
            WeakReference<Context> mContextWeakReference = new WeakReference<>(context);
            context = mContextWeakReference.get();
            mDialog = new LoadingDialog(context);
        }


        return mDialog;
    }

    public LoadingDialog show(String content) {
        return show(content, null);
    }

    public LoadingDialog show(String content, DialogInterface.OnCancelListener cancelListener) {
        try {
            mLoadingTv.setText(content);
            int visibility = TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE;
            mLoadingTv.setVisibility(visibility);
            // When show is called on a dialog that is already visible, only the text changes; the
            // new cancel listener is ignored and the first one stays in place.
            if (!isShowing()) {
                setOnCancelListener(cancelListener);
                super.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public static void dis() {
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
