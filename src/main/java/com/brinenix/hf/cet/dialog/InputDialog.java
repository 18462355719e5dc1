/*
 * A full-height bottom dialog for editing one text value under a length cap, returning the trimmed
 * result to a callback. show(value, hint, maxLen, callback) prepares the field with the hint, a
 * LengthFilter of maxLen, at most two lines, and the prefilled text with the cursor at its end,
 * then asks Helper to raise the keyboard and shows the dialog. Tapping the root layout, or
 * pressing back in the field, dismisses without a callback; the complete button delivers the
 * trimmed text first. Keyboard hiding runs again on dismiss and on detach.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.WindowManager;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.view.ListenerKeyBackEditText;

public class InputDialog extends Dialog {
    ListenerKeyBackEditText mInputEt;
    OnCompleteCallback mCallback;

    public InputDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_input);
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        // MATCH_PARENT height lets the root layout fill the window, so taps outside the input
        // reach the root click listener below.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        mInputEt = findViewById(R.id.input_et);
        mInputEt.setBackCallback(() -> dismiss());
        findViewById(R.id.dialog_root_layout).setOnClickListener(v -> {
            Helper.System.hideInputMethod(getContext(), mInputEt);
            dismiss();
        });
        findViewById(R.id.complete).setOnClickListener(v->{
            String val = Helper.StrUtil.trim(mInputEt.getText().toString());
            if(mCallback != null) mCallback.onComplete(val);
            Helper.System.hideInputMethod(getContext(), mInputEt);
            dismiss();
        });
        setOnDismissListener(dialog -> {
            Helper.System.hideKeyBoard(getContext(), getWindow());
        });
    }

    public void show(String value, String hint, int maxLen, OnCompleteCallback callback) {
        mCallback = callback;
        mInputEt.setHint(hint);
        // setFilters replaces earlier filters, so each show resets the cap; the text set below
        // also passes this filter, so with maxLen 20 a 25-character value keeps only its first 20.
        mInputEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        mInputEt.setMaxLines(2);
        mInputEt.setText(Helper.StrUtil.getSaleString(value));
        // Places the cursor after the last character, so typing appends to the existing value.
        mInputEt.setSelection(mInputEt.getText().toString().length());
        Helper.System.showInputMethod(getContext(), mInputEt, result -> {
            mInputEt.setFocusable(true);
            mInputEt.setFocusableInTouchMode(true);
            mInputEt.requestFocus();
            InputDialog.super.show();
            return false;
        });
        super.show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Helper.System.hideKeyBoard(getContext(), getWindow());
    }

    public interface OnCompleteCallback {
        void onComplete(String val);
    }
}
