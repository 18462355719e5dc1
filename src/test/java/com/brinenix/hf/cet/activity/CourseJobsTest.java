/*
 * Drives the master course detail screen against the local backend. It covers the introduction,
 * playing chapters with trials and locks, comments after enrolment, and paying for a course. setUp
 * gives every test a fresh backend and makes every media source report a ten-minute video. Tests
 * find on-screen labels and their list rows through the helpers shared with MusicHallJobsTest. The
 * small helpers here read chapter lists and follow state straight from the server, so each UI step
 * is also checked against server state.
 */
package com.brinenix.hf.cet.activity;

import static com.brinenix.hf.cet.activity.MusicHallJobsTest.row;
import static com.brinenix.hf.cet.activity.MusicHallJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.h5.layout.MSimpleWebLayout;
import com.brinenix.hf.cet.model.musichall.CourseChapterEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Course detail, chapters, comments, enrolment and purchase against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {
    /**
     * Set anew by setUp before each test; the tests use it to count requests per path and to
     * settle orders.
     */
    BackendServer backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        // the chapter videos: ten minutes each
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    /**
     * Builds the detail screen through its own intent factory, passing a fixed cover name, and
     * runs it through the full setup lifecycle.
     */
    static MasterCourseDetailActivity open(String courseId) {
        return Robolectric.buildActivity(MasterCourseDetailActivity.class,
                MasterCourseDetailActivity.getIntent(RuntimeEnvironment.getApplication(), courseId, "cover.png")).setup().get();
    }

    /**
     * Server-side chapter list in server order; the tests read index 1 for its lock flag.
     */
    static List<CourseChapterEntity> chapters(String courseId) {
        return RetrofitManager.getApi(MusicHallApi.class).getChapterList(courseId)
                .map(MResponse::getRawData).map(MusicHallJson::parserChapterList).blockingFirst();
    }

    /**
     * Reads the follow flag from the server's master info, so follow checks do not depend on the
     * button.
     */
    static boolean followsMaster(String masterId) {
        return RetrofitManager.getApi(MusicHallApi.class).getMasterInfo(masterId)
                .map(MResponse::getRawData).map(MusicHallJson::parserMasterInfo).blockingFirst().isIfGz();
    }

    static String toast() {
        // String.valueOf gives "null" when no toast was shown, so the equals checks never throw on
        // a missing toast.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void introductionShowsTheCourseItsRichTextAndTogglesTheFollow() {
        TestApp.login("13700000101");
        MasterCourseDetailActivity detail = open("102");
        assertTrue(TestApp.waitFor(() -> shown(detail, "古典名曲精讲") != null && shown(detail, "王老师") != null
                && shown(detail, "关注") != null && shown(detail, "¥199.00") != null));

        // the course's rich text goes to the inline web view, and its links open the web page screen
        MSimpleWebLayout html = detail.findViewById(R.id.simple_web_view);
        // The rich-text layout holds a com.tencent.smtt WebView whose getView is the Android
        // WebView that Robolectric shadows.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) html.getChildAt(0)).getView();
        assertTrue(TestApp.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("致爱丽丝")));
        // Robolectric loads no pages, so the test calls the client's onPageFinished by hand to
        // trigger what happens after loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.VISIBLE, html.getVisibility());
        // A true return means the screen handles the link itself, here by starting H5Activity with
        // the URL as the "url" extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/a.html"));
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://example.org/a.html", link.getStringExtra("url"));

        // follow, then unfollow: the button and the server agree each time
        assertFalse(followsMaster("1"));
        shown(detail, "关注").performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "已关注") != null));
        assertTrue(followsMaster("1"));
        shown(detail, "已关注").performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "关注") != null));
        assertFalse(followsMaster("1"));
    }

    @Test
    public void chaptersPlayAndReportWhileALockedChapterPlaysItsTrialMinuteOnly() {
        TestApp.login("13700000102");
        // Request counts are compared against a baseline taken before the screen opens. Opening
        // the detail must add exactly one play-count call.
        int plays = backend.hits("/ejy/Course/mobile/addPlayNum");
        MasterCourseDetailActivity detail = open("102");
        assertTrue(TestApp.waitFor(() -> backend.hits("/ejy/Course/mobile/addPlayNum") == plays + 1));

        shown(detail, "章节").performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "土耳其进行曲") != null));
        // the first chapter that may be played is ready in the player (not started)
        assertEquals(View.GONE, detail.findViewById(R.id.course_cover).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.player).getVisibility());
        // Chapter 1021 is loaded but not started; the player replaces the cover.
        assertEquals("1021", detail.mCurrentPlayChapter.getId());
        assertFalse(detail.mVideoPlayer.isPlaying());
        View locked = row(shown(detail, "土耳其进行曲"));
        assertTrue(locked.findViewById(R.id.try_see).isShown());

        // a tap plays the chapter, with its MIDI button; its progress goes to the server every 5 s
        int logs = backend.hits("/ejy/Course/mobile/pushLog");
        row(shown(detail, "致爱丽丝（试看）")).performClick();
        // Eleven virtual seconds cover two 5-second reporting ticks, which is why at least two
        // more pushLog hits are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(detail.mVideoPlayer.isPlaying());
        assertTrue(detail.findViewById(R.id.midi).isShown());
        assertTrue(TestApp.waitFor(() -> backend.hits("/ejy/Course/mobile/pushLog") >= logs + 2));

        // a locked chapter with a trial plays one minute, then stops
        locked.performClick();
        // The trial limit is checked on both sides of one minute: still playing at 59 s, stopped
        // with the trial-ended toast by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(detail.mVideoPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(detail.mVideoPlayer.isPlaying());
        assertEquals("试看1分钟结束", toast());

        // a locked chapter without a trial stays shut
        View shut = row(shown(detail, "梦中的婚礼"));
        assertTrue(shut.findViewById(R.id.lock).isShown());
        shut.performClick();
        assertEquals("购买课程后才能观看", toast());
        // Tapping a chapter with no trial leaves the current chapter unchanged at 1022, the trial
        // chapter played before.
        assertEquals("1022", detail.mCurrentPlayChapter.getId());
    }

    @Test
    public void aChapterPlaysAgainWhenTheScreenComesBack() {
        TestApp.login("13700000105");
        ActivityController<MasterCourseDetailActivity> screen = Robolectric.buildActivity(MasterCourseDetailActivity.class,
                MasterCourseDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "102", "cover.png")).setup();
        MasterCourseDetailActivity detail = screen.get();
        shown(detail, "章节").performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "致爱丽丝（试看）") != null));
        row(shown(detail, "致爱丽丝（试看）")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(detail.mVideoPlayer.isPlaying());

        // another screen covers it, then it comes back: the chapter's player is there again
        screen.pause().stop();
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(detail.mVideoPlayer.isPlaying());
        screen.pause().stop().destroy();
    }

    @Test
    public void aFreeCourseIsEnrolledAfterLoginAndOnlyThenTakesCommentsAndReplies() {
        CetApp.setUser(null);
        MasterCourseDetailActivity detail = open("101");
        assertTrue(TestApp.waitFor(() -> shown(detail, "¥0.00") != null));
        detail.findViewById(R.id.buy).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        TestApp.login("13700000103");
        shown(detail, "评论").performClick();
        // After logging in, the comments tab still shows the price bar and no comment entry,
        // because login alone does not enrol.
        assertTrue(TestApp.waitFor(() -> shown(detail, "¥0.00") != null && shown(detail, "写评论...") == null));

        detail.findViewById(R.id.buy).performClick();
        // Enrolling swaps the price bar for the comment entry, and that entry must appear before a
        // comment can be written.
        assertTrue(TestApp.waitFor(() -> "报名成功".equals(toast()) && shown(detail, "¥0.00") == null
                && shown(detail, "写评论...") != null));

        // a comment, then a reply to it, both held by the server and shown at once
        shown(detail, "写评论...").performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.msg)).setText("讲得真清楚");
        input.findViewById(R.id.send).performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "讲得真清楚") != null));
        // Tapping a comment's row opens the reply dialog for that comment.
        row(shown(detail, "讲得真清楚")).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.msg)).setText("同感");
        reply.findViewById(R.id.send).performClick();
        assertTrue(TestApp.waitFor(() -> shown(detail, "-") == null && MusicHallJobsTest.findTextPart(detail.getWindow().getDecorView(), "同感")));
        // Fetches up to 100 comments in one page so that both the comment and the reply show up;
        // on failure the page text is the assertion message.
        String page = RetrofitManager.getApi(MusicHallApi.class).getComments(java.util.Map.of("id", "101", "current", "1", "size", "100"))
                .map(MResponse::getRawData).blockingFirst();
        assertTrue(page, page.contains("讲得真清楚") && page.contains("同感"));
    }

    @Test
    public void aPaidCourseStaysLockedUntilPaidThenTheSuccessScreenLeadsHome() {
        TestApp.login("13700000104");
        MasterCourseDetailActivity detail = open("103");
        assertTrue(TestApp.waitFor(() -> shown(detail, "¥99.00") != null));
        detail.findViewById(R.id.buy).performClick();
        Intent toPay = shadowOf(detail).getNextStartedActivity();
        MasterCoursePayActivity pay = Robolectric.buildActivity(MasterCoursePayActivity.class, toPay).setup().get();
        assertTrue(shown(pay, "爵士钢琴即兴") != null && shown(pay, "李老师") != null);

        // WeChat is not installed here; the Alipay stand-in answers "not paid"
        pay.findViewById(R.id.pay_btn).performClick();
        assertTrue(TestApp.waitFor(() -> "支付失败".equals(toast())));
        pay.findViewById(R.id.alipay_layout).performClick();
        pay.findViewById(R.id.pay_btn).performClick();
        assertTrue(TestApp.waitFor(() -> "支付取消".equals(toast())));
        assertTrue(chapters("103").get(1).isLock());
        assertNull(shadowOf(pay).getNextStartedActivity());

        // the order paid (the test's own call): the server settles it, the success screen opens
        assertTrue(backend.markPaid("103"));
        pay.findViewById(R.id.pay_btn).performClick();
        assertTrue(TestApp.waitFor(() -> "支付成功".equals(toast()) && pay.isFinishing()));
        Intent success = shadowOf(pay).getNextStartedActivity();
        assertEquals(MasterCoursePaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertFalse(chapters("103").get(1).isLock());
        // the detail screen hears of it: no pay bar any more
        assertTrue(TestApp.waitFor(() -> shown(detail, "¥99.00") == null));

        MasterCoursePaySuccessActivity done = Robolectric.buildActivity(MasterCoursePaySuccessActivity.class, success).setup().get();
        done.findViewById(R.id.back).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra(BaseActivity.EXTRA_DATA, -1));
        // Leaving the success screen returns to HomeActivity with EXTRA_DATA 0 and CLEAR_TOP set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
