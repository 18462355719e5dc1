/*
 * Builds and shows dialogs for one Context. AlertDialogs are inflated from a layout id and either
 * centred at 350dp wide or placed at the top. CircleDialogs give two-button confirmations. The
 * decor view of the latest AlertDialog is kept as rootView, and setText, setImageResource and
 * getView search it through the mViews cache. These calls therefore act on whichever dialog was
 * built last. Button taps go to the Callback given to setCallBack.
 */
package com.bravelix.pianoconnect.piano;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigDialog;
import com.mylhyl.circledialog.params.DialogParams;
import com.bravelix.pianoconnect.R;

public class DialogUtils {

    private final Context mContext;

    /**
     * Maps a view id to the View found under the current rootView. It is emptied each time a
     * dialog is built.
     */
    private final SparseArray<View> mViews;
    private AlertDialog mAlertDialog;
    private ViewGroup rootView;
    private Callback callBack;

    private DialogFragment dialogFragment;

    public DialogUtils(Context context) {
        this.mContext = context;
        mViews = new SparseArray<>();
    }

    public void setCallBack(Callback callBack) {
        this.callBack = callBack;
    }

    //设置文本
    public void setText(int viewId, String text) {
        // Does nothing until initDialog or initTopDialog has run, because rootView is null before
        // then.
        if (rootView != null) {
            TextView tv = getView(viewId);
            tv.setText(text);
        }
    }

    //设置图片
    public void setImageResource(int viewId, int resId) {
        if (rootView != null) {
            ImageView view = getView(viewId);
            view.setImageResource(resId);

        }
    }

    //获取当前对象中的控件，没有就找
    public <T extends View> T getView(int viewId) {
        // Cached views are cleared whenever a new dialog is built, so this returns views of the
        // latest one.
        View view = mViews.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public AlertDialog initDialog(int loadingView) {
        return initDialog(loadingView, false);
    }

    /**
     * The flag goes to setCancelable; the one-argument overload passes false.
     */
    public AlertDialog initDialog(int loadingView, boolean isCanableCancel) {
        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.my_dialog)
                .setView(loadingView)
                .setCancelable(isCanableCancel)
                .create();

        rootView = (ViewGroup) dialog.getWindow().getDecorView();
        mViews.clear();
        dialog.show();
        dialog.getWindow().setLayout(dp2px(mContext, 350), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        return dialog;
    }

    /**
     * Scales by densityDpi / 160 and adds 0.5 before truncating, which rounds to the nearest
     * pixel. At 480 dpi, 350 dp gives 3.0 × 350 + 0.5 = 1050.5, stored as 1050.
     */
    public static int dp2px(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().densityDpi / 160.0F * dp + 0.5F);
    }

    public void showDialog(AppCompatActivity activity, String title, String text) {
        // The fragment is kept so the positive handler can dismiss it. That handler runs
        // callBack.confim() first, if a callback is set. The negative button has no listener.
        dialogFragment = new CircleDialog.Builder()
                .setCanceledOnTouchOutside(false)
                .setCancelable(true)
                .setInputManualClose(true)
                .setTitle(title)
                .setText(text)
                .setNegative("取消", null)
                .setPositive("确认", view -> {
                    if (callBack != null) {
                        callBack.confim();
                    }
                    dialogFragment.dismiss();
                })
                .show(activity.getSupportFragmentManager());
    }


    /**
     * Both buttons report to the callback here: confim for positive and cancle for negative. The
     * fragment is not stored.
     */
    public void showDialog(FragmentActivity supportActivity, String text) {
        new CircleDialog.Builder()
                .configDialog(new ConfigDialog() {
                    @Override
                    public void onConfig(DialogParams params) {
                        params.width = 0.8f;
                    }
                })
                .setText(text)
                .setNegative("取消", v -> {
                    if (callBack != null) {
                        callBack.cancle();
                    }
                })
                .setPositive("确定", v -> {
                    if (callBack != null) {
                        callBack.confim();
                    }
                })
                .show(supportActivity.getSupportFragmentManager());
    }


    /**
     * Built like initDialog, but it can never be cancelled, wraps its content in both directions
     * and sits at the top of the window.
     */
    public AlertDialog initTopDialog(int loadingView) {
        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.my_dialog)
                .setView(loadingView)
                .setCancelable(false)
                .create();

        rootView = (ViewGroup) dialog.getWindow().getDecorView();
        mViews.clear();
        dialog.show();
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }


    public interface Callback {
        void confim();

        void cancle();
    }
}
