// Stand-in for EaseIMKit's EaseConversationListAdapter (com.hyphenate.easeui.modules.conversation).
package com.hyphenate.easeui.modules.conversation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of avatar, name, last message, time and unread count. With an empty layout set, an empty
 * list shows that layout as its only row.
 */
public class EaseConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private static final int TYPE_EMPTY = 1;

    private final List<EaseConversationInfo> mData = new ArrayList<>();
    private int mEmptyLayoutId;
    private OnItemListener mListener;

    public void setEmptyLayoutId(int emptyLayoutId) {
        mEmptyLayoutId = emptyLayoutId;
        notifyDataSetChanged();
    }

    void setOnItemListener(OnItemListener listener) {
        mListener = listener;
    }

    void setData(List<EaseConversationInfo> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    EaseConversationInfo getItem(int position) {
        return mData.get(position);
    }

    void removeAt(int position) {
        mData.remove(position);
        if (mData.isEmpty() && mEmptyLayoutId != 0) {
            // The removed row turns into the empty row.
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.isEmpty() && mEmptyLayoutId != 0 ? 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.isEmpty() ? TYPE_EMPTY : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_EMPTY ? mEmptyLayoutId : R.layout.ease_row_conversation;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mData.isEmpty()) {
            return;
        }
        View row = holder.itemView;
        EMConversation conversation = (EMConversation) mData.get(position).getInfo();
        // Every conversation is looked up as a one-to-one chat with the user of that id. EaseIMKit
        // instead shows the group's name and avatar for group and chat-room conversations.
        EaseUser user = EaseIM.getInstance().getUser(conversation.conversationId());
        ((TextView) row.findViewById(R.id.ease_name)).setText(
                TextUtils.isEmpty(user.getNickname()) ? conversation.conversationId() : user.getNickname());

        ImageView avatar = row.findViewById(R.id.ease_avatar);
        RequestBuilder<?> request = Glide.with(avatar).load(user.getAvatar()).placeholder(new ColorDrawable(Color.LTGRAY));
        if (EaseIM.getInstance().getAvatarOptions().getAvatarShape() == EaseAvatarOptions.SHAPE_ROUND) {
            request = request.apply(RequestOptions.circleCropTransform());
        }
        request.into(avatar);

        // The row shows the last message's raw text. EaseIMKit instead shows a digest of the last
        // message, built according to its message type.
        EMMessage last = conversation.getLastMessage();
        ((TextView) row.findViewById(R.id.ease_message)).setText(last == null ? "" : last.getText());
        ((TextView) row.findViewById(R.id.ease_time)).setText(last == null ? "" : DateUtils.getRelativeTimeSpanString(last.getMsgTime()));
        TextView unread = row.findViewById(R.id.ease_unread);
        int count = conversation.getUnreadMsgCount();
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unread.setText(count > 99 ? "99+" : String.valueOf(count));

        row.setOnClickListener(v -> {
            if (mListener != null && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onItemClick(v, holder.getBindingAdapterPosition());
            }
        });
        row.setOnLongClickListener(v -> {
            if (mListener != null && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onItemLongClick(v, holder.getBindingAdapterPosition());
            }
            return true;
        });
    }
}
