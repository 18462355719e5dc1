// Stand-in for EaseIMKit's EaseConversationListLayout (com.hyphenate.easeui.modules.conversation).
package com.hyphenate.easeui.modules.conversation;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.manager.EaseSystemMsgManager;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;
import com.hyphenate.easeui.modules.menu.EasePopupMenuHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The logged-in user's conversations, pinned ones first, then the latest message first. A long
 * press opens a menu to pin the conversation to the top or delete it.
 */
public class EaseConversationListLayout extends FrameLayout {

    interface Listener {
        void onItemClick(View view, int position);

        void onMenuPreShow(EasePopupMenuHelper menuHelper, int position);
    }

    private final EaseConversationListAdapter mAdapter = new EaseConversationListAdapter();
    /**
     * Pins live only in this set on this layout instance, so a new layout starts with none pinned.
     * EaseIMKit instead stores the pin on the conversation itself.
     */
    private final Set<String> mTop = new HashSet<>();
    private boolean mShowSystemMessage = true;
    private EasePopupMenuHelper mMenuHelper;
    private Listener mListener;

    public EaseConversationListLayout(Context context) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(mAdapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAdapter.setOnItemListener(new EaseConversationListAdapter.OnItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mListener != null) {
                    mListener.onItemClick(view, position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showMenu(view, position);
            }
        });
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    public void showSystemMessage(boolean show) {
        mShowSystemMessage = show;
    }

    public EaseConversationListAdapter getListAdapter() {
        return mAdapter;
    }

    public EaseConversationInfo getItem(int position) {
        return mAdapter.getItem(position);
    }

    /** Shows or hides an item of the menu about to open. */
    public void findItemVisible(int id, boolean visible) {
        if (mMenuHelper != null) {
            mMenuHelper.findItemVisible(id, visible);
        }
    }

    /** Reloads the rows from the chat manager. */
    public void loadDefaultData() {
        List<EMConversation> conversations = new ArrayList<>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (mShowSystemMessage || !EaseSystemMsgManager.getInstance().isSystemConversation(conversation)) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, (a, b) -> {
            int top = Boolean.compare(mTop.contains(b.conversationId()), mTop.contains(a.conversationId()));
            return top != 0 ? top : Long.compare(time(b), time(a));
        });
        List<EaseConversationInfo> rows = new ArrayList<>();
        for (EMConversation conversation : conversations) {
            rows.add(new EaseConversationInfo(conversation));
        }
        mAdapter.setData(rows);
    }

    private static long time(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        return last == null ? 0 : last.getMsgTime();
    }

    private void showMenu(View anchor, int position) {
        String id = ((EMConversation) getItem(position).getInfo()).conversationId();
        mMenuHelper = new EasePopupMenuHelper(anchor);
        mMenuHelper.addItem(R.id.action_con_make_top, mTop.contains(id) ? R.string.ease_cancel_top : R.string.ease_make_top);
        mMenuHelper.addItem(R.id.action_con_delete, R.string.ease_delete_conversation);
        mMenuHelper.setOnItemClickListener(item -> {
            if (item.getItemId() == R.id.action_con_make_top) {
                if (!mTop.remove(id)) {
                    mTop.add(id);
                }
                loadDefaultData();
            } else {
                EMClient.getInstance().chatManager().deleteConversation(id);
                mAdapter.removeAt(position);
            }
            return true;
        });
        if (mListener != null) {
            mListener.onMenuPreShow(mMenuHelper, position);
        }
        mMenuHelper.show();
    }
}
