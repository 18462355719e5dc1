/*
 * Reformats its own text after every edit: the watcher passes the whole content through format and
 * writes the result back only when it differs. mFormatting stops the watcher from handling the
 * change it makes itself, and getPhoneText strips the grouping spaces again.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Phone number field: digits only, shown grouped 3-4-4 ("138 1234 5678"); getPhoneText returns
 * the digits without the grouping spaces.
 */
public class PhoneEditText extends AppCompatEditText {

    /**
     * True only during the replace below, whose edit calls afterTextChanged again; the nested call
     * then returns at once.
     */
    private boolean mFormatting;

    public PhoneEditText(Context context) {
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_PHONE);
        // Thirteen characters hold 11 digits plus the two grouping spaces.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting) return;
                String formatted = format(s.toString());
                // Already formatted text such as "138 1234" is left untouched, so the flag only
                // matters when something actually changes.
                if (!formatted.equals(s.toString())) {
                    mFormatting = true;
                    s.replace(0, s.length(), formatted);
                    mFormatting = false;
                }
            }
        });
    }

    /**
     * Keeps the digits (at most 11) and puts a space after the 3rd and the 7th.
     */
    static String format(String raw) {
        String digits = raw.replaceAll("[^0-9]", "");
        // Longer input, for example a pasted number, keeps only its first 11 digits.
        if (digits.length() > 11) digits = digits.substring(0, 11);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // For "13812345678" spaces go in before the digits at index 3 and 7, giving "138 1234
            // 5678"; "138" gets no space, and "1381" becomes "138 1".
            if (i == 3 || i == 7) sb.append(' ');
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    public String getPhoneText() {
        // A null text gives an empty string.
        return getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
    }
}
