// Stand-in for EaseIMKit's EaseConversationListFragment (com.hyphenate.easeui.modules.conversation).
package com.hyphenate.easeui.modules.conversation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.modules.menu.EasePopupMenuHelper;

/**
 * Hosts a conversation list, reloaded by onRefresh and whenever a message arrives. Subclasses hear
 * of taps (onItemClick) and of the long-press menu before it opens (onMenuPreShow).
 */
public class EaseConversationListFragment extends Fragment {

    public Activity mContext;
    public EaseConversationListLayout conversationListLayout;

    private final EMMessageListener mRefresher = messages -> {
        Activity activity = mContext;
        if (activity != null) {
            activity.runOnUiThread(this::onRefresh);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        conversationListLayout = new EaseConversationListLayout(inflater.getContext());
        conversationListLayout.setListener(new EaseConversationListLayout.Listener() {
            @Override
            public void onItemClick(View view, int position) {
                EaseConversationListFragment.this.onItemClick(view, position);
            }

            @Override
            public void onMenuPreShow(EasePopupMenuHelper menuHelper, int position) {
                EaseConversationListFragment.this.onMenuPreShow(menuHelper, position);
            }
        });
        return conversationListLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
    }

    public void initView(Bundle savedInstanceState) {
        EMClient.getInstance().chatManager().addMessageListener(mRefresher);
        onRefresh();
    }

    public void onItemClick(View view, int position) {
    }

    public void onMenuPreShow(EasePopupMenuHelper menuHelper, int position) {
    }

    public void onRefresh() {
        if (conversationListLayout != null) {
            conversationListLayout.loadDefaultData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMClient.getInstance().chatManager().removeMessageListener(mRefresher);
    }
}
