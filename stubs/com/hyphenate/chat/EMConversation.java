// Stand-in for the Hyphenate chat SDK's EMConversation (com.hyphenate.chat).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's messages with one other party, oldest first, with a count of those not yet read.
 */
public class EMConversation {

    private final String mId;
    private final List<EMMessage> mMessages = new ArrayList<>();
    private int mUnread;

    EMConversation(String id) {
        mId = id;
    }

    public String conversationId() {
        return mId;
    }

    synchronized void add(EMMessage message, boolean unread) {
        mMessages.add(message);
        if (unread) {
            mUnread++;
        }
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(mMessages);
    }

    public synchronized EMMessage getLastMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        return mUnread;
    }

    public synchronized void markAllMessagesAsRead() {
        mUnread = 0;
    }
}
