/*
 * Robolectric tests of H5Activity, the in-app web page. Each test starts the page through loadUrl
 * or loadHtml, then drives the shadow web view's clients directly to check four things: how the
 * title is shown, how URLs are routed, how downloads are handled and how the script bridge closes
 * the page. browserTakes registers a fake browser activity for one URL so that view intents for it
 * resolve; until it is called, nothing handles such an intent.
 */
package com.brinenix.hf.cet.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The in-app web page on the X5 web view, which runs on the system web view here. */
@RunWith(RobolectricTestRunner.class)
public class H5JobsTest {

    /**
     * getView returns the system WebView that the X5 view wraps here, so Robolectric's WebView
     * shadow can be used on it.
     */
    static WebView web(Activity page) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.h5_webview)).getView();
    }

    /**
     * Registers a resolvable activity for a view intent on exactly this URL, so the package
     * manager reports a handler for it; any other URL stays unhandled.
     */
    static void browserTakes(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void aPageLoadsItsUrlAndHandsSchemesDownloadsAndCloseOn() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        String url = TestApp.backend().baseUrl() + "media/banner701.html";
        // An empty URL must start no activity; the check reads the queue before a real start is
        // added.
        H5Activity.loadUrl(app, "");
        assertNull(shadowOf(app).getNextStartedActivity());
        H5Activity.loadUrl(app, url);
        Intent intent = shadowOf(app).getNextStartedActivity();
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        WebView web = web(page);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the page's title shows, unless it looks like an address
        TextView title = page.findViewById(R.id.h5_title_text);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "春季钢琴大赛");
        assertEquals("春季钢琴大赛", title.getText().toString());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "m.example.org/a");
        // A title that looks like an address leaves the title text empty rather than showing the
        // address.
        assertEquals("", title.getText().toString());
        // performClick returns true only when a click listener is set, so this checks that the
        // title is clickable.
        assertTrue(title.performClick());

        // web links stay in the page; Cet:// goes to the app that takes it
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the web view loads the link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.example.org/next.html"));
        browserTakes("Cet://course?id=101");
        assertTrue(client.shouldOverrideUrlLoading(web, "Cet://course?id=101"));
        Intent scheme = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals("Cet://course?id=101", scheme.getDataString());

        // a download goes to the browser, or a toast says there is none
        page.onDownloadStart("https://m.example.org/a.pdf", "", "", "application/pdf", 10);
        assertEquals("未检测到浏览器，下载失败", ShadowToast.getTextOfLatestToast());
        browserTakes("https://m.example.org/a.pdf");
        // Once a browser takes the URL, the same call starts a view intent whose data is the
        // download URL.
        page.onDownloadStart("https://m.example.org/a.pdf", "", "", "application/pdf", 10);
        assertEquals("https://m.example.org/a.pdf", shadowOf(page).getNextStartedActivity().getDataString());

        // the page's script closes the screen
        ((H5Activity) shadowOf(web).getJavascriptInterface("android")).closePage();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void htmlTextShowsUnderTheTitleGivenToIt() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        H5Activity.loadHtml(app, "<p>云上E教，为琴童而生。</p>", "关于我们");
        Intent intent = shadowOf(app).getNextStartedActivity();
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        WebView web = web(page);
        assertEquals("<p>云上E教，为琴童而生。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A title was given with the HTML, so the page's own title "index" does not replace it.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "index");
        assertEquals("关于我们", ((TextView) page.findViewById(R.id.h5_title_text)).getText().toString());
    }
}
