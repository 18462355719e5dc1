/*
 * Robolectric tests for buying a paid plate, built on the helpers of MusicLibJobsTest and sharing
 * its list of opened screens and its teardown. openPayScreen takes the home screen's library tab
 * through a locked plate's collection and the buy dialog to the pay screen. It counts backend hits
 * on the pay-check path to know when the plate's lock state has loaded. Each test then either pays
 * through one method or enrolls a free plate, and checks on the backend whether the plate is still
 * locked. WeChat Pay's answer is checked by injecting a callback into WxPay and starting
 * WXPayEntryActivity with a built response.
 */
package com.brinenix.hf.cet.activity;

import static com.brinenix.hf.cet.activity.MusicLibJobsTest.find;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.next;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.root;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.start;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.tapRow;
import static com.brinenix.hf.cet.activity.MusicLibJobsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;
import com.brinenix.hf.cet.dialog.MusicPlateBuyDialog;
import com.brinenix.hf.cet.model.musiclib.MusicPlatePayEntity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.online.ysej.wxapi.WXPayEntryActivity;
import com.online.ysej.wxapi.pay.IPayResultCallBack;
import com.online.ysej.wxapi.pay.wx.WxPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** Buying a paid plate: the buy dialog, the pay screen, WeChat Pay and Alipay, and what unlocks the plate. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlateBuyTest {

    /**
     * Screens opened through the shared start helper are recorded in MusicLibJobsTest, so its
     * closeScreens must run here as well.
     */
    @After
    public void tearDown() {
        MusicLibJobsTest.closeScreens();
    }

    /**
     * The pay-check path whose hit count tells when the plates' lock state has been asked for and
     * answered.
     */
    static final String IF_PAY = "/ejy/Music/mobile/ifPay";

    /**
     * Returns the parsed ifPay flag as it is. These tests read true as not yet bought: it is true
     * before payment and false after.
     */
    static boolean plateLocked(String plateId) {
        return RetrofitManager.getApi(MusicLibApi.class).musicPlatIsPay(plateId)
                .map(MResponse::getRawData).map(MusicLibJson::parserMusicLibPay).blockingFirst().isIfPay();
    }

    /**
     * On the 曲谱库 tab, opens the paid plate 考级曲库 and one of its collections, which asks to buy the plate once
     * the plates' pay checks (asked before the home screen opened: the count of them then) have answered; agrees in
     * the buy dialog and buys.
     */
    static MusicPlatePayActivity openPayScreen(HomeActivity home, int asked) {
        View root = root(home);
        waitShown(root, "考级曲库").performClick();
        // Waits for two pay checks beyond the count taken before the home screen opened. For
        // example, with asked at 4 it waits for 6.
        assertTrue(TestApp.waitFor(() -> TestApp.backend().hits(IF_PAY) >= asked + 2));
        // Keeps tapping the collection until the buy dialog is up, because taps made before the
        // check answered open the collection instead.
        assertTrue(TestApp.waitFor(() -> {
            if (ShadowDialog.getLatestDialog() instanceof MusicPlateBuyDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return true;
            }
            tapRow(root, "车尔尼599");
            // a tap that came before the plate's pay check answered has opened the collection instead
            shadowOf(home).getNextStartedActivity();
            return false;
        }));
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals("考级曲库", ((TextView) buy.findViewById(R.id.title)).getText().toString());
        // The dialog shows the plate's name and its price with two decimals.
        assertEquals("68.00", ((TextView) buy.findViewById(R.id.price)).getText().toString());
        buy.findViewById(R.id.buy_btn).performClick();
        // Buying without ticking the agreement only shows this toast and starts nothing. The tap
        // after ticking it records the pay screen's intent.
        assertEquals("请先阅读并同意服务协议", ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.agree_layout).performClick();
        buy.findViewById(R.id.buy_btn).performClick();
        return start(MusicPlatePayActivity.class, next(home, MusicPlatePayActivity.class));
    }

    /**
     * Pays plate "2" by Alipay. First the tap has no preset result and ends in a cancel; then a
     * preset success unlocks the plate.
     */
    @Test
    public void alipayStandInLeavesThePlateLockedUntilTheTestPays() {
        TestApp.login("13600008201");
        int asked = TestApp.backend().hits(IF_PAY);
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        MusicPlatePayActivity pay = openPayScreen(home, asked);
        // Selects Alipay before paying. The WeChat test below pays without this tap.
        pay.findViewById(R.id.alipay_layout).performClick();
        pay.findViewById(R.id.pay_btn).performClick();
        assertTrue(TestApp.waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(plateLocked("2"));

        // the test pays: Alipay answers 9000 and the backend learns the order is paid
        PayTask.setNextResultForTest(Collections.singletonMap("resultStatus", "9000"));
        // The check count before paying, so the wait below sees a fresh check made after the
        // purchase.
        int checks = TestApp.backend().hits(IF_PAY);
        pay.findViewById(R.id.pay_btn).performClick();
        // Polls markPaid until the backend reports the order as paid.
        assertTrue(TestApp.waitFor(() -> TestApp.backend().markPaid("2")));
        assertTrue(TestApp.waitFor(pay::isFinishing));
        next(pay, MusicPlatePaySuccessActivity.class);

        // the plate's channel checks again on the purchase: its collections open now
        assertTrue(TestApp.waitFor(() -> TestApp.backend().hits(IF_PAY) > checks));
        // Taps until the collection opens as a detail screen rather than the buy dialog, since the
        // channel refreshes its lock state only after the new check.
        assertTrue(TestApp.waitFor(() -> {
            tapRow(root(home), "车尔尼599");
            Intent started = shadowOf(home).getNextStartedActivity();
            return started != null && MusicLibDetailActivity.class.getName().equals(started.getComponent().getClassName());
        }));
        assertTrue(!plateLocked("2"));
    }

    /**
     * A search hit from a locked plate opens the buy dialog rather than the player, so no activity
     * is started.
     */
    @Test
    public void aPaidPieceFoundBySearchAsksToBuyItsPlate() {
        TestApp.login("13600008205");
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        ((TextView) root(home).findViewById(R.id.search_edit)).setText("练习曲");
        tapRow(root(home).findViewById(R.id.search_layout), "练习曲 No.1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MusicPlateBuyDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void weChatPayWithoutWeChatFailsAndTheAnswerActivityReachesWxPay() throws Exception {
        TestApp.login("13600008202");
        int asked = TestApp.backend().hits(IF_PAY);
        HomeActivity home = start(HomeActivity.class, HomeActivity.getIntent(RuntimeEnvironment.getApplication(), 2));
        MusicPlatePayActivity pay = openPayScreen(home, asked);
        // No payment method is tapped before paying. With WeChat not there, the attempt ends in
        // the failure toast and the plate stays locked.
        pay.findViewById(R.id.pay_btn).performClick();
        assertTrue(TestApp.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(plateLocked("2"));

        // WeChat's answer to a payment, as the SDK delivers it to WXPayEntryActivity
        boolean[] paid = {false};
        // The callback is set by reflection on the WxPay instance returned for the pay screen,
        // replacing whatever callback that screen left there.
        Field callback = WxPay.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        callback.set(WxPay.getInstance(pay), new IPayResultCallBack() {
            @Override public void onSuccess() { paid[0] = true; }
            @Override public void onError(int errorCode, String errorMsg) { }
            @Override public void onCancel() { }
        });
        PayResp resp = new PayResp();
        // Error code 0 is the successful answer. Its bundle fields become the intent's extras.
        resp.errCode = 0;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx0000000000000000";
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
        // Setup alone must deliver the answer: by its end, the injected callback has been told of
        // success and the entry screen is finishing.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(paid[0]);
        assertTrue(entry.isFinishing());
    }

    /**
     * Plate "1" is handed in already marked as locked with price 0. The list must hold back its
     * collections behind the buy dialog until enrolling, and then stay open.
     */
    @Test
    public void zeroPricePlateEnrollsAtOnceAndOpensItsCollections() {
        TestApp.login("13600008203");
        MusicPlatePayEntity free = new MusicPlatePayEntity();
        free.setId("1");
        free.setName("流行钢琴");
        free.setIfPay(true);
        free.setSalePrice(0f);
        MusicLibListActivity list = start(MusicLibListActivity.class,
                MusicLibListActivity.getIntent(RuntimeEnvironment.getApplication(), "1", free));
        // The dialog shows as the list opens, before any collection is visible.
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof MusicPlateBuyDialog && buy.isShowing());
        assertEquals(null, find(root(list), "流行金曲集"));
        buy.findViewById(R.id.agree_layout).performClick();
        buy.findViewById(R.id.buy_btn).performClick();
        // At price 0, buying enrolls at once with this toast, without opening the pay screen.
        assertTrue(TestApp.waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast())));
        waitShown(root(list), "流行金曲集");
        assertTrue(!list.isFinishing());
    }

    /**
     * Closing the buy dialog of a locked plate priced 68 finishes the list screen instead of
     * leaving it open and empty.
     */
    @Test
    public void leavingTheBuyDialogOfALockedPlateClosesItsList() {
        TestApp.login("13600008204");
        MusicPlatePayEntity locked = new MusicPlatePayEntity();
        locked.setId("2");
        locked.setName("考级曲库");
        locked.setIfPay(true);
        locked.setSalePrice(68f);
        MusicLibListActivity list = start(MusicLibListActivity.class,
                MusicLibListActivity.getIntent(RuntimeEnvironment.getApplication(), "2", locked));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_close).performClick();
        assertTrue(TestApp.waitFor(list::isFinishing));
    }
}
