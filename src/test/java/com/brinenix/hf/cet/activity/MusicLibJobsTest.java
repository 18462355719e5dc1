/*
 * Robolectric tests that drive the score library's screens against the test backend: the home
 * screen's library tab, plate and collection lists, collection detail, comments, and the my-music
 * screen. The static helpers open screens through Robolectric setup and record each controller in
 * STARTED, so that closeScreens can destroy them after every test. find and waitShown lay out a
 * screen and search its visible TextViews by text. next reads and checks the intent that a tap
 * recorded. collection reads the backend's own copy of a collection, so the tests can compare it
 * with what the screen shows. Where a tap opens the player, the tests check the static
 * MusicConstant.intentData that the tapping screen filled.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.homefragment.PhotoViewActivity;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.model.musiclib.MusicLibEntity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The score library's jobs, from the 曲谱库 tab of the home screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibJobsTest {

    // ---------------------------------------------------------------- shared by the library's tests

    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /**
     * Runs the activity through create, start and resume, and registers the controller in the
     * static STARTED list, which MusicPlateBuyTest empties too through closeScreens.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        return controller;
    }

    /**
     * Returns only the activity, but the controller is still registered for teardown.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    /**
     * Runs after each test, so no screen outlives the test that opened it.
     */
    @After
    public void tearDown() {
        closeScreens();
    }

    /** Closes the test's screens, so that they leave the player's and the event bus's listeners. */
    static void closeScreens() {
        // Walks backwards, so screens close in the reverse of their launch order, for example a
        // detail screen before the home screen under it.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                // An exception from one controller is swallowed, so the loop still reaches the
                // screens opened before it.
                STARTED.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        // STARTED is static and lives on across tests in the same run, so it must be emptied here.
        STARTED.clear();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The shown view whose text is (or, with a trailing '*', starts with) the given text, after a layout pass. */
    static View find(View root, String text) {
        // The fixed 1080 by 1920 pass gives a RecyclerView a size, and it has no row views until
        // it is laid out; without this the search finds no list rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return findIn(root, text);
    }

    /**
     * Searches depth-first in child order and returns the first match. With "播放全部*", the text
     * "播放全部(1)" matches. With "" and no star, only an empty visible TextView matches, so callers
     * that pass "" use find just for its layout pass.
     */
    private static View findIn(View v, String text) {
        if (v instanceof TextView && v.isShown()) {
            String t = ((TextView) v).getText().toString();
            if (text.endsWith("*") ? t.startsWith(text.substring(0, text.length() - 1)) : t.equals(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findIn(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The result inside the wait is not kept, so the view is looked up once more, after a fresh
     * layout.
     */
    static View waitShown(View root, String text) {
        assertTrue("not shown: " + text, TestApp.waitFor(() -> find(root, text) != null));
        return find(root, text);
    }

    /** Taps the list row that shows the text. */
    static void tapRow(View root, String text) {
        // Climbs to the view that is a direct child of a RecyclerView, the whole row, so that the
        // row's click handler fires rather than the label's. The text must therefore sit inside a
        // RecyclerView.
        View v = waitShown(root, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call checks the next start.
     * The returned intent can be handed to start, because Robolectric records started activities
     * but does not open them.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Writes into the open comment box and sends it. */
    static void send(String text) {
        // Expects the comment box to be the dialog that opened last, as the preceding tap opens
        // it.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.msg)).setText(text);
        input.findViewById(R.id.send).performClick();
    }

    /**
     * Blocks on the detail request and parses its raw data, which gives the backend's current
     * state of the collection, apart from any screen.
     */
    static MusicLibEntity collection(String id) {
        return RetrofitManager.getApi(MusicLibApi.class).musicLibDetail(id)
                .map(MResponse::getRawData).map(MusicLibJson::parserMusicLib).blockingFirst();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void browsesPlatesAndSearchesPieces() {
        // Tab index 2 opens the library tab. The plate and collection names show that its data has
        // loaded.
        TestApp.login("13800000001");
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        View root = root(home);
        waitShown(root, "考级曲库");
        waitShown(root, "流行金曲集");

        ((EditText) root.findViewById(R.id.search_edit)).setText("星");
        // Searches only inside search_layout, so a same-named row elsewhere on the tab can't be
        // tapped.
        tapRow(root.findViewById(R.id.search_layout), "小星星");
        next(home, MusicDetailNewActivity.class);
        // The player gets a list and a chosen index, and the index must point at the tapped piece.
        assertEquals("小星星", MusicConstant.intentData.getMusicList().get(MusicConstant.intentData.getChoiceIndex()).getTitle());
    }

    @Test
    public void channelShowsBannerPictureAndAllCollections() {
        TestApp.login("13600008101");
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        View root = root(home);
        waitShown(root, "流行金曲集");

        // plate 1's banner has no link: it opens as a picture
        assertTrue(TestApp.waitFor(() -> { find(root, "x"); return root.findViewById(R.id.banner_img) != null; }));
        // The wait above calls find only for its layout pass, until the banner's image view
        // exists. The "x" match it makes is ignored.
        root.findViewById(R.id.banner_img).performClick();
        assertTrue(next(home, PhotoViewActivity.class).getStringExtra("url").endsWith("banner703.png"));

        // a hot piece of the plate opens the player on its page of hot pieces
        ((View) waitShown(root, "欢乐颂").getParent()).performClick();
        next(home, MusicDetailNewActivity.class);
        assertEquals("欢乐颂", MusicConstant.intentData.getMusicList().get(MusicConstant.intentData.getChoiceIndex()).getTitle());

        // The more link opens the full collection list. The screen is then opened from the
        // recorded intent.
        waitShown(root, "点击查看更多>>").performClick();
        MusicLibListActivity list = start(MusicLibListActivity.class, next(home, MusicLibListActivity.class));
        waitShown(root(list), "流行金曲集");
        waitShown(root(list), "儿歌精选");
    }

    /**
     * Likes and unlikes a collection, checking the label against the backend each time. Then it
     * opens play-all after the comments, and finally a single piece.
     */
    @Test
    public void collectionPlaysAllLikesAndOpensPieces() {
        TestApp.login("13600008102");
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        tapRow(root(home), "儿歌精选");
        MusicLibDetailActivity detail = start(MusicLibDetailActivity.class, next(home, MusicLibDetailActivity.class));
        View root = root(detail);
        waitShown(root, "小星星");
        waitShown(root, "播放全部(1)");

        TextView like = root.findViewById(R.id.like_count);
        // The count is read from the backend first, so the test holds for any starting value. For
        // example 5 goes to "6" on the first tap and back to "5" on the second.
        int before = collection("12").getThumbsNum();
        like.performClick();
        assertTrue(TestApp.waitFor(() -> String.valueOf(before + 1).equals(like.getText().toString())));
        assertTrue(collection("12").isThumbs());
        like.performClick();
        assertTrue(TestApp.waitFor(() -> String.valueOf(before).equals(like.getText().toString())));
        assertEquals(before, collection("12").getThumbsNum());

        // the comments opened first: play-all still plays the whole collection
        root.findViewById(R.id.comment_count).performClick();
        // The comment screen is only recorded, not opened, so play-all is tapped on the same
        // detail screen.
        next(detail, MusicLibCommentListActivity.class);
        root.findViewById(R.id.size_tv).performClick();
        next(detail, MusicDetailNewActivity.class);
        // One piece, which matches the "(1)" on the play-all label.
        assertEquals(1, MusicConstant.intentData.getMusicList().size());

        tapRow(root, "小星星");
        next(detail, MusicDetailNewActivity.class);
        assertEquals("111", MusicConstant.intentData.getMusicList().get(MusicConstant.intentData.getChoiceIndex()).getId());
    }

    /**
     * Comments and replies on collection "11" must raise its count on the comment screen, the
     * detail screen below it and the backend. The comment screen must also survive a restore with
     * the static holder cleared.
     */
    @Test
    public void collectionCommentsAndRepliesCountOnTheCollection() {
        TestApp.login("13600008103");
        MusicLibEntity lib = collection("11");
        int count = lib.getCommentNum();
        MusicLibDetailActivity detail = start(MusicLibDetailActivity.class, MusicLibDetailActivity.getIntent(RuntimeEnvironment.getApplication(), lib));
        TextView detailCount = root(detail).findViewById(R.id.comment_count);
        detailCount.performClick();
        // launch rather than start, because the controller is needed later for saveInstanceState.
        ActivityController<MusicLibCommentListActivity> screen = launch(MusicLibCommentListActivity.class, next(detail, MusicLibCommentListActivity.class));
        View root = root(screen.get());
        waitShown(root, "改编得很好听");

        root.findViewById(R.id.input_et).performClick();
        send("第一次听就喜欢");
        waitShown(root, "第一次听就喜欢");
        // With count 3, for example, all three places must show 4 after one comment.
        String after = String.valueOf(count + 1);
        assertEquals(after, ((TextView) root.findViewById(R.id.comment_count)).getText().toString());
        assertEquals(after, detailCount.getText().toString());
        assertEquals(count + 1, collection("11").getCommentNum());

        // a reply to the newest comment goes right under it, before the older comment
        tapRow(root, "第一次听就喜欢");
        send("同感");
        // Row 0 is the newest comment, so its reply is expected at row 1 and the older comment at
        // row 2.
        assertTrue(TestApp.waitFor(() -> rowText(root, 1).contains("同感")));
        assertTrue(rowText(root, 2).contains("改编得很好听"));

        // brought back after the process was gone, with the holder empty, it shows the same collection
        Bundle saved = new Bundle();
        // The saved state and the original intent are all that the rebuilt screen gets, once the
        // musicLibData holder has been nulled.
        screen.saveInstanceState(saved);
        MusicConstant.musicLibData = null;
        ActivityController<MusicLibCommentListActivity> back = Robolectric.buildActivity(MusicLibCommentListActivity.class, screen.getIntent()).setup(saved);
        // Built directly rather than through launch, so it is added here for teardown.
        STARTED.add(back);
        assertEquals(lib.getName(), ((TextView) root(back.get()).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Uses the row's position among the laid-out child views, not its adapter position. It returns
     * "" when the row or its msg view is missing, so a wait can keep polling.
     */
    static String rowText(View root, int row) {
        find(root, "");
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        TextView msg = rv.getChildCount() > row ? rv.getChildAt(row).findViewById(R.id.msg) : null;
        return msg == null ? "" : msg.getText().toString();
    }

    /**
     * Opens plate "1"'s piece list directly and taps one of its three pieces.
     */
    @Test
    public void plateMusicListOpensThePlayerOnItsList() {
        TestApp.login("13600008104");
        MusicListActivity list = start(MusicListActivity.class, MusicListActivity.getIntent(RuntimeEnvironment.getApplication(), "1"));
        View root = root(list);
        waitShown(root, "小星星");
        waitShown(root, "月光");
        tapRow(root, "欢乐颂");
        next(list, MusicDetailNewActivity.class);
        // The player gets the whole list, not just the tapped piece.
        assertEquals(3, MusicConstant.intentData.getMusicList().size());
        assertEquals("欢乐颂", MusicConstant.intentData.getMusicList().get(MusicConstant.intentData.getChoiceIndex()).getTitle());
    }

    /**
     * Builds the account's history through the API before any screen opens. That history is a play
     * of piece "112", a like of collection "21", a like of piece "113", and plate "2" ordered and
     * then marked paid.
     */
    @Test
    public void myMusicShowsRecentLikedAndBought() {
        TestApp.login("13600008105");
        MusicLibApi api = RetrofitManager.getApi(MusicLibApi.class);
        api.pushLog("112").blockingFirst();
        api.toggleMusicLibLike("21").blockingFirst();
        api.toggleMusicLike("113").blockingFirst();
        api.createMusicPlateCreateOrder("2", "2").blockingFirst();
        TestApp.backend().markPaid("2");

        // Tab index 3 holds the entry to the my-music screen, which appears only after loading, so
        // the wait lays out the screen until it exists.
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 3));
        assertTrue(TestApp.waitFor(() -> { find(root(home), ""); return root(home).findViewById(R.id.my_music_lib_click) != null; }));
        root(home).findViewById(R.id.my_music_lib_click).performClick();
        MyMusicLibActivity my = start(MyMusicLibActivity.class, next(home, MyMusicLibActivity.class));
        View root = root(my);
        waitShown(root, "欢乐颂");
        // Only the one piece played above counts as recent.
        waitShown(root, "最近播放(1)");

        waitShown(root, "我喜欢").performClick();
        waitShown(root, "喜欢的乐曲集(1)");
        waitShown(root, "月光");

        waitShown(root, "已购曲谱").performClick();
        waitShown(root, "考级曲库");
        // Only the paid plate "2" is listed as bought. Plate "1" is not.
        assertNull(find(root, "流行钢琴"));
    }
}
