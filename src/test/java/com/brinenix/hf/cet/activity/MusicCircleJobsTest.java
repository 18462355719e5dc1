/*
 * Robolectric tests that drive the music circle screens against the BackendServer from TestApp.
 * Each test checks both what a screen shows and what the server then holds. UI lookups reuse
 * findText, row, shown and next from MusicHallJobsTest. work and myWorks read the server directly
 * through the same Retrofit APIs with blockingFirst, so assertions can compare screen state with
 * stored state. Asynchronous answers are awaited either by polling with TestApp.waitFor or with
 * settle, which keeps running the main looper while background threads deliver. Tests that log in
 * each use a different account.
 */
package com.brinenix.hf.cet.activity;

import static com.brinenix.hf.cet.activity.MusicHallJobsTest.findText;
import static com.brinenix.hf.cet.activity.MusicHallJobsTest.findTextPart;
import static com.brinenix.hf.cet.activity.MusicHallJobsTest.next;
import static com.brinenix.hf.cet.activity.MusicHallJobsTest.row;
import static com.brinenix.hf.cet.activity.MusicHallJobsTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.homefragment.MusicCircleAttentionFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicCircleFragment;
import com.brinenix.hf.cet.activity.homefragment.MusicCircleHotFragment;
import com.brinenix.hf.cet.activity.myworksfragment.MyWorkDraftListFragment;
import com.brinenix.hf.cet.activity.myworksfragment.MyWorkReleaseListFragment;
import com.brinenix.hf.cet.activity.workfragment.WorkCommentFragment;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.ProgressDialog;
import com.brinenix.hf.cet.dialog.SuccessDialog;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicCircleApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.melveren.connect.MyDevice;
import com.melveren.connect.wifi.WifiWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import jp.kshoji.javax.sound.midi.Track;
import jp.kshoji.javax.sound.midi.io.StandardMidiFileReader;
import piano.WifiPiano;
import server.BackendServer;

