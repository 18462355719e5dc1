// Stand-in for the Hyphenate chat SDK's EMMessageListener (com.hyphenate).
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {

    /** Messages that arrived for the logged-in user. */
    void onMessageReceived(List<EMMessage> messages);
}
