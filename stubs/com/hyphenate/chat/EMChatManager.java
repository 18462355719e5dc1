// Stand-in for the Hyphenate chat SDK's EMChatManager (com.hyphenate.chat): conversations kept in memory.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every account's conversations. A sent message lands, read, in the sender's conversation
 * with the receiver and, unread, in the receiver's conversation with the sender; listeners hear
 * of it when the receiver is the logged-in user.
 */
public class EMChatManager {

    private final Map<String, Map<String, EMConversation>> mConversations = new HashMap<>();
    private final List<EMMessageListener> mListeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        mListeners.remove(listener);
    }

    private Map<String, EMConversation> of(String user) {
        Map<String, EMConversation> conversations = mConversations.get(user);
        if (conversations == null) {
            mConversations.put(user, conversations = new LinkedHashMap<>());
        }
        return conversations;
    }

    private EMConversation conversation(String user, String id) {
        EMConversation conversation = of(user).get(id);
        if (conversation == null) {
            of(user).put(id, conversation = new EMConversation(id));
        }
        return conversation;
    }

    /** The logged-in user's conversations by id; empty when nobody is logged in. */
    public synchronized Map<String, EMConversation> getAllConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        return user == null ? new LinkedHashMap<>() : new LinkedHashMap<>(of(user));
    }

    /** The logged-in user's conversation with {@code id}; null when nobody is logged in. */
    public synchronized EMConversation getConversation(String id) {
        String user = EMClient.getInstance().getCurrentUser();
        return user == null ? null : conversation(user, id);
    }

    public synchronized void deleteConversation(String id) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user != null) {
            of(user).remove(id);
        }
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /** Delivers the message; false if it has no sender or receiver. */
    public boolean sendMessage(EMMessage message) {
        String from = message.getFrom();
        String to = message.getTo();
        if (from == null || to == null || to.isEmpty()) {
            return false;
        }
        synchronized (this) {
            if (!from.equals(to)) {
                conversation(from, to).add(message, false);
            }
            conversation(to, from).add(message, true);
        }
        EMClient.getInstance().log("message " + from + " -> " + to);
        if (to.equals(EMClient.getInstance().getCurrentUser())) {
            for (EMMessageListener listener : mListeners) {
                listener.onMessageReceived(Collections.singletonList(message));
            }
        }
        return true;
    }
}