/** The music circle's jobs: works, their detail, recording, publishing and my works, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicCircleJobsTest {
    /**
     * Gives each test a fresh folder for the files that localWork writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Server handle used to count requests per path and to set review results.
     */
    BackendServer backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
    }

    /**
     * Reads a work's detail from the server and blocks until it arrives, so assertions check
     * stored state rather than what a screen shows.
     */
    static WorkEntity work(String id) {
        return RetrofitManager.getApi(MusicCircleApi.class).getWorkDetail(id)
                .map(MResponse::getRawData).map(MusicCircleJson::parserWorkDetail).blockingFirst();
    }

    /** My works of a status (1 draft, 2 published), as the server holds them. */
    static List<WorkEntity> myWorks(int status) {
        Map<String, String> map = new HashMap<>();
        // Only the first page of up to 50 works is read, so works beyond that are not counted.
        map.put("current", "1");
        map.put("size", "50");
        map.put("status", String.valueOf(status));
        return RetrofitManager.getApi(UserApi.class).getMyWorks(map)
                .map(MResponse::getRawData).map(MusicCircleJson::parserSearchWorks).blockingFirst();
    }

    /** The fragment of the class, looked for among the screen's fragments and theirs. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        // Breadth-first search over the fragment tree. The list is a copy so that child fragments
        // can be appended while it is walked by index, and a match is returned before its own
        // children are added. Returns null when no fragment in the tree is of the class.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (cls.isInstance(all.get(i))) return cls.cast(all.get(i));
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    static View in(FragmentActivity activity, Class<? extends Fragment> cls, String text) {
        shown(activity, "");
        Fragment f = fragment(activity, cls);
        // Searches only inside that fragment's own view. It gives null while the fragment or its
        // view does not exist yet, so waitFor can keep polling it.
        return f == null || f.getView() == null ? null : findText(f.getView(), text);
    }

    /** The messages of the comment list, top to bottom. */
    static List<String> messages(FragmentActivity activity) {
        shown(activity, "");
        RecyclerView rv = fragment(activity, WorkCommentFragment.class).getView().findViewById(R.id.recycler_view);
        List<String> l = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, so items scrolled out of view
        // are not listed. Rows without a msg view are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView msg = rv.getChildAt(i).findViewById(R.id.msg);
            if (msg != null) l.add(msg.getText().toString());
        }
        return l;
    }

    static void send(String text) {
        // Acts on whichever dialog was shown last, so the comment input dialog must be the latest
        // one open.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.msg)).setText(text);
        input.findViewById(R.id.send).performClick();
    }

    /** Lets answers already on their way arrive. */
    static void settle() {
        // Twenty rounds of running queued main-looper tasks, with a 25 ms sleep after each, about
        // half a second in all. This lets results posted from background threads be applied. An
        // interrupt ends the wait early.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String toast() {
        // String.valueOf turns a missing toast into the text null, so equals comparisons on the
        // result do not throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicCircleTabShowsHotWorksAndArtistsAndSearchesWorks() throws Exception {
        // With no user logged in, tapping a work must lead to the login screen.
        CetApp.setUser(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        View artists = home.findViewById(R.id.rv);
        // The hot works list and the artists strip load separately, so the test waits for both
        // before tapping.
        assertTrue(TestApp.waitFor(() -> in(home, MusicCircleHotFragment.class, "卡农练习") != null
                && findText(artists, "钢琴少女") != null));
        // an artist opens the member page
        row(findText(artists, "钢琴少女")).performClick();
        Intent member = next(home);
        assertEquals(MemberHomeActivity.class.getName(), member.getComponent().getClassName());
        // The member page receives the artist's id as a string extra.
        assertEquals("2", member.getStringExtra("t_extra_data"));
        // a work asks a guest to log in first
        row(in(home, MusicCircleHotFragment.class, "卡农练习")).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());

        // the search box: results after the typing pause, the empty answer, and a result opens its work
        EditText search = home.findViewById(R.id.search_edit);
        search.setText("卡农");
        View results = home.findViewById(R.id.search_layout);
        // The panel is polled until it shows the matching work. The next line checks that a title
        // not matching the query is absent.
        assertTrue(TestApp.waitFor(() -> results.isShown() && findText(results, "钢琴少女") != null));
        assertNull(findText(results, "我的第一首小星星"));
        row(findText(results, "钢琴少女")).performClick();
        Intent detail = next(home);
        assertEquals(WorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the whole WorkEntity as a parcelable, checked here by its id.
        assertEquals("502", detail.<WorkEntity>getParcelableExtra("t_extra_data").getId());
        search.setText("没有这首曲子");
        assertTrue(TestApp.waitFor(() -> findText(results, "很抱歉，暂无结果") != null));
        // Clearing the box hides the panel at once, with no wait.
        search.setText("");
        assertFalse(results.isShown());
    }

    @Test
    public void followedFeedAsksForLoginThenShowsFollowedWorksWhoseLikesToggle() {
        CetApp.setUser(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        // As a guest, the followed tab opens login instead of loading its feed.
        shown(home, "关注").performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        // the page is on screen before the login, so the login's load is its only one
        assertTrue(TestApp.waitFor(() -> shown(home, "关注") != null
                && fragment(home, MusicCircleAttentionFragment.class).isResumed()));

        // 琴友小李 follows 钢琴少女: her public work is in the feed, her work in review is not
        TestApp.login("13800000001");
        assertTrue(TestApp.waitFor(() -> in(home, MusicCircleAttentionFragment.class, "卡农练习") != null));
        assertNull(in(home, MusicCircleAttentionFragment.class, "野蜂飞舞挑战"));
        // The starting like count is read from the server. The expected labels follow it, and a
        // count of 0 shows a word instead of a number.
        int likes = work("502").getThumbsNum();
        // The row is found again on each call rather than kept, since a rebind after a like can
        // give the text a different view.
        Supplier<TextView> dz = () -> row(in(home, MusicCircleAttentionFragment.class, "卡农练习")).findViewById(R.id.dz);
        assertEquals(likes == 0 ? "点赞" : String.valueOf(likes), dz.get().getText().toString());
        // Each tap toggles the like: the label and the server's count both go up by one, and the
        // next tap brings both back, with isThumbs following.
        dz.get().performClick();
        assertTrue(dz.get().getText().toString(), TestApp.waitFor(() -> String.valueOf(likes + 1).equals(dz.get().getText().toString())));
        assertTrue(work("502").isThumbs());
        assertEquals(likes + 1, work("502").getThumbsNum());
        dz.get().performClick();
        assertTrue(TestApp.waitFor(() -> (likes == 0 ? "点赞" : String.valueOf(likes)).equals(dz.get().getText().toString())));
        assertFalse(work("502").isThumbs());
        assertEquals(likes, work("502").getThumbsNum());
        // the comment count opens the work on its comments
        row(in(home, MusicCircleAttentionFragment.class, "卡农练习")).findViewById(R.id.comment).performClick();
        Intent comments = next(home);
        assertEquals(WorkDetailActivity.class.getName(), comments.getComponent().getClassName());
        // Tab index 1 is passed, so the detail screen opens on its comments.
        assertEquals(1, comments.getIntExtra("extra_target_tab_id", 0));
    }

    @Test
    public void workDetailCountsThePlayShowsTheAuthorAndTakesCommentsAndRepliesInOrder() {
        TestApp.login("13700000203");
        // The hit count is taken before the screen opens, so the test can check that opening it
        // logs exactly one play.
        int plays = backend.hits("/ejy/Works/mobile/addPlayLog");
        WorkEntity work = work("501");
        int played = work.getPlayNum();
        WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class,
                WorkDetailActivity.getIntent(RuntimeEnvironment.getApplication(), work, 1)).setup().get();
        assertTrue(TestApp.waitFor(() -> backend.hits("/ejy/Works/mobile/addPlayLog") == plays + 1));
        assertEquals(played + 1, work("501").getPlayNum());
        assertNotNull(detail.mVideoPlayer);

        // it opens on the comments: the comment, its reply under it
        assertEquals(1, detail.mViewPager2.getCurrentItem());
        assertTrue(TestApp.waitFor(() -> messages(detail).size() == 2));
        assertEquals("弹得真好，节奏很稳！", messages(detail).get(0));
        assertTrue(messages(detail).get(1).contains("谢谢鼓励"));

        // a new comment goes on top; a reply goes last in its comment's thread
        shown(detail, "写评论...").performClick();
        send("再听一遍");
        assertTrue(TestApp.waitFor(() -> messages(detail).size() == 3 && "再听一遍".equals(messages(detail).get(0))));
        assertTrue(TestApp.waitFor(() -> shown(detail, "评论 2") != null));
        // Replying to the new comment puts the reply right after it. Replying to the older comment
        // puts the reply after that thread's existing reply, which gives the five-row order
        // checked below.
        row(in(detail, WorkCommentFragment.class, "再听一遍")).performClick();
        send("第一条回复");
        assertTrue(TestApp.waitFor(() -> messages(detail).size() == 4));
        row(in(detail, WorkCommentFragment.class, "弹得真好，节奏很稳！")).performClick();
        send("第二条回复");
        assertTrue(TestApp.waitFor(() -> messages(detail).size() == 5));
        List<String> m = messages(detail);
        assertEquals("再听一遍", m.get(0));
        assertTrue(m.get(1).contains("第一条回复"));
        assertEquals("弹得真好，节奏很稳！", m.get(2));
        assertTrue(m.get(3).contains("谢谢鼓励"));
        assertTrue(m.get(4).contains("第二条回复"));
        // Page 1, read directly from the server, shows that all three posts were stored and not
        // only inserted on screen.
        String page = RetrofitManager.getApi(MusicCircleApi.class).getComments(Map.of("id", "501", "current", "1", "size", "20"))
                .map(MResponse::getRawData).blockingFirst();
        assertTrue(page, page.contains("再听一遍") && page.contains("第一条回复") && page.contains("第二条回复"));

        // the introduction: the author, who can be followed
        int details = backend.hits("/ejy/Works/mobile/detail");
        shown(detail, "简介").performClick();
        // the page, shown, asks for the work again: its answer is in before the follow is touched
        assertTrue(TestApp.waitFor(() -> shown(detail, "琴友小李") != null && shown(detail, "关注") != null
                && backend.hits("/ejy/Works/mobile/detail") > details));
        // Runs any answer still queued on the main looper, so it is applied before follow is
        // tapped.
        settle();
        shown(detail, "关注").performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "已关注") != null));
        assertTrue(work("501").getMember().isIfGz());
        detail.findViewById(R.id.user_layout).performClick();
        assertEquals(MemberHomeActivity.class.getName(), next(detail).getComponent().getClassName());
    }

    @Test
    public void aPerformanceIsRecordedWithTheNotesPlayedOnThePianoAndHandedOnToRelease() throws Exception {
        TestApp.login("13700000204");
        MemberHomeActivity me = Robolectric.buildActivity(MemberHomeActivity.class,
                MemberHomeActivity.getIntent(RuntimeEnvironment.getApplication(), CetApp.getUser_2().getId())).setup().get();
        me.findViewById(R.id.jump_camera).performClick();
        Intent fill = next(me);
        assertEquals(WorkFillActivity.class.getName(), fill.getComponent().getClassName());
        // Camera and microphone permissions are granted before the record screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        WorkFillActivity record = Robolectric.buildActivity(WorkFillActivity.class, fill).setup().get();
        // the piano, linked over Wi-Fi
        WifiPiano piano = new WifiPiano("WIFI-PIANO", "DG:10");
        try {
            WifiWrapper.port = piano.start(0);
            MyDevice device = new MyDevice();
            device.setIp("127.0.0.1");
            MyPianoUtil.getInstance(record).connectWifi(device);
            assertTrue(TestApp.waitFor(() -> GlobalUtils.isConnetWifi));

            record.findViewById(R.id.record).performClick();
            assertTrue(record.isRecording);
            // These are MIDI note-on (0x90) and note-off (0x80) messages: one key is pressed and
            // released, then a second key is pressed.
            piano.play(0x90, 0x3c, 0x64);
            piano.play(0x80, 0x3c, 0x00);
            piano.play(0x90, 0x40, 0x50);
            // Waits until the first note time is set and the input queue is drained, so all three
            // notes have been taken in before recording stops.
            assertTrue(TestApp.waitFor(() -> record.mFirstNoteTime >= 0 && record.mMidiInput.isEmpty()));
            settle();
            record.findViewById(R.id.record).performClick();
            assertFalse(record.isRecording);
            assertTrue(record.findViewById(R.id.iv_recoder_next).isShown());
        } finally {
            // The link is closed and the piano stopped even when an assertion fails, so no live
            // connection is left behind for later tests.
            MyPianoUtil.getInstance(record).disconnectWifi();
            piano.stop();
        }
        // the recorder stand-in writes no file: the take and its first frame
        Files.write(new File(record.mVideoPath).toPath(), "the take".getBytes());
        // The registered frame gives the next step a cover image to extract from the video path.
        ShadowMediaMetadataRetriever.addFrame(record.mVideoPath, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        record.findViewById(R.id.iv_recoder_next).performClick();
        Intent[] release = new Intent[1];
        // The handoff to the release screen happens asynchronously, so the started intent is
        // polled for.
        assertTrue(TestApp.waitFor(() -> (release[0] = next(record)) != null));
        assertEquals(WorkReleaseActivity.class.getName(), release[0].getComponent().getClassName());
        WorkEntity work = release[0].getParcelableExtra("t_extra_data");
        assertEquals(record.mVideoPath, work.getPlayUrl());
        assertTrue(new File(work.getCover()).length() > 0);
        assertTrue(work.isMidi());
        // the MIDI file holds the notes as played, in order
        Track notes = new StandardMidiFileReader().getSequence(new File(work.getMidiUrl())).getTracks()[1];
        List<String> played = new ArrayList<>();
        for (int i = 0; i < notes.size(); i++) {
            byte[] m = notes.get(i).getMessage().getMessage();
            if ((m[0] & 0xe0) == 0x80) played.add(String.format("%02x %02x", m[0], m[1]));
        }
        assertEquals(List.of("90 3c", "80 3c", "90 40"), played);
    }

    /** A local work as the record screen hands it on: a JPEG cover, the video, the MIDI file. */
    WorkEntity localWork(boolean midi) throws Exception {
        // newFile throws when the name already exists, so calling this twice in one test needs the
        // folder emptied in between.
        File cover = folder.newFile("cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // Writes a real 8x8 JPEG, so the cover can be decoded as an image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File video = folder.newFile("take.mp4");
        Files.write(video.toPath(), "video of the take".getBytes());
        WorkEntity work = new WorkEntity();
        work.setCover(cover.getPath());
        work.setPlayUrl(video.getPath());
        if (midi) {
            File mid = folder.newFile("take.mid");
            // The bytes start a MIDI header chunk: the MThd tag followed by a header length of 6.
            Files.write(mid.toPath(), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6});
            work.setMidiUrl(mid.getPath());
        }
        // Twelve seconds, the same duration the upload test later expects the server to store.
        work.setSecond(12);
        return work;
    }

    static byte[] fetch(String url) throws Exception {
        // Downloads the whole body at the URL, so stored files can be compared byte for byte.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aRecordedWorkIsUploadedAndPublishedThenListedAsInReview() throws Exception {
        TestApp.login("13700000205");
        WorkEntity local = localWork(true);
        WorkReleaseActivity release = Robolectric.buildActivity(WorkReleaseActivity.class,
                WorkReleaseActivity.getIntent(RuntimeEnvironment.getApplication(), local)).setup().get();
        ((EditText) release.findViewById(R.id.input_et)).setText("我的新作品");
        // Publishing shows a progress dialog at once, and the success dialog is polled for
        // afterwards.
        release.findViewById(R.id.fb).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("上传成功", ((TextView) success.findViewById(R.id.success_text)).getText().toString());

        // the server holds the work, in review, with the three files uploaded as they were
        List<WorkEntity> mine = myWorks(2);
        assertEquals(1, mine.size());
        WorkEntity held = mine.get(0);
        assertEquals("我的新作品", held.getTitle());
        assertTrue(held.isMidi());
        assertEquals(12, held.getSecond());
        // Each file downloaded from its stored URL must equal the local bytes, so the upload kept
        // them unchanged.
        assertArrayEquals(Files.readAllBytes(new File(local.getPlayUrl()).toPath()), fetch(held.getPlayUrl()));
        assertArrayEquals(Files.readAllBytes(new File(local.getMidiUrl()).toPath()), fetch(held.getMidiUrl()));
        assertArrayEquals(Files.readAllBytes(new File(local.getCover()).toPath()), fetch(held.getCover()));

        // then my works, on the published works in review
        success.findViewById(R.id.confirm).performClick();
        Intent list = next(release);
        assertEquals(MyWorkListActivity.class.getName(), list.getComponent().getClassName());
        MyWorkListActivity works = Robolectric.buildActivity(MyWorkListActivity.class, list).setup().get();
        // My works opens on its first tab.
        assertEquals(0, works.mViewPager2.getCurrentItem());
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkReleaseListFragment.class, "我的新作品") != null));
    }

    @Test
    public void aPickedVideoIsUploadedAndPublishedWithoutASavedWork() throws Exception {
        TestApp.login("13700000209");
        WorkEntity files = localWork(false);
        WorkReleaseActivity release = Robolectric.buildActivity(WorkReleaseActivity.class,
                WorkReleaseActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        // the video as the picker hands it on
        LocalMedia video = new LocalMedia();
        video.setMimeType("video/mp4");
        video.setPath(files.getPlayUrl());
        video.setVideoThumbnailPath(files.getCover());
        // The duration is given in milliseconds, and the server is expected to hold 12 seconds.
        video.setDuration(12_000);
        // The picked media is set directly on the field that the picker would fill.
        release.mVideoMedia = video;
        ((EditText) release.findViewById(R.id.input_et)).setText("刚选的视频");
        release.findViewById(R.id.fb).performClick();
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        WorkEntity held = myWorks(2).get(0);
        assertEquals("刚选的视频", held.getTitle());
        assertEquals(12, held.getSecond());
        // Without a MIDI file, the stored MIDI link is expected to be empty.
        assertEquals("", held.getMidiUrl());
    }

    @Test
    public void draftsArePublishedOrDeletedAndPublishedWorksFilterByReview() throws Exception {
        TestApp.login("13700000206");
        // two drafts saved from the release screen
        for (String title : new String[]{"草稿一", "草稿二"}) {
            WorkReleaseActivity release = Robolectric.buildActivity(WorkReleaseActivity.class,
                    WorkReleaseActivity.getIntent(RuntimeEnvironment.getApplication(), localWork(false))).setup().get();
            ((EditText) release.findViewById(R.id.input_et)).setText(title);
            // The zc button saves a draft. Its success dialog's confirm leads to my works on tab
            // 1.
            release.findViewById(R.id.zc).performClick();
            assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog));
            assertEquals("保存成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.success_text)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            Intent list = next(release);
            assertEquals(1, list.getIntExtra("extra_tab", -1));
            // The folder is recreated so the next localWork call can reuse the same file names.
            folder.delete();
            folder.create();
        }
        // Status 1 counts drafts and status 2 counts published works.
        assertEquals(2, myWorks(1).size());
        assertTrue(myWorks(2).isEmpty());

        MyWorkListActivity works = Robolectric.buildActivity(MyWorkListActivity.class,
                MyWorkListActivity.getIntent(RuntimeEnvironment.getApplication(), 1, 0)).setup().get();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkDraftListFragment.class, "草稿一") != null
                && in(works, MyWorkDraftListFragment.class, "草稿二") != null));
        // publish one: it leaves the drafts and waits for review
        row(in(works, MyWorkDraftListFragment.class, "草稿一")).findViewById(R.id.releae).performClick();
        assertTrue(TestApp.waitFor(() -> "发布成功,等待审核".equals(toast())
                && in(works, MyWorkDraftListFragment.class, "草稿一") == null));
        assertEquals(1, myWorks(2).size());
        // delete the other, after the confirmation
        row(in(works, MyWorkDraftListFragment.class, "草稿二")).findViewById(R.id.del).performClick();
        // The delete runs only after the confirmation dialog's button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkDraftListFragment.class, "暂无保存的作品") != null));
        assertTrue(myWorks(1).isEmpty());

        // the published one by review status: in review, then refused with its reason, then passed
        String id = myWorks(2).get(0).getId();
        shown(works, "已发布").performClick();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkReleaseListFragment.class, "草稿一") != null));
        // The refusal is set on the server while the list is showing. Choosing the refused filter
        // loads the list again, now with the reason.
        backend.reviewWork(id, false, "画面太暗");
        in(works, MyWorkReleaseListFragment.class, "未通过").performClick();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkReleaseListFragment.class, "拒绝原因:画面太暗") != null));
        // With the work refused, the in-review filter comes back empty.
        in(works, MyWorkReleaseListFragment.class, "审核中").performClick();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkReleaseListFragment.class, "暂无发布作品") != null));
        backend.reviewWork(id, true, null);
        in(works, MyWorkReleaseListFragment.class, "已通过").performClick();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkReleaseListFragment.class, "草稿一") != null
                && in(works, MyWorkReleaseListFragment.class, "拒绝原因:画面太暗") == null));
    }

    @Test
    public void aSavedDraftIsEditedAndPublishedWithoutUploadingItsFilesAgain() throws Exception {
        TestApp.login("13700000207");
        WorkReleaseActivity first = Robolectric.buildActivity(WorkReleaseActivity.class,
                WorkReleaseActivity.getIntent(RuntimeEnvironment.getApplication(), localWork(true))).setup().get();
        ((EditText) first.findViewById(R.id.input_et)).setText("初稿");
        first.findViewById(R.id.zc).performClick();
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog));
        WorkEntity draft = myWorks(1).get(0);
        // Uploads on both paths are counted after the draft is saved. An equal sum after
        // publishing shows that no file was sent again.
        int uploads = backend.hits("/qiniu/upload") + backend.hits("/");

        MyWorkListActivity works = Robolectric.buildActivity(MyWorkListActivity.class,
                MyWorkListActivity.getIntent(RuntimeEnvironment.getApplication(), 1, 0)).setup().get();
        assertTrue(TestApp.waitFor(() -> in(works, MyWorkDraftListFragment.class, "初稿") != null));
        row(in(works, MyWorkDraftListFragment.class, "初稿")).findViewById(R.id.edit).performClick();
        Intent edit = next(works);
        WorkReleaseActivity release = Robolectric.buildActivity(WorkReleaseActivity.class, edit).setup().get();
        EditText title = release.findViewById(R.id.input_et);
        assertEquals("初稿", title.getText().toString());
        title.setText("定稿");
        release.findViewById(R.id.fb).performClick();
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog
                && "上传成功".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.success_text)).getText().toString())));
        assertTrue(myWorks(1).isEmpty());
        WorkEntity published = myWorks(2).get(0);
        // Publishing the edited draft keeps its id and its stored file URLs, and changes only the
        // title.
        assertEquals(draft.getId(), published.getId());
        assertEquals("定稿", published.getTitle());
        assertEquals(draft.getPlayUrl(), published.getPlayUrl());
        assertEquals(draft.getMidiUrl(), published.getMidiUrl());
        assertEquals(uploads, backend.hits("/qiniu/upload") + backend.hits("/"));
    }
}
