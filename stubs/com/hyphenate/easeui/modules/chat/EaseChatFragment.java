// Stand-in for EaseIMKit's chat fragment (com.hyphenate.easeui.modules.chat): a message list, an input and send.
package com.hyphenate.easeui.modules.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's chat with one other user (newInstance's conversation id): the messages,
 * oldest first, own ones on the right, each under its sender's nickname. Messages shown are marked
 * read.
 */
public class EaseChatFragment extends Fragment implements EMMessageListener {

    private static final String ARG_CONVERSATION_ID = "conversationId";

    private final List<EMMessage> mMessages = new ArrayList<>();
    private final MessageAdapter mAdapter = new MessageAdapter();
    private String mConversationId;
    private RecyclerView mList;

    public static EaseChatFragment newInstance(String conversationId) {
        EaseChatFragment fragment = new EaseChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConversationId = requireArguments().getString(ARG_CONVERSATION_ID);
        View view = inflater.inflate(R.layout.ease_fragment_chat, container, false);
        mList = view.findViewById(R.id.ease_message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setStackFromEnd(true);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
        EditText input = view.findViewById(R.id.ease_input);
        view.findViewById(R.id.ease_send).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text) && EMClient.getInstance().chatManager()
                    .sendMessage(EMMessage.createTxtSendMessage(text, mConversationId))) {
                input.setText("");
                reload();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(this);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::reload);
        }
    }

    private void reload() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(mConversationId);
        mMessages.clear();
        if (conversation != null) {
            mMessages.addAll(conversation.getAllMessages());
            conversation.markAllMessagesAsRead();
        }
        mAdapter.notifyDataSetChanged();
        if (!mMessages.isEmpty()) {
            mList.scrollToPosition(mMessages.size() - 1);
        }
    }

    /**
     * Each row shows only the sender's name and the message text. The kit's chat list also draws
     * avatars, timestamps and non-text messages such as images and voice.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ease_row_message, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EMMessage message = mMessages.get(position);
            EaseUser user = EaseIM.getInstance().getUser(message.getFrom());
            boolean own = message.getFrom().equals(EMClient.getInstance().getCurrentUser());
            ((LinearLayout) holder.itemView).setGravity(own ? Gravity.END : Gravity.START);
            ((TextView) holder.itemView.findViewById(R.id.ease_name)).setText(
                    TextUtils.isEmpty(user.getNickname()) ? message.getFrom() : user.getNickname());
            ((TextView) holder.itemView.findViewById(R.id.ease_message)).setText(message.getText());
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }
    }
}
