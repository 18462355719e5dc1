// Stand-in for the Hyphenate chat SDK's EMMessage (com.hyphenate.chat): a text message.
package com.hyphenate.chat;

public class EMMessage {

    private final String mFrom;
    private final String mTo;
    private final String mText;
    private final long mMsgTime = System.currentTimeMillis();

    private EMMessage(String from, String to, String text) {
        mFrom = from;
        mTo = to;
        mText = text;
    }

    /** A text from the logged-in user to {@code to}. */
    public static EMMessage createTxtSendMessage(String text, String to) {
        return new EMMessage(EMClient.getInstance().getCurrentUser(), to, text);
    }

    /** Seen from the logged-in user: the other party of the message. */
    public String conversationId() {
        return mFrom != null && mFrom.equals(EMClient.getInstance().getCurrentUser()) ? mTo : mFrom;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getText() {
        return mText;
    }

    public long getMsgTime() {
        return mMsgTime;
    }
}
