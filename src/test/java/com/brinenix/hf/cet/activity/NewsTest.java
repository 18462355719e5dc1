/*
 * Exercises the message hub, its unread badges, and its notice, like and comment lists. Other
 * users create the messages through the app's Retrofit APIs after TestApp.login switches the user.
 * Then the receiving user logs in, and counts() reads the unread numbers straight from the API,
 * giving a reference that does not depend on the screens. The helpers build request bodies from
 * key/value pairs, read a badge as "" when it is hidden, tap and build a started screen, and lay
 * out a list row once the adapter holds it. Most checks compare badges and counts before and after
 * a list is opened or a row is tapped.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.model.news.NewsCount;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.api.NewsApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.NewsJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Arguments alternate key, value. With an odd count, the last key reads past the end of the
     * array and throws.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static NewsCount counts() {
        // Goes through the raw response data and NewsJson.parserCount, blocking until the request
        // returns, so the counts are current when the method returns.
        return RetrofitManager.getApi(NewsApi.class).getNewCounts().map(MResponse::getRawData)
                .map(NewsJson::parserCount).blockingFirst();
    }

    private static String badge(Activity a, int id) {
        TextView v = a.findViewById(id);
        // A badge that is GONE or INVISIBLE reads as "", so "no unread" compares equal to the
        // empty string.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** Opens what the tap on view `id` of `from` starts, checking it is `type`. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static RecyclerView.ViewHolder row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // Waits until the adapter holds more than `position` items. The 4000-pixel layout then
        // makes the first few rows bound views that findViewHolderForAdapterPosition can return.
        TestApp.waitFor(() -> rv.getAdapter().getItemCount() > position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /** Taps row `position` of a comment-notice list and returns what it starts. */
    private static Intent tapComment(Activity list, int position) {
        row(list, position).itemView.performClick();
        // peekNextStartedActivity leaves the Intent queued, so the screen may start it
        // asynchronously and the following get still returns it.
        TestApp.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void hubShowsUnreadCountsAndTheListsReadThem() {
        BackendServer server = TestApp.backend();
        // The '#' in the body shows up as a line break in the notice list, "今晚维护#明早恢复" becoming
        // "今晚维护\n明早恢复".
        server.addNotice("琴房维护", "今晚维护#明早恢复");
        TestApp.login("13700000011");
        // Another user comments on and likes work 501. The test then switches to the user whose
        // unread counts it checks.
        RetrofitManager.getApi(MusicCircleApi.class).sendComment(map("id", "501", "sub", "再弹一遍")).blockingFirst();
        RetrofitManager.getApi(MusicCircleApi.class).toggleDzWork("501").blockingFirst();
        TestApp.login("13800000001");
        NewsCount before = counts();
        // All three counts must start above zero, or the read and unread checks below would prove
        // nothing.
        assertTrue(before.getCommentNum() > 0 && before.getThumbsNum() > 0 && before.getNotice() > 0);

        ActivityController<NewsActivity> hub = Robolectric.buildActivity(NewsActivity.class).setup();
        // The hub loads its badges asynchronously. Once the notice badge matches, the comment and
        // like badges are read without waiting.
        assertTrue(TestApp.waitFor(() -> badge(hub.get(), R.id.notice_count).equals(String.valueOf(before.getNotice()))));
        assertEquals(String.valueOf(before.getCommentNum()), badge(hub.get(), R.id.comment_count_2));
        assertEquals(String.valueOf(before.getThumbsNum()), badge(hub.get(), R.id.dz_count));

        NewsNoticeListActivity notices = open(hub.get(), R.id.notice, NewsNoticeListActivity.class);
        assertEquals("琴房维护", ((TextView) row(notices, 0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("今晚维护\n明早恢复", ((TextView) row(notices, 0).itemView.findViewById(R.id.desc)).getText().toString());
        open(hub.get(), R.id.like, NewsDzListActivity.class);
        // Opening the notice list and the like list marks their items read, so both counts drop to
        // zero while the comment count stays as it was.
        assertTrue(TestApp.waitFor(() -> counts().getNotice() == 0 && counts().getThumbsNum() == 0));
        assertEquals(before.getCommentNum(), counts().getCommentNum());

        // Pausing and resuming makes the hub fetch its counts again, so the zeroed badges hide and
        // the comment badge keeps its number.
        hub.pause().resume();
        assertTrue(TestApp.waitFor(() -> badge(hub.get(), R.id.notice_count).isEmpty() && badge(hub.get(), R.id.dz_count).isEmpty()));
        assertEquals(String.valueOf(before.getCommentNum()), badge(hub.get(), R.id.comment_count_2));
    }

    @Test
    public void commentNoticeIsReadAndOpensTheWorkOnItsComments() {
        TestApp.login("13700000012");
        RetrofitManager.getApi(MusicCircleApi.class).sendComment(map("id", "501", "sub", "节奏真稳")).blockingFirst();
        TestApp.login("13800000001");
        // The unread count is taken before the tap, so the tap can be shown to mark exactly one
        // comment read.
        int unread = counts().getCommentNum();
        NewsActivity hub = Robolectric.buildActivity(NewsActivity.class).setup().get();
        NewsCommentListActivity list = open(hub, R.id.comments, NewsCommentListActivity.class);
        TextView sub = row(list, 0).itemView.findViewById(R.id.sub);
        assertEquals("节奏真稳", sub.getText().toString());

        Intent work = tapComment(list, 0);
        assertEquals(WorkDetailActivity.class.getName(), work.getComponent().getClassName());
        assertEquals(unread - 1, counts().getCommentNum());
        // After the tap, the row's unread marker is GONE.
        assertEquals(View.GONE, row(list, 0).itemView.findViewById(R.id.news_no_read).getVisibility());
    }

    @Test
    public void commentNoticesOpenTheCourseThePieceOrTheCollectionByKind() {
        TestApp.login("13700000013");
        // The three comments each create a comment notice of a different kind: a course, a piece
        // and a collection.
        RetrofitManager.getApi(MusicHallApi.class).sendComment(map("id", "101", "sub", "课程")).blockingFirst();
        RetrofitManager.getApi(MusicLibApi.class).sendMusicComment(map("musicChapterId", "211", "sub", "曲子")).blockingFirst();
        RetrofitManager.getApi(MusicLibApi.class).sendMusicLibComment(map("musicId", "21", "sub", "曲集")).blockingFirst();
        TestApp.login("13900000003");
        // the paid plate's pieces open for its buyers alone
        RetrofitManager.getApi(MusicLibApi.class).createMusicPlateCreateOrder("1", "2").blockingFirst();
        assertTrue(TestApp.backend().markPaid("2"));
        NewsCommentListActivity list = Robolectric.buildActivity(NewsCommentListActivity.class).setup().get();

        // newest first: the collection (lb 4), the piece (lb 3), the course (lb 2)
        assertEquals(MusicLibCommentListActivity.class.getName(), tapComment(list, 0).getComponent().getClassName());
        assertEquals(MusicCommentListActivity.class.getName(), tapComment(list, 1).getComponent().getClassName());
        Intent course = tapComment(list, 2);
        assertEquals(MasterCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("101", course.getStringExtra("t_extra_data"));
        // The course notice passes the course id "101" together with tab id 2.
        assertEquals(2, course.getIntExtra("extra_target_tab_id", 0));
    }
}
