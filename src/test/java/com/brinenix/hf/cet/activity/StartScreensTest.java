/*
 * Checks the launcher's consent dialog, the home screen's tab bar, and the entries on the "me"
 * tab. Consent is kept in Hawk under "hasconfirm", so the three SplashActivity launches in the
 * first test depend on their order: refuse, agree, relaunch. started pops the next started Intent
 * and returns its class name, or null. shown returns the first visible fragment of the home
 * screen. The "me" test taps each entry and checks the class it starts, and only builds the social
 * screen, to check its page.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.homefragment.MeFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicCircleFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicHallFragment;
import com.orhanobut.hawk.Hawk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's consent gate, the home screen's four tabs and the "me" tab's entries. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private static String started(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static Fragment shown(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment that is added, not hidden and has a visible view, or null
            // when none does.
            if (f.isVisible()) return f;
        }
        return null;
    }

    @Test
    public void consentGateAsksOnceThenGoesStraightHome() throws InterruptedException {
        TestApp.backend();
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, refused.findViewById(R.id.first_dialog).getVisibility());
        // Cancelling finishes the splash without saving consent or starting any screen, as the
        // three assertions below check.
        refused.findViewById(R.id.cancel).performClick();
        assertTrue(refused.isFinishing());
        assertFalse(Hawk.get("hasconfirm", false));
        assertNull(started(refused));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.tv_xieyi)).getText().toString().contains("《隐私政策》"));
        splash.findViewById(R.id.iknow).performClick();
        assertTrue(Hawk.get("hasconfirm", false));
        assertEquals(HomeActivity.class.getName(), started(splash));
        // agreeing started CetApp's SDK set-up on Schedulers.single(): let it finish within this test
        CountDownLatch initDone = new CountDownLatch(1);
        // Schedulers.single() runs its tasks one at a time in order, so this countdown runs only
        // after the set-up queued earlier has finished. The wait gives up after 20 seconds.
        Schedulers.single().scheduleDirect(initDone::countDown);
        assertTrue(initDone.await(20, TimeUnit.SECONDS));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Once consent is stored, the dialog stays hidden, home starts at once and the splash
        // finishes itself.
        assertEquals(View.GONE, again.findViewById(R.id.first_dialog).getVisibility());
        assertEquals(HomeActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void homeShowsFourTabsAndSwitches() {
        TestApp.login("13800000001");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(RuntimeEnvironment.getApplication())).setup();
        HomeActivity home = controller.get();
        RecyclerView tabs = home.findViewById(R.id.tab_view).findViewById(R.id.recycler_view);
        // The tab bar is a RecyclerView. Its fourth child, index 3, is the "me" tab "我的".
        TestApp.waitFor(() -> tabs.getChildCount() == 4);
        assertEquals("我的", ((TextView) tabs.getChildAt(3).findViewById(R.id.tab_name)).getText().toString());
        assertTrue(shown(home) instanceof MusicHallFragment);

        tabs.getChildAt(3).performClick();
        assertTrue(shown(home) instanceof MeFragment);
        assertEquals(3, home.getCurrentTab());

        // another screen sends the user back home on the music circle tab
        HomeActivity.backHomeToTab(home, 1);
        Intent back = shadowOf(home).getNextStartedActivity();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.newIntent(back);
        assertTrue(shown(home) instanceof MusicCircleFragment);
    }

    @Test
    public void meEntriesOpenTheirScreens() {
        TestApp.login("13800000001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 3)).setup().get();
        View me = shown(home).getView();
        // the head shows the server's profile and counts
        assertTrue(TestApp.waitFor(() -> "琴友小李".equals(((TextView) me.findViewById(R.id.user_name)).getText().toString())));

        // A LinkedHashMap keeps insertion order, so the entries are clicked in this order. It is
        // keyed by view id because several ids lead to the same screen.
        Map<Integer, Class<?>> entries = new LinkedHashMap<>();
        entries.put(R.id.user_layout, MemberHomeActivity.class);
        entries.put(R.id.me_homepage, MemberHomeActivity.class);
        entries.put(R.id.attention_click, MySocialActivity.class);
        entries.put(R.id.fans_click, MySocialActivity.class);
        entries.put(R.id.my_buy_click, OrderListActivity.class);
        entries.put(R.id.my_music_lib_click, MyMusicLibActivity.class);
        entries.put(R.id.my_work_click, MyWorkListActivity.class);
        entries.put(R.id.news, NewsActivity.class);
        entries.put(R.id.teaching_layout, MasterAuthActivity.class);
        entries.put(R.id.platform_layout, PlatAuthActivity.class);
        entries.put(R.id.add_piano, MyPianoActivity.class);
        for (Map.Entry<Integer, Class<?>> e : entries.entrySet()) {
            me.findViewById(e.getKey()).performClick();
            assertEquals(e.getValue().getName(), started(home));
        }
        // The fans entry is tapped again so its Intent can build the social screen, which opens on
        // page index 1.
        me.findViewById(R.id.fans_click).performClick();
        Intent fans = shadowOf(home).getNextStartedActivity();
        MySocialActivity social = Robolectric.buildActivity(MySocialActivity.class, fans).setup().get();
        assertEquals(1, ((ViewPager2) social.findViewById(R.id.view_pager2)).getCurrentItem());

        // The first four rows of the menu list, by child index, open these four screens in this
        // order.
        Class<?>[] menu = {OrderListActivity.class, MyPianoActivity.class, PianoClassroomActivity.class, SettingActivity.class};
        ViewGroup list = me.findViewById(R.id.recycler_view);
        for (int i = 0; i < menu.length; i++) {
            list.getChildAt(i).performClick();
            assertEquals(menu[i].getName(), started(home));
        }
    }
}
