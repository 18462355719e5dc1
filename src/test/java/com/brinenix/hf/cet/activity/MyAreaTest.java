/*
 * Checks the "my" area's order list and the piano setting screens. The order test creates a course
 * order and a plate order through the app's own Retrofit APIs and marks one paid on the backend.
 * It then polls the first row of each ViewPager2 page until the expected course name appears.
 * pageRow finds each page by the fragment tag that ViewPager2's FragmentStateAdapter gives it, and
 * returns null until the page and its row exist, so waitFor can keep polling. The piano test
 * follows the silent-settings entry to a screen with two tabs and checks that its second tab shows
 * the location page.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.pianlsound.PianoLocationFragment;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.api.MusicLibApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyAreaTest {

    /** Lays the screen out: ViewPager2 makes its pages on layout. */
    private static void layout(FragmentActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
    }

    /** Text `id` of the first row of page `position`, once shown. */
    private static String pageRow(FragmentActivity a, int position, int id) {
        layout(a);
        // FragmentStateAdapter tags each fragment "f" plus its item id, which equals the position
        // unless getItemId is overridden.
        Fragment page = a.getSupportFragmentManager().findFragmentByTag("f" + position);
        // Null while ViewPager2 has not yet created the page or its view has not been inflated.
        if (page == null || page.getView() == null) return null;
        RecyclerView rv = page.getView().findViewById(R.id.recycler_view);
        // The holder is null while the list is empty or the row is not yet laid out, which keeps
        // the wait polling.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersShowThePaidCourseAndThePaidPlate() {
        BackendServer server = TestApp.backend();
        TestApp.login("13700000041");
        // blockingFirst waits for each order response, so both orders exist on the backend before
        // the order screen asks for them.
        RetrofitManager.getApi(MusicHallApi.class).createCoursePayOrder("1", "101").blockingFirst();
        RetrofitManager.getApi(MusicLibApi.class).createMusicPlateCreateOrder("1", "2").blockingFirst();
        // markPaid returns true when the backend found order "2" and marked it paid.
        assertTrue(server.markPaid("2"));

        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class,
                OrderListActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestApp.waitFor(() -> "钢琴入门十讲".equals(pageRow(orders, 0, R.id.course_name))));
        // The course row also shows the master's nickname.
        assertEquals("王老师", pageRow(orders, 0, R.id.nick));

        // The second tab switches the pager to page 1, where the plate order's "考级曲库" appears.
        orders.findViewById(R.id.tab1_tv).performClick();
        assertTrue(TestApp.waitFor(() -> "考级曲库".equals(pageRow(orders, 1, R.id.course_name))));
    }

    @Test
    public void myPianoOpensTheSilentSettingsWithTheirTwoPages() {
        MyPianoActivity piano = Robolectric.buildActivity(MyPianoActivity.class).setup().get();
        piano.findViewById(R.id.no_sound_layout).performClick();
        Intent next = shadowOf(piano).getNextStartedActivity();
        assertEquals(PianoSoundSettingActivity.class.getName(), next.getComponent().getClassName());

        // The settings screen is built from the very Intent the piano screen started.
        PianoSoundSettingActivity sound = Robolectric.buildActivity(PianoSoundSettingActivity.class, next).setup().get();
        sound.findViewById(R.id.tab1_tv).performClick();
        ViewPager2 pager = sound.findViewById(R.id.view_pager2);
        // The tab click sets the pager's current item at once, before any layout.
        assertEquals(1, pager.getCurrentItem());
        // ViewPager2 only creates page fragments during layout, so the tag "f1" appears only after
        // this pass. The wait's result is not checked; the next assertion checks it.
        layout(sound);
        TestApp.waitFor(() -> sound.getSupportFragmentManager().findFragmentByTag("f1") != null);
        assertTrue(sound.getSupportFragmentManager().findFragmentByTag("f1") instanceof PianoLocationFragment);
    }
}
