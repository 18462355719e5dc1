package com.brinenix.hf.cet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An input that reports the back key pressed while the soft keyboard is up (the key the IME
 * would otherwise swallow to hide itself).
 */
public class ListenerKeyBackEditText extends AppCompatEditText {

    public interface BackCallback {
        void onBack();
    }

    private BackCallback mBackCallback;

    public ListenerKeyBackEditText(Context context) {
        super(context);
    }

    public ListenerKeyBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerKeyBackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackCallback(BackCallback callback) {
        mBackCallback = callback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reacts to ACTION_UP only, so one press calls onBack once rather than for both down and
        // up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackCallback != null) {
            mBackCallback.onBack();
        }
        // The event is not consumed here, so the IME still hides the keyboard as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
