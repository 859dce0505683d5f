/*
 * Tests the app's web screen through Robolectric's web view shadow. Each test starts the app, with
 * or without a start URL, takes the web screen the menu started from its started intents and
 * starts it directly. It then calls the web view's client and chrome client itself, as a loaded
 * page would. The fields web, wv and sw are set only by show, and link and popup read them, so
 * show has to run first. The tests cover link routing, script dialogs, load and certificate
 * errors, popups, the file chooser, and the support form reaching the server.
 */
package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.brivirio.activity.CsActivity;
import com.brivirio.activity.LogoActivity;
import com.brivirio.activity.WebFragmentActivity;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Loaded URLs in the assertions are compared against this page and against it with a query
     * added.
     */
    static final String PAGE = "http://localhost:17316/web/notice.html";
    private Activity web;
    private WebView wv;
    private ShadowWebView sw;

    /** The app started (with a start URL: the menu opens the web screen on it). */
    private Activity menu(String url) throws Exception {
        AppHost.prepare(true);
        String key = RuntimeEnvironment.getApplication().getString(R.string.extra_start_url);
        // follow hands over the screen MainActivity started; the cast in the support-form test
        // expects it to be LogoActivity.
        Activity logo = AppHost.follow(AppHost.start(MainActivity.class, new Intent().putExtra(key, url)));
        // With no start URL no web screen is taken here; the caller opens one and then calls show
        // itself.
        if (url != null) show(logo);
        return logo;
    }

    /** Starts the web screen that from started (the menu may start the agreement too). */
    private void show(Activity from) throws Exception {
        AppHost.run(1000);
        Intent i, page = null;
        // Every intent the menu started is drained, and the last one for the web screen is kept,
        // so an agreement screen started alongside it is skipped. If none matches, page stays
        // null.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().endsWith("WebFragmentActivity")) page = i;
        }
        web = AppHost.start(WebFragmentActivity.class, page);
        wv = web.findViewById(R.id.wv_viewer);
        sw = shadowOf(wv);
    }

    /** The web view asking the app about a link; the screen it started, if any. */
    private Intent link(String url) {
        // The boolean result is not used here; only the intent the web screen started is returned.
        sw.getWebViewClient().shouldOverrideUrlLoading(wv, url);
        // Null when the link started nothing and was loaded in the page instead, as the ordinary
        // link below shows.
        return shadowOf(web).getNextStartedActivity();
    }

    @Test
    public void startUrlLoadsAndBackGoesBackInThePage() throws Exception {
        menu(PAGE);
        assertEquals(PAGE, sw.getLastLoadedUrl());
        sw.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(web.isFinishing());
        sw.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void appLinksScriptDialogsAndLoadErrors() throws Exception {
        menu(PAGE);
        // The webbrowser: prefix is stripped and the rest opens outside the app.
        assertEquals("http://x.example/a", link("webbrowser:http://x.example/a").getDataString());
        assertEquals("market://details?id=com.x", link("market://details?id=com.x").getDataString());
        // An intent URL comes back as a market link for the package it names.
        assertEquals("market://details?id=com.x.talk", link("intent://open#Intent;scheme=talk;package=com.x.talk;end").getDataString());
        // An ordinary page link starts no screen and is loaded in the web view.
        assertEquals(null, link(PAGE + "?next=1"));
        assertEquals(PAGE + "?next=1", sw.getLastLoadedUrl());

        // A one-element array lets the result listeners write the answer back to the test.
        boolean[] answer = new boolean[1];
        WebChromeClient chrome = sw.getWebChromeClient();
        chrome.onJsAlert(wv, PAGE, "저장했습니다", new JsResult(r -> answer[0] = r.getResult()));
        assertTrue(AppHost.screen(web).endsWith("[dialog]\n알림\n저장했습니다\n확인\n"));
        AppHost.press(3);
        assertTrue(answer[0]);
        JsResult no = new JsResult(r -> answer[0] = r.getResult());
        chrome.onJsConfirm(wv, PAGE, "지울까요?", no);
        assertTrue(AppHost.screen(web).endsWith("지울까요?\n확인\n취소\n"));
        AppHost.press(2);
        assertTrue(shadowOf(no).wasCancelled());
        answer[0] = false;
        chrome.onJsConfirm(wv, PAGE, "지울까요?", new JsResult(r -> answer[0] = r.getResult()));
        AppHost.press(1);
        assertTrue(answer[0]);

        WebViewClient client = sw.getWebViewClient();
        // Error code -2 on a failing URL that differs from PAGE, so the reload below is seen to go
        // to PAGE.
        client.onReceivedError(wv, -2, "down", PAGE + "?x");
        assertTrue(AppHost.screen(web).endsWith("페이지를 불러오지 못했습니다.\n처음 페이지\n종료\n"));
        AppHost.press(1);
        // The first choice reloads the start page, not the URL that failed.
        assertEquals(PAGE, sw.getLastLoadedUrl());
        sw.setCanGoBack(true);
        client.onReceivedError(wv, -2, "down", PAGE + "?x");
        // Once the view can go back, the dialog's second button becomes the previous-page choice.
        assertTrue(AppHost.screen(web).endsWith("처음 페이지\n이전 페이지\n"));
        AppHost.press(2);
        assertEquals(1, sw.getGoBackInvocations());

        // With no suffix the screen finishes with RESULT_CANCELED; the ok suffix in the
        // support-form test gives RESULT_OK.
        link("appfinish://");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
    }

    /** Special links are not loaded by the page too, a failed page is not loaded again, a bad certificate never
     * proceeds, popups show and close, and the file chooser hands the picked file to the page. */
    @Test
    public void linksFailuresCertificatesPopupsAndUploads() throws Exception {
        menu(PAGE);
        WebViewClient client = sw.getWebViewClient();
        // Returning true tells the web view not to load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(wv, "webbrowser:http://x.example/a"));
        assertEquals("http://x.example/a", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("zxing://scan/", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://support.example/chatbook/app/cs_form.php"));
        // The support form link is not loaded in the page; it starts CsActivity for a result.
        assertEquals(CsActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
        client.onReceivedError(wv, -2, "down", PAGE + "?x");
        // The last loaded URL is still PAGE, so the failing URL was not loaded again.
        assertEquals(PAGE, sw.getLastLoadedUrl());
        assertTrue(AppHost.screen(web).endsWith("페이지를 불러오지 못했습니다.\n처음 페이지\n종료\n"));

        boolean[] ssl = new boolean[2];
        // Index 0 records a call to proceed and index 1 a call to cancel.
        client.onReceivedSslError(wv, new SslErrorHandler() {
            public void proceed() {
                ssl[0] = true;
            }

            public void cancel() {
                ssl[1] = true;
            }
        }, null);
        assertTrue(AppHost.screen(web).endsWith("올바르지 않아 페이지를 열지 않았습니다.\n종료\n확인\n"));
        AppHost.press(2);
        assertFalse(ssl[0]);
        assertTrue(ssl[1]);

        WebChromeClient chrome = sw.getWebChromeClient();
        WebView first = popup(chrome);
        WebView second = popup(chrome);
        // Opening a second popup destroys the first one, so the web view holds only one popup at a
        // time.
        assertTrue(first != second && shadowOf(first).wasDestroyCalled());
        assertEquals(1, wv.getChildCount());
        assertTrue(wv.getChildAt(0) == second);
        shadowOf(second).setCanGoBack(true);
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertEquals(0, wv.getChildCount());
        sw.setCanGoBack(true);
        web.onBackPressed();
        // After the popup is closed, back goes through the main view's history and not the
        // popup's.
        assertEquals(0, shadowOf(second).getGoBackInvocations());
        assertEquals(1, sw.getGoBackInvocations());

        Uri[][] picked = new Uri[1][];
        // Returning true means the app handles the chooser; the callback is kept until the result
        // arrives.
        assertTrue(chrome.onShowFileChooser(wv, files -> picked[0] = files, null));
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        // The picked URI is passed from the activity result to the page's callback.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("content://media/7", picked[0][0].toString());
    }

    /** A popup the page opens; the web view it gets. */
    private WebView popup(WebChromeClient chrome) {
        // The message carries the transport, and the chrome client puts the popup's new web view
        // into it.
        WebView.WebViewTransport transport = wv.new WebViewTransport();
        chrome.onCreateWindow(wv, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void csFormReachesTheServerAndThePageReloads() throws Exception {
        // Without a start URL the menu's support button opens the web screen on the support list
        // page.
        LogoActivity logo = (LogoActivity) menu(null);
        logo.onCsClicked(null);
        show(logo);
        assertTrue(sw.getLastLoadedUrl().contains("cs_list.php"));
        Activity cs = AppHost.start(CsActivity.class, link("https://support.example/chatbook/app/cs_form.php"));
        String[] form = {"김유리", "010-1234-5678", "yuri@mail.example", "결제가 안 돼요"};
        int[] ids = {R.id.et_cs_name, R.id.et_cs_phone, R.id.et_cs_email, R.id.et_cs_text};
        // The first three fields are filled and the message text is left empty, so that the first
        // send is refused with the toast.
        for (int i = 0; i < 4; i++) {
            ((EditText) cs.findViewById(ids[i])).setText(i < 3 ? form[i] : "");
        }
        ((CsActivity) cs).onSendClicked(null);
        assertEquals("문의 내용을 입력해 주세요.\n", AppHost.toast());
        ((EditText) cs.findViewById(R.id.et_cs_text)).setText(form[3]);
        ((CsActivity) cs).onSendClicked(null);
        // Sending goes to the server asynchronously, so the test waits up to 5 seconds for the
        // screen to finish.
        assertTrue(AppHost.runUntil(cs::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
        String dvid = UUtil.getDevicesUUID(cs);
        // The server's record for this device holds the form fields in order: name, phone, email,
        // text.
        assertEquals(Arrays.asList(form), Arrays.asList(AppHost.prepare(true).device(dvid).cs.get(0)));
        AppHost.giveResult(web, cs);
        // When CsActivity's RESULT_OK is handed to the web screen, the page reloads exactly once.
        assertEquals(1, sw.getReloadInvocations());
        link("appfinish://ok");
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}
