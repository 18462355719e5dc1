// Stand-in for CircleDialog (com.mylhyl.circledialog.CircleDialog): an AppCompat AlertDialog in a DialogFragment.
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.callback.ConfigDialog;
import com.mylhyl.circledialog.params.DialogParams;

public final class CircleDialog {

    private CircleDialog() {
    }

    /**
     * A title, a text and up to two buttons. Both buttons close the dialog after their listener
     * runs, except the positive one when input closes manually: then its listener must dismiss.
     */
    public static class Builder {
        private final DialogParams mParams = new DialogParams();
        private boolean mCanceledOnTouchOutside = true;
        private boolean mCancelable = true;
        private boolean mManualClose;
        private String mTitle;
        private String mText;
        private String mNegative;
        private View.OnClickListener mNegativeListener;
        private String mPositive;
        private View.OnClickListener mPositiveListener;

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setInputManualClose(boolean manualClose) {
            mManualClose = manualClose;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder configDialog(ConfigDialog configDialog) {
            configDialog.onConfig(mParams);
            return this;
        }

        public Builder setNegative(String text, View.OnClickListener listener) {
            mNegative = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setPositive(String text, View.OnClickListener listener) {
            mPositive = text;
            mPositiveListener = listener;
            return this;
        }

        public DialogFragment show(FragmentManager manager) {
            CircleDialogFragment fragment = new CircleDialogFragment();
            fragment.mBuilder = this;
            fragment.setCancelable(mCancelable);
            fragment.show(manager, "CircleDialog");
            return fragment;
        }
    }

    public static class CircleDialogFragment extends DialogFragment {
        Builder mBuilder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The builder's listeners do not outlive a recreation, so a recreated dialog closes.
            if (mBuilder == null) {
                dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mBuilder == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            Builder b = mBuilder;
            // This builds a stock AppCompat AlertDialog with the theme's look. CircleDialog
            // instead draws its own rounded dialog layout.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(b.mTitle).setMessage(b.mText);
            if (b.mNegative != null) {
                builder.setNegativeButton(b.mNegative, null);
            }
            if (b.mPositive != null) {
                builder.setPositiveButton(b.mPositive, null);
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(b.mCanceledOnTouchOutside);
            dialog.setOnShowListener(d -> {
                bind(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), b.mNegativeListener, true);
                bind(dialog.getButton(DialogInterface.BUTTON_POSITIVE), b.mPositiveListener, !b.mManualClose);
            });
            return dialog;
        }

        private void bind(Button button, View.OnClickListener listener, boolean close) {
            if (button != null) {
                button.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    if (close) {
                        dismissAllowingStateLoss();
                    }
                });
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (mBuilder != null && mBuilder.mParams.width > 0 && dialog != null && dialog.getWindow() != null) {
                int width = (int) (getResources().getDisplayMetrics().widthPixels * mBuilder.mParams.width);
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
