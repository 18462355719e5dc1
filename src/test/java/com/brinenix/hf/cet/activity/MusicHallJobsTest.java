/*
 * Drives the music hall screens under Robolectric against the backend from TestApp, checking what
 * each tap starts and how often the backend saw each request path. The static helpers do four
 * jobs: lay the window out at a fixed 1080x1920, find a shown TextView by its exact text, climb
 * from that view to its RecyclerView row, and pop the next started Intent from the activity's
 * shadow. Each test first logs in or clears the user, then waits with TestApp.waitFor until the
 * rows are bound, then taps a row and checks the started Intent's component and extras. Each tap's
 * Intent is read with next() before the following tap, so every assertion sees the start that this
 * tap caused.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.h5.MasterHomeActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.BackendServer;

/** The music hall's jobs, from the 音乐厅 tab of the home screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicHallJobsTest {

    /**
     * Depth-first search that returns the first TextView whose whole text equals the argument and
     * which isShown(), so a row hidden by its own or a parent's visibility does not match. It
     * returns null when nothing matches, and the waitFor lambdas use that null to test that a row
     * is absent.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static boolean findTextPart(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (findTextPart(((ViewGroup) v).getChildAt(i), part)) return true;
            }
        }
        return false;
    }

    /** Lays the screen out, then finds the shown text. */
    static View shown(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // The measure and layout pass is redone on every call because RecyclerView only creates
        // and binds its child rows during layout. Without it, rows for newly loaded data would not
        // exist in the view tree to be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return findText(root, text);
    }

    /** The list row holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static Intent next(Activity activity) {
        // getNextStartedActivity removes the Intent it returns from the shadow's queue, so each
        // call yields the next unread start, or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void musicHallShowsBannerAndMastersAndGatesTheMasterHomepage() {
        // setUser(null) leaves the app logged out, so the first master tap below is expected to
        // lead to the login screen instead of the master page.
        BackendServer backend = TestApp.backend();
        CetApp.setUser(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both names being shown means the hot-list request has returned and its rows are bound
        // and laid out.
        assertTrue(TestApp.waitFor(() -> shown(home, "王老师") != null && shown(home, "李老师") != null));

        // the first banner has a link: the web page opens and the click is tracked
        int taps = backend.hits("/ejy/Course/mobile/tapBanner");
        home.findViewById(R.id.banner_img).performClick();
        Intent page = next(home);
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/media/banner701.html"));
        // The tracking request runs asynchronously after the click, hence a polled wait rather
        // than a direct equality check.
        assertTrue(TestApp.waitFor(() -> backend.hits("/ejy/Course/mobile/tapBanner") == taps + 1));

        // a master, logged out: the login screen first
        row(shown(home, "王老师")).performClick();
        // While logged out, the row tap opens the login screen. The test then logs in directly
        // through TestApp instead of going through that screen.
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        TestApp.login("13800000001");
        row(shown(home, "王老师")).performClick();
        Intent master = next(home);
        assertEquals(MasterHomeActivity.class.getName(), master.getComponent().getClassName());
        // The master id travels as the string extra "masterId": "1" for this first row, and "2"
        // for the second row in the search test.
        assertEquals("1", master.getStringExtra("masterId"));

        // pull to refresh asks for the masters again
        int asked = backend.hits("/ejy/AccountLogin/mobile/memberHotList");
        View pull = home.findViewById(R.id.refresh_layout);
        // Fakes a pull-down gesture at x 100: the down event at y 100, then the move and the up at
        // y 1200, an 1100 pixel drag fed straight to the refresh layout's onTouchEvent.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pull.onTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 1200, 0));
        }
        // A strict greater-than rather than taps + 1, so the check passes however many list
        // requests the refresh sends.
        assertTrue(TestApp.waitFor(() -> backend.hits("/ejy/AccountLogin/mobile/memberHotList") > asked));

        // The "more" link leads to the full master list screen.
        home.findViewById(R.id.course_more).performClick();
        assertEquals(MasterListActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void masterListSearchesByName() {
        TestApp.login("13800000001");
        MasterListActivity list = Robolectric.buildActivity(MasterListActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> shown(list, "王老师") != null && shown(list, "李老师") != null));

        ((EditText) list.findViewById(R.id.search_edit)).setText("李");
        assertTrue(TestApp.waitFor(() -> shown(list, "王老师") == null && shown(list, "李老师") != null));
        row(shown(list, "李老师")).performClick();
        Intent master = next(list);
        assertEquals(MasterHomeActivity.class.getName(), master.getComponent().getClassName());
        // The second master's row carries the id "2".
        assertEquals("2", master.getStringExtra("masterId"));
    }

    @Test
    public void masterHomepageLoadsItsPageAndAnswersTheBridge() {
        TestApp.login("13800000001");
        // The screen is built straight from an Intent carrying "masterId" "1", as the master rows
        // start it.
        MasterHomeActivity page = Robolectric.buildActivity(MasterHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MasterHomeActivity.class).putExtra("masterId", "1")).setup().get();
        // getView on the X5 WebView gives the platform WebView, whose Robolectric shadow records
        // loaded URLs, evaluated script and registered JavaScript interfaces.
        android.webkit.WebView web = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.h5_webview)).getView();
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // The page is served from the test backend's base URL, with the hash route that selects
        // the teacher details view.
        assertTrue(url, url.startsWith(TestApp.backend().baseUrl()) && url.endsWith("/univ/course/index.html#/pages/teachersDetails/index"));

        // once loaded, the page gets the master and the user's token
        shadow.getWebViewClient().onPageFinished(web, url);
        String js = shadow.getLastEvaluatedJavascript();
        // The script passes a single-quoted JSON string with escaped quotes, which is why the
        // check looks for backslash-escaped "masterId":"1". It must also contain the token that
        // Hawk holds after login.
        assertTrue(js, js.startsWith("javascript:classInfoParameter('") && js.contains("\\\"masterId\\\":\\\"1\\\"")
                && js.contains((String) Hawk.get("token")));

        // the page's course link opens the course; closePage closes the screen
        MasterHomeActivity bridge = (MasterHomeActivity) shadow.getJavascriptInterface("android");
        bridge.goMasterCourse("http://x/course102.png-102");
        Intent course = next(page);
        assertEquals(MasterCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("102", course.getStringExtra("t_extra_data"));
        bridge.closePage();
        assertTrue(page.isFinishing());
    }

    @Test
    public void courseListSearchesAndOpensTheCourse() {
        TestApp.login("13800000001");
        MasterCourseListActivity list = Robolectric.buildActivity(MasterCourseListActivity.class).setup().get();
        // Waiting for both "免费" and "199.00" checks that the list shows a free course and a priced
        // course.
        assertTrue(TestApp.waitFor(() -> shown(list, "钢琴入门十讲") != null && shown(list, "免费") != null
                && shown(list, "199.00") != null));

        ((EditText) list.findViewById(R.id.search_edit)).setText("爵士");
        assertTrue(TestApp.waitFor(() -> shown(list, "钢琴入门十讲") == null && shown(list, "爵士钢琴即兴") != null));
        row(shown(list, "爵士钢琴即兴")).performClick();
        Intent course = next(list);
        assertEquals(MasterCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("103", course.getStringExtra("t_extra_data"));
        // Null here confirms the row tap started only the one detail screen.
        assertNull(next(list));
        assertNotNull(course.getStringExtra("extra_course_cover"));
    }
}
