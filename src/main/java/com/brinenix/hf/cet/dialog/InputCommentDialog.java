/*
 * A bottom-anchored, screen-wide dialog that collects one comment and hands it to a
 * caller-supplied callback. The constructor requests focus and the soft keyboard at once, raises
 * the keyboard again whenever the field is tapped, and switches the send button between clickable
 * and grey as the trimmed text becomes non-empty or empty. show(tips, callback) stores the
 * callback and hint before the dialog appears; the send handler needs that callback, so a dialog
 * shown through the plain show() never sends. Every dismissal hides the keyboard through the
 * dismiss listener.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.view.ClearEditText;

/**
    浮层输入框 发评论
 */
public class InputCommentDialog extends Dialog {
    private final static String TAG = "InputCommentDialog";
    ClearEditText mEditView;
    TextView mSendView;
    InputMethodManager mInputManager;
    OnInputContentCallback mCallback;

    public InputCommentDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setContentView(R.layout.dialog_comment_input);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = PixelUtil.getScreenWidth(getContext());
        params.gravity = Gravity.BOTTOM;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        mEditView = findViewById(R.id.msg);
        mSendView = findViewById(R.id.send);
        mInputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        showSoftInput();
        // Returning false leaves the touch to the EditText itself, so cursor placement still works
        // after the keyboard is requested on finger lift.
        mEditView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.e(TAG, "EditText OnTouch");
                showSoftInput();
            }
            return false;
        });
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check trims first, so whitespace-only input keeps sending disabled; for
                // example "  " trims to length 0 and the button turns 0xFF999999 and unclickable.
                if (mEditView.getText().toString().trim().length() > 0) {
                    mSendView.setClickable(true);
                    mSendView.setTextColor(getContext().getColor(R.color.mian_color));
                } else {
                    mSendView.setClickable(false);
                    mSendView.setTextColor(0xFF999999);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSendView.setOnClickListener(v -> {
            String msg = mEditView.getText().toString();
            if (!TextUtils.isEmpty(msg)) {
                // With no callback set, the click does nothing and the dialog stays open; with
                // one, the text goes out before the keyboard is hidden and the dialog closes.
                if (mCallback != null) {
                    mCallback.onInputContent(msg);
                    hideSoftInput();
                    dismiss();
                }
            }
        });
        setOnDismissListener(dialog -> hideSoftInput());
    }

    private void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);
    }

    private void showSoftInput() {
        mEditView.requestFocus();
        // Posting to the view's queue defers showSoftInput until after the focus request above has
        // been handled.
        mEditView.post(() -> mInputManager.showSoftInput(mEditView, 0));
    }


    public void show(String tips, OnInputContentCallback callback) {
        mCallback = callback;
        mEditView.setHint(tips);
        super.show();
    }

    public interface OnInputContentCallback {
        void onInputContent(String content);
    }
}
