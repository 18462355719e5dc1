/*
 * Robolectric tests of the app's IM flow against TestApp's backend. Before each test, consent and
 * media permissions are set up, and imLogin logs a member in and waits until the IM client's
 * current user is "cet_" plus that user's id. One test has a second member send a text, then
 * checks three things on the receiving account: the unread count rises by one, the conversation
 * opens from NewsActivity's list under the sender's nickname, and the count falls back once the
 * chat opens. It then logs out through an event. The other test opens a chat from a member's home
 * page and sends a message through the chat's input.
 */
package com.brinenix.hf.cet.easeim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.activity.NewsActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.event.UserLogoutEvent;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImTest {

    /**
     * Runs before each test: the consent flag is stored before checkProtocol is called, so the IM
     * start that consent gates happens during this setup and not later inside a test.
     */
    @Before
    public void agreeAndGrant() {
        TestApp.backend();
        // The splash's consent, after which CetApp starts the IM and its profile queue.
        Hawk.put("hasconfirm", true);
        CetApp.getInstance().checkProtocol();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Logs in by mobile number and waits until the IM client reports the matching account, "cet_"
     * followed by the logged-in user's id; the assertion fails if TestApp.waitFor gives up first.
     */
    private static void imLogin(String mobile) {
        TestApp.login(mobile);
        assertTrue(TestApp.waitFor(() -> EMClient.getInstance().getCurrentUser() != null
                && EMClient.getInstance().getCurrentUser().equals("cet_" + CetApp.getUser_2().getId())));
    }

    /**
     * Blocks the test thread until the unread-count stream emits, and takes that first value.
     */
    private static int unread() {
        return EaseImHelper.getInstance().getUnreadCount().blockingFirst();
    }

    /**
     * Depth-first search for the first RecyclerView at or under root; returns null when there is
     * none.
     */
    private static RecyclerView list(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 2000 size so its view holders exist
     * without a window, then returns the item view at position; a position that got no holder
     * throws NullPointerException.
     */
    private static View row(Activity a, int containerId, int position) {
        RecyclerView rv = list(a.findViewById(containerId));
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void memberMessageShowsNamedAndUnreadUntilItsChatIsOpenedAndLogoutLeavesIm() {
        imLogin("13800000001");
        // Read before the second account sends, so the later check is for a rise of exactly one,
        // whatever unread messages this account already had.
        int before = unread();
        imLogin("13700000031");
        // Kept because the receiving side looks the conversation up by this IM id at the end.
        String sender = EMClient.getInstance().getCurrentUser();
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage("周末一起练琴吗", "cet_1"));
        imLogin("13800000001");
        assertEquals(before + 1, unread());

        NewsActivity hub = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // The wait lets row 0's shown name settle to the sender's nickname.
        assertTrue(TestApp.waitFor(() -> ((TextView) row(hub, R.id.container, 0).findViewById(com.hyphenate.easeui.R.id.ease_name))
                .getText().toString().equals("琴友0031")));
        row(hub, R.id.container, 0).performClick();
        assertTrue(TestApp.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null));
        Intent chat = shadowOf(hub).getNextStartedActivity();
        assertEquals(EaseImChartActivity.class.getName(), chat.getComponent().getClassName());
        EaseImChartActivity chart = Robolectric.buildActivity(EaseImChartActivity.class, chat).setup().get();
        assertEquals("琴友0031", ((TextView) chart.findViewById(R.id.title)).getText().toString());
        // Opening the chat marks the message read, which brings the count back to its starting
        // value.
        assertEquals(before, unread());
        assertEquals(sender, EMClient.getInstance().chatManager().getConversation(sender).conversationId());

        // The assertion right after post needs the IM logout to have finished by the time post
        // returns.
        EventBus.getDefault().post(new UserLogoutEvent());
        assertNull(EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void memberHomeChatButtonOpensTheChatWithThatMember() {
        imLogin("13800000001");
        // Member id "2" is passed, and the chat opened from that page is expected to be with IM
        // account cet_2, titled 钢琴少女.
        MemberHomeActivity home = Robolectric.buildActivity(MemberHomeActivity.class,
                MemberHomeActivity.getIntent(RuntimeEnvironment.getApplication(), "2")).setup().get();
        home.findViewById(R.id.chat).performClick();
        assertTrue(TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent chat = shadowOf(home).getNextStartedActivity();
        EaseImChartActivity chart = Robolectric.buildActivity(EaseImChartActivity.class, chat).setup().get();
        assertEquals("钢琴少女", ((TextView) chart.findViewById(R.id.title)).getText().toString());

        ((EditText) chart.findViewById(com.hyphenate.easeui.R.id.ease_input)).setText("老师好");
        // Sending through the chat's button must leave the typed text as the last message of the
        // cet_2 conversation.
        chart.findViewById(com.hyphenate.easeui.R.id.ease_send).performClick();
        assertEquals("老师好", EMClient.getInstance().chatManager().getConversation("cet_2").getLastMessage().getText());
    }
}
