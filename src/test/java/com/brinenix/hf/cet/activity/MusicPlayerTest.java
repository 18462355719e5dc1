/*
 * Drives the score player under Robolectric against the test backend, always opening it from plate
 * 1's piece list through the shared helpers of MusicLibJobsTest. setUp resets the float-view
 * singleton, registers the backend's mp3s with ShadowMediaPlayer and waits until BigImageViewer
 * has a loader, so every player it opens can show its score. tearDown pauses the shared
 * MusicPlayer2, unlinks and stops any WifiPiano and clears the global link flags, because those
 * singletons and statics outlive a test. Each test logs in with its own account number before
 * opening the player.
 */
package com.brinenix.hf.cet.activity;

import static com.brinenix.hf.cet.activity.MusicLibJobsTest.find;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.launch;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.next;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.root;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.rowText;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.send;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.start;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.tapRow;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.activity.piano.BleConnectDialogActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.model.musiclib.VodList;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.FloatViewHelper;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.HandDeviceCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.github.piasy.biv.BigImageViewer;
import com.lzf.easyfloat.EasyFloat;
import com.melveren.connect.MyDevice;
import com.melveren.connect.wifi.WifiWrapper;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import piano.WifiPiano;

/** The score player, from a plate's piece list: score, like, comments, switching, the linked piano, accompaniment, video. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * MusicPlayer2, MyPianoUtil and FloatViewHelper are all fetched with this application, so
     * their singletons belong to the current test's app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the linked-piano test sets this; tearDown reads null as no piano to unlink.
     */
    private WifiPiano piano;

    /** The user agreed to the protocol on the splash screen, which lets the app finish its set-up (score viewer included). */
    @Before
    public void setUp() throws Exception {
        // the bubble's helper keeps the application it was first made with; each test has a new one
        Field helper = FloatViewHelper.class.getDeclaredField("instance");
        // The field is private; setting the static to null makes the next
        // FloatViewHelper.getInstance build a helper for this test's application.
        helper.setAccessible(true);
        helper.set(null, null);
        // Both names are registered before any player opens, since the media player can only
        // prepare a data source that ShadowMediaPlayer has media info for.
        playable("p111.mp3");
        playable("p113.mp3");
        Hawk.put("hasconfirm", true);
        CetApp.getInstance().checkProtocol();
        // Loops until imageLoader stops throwing IllegalStateException, i.e. the set-up that
        // checkProtocol starts has initialised BigImageViewer; if waitFor reports false the whole
        // test fails here.
        assertTrue(TestApp.waitFor(() -> {
            try {
                BigImageViewer.imageLoader();
                return true;
            } catch (IllegalStateException notYet) {
                return false;
            }
        }));
    }

    @After
    public void tearDown() throws Exception {
        MusicPlayer2 player = MusicPlayer2.getInstance(app);
        // The pause call has to match the current piece's format, so MIDI and mp3 take different
        // methods.
        if (player.isPlaying()) {
            if (player.isMidi()) player.MidiPause(); else player.Mp3Pause();
        }
        if (piano != null) {
            // The app side closes the link before the WifiPiano server is stopped.
            MyPianoUtil.getInstance(app).disconnectWifi();
            piano.stop();
        }
        // These statics decide whether the player sees a linked piano; leaving them true would
        // stop the next test's MIDI piece from asking for a connection.
        GlobalUtils.isConnetWifi = GlobalUtils.isConnetBle = false;
        MusicLibJobsTest.closeScreens();
    }

    /** Lets Robolectric's MediaPlayer (under the ijkplayer stand-in) play the backend's mp3 of that name. */
    private static void playable(String mp3) {
        // MediaInfo(200_000, 0) gives a duration of 200000 ms with no preparation delay; 200 s is
        // the "03:20" the mp3 test reads back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.backend().baseUrl() + "media/" + mp3),
                new ShadowMediaPlayer.MediaInfo(200_000, 0));
    }

    /** Opens the player from plate 1's piece list on the given piece. */
    private ActivityController<MusicDetailNewActivity> player(String title) {
        MusicListActivity list = start(MusicListActivity.class, MusicListActivity.getIntent(app, "1"));
        tapRow(root(list), title);
        // launch hands back the controller rather than the activity, so the bubble test can drive
        // pause, stop and destroy itself.
        return launch(MusicDetailNewActivity.class, next(list, MusicDetailNewActivity.class));
    }

    private MusicDetailNewActivity openPlayer(String title) {
        return player(title).get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shownRes(View root, int id) {
        // The shadow remembers which resource the drawable came from, which lets icon states be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void midiPieceWithoutPianoAsksForOneShowsItsScoreLikesAndSwitches() {
        TestApp.login("13600008301");
        MusicDetailNewActivity player = openPlayer("小星星");
        View root = root(player);
        // With no piano linked, opening a MIDI piece must start BleConnectDialogActivity next.
        next(player, BleConnectDialogActivity.class);
        assertEquals("小星星", text(root, R.id.tv_qupu_name));
        assertEquals("莫扎特", text(root, R.id.tv_qupu_auth));
        // The key and speed labels are only read once "1/2" is shown.
        waitShown(root, "1/2");
        assertEquals("调性：C1", text(root, R.id.tv_center_yidiao));
        assertEquals("速度：96", text(root, R.id.tv_center_speed));

        root.findViewById(R.id.iv_love).performClick();
        // One click on an unliked piece takes the count from its start to "1"; the backend is then
        // asked directly, so the like is known to have been saved, not just drawn.
        assertTrue(TestApp.waitFor(() -> "1".equals(text(root, R.id.love_count))));
        MusicEntity piece = RetrofitManager.getApi(MusicLibApi.class).musicDetail("111")
                .map(MResponse::getRawData).map(MusicLibJson::parserMusicDetail).blockingFirst();
        assertTrue(piece.isLike());

        root.findViewById(R.id.tv_huanqu).performClick();
        // The switch dialog's title ends with the plate's piece count, 3.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.album_title).endsWith("(共3首)"));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "欢乐颂");
        assertTrue(TestApp.waitFor(() -> "欢乐颂".equals(text(root, R.id.tv_qupu_name))));
        // Choosing 欢乐颂 makes piece 112 current in the shared player, and its own speed of 100
        // replaces 96.
        assertEquals("112", MusicPlayer2.getInstance(app).getCurrentPlayEntity().getId());
        waitShown(root, "速度：100");
    }

    @Test
    public void pieceCommentsAndRepliesReachThePlayersCount() {
        TestApp.login("13600008302");
        MusicDetailNewActivity player = openPlayer("月光");
        View root = root(player);
        waitShown(root, "1/2");
        root.findViewById(R.id.iv_comments).performClick();
        // next gives the intent the player fired, and start opens the comment screen from it.
        MusicCommentListActivity comments = start(MusicCommentListActivity.class, next(player, MusicCommentListActivity.class));
        View list = root(comments);
        waitShown(list, "暂无评论");
        list.findViewById(R.id.input_et).performClick();
        send("旋律很美");
        waitShown(list, "旋律很美");
        // The player underneath has already updated its count to "1" while the comment screen is
        // in front.
        assertEquals("1", text(root, R.id.comment_count));

        // Tapping a comment turns the next send into a reply, which is expected in row 1 under it.
        tapRow(list, "旋律很美");
        send("谢谢");
        assertTrue(TestApp.waitFor(() -> rowText(list, 1).contains("谢谢")));
    }

    @Test
    public void linkedPianoPlaysTheMidiThenTheAccompanimentAndTheDemoVideo() throws Exception {
        TestApp.login("13600008303");
        // Port 0 lets the system pick a free port; the one start returns is handed to WifiWrapper,
        // and the loopback search address makes the search reach this server.
        piano = new WifiPiano("WIFI-PIANO", "DG:09");
        WifiWrapper.port = piano.start(0);
        WifiWrapper.searchAddress = "127.0.0.1";
        // The callback can add devices on another thread while waitFor reads the list, hence the
        // copy-on-write list.
        List<MyDevice> found = new CopyOnWriteArrayList<>();
        MyPianoUtil util = MyPianoUtil.getInstance(app);
        util.setWifiCallback(new HandDeviceCallBack() {
            @Override public void seachedDevice(List<MyDevice> deviceList) { found.addAll(deviceList); }
            @Override public void seachDone() { }
            @Override public void connectDevice(MyDevice device) { }
            @Override public void disConnectDevice(MyDevice device) { }
        });
        util.searchWifiDevices();
        assertTrue(TestApp.waitFor(() -> !found.isEmpty()));
        util.connectWifi(found.get(0));
        assertTrue(TestApp.waitFor(() -> GlobalUtils.isConnetWifi));

        MusicDetailNewActivity player = openPlayer("小星星");
        View root = root(player);
        waitShown(root, "1/2");
        root.findViewById(R.id.player_btn).performClick();
        // A MIDI status byte with upper nibble 0x9 is note-on on any channel, e.g. 0x93 & 0xf0 =
        // 0x90, so any note-on frame proves the score reached the piano.
        assertTrue(TestApp.waitFor(() -> piano.received.stream().anyMatch(f -> (f[0] & 0xf0) == 0x90)));
        assertEquals(R.drawable.icon_pause, shownRes(root, R.id.player_btn));

        // the accompaniment is an mp3: it plays through ijkplayer and is logged as played
        root.findViewById(R.id.tv_banzou).performClick();
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "伴奏");
        assertTrue(TestApp.waitFor(() -> "伴奏".equals(text(root, R.id.tv_banzou_name))));
        // Once 伴奏 is chosen the ll_key row is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.ll_key).getVisibility());
        root.findViewById(R.id.player_btn).performClick();
        assertTrue(TestApp.waitFor(() -> MusicPlayer2.getInstance(app).isPlaying()));
        // The recent-play list is fetched from the backend; its newest entry must be piece 111,
        // the piece whose accompaniment just played.
        List<MusicEntity> recent = RetrofitManager.getApi(UserApi.class)
                .getNearPlayMusicList(Collections.singletonMap("current", "1"))
                .map(MResponse::getRawData).map(MusicLibJson::parserMoreMusicList).blockingFirst();
        assertEquals("111", recent.get(0).getId());

        // with the piano linked a demo video is chosen (the seed's piece has one; a second is added here) and played
        MusicPlayer2.getInstance(app).getCurrentPlayEntity().getVodList()
                .add(new VodList(TestApp.backend().baseUrl() + "media/p111slow.mp4", "01:10", "慢速示范", ""));
        root.findViewById(R.id.tv_shipin).performClick();
        // Waits for the dialog and also for the added row, since the dialog can be showing before
        // its rows exist.
        assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "慢速示范") != null));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "慢速示范");
        Intent chosen = next(player, VideoActivity.class);
        // The chosen entry's URL travels to VideoActivity as the "videoUrl" extra.
        assertTrue(chosen.getStringExtra("videoUrl").endsWith("p111slow.mp4"));
        VideoActivity video = start(VideoActivity.class, chosen);
        assertTrue(video.findViewById(R.id.app_video_box) != null);
        // the accompaniment paused for the video plays on when the video closes
        assertFalse(MusicPlayer2.getInstance(app).isPlaying());
        // Sending RESULT_CANCELED back to the player is how the closing of the video is simulated.
        shadowOf(player).receiveResult(chosen, Activity.RESULT_CANCELED, null);
        assertTrue(TestApp.waitFor(() -> MusicPlayer2.getInstance(app).isPlaying()));
    }

    @Test
    public void transposeStaysWithinAnOctaveAndTempoWithin20To208() {
        TestApp.login("13600008304");
        MusicDetailNewActivity player = openPlayer("小星星");
        View root = root(player);
        waitShown(root, "调性：C1");
        // 13 clicks is one more than the 12 steps from C1 to C2, so the last must be ignored at
        // the top and the up icon turns gray.
        for (int i = 0; i < 13; i++) root.findViewById(R.id.tv_right_yidiao).performClick();
        assertEquals("调性：C2", text(root, R.id.tv_center_yidiao));
        assertEquals(R.drawable.up_gray, shownRes(root, R.id.tv_right_yidiao));
        // From C2, 24 steps reach C and the 25th is ignored; at the bottom the down icon grays and
        // the up icon is blue again.
        for (int i = 0; i < 25; i++) root.findViewById(R.id.tv_left_yidiao).performClick();
        assertEquals("调性：C", text(root, R.id.tv_center_yidiao));
        assertEquals(R.drawable.down_gray, shownRes(root, R.id.tv_left_yidiao));
        assertEquals(R.drawable.up_blue, shownRes(root, R.id.tv_right_yidiao));

        // Clicks beyond the floor leave the label at 20 and gray the minus icon.
        for (int i = 0; i < 80; i++) root.findViewById(R.id.tv_left_speed).performClick();
        assertEquals("速度：20", text(root, R.id.tv_center_speed));
        assertEquals(R.drawable.minus_gray, shownRes(root, R.id.tv_left_speed));
        // Setting the static speed to 207 skips the long climb, so two clicks reach 208 and then
        // press against the cap.
        MusicPlayer2.speed = 207;
        root.findViewById(R.id.tv_right_speed).performClick();
        root.findViewById(R.id.tv_right_speed).performClick();
        assertEquals("速度：208", text(root, R.id.tv_center_speed));
        assertEquals(R.drawable.add_gray, shownRes(root, R.id.tv_right_speed));
    }

    @Test
    public void mp3PieceHasNoTransposeAndTheBubbleReopensThePlayer() {
        TestApp.login("13600008305");
        ActivityController<MusicDetailNewActivity> controller = player("月光");
        View root = root(controller.get());
        waitShown(root, "1/2");
        root.findViewById(R.id.tv_right_yidiao).performClick();
        // Transposing an mp3 piece is refused with a toast.
        assertEquals("该曲目为mp3格式不支持移调！", ShadowToast.getTextOfLatestToast());
        root.findViewById(R.id.player_btn).performClick();
        assertTrue(TestApp.waitFor(() -> MusicPlayer2.getInstance(app).isPlaying()));
        // Shows 200000 ms, the duration registered in playable, as "03:20".
        assertEquals("03:20", text(root, R.id.time_right));

        // Overlay permission is granted so destroying the player can leave the floating bubble
        // showing.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().destroy();
        assertTrue(FloatViewHelper.getInstance(app).isShowing());
        ((ViewGroup) EasyFloat.INSTANCE.getFloatView("guideBubbleView")).getChildAt(0).performClick();
        assertEquals(MusicDetailNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // MusicConstant.intentData still holds the list and choice index, and the index points at
        // 月光.
        assertEquals("月光", MusicConstant.intentData.getMusicList().get(MusicConstant.intentData.getChoiceIndex()).getTitle());
    }
}
