/*
 * Modal upload-progress dialog with a title, a bar and a percent label. show(listener) stores the
 * listener that is told when the user cancels.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinenix.hf.cet.R;

/**
 * 上传进度对话框
 */
public class ProgressDialog extends Dialog {

    private TextView mTitleTv;
    private ProgressBar mProgressBar;
    private TextView mNumTv;

    /**
     * Set only through show(listener); while null, cancelling just closes the dialog.
     */
    private MsgDialog.BtnClickListener mListener;

    /**
     * Only the cancel button or the back key close it; either one calls the listener's cancel().
     */
    public ProgressDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_progress);
        mTitleTv = findViewById(R.id.title);
        mProgressBar = findViewById(R.id.loading_progress);
        mNumTv = findViewById(R.id.num);
        findViewById(R.id.cancel).setOnClickListener(v -> cancel());
        setOnCancelListener(dialog -> {
            if (mListener != null) {
                mListener.cancel();
            }
        });
        // Starts at 0% before any progress is reported.
        setProgress(0);
    }

    public ProgressDialog setTitle(String title) {
        mTitleTv.setText(title);
        return this;
    }

    /**
     * percent runs from 0 to 1, e.g. 0.42 shows 42%.
     */
    public void setProgress(float percent) {
        // Clamped to 0..1, then scaled and rounded. Example: 1.3 gives 100, -0.2 gives 0, and
        // 0.426 gives 42.6, which rounds to 43.
        int value = Math.round(Math.max(0, Math.min(1, percent)) * 100);
        mProgressBar.setProgress(value);
        // %% prints a literal percent sign.
        mNumTv.setText(String.format("%s%%", value));
    }

    public ProgressDialog show(MsgDialog.BtnClickListener listener) {
        mListener = listener;
        show();
        return this;
    }
}
