/*
 * Bottom-anchored menu dialog, stretched to the screen width, that lists MenuItems in a
 * RecyclerView under an optional title and message. Callers build it, add items with one of the
 * addMenuItem overloads and register one or both listeners. A tap on a row dismisses the dialog
 * and then reports the item to every registered listener. The cancel button only dismisses.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.recycler.RvHorDivider;

import java.util.ArrayList;
import java.util.List;

public class AlertMenuDialog extends Dialog {

    private TextView mTitleView;
    private TextView mMessageView;
    private View mDividerView;
    private Button mCancelButton;
    private RecyclerView mRecyclerView;
    private MenusAdapter mAdapter;
    /**
     * Backing list handed to MenusAdapter; items are added through the adapter so the list view
     * refreshes.
     */
    private List<MenuItem> mMenuList = new ArrayList<>();
    private MenuItemClickListener mListener;
    private MenuItemClickListener2 mListener2;

    public AlertMenuDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dialog_alert_menu);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is set to the full screen width in pixels so the sheet spans edge to edge.
        params.width = PixelUtil.getScreenWidth(getContext());
        window.setAttributes(params);

        mTitleView = findViewById(R.id.dialog_title);
        mMessageView = findViewById(R.id.dialog_msg);
        mDividerView = findViewById(R.id.dialog_divider);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new MenusAdapter(mMenuList);
        mAdapter.setOnItemClickListener(this::onItemClick);
        mRecyclerView.setAdapter(mAdapter);
        // 适用于LinearLayoutManager
        mRecyclerView.addItemDecoration(new RvHorDivider(getContext(),
                0xFFE4E4E5, 0, 0));

        mCancelButton = findViewById(R.id.dialog_cancel);
        mCancelButton.setOnClickListener(view -> dismiss());
    }

    /**
     * Id-based item: obj stays null, so MenuItemClickListener2 receives null for it.
     */
    public void addMenuItem(int id, String text, @ColorInt int color) {
        mAdapter.addData(new MenuItem(id, text, color));
    }

    /**
     * Object-based item: id stays 0, so MenuItemClickListener receives 0. For example, an item
     * added with an order object reaches listener2 with that object and listener with id 0. The
     * colour must be a colour value, not a resource id, because it goes straight to setTextColor.
     */
    public void addMenuItem(String text, int color, Object obj) {
        mAdapter.addData(new MenuItem(text, color, obj));
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        this.mListener = listener;
    }

    public void setMenuItemClickListener2(MenuItemClickListener2 listener) {
        this.mListener2 = listener;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        mTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setMessage(CharSequence text) {
        mMessageView.setText(text);
    }

    public TextView getMessageView() {
        return mMessageView;
    }

    /**
     * The divider follows the message, so hiding the message leaves no stray line.
     */
    public void setMessageVisible(boolean visible) {
        if (visible) {
            mMessageView.setVisibility(View.VISIBLE);
            mDividerView.setVisibility(View.VISIBLE);
        } else {
            mMessageView.setVisibility(View.GONE);
            mDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * A null adapter or item stops the handler silently. Dismissal happens before the listeners
     * run, and both listeners run on every click, so each one sees items built with the other
     * overload too.
     */
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter != null) {
            if (adapter.getItem(position) != null) {
                MenuItem menuItem = (MenuItem) adapter.getItem(position);
                if (menuItem != null) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onMenuItemClick(menuItem.getId(), menuItem);
                    }
                    if (mListener2 != null) {
                        mListener2.onMenuItemClick(menuItem.getObj(), menuItem);
                    }
                }
            }
        }
    }

    /**
     * Binds each item's text and colour int into the item_text view.
     */
    private static class MenusAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {
        MenusAdapter(List<MenuItem> data) {
            super(R.layout.item_alert_menu, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MenuItem item) {
            helper.setText(R.id.item_text, item.getText());
            helper.setTextColor(R.id.item_text, item.getColor());
        }
    }

    public interface MenuItemClickListener {
        void onMenuItemClick(int id, MenuItem item);
    }

    public interface MenuItemClickListener2 {
        void onMenuItemClick(Object obj, MenuItem item);
    }

    /**
     * id and obj are alternative keys; which one is set depends on the constructor used.
     */
    public static class MenuItem {
        private int id;
        private String text;
        @ColorInt
        private int color;
        private Object obj;

        public MenuItem() {
        }

        public MenuItem(int id, String text, int color) {
            this.id = id;
            this.text = text;
            this.color = color;
        }

        public MenuItem(String text, int color, Object obj) {
            this.text = text;
            this.color = color;
            this.obj = obj;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @ColorInt
        public int getColor() {
            return color;
        }

        public void setColor(@ColorInt int color) {
            this.color = color;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }
    }
}
