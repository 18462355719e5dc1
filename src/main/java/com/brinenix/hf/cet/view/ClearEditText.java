package com.brinenix.hf.cet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.brinenix.hf.cet.R;

/**
 * An input with a clear icon at its end, shown while it has focus and text; a tap on the icon
 * empties the input.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An end drawable given in XML is used as the icon; otherwise the app's clear icon.
        mClearDrawable = getCompoundDrawablesRelative()[2];
        if (mClearDrawable == null) {
            mClearDrawable = ContextCompat.getDrawable(context, R.drawable.icon_edit_clear);
        }
        // setCompoundDrawablesRelative draws with the bounds the drawable already has, unlike the
        // WithIntrinsicBounds variant, so they are set here once.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setOnFocusChangeListener((v, hasFocus) -> updateClearIcon());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs once at construction, so an end drawable taken from XML starts hidden until the
        // input has focus and text.
        updateClearIcon();
    }

    private void updateClearIcon() {
        boolean visible = hasFocus() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Only the end slot changes; the start, top and bottom drawables are kept.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checks the slot, not mClearDrawable, so taps while the icon is hidden stay normal
        // editing taps.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null) {
            // The icon sits at the end: the right edge, or the left one in a right-to-left layout.
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // Example: width 400, paddingRight 16, icon width 48 gives iconStart 336, so a release
            // at x ≥ 336 clears. In RTL, paddingLeft 16 + 48 = 64, so x ≤ 64 clears.
            int iconStart = rtl ? getPaddingLeft() + mClearDrawable.getBounds().width()
                    : getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
            boolean onIcon = rtl ? event.getX() <= iconStart : event.getX() >= iconStart;
            if (onIcon) {
                setText("");
                // Consumes the release, so the tap does not also move the cursor.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
