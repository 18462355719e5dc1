/*
 * Drives the account screens end to end against the local backend. Each test gets a fresh backend
 * through TestApp.backend or TestApp.login, builds real activities with Robolectric and clicks
 * their views. It waits for asynchronous answers with TestApp.waitFor, then checks both what the
 * screen shows and what the server now holds, using blocking Retrofit calls. The helpers read a
 * TextView's text, search a view tree for a shown label, and fetch a member's profile from the
 * server.
 */
package com.brinenix.hf.cet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.AuthApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.UserJson;
import com.orhanobut.hawk.Hawk;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The account jobs against the backend stand-in: logins, binding, profile, homepage, settings, 403. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Assumes the id exists in the activity and is a TextView; otherwise the call throws instead
     * of returning.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for an exact, whole-text match. isShown also requires every ancestor to
     * be visible, so text inside a hidden container does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Blocks the test thread until the server answers, then parses the body with the app's own
     * parser, so this reads server state rather than screen state.
     */
    private static MemberEntity profile(String memberId) {
        return RetrofitManager.getApi(UserApi.class).getMemberHomeInfo(memberId)
                .map(MResponse::getRawData).map(UserJson::parserMemberInfo).blockingFirst();
    }

    @Test
    public void smsLoginAcceptsOnlyTheTextedCode() {
        BackendServer backend = TestApp.backend();
        CetApp.setUser(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText("13700000021");
        // The phone field reformats input into 3-4-4 groups, which is why the read-back text has
        // spaces.
        assertEquals("137 0000 0021", text(login, R.id.et_login_phone));
        // The agreement choice is ticked first, because sending and logging in go through it.
        login.findViewById(R.id.agree_choice_click).performClick();
        login.findViewById(R.id.tv_send).performClick();
        // The send button turning disabled is the sign that the code request has gone out, so the
        // server's last code can be read afterwards.
        assertTrue(TestApp.waitFor(() -> !login.findViewById(R.id.tv_send).isEnabled()));
        String code = backend.lastSmsCode("13700000021");

        ((EditText) login.findViewById(R.id.et_login_password)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        login.findViewById(R.id.tv_login).performClick();
        assertTrue(TestApp.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(CetApp.isUserValid());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.et_login_password)).setText(code);
        login.findViewById(R.id.tv_login).performClick();
        assertTrue(TestApp.waitFor(login::isFinishing));
        assertTrue(CetApp.isUserValid());
        // The caller sees RESULT_OK, which is what the login gate in the next test relies on.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void loginGateRunsTheActionOnceLoggedIn() {
        TestApp.backend();
        CetApp.setUser(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 3)).setup().get();
        assertEquals("点击登录", text(home, R.id.user_name));
        home.findViewById(R.id.my_work_click).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // back without logging in: nothing opens
        shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.my_work_click).performClick();
        login = shadowOf(home).getNextStartedActivity();
        // The login is done through TestApp rather than through the login screen, because only the
        // result delivered back to home matters here.
        TestApp.login("13800000002");
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals(MyWorkListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatLoginWithoutWeChatSaysSo() {
        TestApp.backend();
        CetApp.setUser(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agree_choice_click).performClick();
        login.findViewById(R.id.wx_login).performClick();
        assertTrue(TestApp.waitFor(() -> "请检查是否安装微信客户端".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(CetApp.isUserValid());
        assertFalse(login.isFinishing());
    }

    @Test
    public void bindMobileSendsTheCodeAndBinds() {
        BackendServer backend = TestApp.backend();
        CetApp.setUser(new User());
        BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.num_et)).setText("13700000041");
        bind.findViewById(R.id.get_sms_code).performClick();
        Intent verify = shadowOf(bind).getNextStartedActivity();
        assertEquals(SmsVerifyCodeActivity.class.getName(), verify.getComponent().getClassName());

        SmsVerifyCodeActivity sms = Robolectric.buildActivity(SmsVerifyCodeActivity.class, verify).setup().get();
        // The verify screen requests the code itself when it opens, so the test waits until the
        // server has recorded it.
        assertTrue(TestApp.waitFor(() -> backend.lastSmsCode("13700000041") != null));
        ((EditText) sms.findViewById(R.id.phonecode)).setText(backend.lastSmsCode("13700000041"));
        // No button is pressed after typing the code; entering it is enough for the screen to
        // submit and finish.
        assertTrue(TestApp.waitFor(sms::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
        assertTrue(CetApp.isUserValid());
    }

    @Test
    public void forbiddenAnswerClearsTheUserAndOpensLogin() {
        TestApp.backend();
        User expired = new User();
        expired.setToken("expired-token");
        CetApp.setUser(expired);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> CetApp.getUser_2() == null));
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileEditReachesTheServer() {
        TestApp.login("13700000031");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> text(info, R.id.nick).equals("琴友0031")));
        info.findViewById(R.id.nick_layout).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_et)).setText("新昵称");
        input.findViewById(R.id.complete).performClick();
        assertTrue(TestApp.waitFor(() -> text(info, R.id.nick).equals("新昵称")));
        // The new nickname is checked on the server as well as on screen.
        assertEquals("新昵称", profile(CetApp.getUser_2().getId()).getNickName());
    }

    @Test
    public void memberHomepageFollowsAndUnfollows() {
        TestApp.login("13700000051");
        MemberHomeActivity home = Robolectric.buildActivity(MemberHomeActivity.class,
                MemberHomeActivity.getIntent(RuntimeEnvironment.getApplication(), "2")).setup().get();
        assertTrue(TestApp.waitFor(() -> text(home, R.id.nick_name).equals("钢琴少女")));
        assertEquals("关注", text(home, R.id.attention_btn));
        home.findViewById(R.id.attention_btn).performClick();
        assertTrue(TestApp.waitFor(() -> text(home, R.id.attention_btn).equals("已关注")));
        assertTrue(profile("2").isIfGz());

        // the followed member is in my followings
        MySocialActivity social = Robolectric.buildActivity(MySocialActivity.class,
                MySocialActivity.getIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        assertTrue(TestApp.waitFor(() -> shows(social.getWindow().getDecorView(), "钢琴少女")));

        home.findViewById(R.id.attention_btn).performClick();
        assertTrue(TestApp.waitFor(() -> text(home, R.id.attention_btn).equals("关注")));
        assertFalse(profile("2").isIfGz());
    }

    @Test
    public void certificationShowsTheReviewState() {
        BackendServer backend = TestApp.backend();
        TestApp.login("13700000071");
        // The member id is fetched from the server because reviewAuth needs it to pass the
        // application.
        String id = RetrofitManager.getApi(UserApi.class).getUserInfo().map(MResponse::getRawData)
                .map(UserJson::parserUserInfo).blockingFirst().getId();
        PlatAuthActivity form = Robolectric.buildActivity(PlatAuthActivity.class).setup().get();
        // With no application yet, both the status view and the result layout end up GONE.
        assertTrue(TestApp.waitFor(() -> form.findViewById(R.id.status_view).getVisibility() == View.GONE));
        assertEquals(View.GONE, form.findViewById(R.id.result_layout).getVisibility());

        Map<String, String> apply = new HashMap<>();
        apply.put("orgName", "星星琴行");
        // The application is submitted straight through the API rather than through the form.
        RetrofitManager.getApi(AuthApi.class).submitPlatAuth(apply).blockingFirst();
        PlatAuthActivity submitted = Robolectric.buildActivity(PlatAuthActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> text(submitted, R.id.commit_status).equals("认证已提交")));

        backend.reviewAuth(id, "org", true, "");
        PlatAuthActivity passed = Robolectric.buildActivity(PlatAuthActivity.class).setup().get();
        assertTrue(TestApp.waitFor(() -> text(passed, R.id.commit_status).equals("认证已通过")));
    }

    @Test
    public void logoutAndDeregisterClearTheUser() {
        TestApp.login("13700000061");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        assertNull(CetApp.getUser_2());
        assertNull(Hawk.get("token"));
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(3, home.getIntExtra(BaseActivity.EXTRA_DATA, -1));

        // Logs in again with the same mobile, so deregistering removes the member that was logged
        // out above.
        TestApp.login("13700000061");
        String id = RetrofitManager.getApi(UserApi.class).getUserInfo().map(MResponse::getRawData)
                .map(UserJson::parserUserInfo).blockingFirst().getId();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        again.findViewById(R.id.clear_number).performClick();
        assertTrue(TestApp.waitFor(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(CetApp.getUser_2());
        // the server no longer knows the member
        assertTrue(RetrofitManager.getApi(UserApi.class).getMemberHomeInfo(id).map(MResponse::getRawData)
                .onErrorReturnItem("gone").blockingFirst().equals("gone"));
    }
}
