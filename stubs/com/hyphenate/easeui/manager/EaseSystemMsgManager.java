// Stand-in for EaseIMKit's EaseSystemMsgManager (com.hyphenate.easeui.manager).
package com.hyphenate.easeui.manager;

import com.hyphenate.chat.EMConversation;

/**
 * System notices (not chats) would be kept in the conversation with SYSTEM_CONVERSATION_ID.
 */
public class EaseSystemMsgManager {

    public static final String SYSTEM_CONVERSATION_ID = "em_system";

    private static final EaseSystemMsgManager INSTANCE = new EaseSystemMsgManager();

    public static EaseSystemMsgManager getInstance() {
        return INSTANCE;
    }

    public boolean isSystemConversation(EMConversation conversation) {
        return SYSTEM_CONVERSATION_ID.equals(conversation.conversationId());
    }
}
