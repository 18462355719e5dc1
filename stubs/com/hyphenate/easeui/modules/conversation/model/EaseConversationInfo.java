// Stand-in for EaseIMKit's EaseConversationInfo (com.hyphenate.easeui.modules.conversation.model).
package com.hyphenate.easeui.modules.conversation.model;

/**
 * One row of the conversation list; its info is the EMConversation.
 */
public class EaseConversationInfo {

    private final Object info;

    public EaseConversationInfo(Object info) {
        this.info = info;
    }

    public Object getInfo() {
        return info;
    }
}
