/*
 * Opens the IM chat for one conversation: getIntent packs the conversation id and an optional nick
 * name as extras, and onCreate reads them back, fills the title and adds the library's chat
 * fragment for that id.
 */
package com.brinenix.hf.cet.easeim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.modules.chat.EaseChatFragment;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.mvp.BaseActivity;

/**
 * Chat with one member: the member's name above the IM chat of the conversation.
 */
public class EaseImChartActivity extends BaseActivity {

    /**
     * Build the launch intent with this; onCreate reads the same two extra keys, so renaming a key
     * must change both places.
     */
    public static Intent getIntent(Context context, String conversationId, String nickName) {
        Intent intent = new Intent(context, EaseImChartActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("nick_name", nickName);
        return intent;
    }

    @Override
    protected void setStatusBar() {
        // White status bar with dark icons; 112 is the black overlay StatusBarHelper applies only
        // before Android 6.
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ease_im_chart);
        String conversationId = getIntent().getStringExtra("conversation_id");
        String nickName = getIntent().getStringExtra("nick_name");
        // The conversation list passes no name; the profile cached for the conversation gives it.
        if (TextUtils.isEmpty(nickName)) {
            nickName = EaseIM.getInstance().getUser(conversationId).getNickname();
        }
        ((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(nickName) ? conversationId : nickName);
        // On recreation the fragment manager restores the chat fragment itself; adding it again
        // would stack a second chat over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, EaseChatFragment.newInstance(conversationId)).commit();
        }
    }
}
