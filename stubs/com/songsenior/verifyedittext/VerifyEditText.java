// Stand-in for VerifyEditText (com.songsenior.verifyedittext.VerifyEditText): one digits-only field.
package com.songsenior.verifyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A code field of a fixed number of digits (the layout's android:maxLength, else 4). Each time it
 * becomes full, the listeners are handed the code.
 */
public class VerifyEditText extends AppCompatEditText {

    public interface InputCompleteListener {
        void inputComplete(String code);
    }

    private final List<InputCompleteListener> mListeners = new ArrayList<>();

    public VerifyEditText(Context context) {
        this(context, null);
    }

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        final int length = codeLength();
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == length) {
                    for (InputCompleteListener listener : new ArrayList<>(mListeners)) {
                        listener.inputComplete(s.toString());
                    }
                }
            }
        });
    }

    private int codeLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return 4;
    }

    public void addInputCompleteListener(InputCompleteListener listener) {
        mListeners.add(listener);
    }
}
