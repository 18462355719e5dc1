/*
 * A centred message dialog with an optional title, a scrollable message and one or two buttons.
 * The setters only store strings. show() applies them to the views on every call, hiding the title
 * or the cancel button when its text is empty and adjusting the message padding to match. Both
 * buttons dismiss first and then notify the listener. BtnClickCallBack supplies empty ok and
 * cancel methods, so a caller can override just one of them.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;

/**
 * 信息提示对话框
 */
public class MsgDialog extends Dialog implements View.OnClickListener {

    private String mTitle;
    private String mMsg;
    private String mCancel;
    private String mOk;

    private TextView mTitleTv;
    private FrameLayout mMsgLayout;
    private TextView mMsgTv;

    /**
     * 20dp in pixels, computed once in the constructor. It is the side and bottom padding of the
     * message area, and also its top padding when there is no title.
     */
    private int m20Dp;

    private View mButtonDivider;

    private TextView mOkTv;
    private TextView mCancelTv;

    private MsgDialog.BtnClickListener mListener;

    public MsgDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_msg);
        mTitleTv = findViewById(R.id.title);
        mMsgLayout = findViewById(R.id.msg_layout);
        mMsgTv = findViewById(R.id.msg);
        mButtonDivider = findViewById(R.id.line2);
        mOkTv = findViewById(R.id.confirm);
        mCancelTv = findViewById(R.id.cancel);
        m20Dp = PixelUtil.dp2px(getContext(), 20);
        mOkTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
        mMsgTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Limits the message to 70% of the screen height, so with ScrollingMovementMethod longer
        // text scrolls inside the view; a 2000-px screen gives a 1400-px limit.
        mMsgTv.setMaxHeight((int)(PixelUtil.getScreenHeight(getContext()) * 0.7));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // dismiss() runs before the listener, so ok() and cancel() are called after this dialog
        // has started closing.
        if(id == R.id.confirm){
            dismiss();
            if(mListener != null){
                mListener.ok();
            }
        }else if(id == R.id.cancel){
            dismiss();
            if(mListener != null){
                mListener.cancel();
            }
        }
    }

    public TextView getMsgView(){
        return mMsgTv;
    }

    public TextView getTitleView(){
        return mTitleTv;
    }

    public MsgDialog setMsgGravity(int gravity){
        mMsgTv.setGravity(gravity);
        return this;
    }

    public MsgDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public MsgDialog setMsg(String msg) {
        this.mMsg = msg;
        return this;
    }

    public MsgDialog setOk(String ok) {
        this.mOk = ok;
        return this;
    }

    /**
     * size is in dp, not sp, so the button text does not follow the system font scale.
     */
    public MsgDialog setOkSize(int size){
        mOkTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        return this;
    }

    public MsgDialog setCancel(String cancel) {
        this.mCancel = cancel;
        return this;
    }

    public MsgDialog setCancelSize(int size) {
        mCancelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        return this;
    }

    /**
     * Only stores the four strings; nothing reaches the views until show() runs.
     */
    public MsgDialog setContent(String title, String msg, String cancel, String ok) {
        mTitle = title;
        mMsg = msg;
        mCancel = cancel;
        mOk = ok;
        return this;
    }

    public MsgDialog setBtnClickListener(BtnClickListener listener) {
        mListener = listener;
        return this;
    }

    public MsgDialog show(BtnClickListener listener) {
        mListener = listener;
        show();
        return this;
    }

    @Override
    public void show() {
        if (TextUtils.isEmpty(mTitle)) {
            mTitleTv.setVisibility(View.GONE);
            // Without a title the message takes the full 20dp top gap; with a title above it, 10dp
            // is used.
            resetMsgLayoutParam(m20Dp);
        } else {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(mTitle);
            resetMsgLayoutParam(PixelUtil.dp2px(getContext(), 10));
        }
        mMsgTv.setText(Helper.StrUtil.getSaleString(mMsg));
        // The divider between the buttons is shown and hidden together with cancel, so a lone OK
        // button has no divider beside it.
        if (TextUtils.isEmpty(mCancel)) {
            mCancelTv.setVisibility(View.GONE);
            mButtonDivider.setVisibility(View.GONE);
        } else {
            mCancelTv.setVisibility(View.VISIBLE);
            mButtonDivider.setVisibility(View.VISIBLE);
            mCancelTv.setText(mCancel);
        }
        mOkTv.setText(Helper.StrUtil.getSaleString(mOk));
        super.show();
    }

    private void resetMsgLayoutParam(int topPadding) {
        mMsgLayout.setPadding(m20Dp, topPadding, m20Dp, m20Dp);
    }

    public interface BtnClickListener {
        void ok();
        void cancel();
    }

    public static class BtnClickCallBack implements MsgDialog.BtnClickListener {
        @Override
        public void ok() { }
        @Override
        public void cancel() {}
    }
}
