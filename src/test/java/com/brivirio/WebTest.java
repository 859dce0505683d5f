package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsResult;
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
    static final String PAGE = "http://localhost:17316/web/notice.html";
    private Activity web;
    private WebView wv;
    private ShadowWebView sw;

    /** The app started (with a start URL: the menu opens the web screen on it). */
    private Activity menu(String url) throws Exception {
        AppHost.prepare(true);
        String key = RuntimeEnvironment.getApplication().getString(R.string.extra_start_url);
        Activity logo = AppHost.follow(AppHost.start(MainActivity.class, new Intent().putExtra(key, url)));
        if (url != null) show(logo);
        return logo;
    }

    /** Starts the web screen that from started (the menu may start the agreement too). */
    private void show(Activity from) throws Exception {
        AppHost.run(1000);
        Intent i, page = null;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().endsWith("WebFragmentActivity")) page = i;
        }
        web = AppHost.start(WebFragmentActivity.class, page);
        wv = web.findViewById(R.id.wv_viewer);
        sw = shadowOf(wv);
    }

    /** The web view asking the app about a link; the screen it started, if any. */
    private Intent link(String url) {
        sw.getWebViewClient().shouldOverrideUrlLoading(wv, url);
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
        assertEquals("http://x.example/a", link("webbrowser:http://x.example/a").getDataString());
        assertEquals("market://details?id=com.x", link("market://details?id=com.x").getDataString());
        assertEquals("market://details?id=com.x.talk", link("intent://open#Intent;scheme=talk;package=com.x.talk;end").getDataString());
        assertEquals(null, link(PAGE + "?next=1"));
        assertEquals(PAGE + "?next=1", sw.getLastLoadedUrl());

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
        client.onReceivedError(wv, -2, "down", PAGE + "?x");
        assertTrue(AppHost.screen(web).endsWith("페이지를 불러오지 못했습니다.\n처음 페이지\n종료\n"));
        AppHost.press(1);
        assertEquals(PAGE, sw.getLastLoadedUrl());
        sw.setCanGoBack(true);
        client.onReceivedError(wv, -2, "down", PAGE + "?x");
        assertTrue(AppHost.screen(web).endsWith("처음 페이지\n이전 페이지\n"));
        AppHost.press(2);
        assertEquals(1, sw.getGoBackInvocations());

        link("appfinish://");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
    }

    @Test
    public void csFormReachesTheServerAndThePageReloads() throws Exception {
        LogoActivity logo = (LogoActivity) menu(null);
        logo.onCsClicked(null);
        show(logo);
        assertTrue(sw.getLastLoadedUrl().contains("cs_list.php"));
        Activity cs = AppHost.start(CsActivity.class, link("https://support.example/chatbook/app/cs_form.php"));
        String[] form = {"김유리", "010-1234-5678", "yuri@mail.example", "결제가 안 돼요"};
        int[] ids = {R.id.et_cs_name, R.id.et_cs_phone, R.id.et_cs_email, R.id.et_cs_text};
        for (int i = 0; i < 4; i++) {
            ((EditText) cs.findViewById(ids[i])).setText(i < 3 ? form[i] : "");
        }
        ((CsActivity) cs).onSendClicked(null);
        assertEquals("문의 내용을 입력해 주세요.\n", AppHost.toast());
        ((EditText) cs.findViewById(R.id.et_cs_text)).setText(form[3]);
        ((CsActivity) cs).onSendClicked(null);
        assertTrue(AppHost.runUntil(cs::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
        String dvid = UUtil.getDevicesUUID(cs);
        assertEquals(Arrays.asList(form), Arrays.asList(AppHost.prepare(true).device(dvid).cs.get(0)));
        AppHost.giveResult(web, cs);
        assertEquals(1, sw.getReloadInvocations());
        link("appfinish://ok");
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}
