/*
 * A centred message dialog: setMsg fills its text and show(listener) stores the listener before
 * showing, so calls chain as new SuccessDialog(context).setMsg(text).show(listener).
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.brinenix.hf.cet.R;

/**
 * 成功提示对话框
 */
public class SuccessDialog extends Dialog {

    private TextView mMsgTv;

    /**
     * Null when the plain show() was used; the confirm button then only dismisses.
     */
    private MsgDialog.BtnClickListener mListener;

    /**
     * Closed only by its button, which calls the listener's ok().
     */
    public SuccessDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_success);
        mMsgTv = findViewById(R.id.success_text);
        findViewById(R.id.confirm).setOnClickListener(v -> {
            // Dismissed first, so the dialog is already gone when ok() runs.
            dismiss();
            if (mListener != null) {
                mListener.ok();
            }
        });
    }

    public SuccessDialog setMsg(String msg) {
        mMsgTv.setText(msg);
        return this;
    }

    public SuccessDialog show(MsgDialog.BtnClickListener listener) {
        mListener = listener;
        show();
        return this;
    }
}
