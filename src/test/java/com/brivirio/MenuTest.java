/*
 * Launches the main menu through MainActivity against BookServer, reads back the shared
 * preferences it stores, and then clicks its buttons. prepare runs before each test, so every test
 * starts with the server up and the agreement flag cleared. launch returns the menu after 3000 ms
 * of app time, which is enough for the handshake and the chapter-list sync. State set on
 * server.device between launches only takes effect at the next launch's handshake.
 */
package com.brivirio;

import static com.brivirio.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.brivirio.activity.*;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BookServer;

/** The main menu opened from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        server = prepare(true);
    }

    static LogoActivity launch() throws Exception {
        // MainActivity only starts LogoActivity, so follow turns that intent into the menu under
        // test.
        LogoActivity logo = (LogoActivity) follow(start(MainActivity.class, new Intent()));
        run(3000);
        return logo;
    }

    static String pref(Context c, int key) {
        return UPreferences.getString(c, c.getString(key));
    }

    private static boolean shown(Activity a, int id) {
        // isShown needs the view and every ancestor to be visible, so a hidden parent layout also
        // counts as not shown.
        return a.findViewById(id).isShown();
    }

    @Test
    public void job1_menuShowsVersionAndServerFlags() throws Exception {
        LogoActivity logo = launch();
        assertTrue(screen(logo).contains("버전 1.0_1"));
        assertTrue(shown(logo, R.id.lay_payment) && shown(logo, R.id.lay_gacha_menu) && shown(logo, R.id.lay_my_gacha));
        logo.finish();
        // Marking the device as paid on the server hides the payment button only after the next
        // launch repeats the handshake.
        server.device(UUtil.getDevicesUUID(logo)).paid = true;
        logo = launch();
        assertFalse(shown(logo, R.id.lay_payment));
    }

    @Test
    public void job2_handshakeStoresKeysAndLaterAnswersDecrypt() throws Exception {
        LogoActivity logo = launch();
        BookServer.Dev dev = server.device(UUtil.getDevicesUUID(logo));
        assertEquals(dev.token, pref(logo, R.string.pref_deviceid_enc));
        // Key and iv are compared joined, so one assert covers both preferences.
        assertEquals(dev.key + dev.iv, pref(logo, R.string.pref_enc_key) + pref(logo, R.string.pref_enc_iv));
        assertEquals("http://localhost:17316/web/notice.html", pref(logo, R.string.pref_banner_link));
        assertTrue(follow(logo) instanceof AgreementActivity);
        logo.finish();
        logo = launch(); // read_log now comes encrypted
        assertTrue(follow(logo) instanceof AgreementActivity);
    }

    @Test
    public void job3_listSyncStoresBookmarksEndingsAndProgress() throws Exception {
        LogoActivity logo = launch();
        logo.finish();
        // The device is set to have read chapter 7, so the next sync stores 7 as both the current
        // chapter and the furthest chapter read.
        server.device(UUtil.getDevicesUUID(logo)).read = 7;
        logo = launch();
        assertEquals("[\"5\",\"10\"]", pref(logo, R.string.pref_bookmark_cid));
        assertEquals("[\"end_1.png\",\"end_2.png\"]", pref(logo, R.string.pref_endding_image));
        assertEquals("7", pref(logo, R.string.pref_read_cid));
        assertEquals("7", pref(logo, R.string.pref_max_read_cid));
    }

    @Test
    public void job3_noNetworkOrNoServerShowsItsDialogAndOkCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back once the no-network case is checked.
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LogoActivity logo = launch();
        assertTrue(screen(logo).contains("[dialog]\n알림\n네트워크에 연결할 수 없습니다."));
        press(3);
        assertTrue(logo.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(net);
        // With the network restored but the server stopped, the menu shows the load error instead.
        prepare(false);
        logo = launch();
        assertTrue(screen(logo).contains("[dialog]\n알림\n데이터를 불러오지 못했습니다."));
        press(3);
        assertTrue(logo.isFinishing());
    }

    @Test
    public void job6_startOpensChapter1OrOffersNewOrContinue() throws Exception {
        LogoActivity logo = launch();
        logo.onStartClicked(null);
        Activity viewer = follow(logo);
        run(2000);
        assertTrue(screen(viewer).contains("평범한 오후"));
        // Now that chapter 1 has been opened, start offers a choice between starting over and
        // continuing.
        logo.onStartClicked(null);
        assertTrue(screen(logo).contains("처음부터\n이어보기"));
        press(1);
        // The getBooleanExtra defaults are the opposite of the expected values, so a missing extra
        // fails both checks.
        assertFalse(shadowOf(logo).getNextStartedActivity().getBooleanExtra("extra_load_play", true));
        logo.onStartClicked(null);
        press(2);
        assertTrue(shadowOf(logo).getNextStartedActivity().getBooleanExtra("extra_load_play", false));
    }

    @Test
    public void job7_backOnceToastsTwiceExits() throws Exception {
        LogoActivity logo = launch();
        logo.onBackPressed();
        assertEquals("한 번 더 누르면 종료됩니다.\n", toast());
        assertFalse(logo.isFinishing());
        logo.onBackPressed();
        assertTrue(logo.isFinishing());
    }

    @Test
    public void job8_bannerCsAndTalk() throws Exception {
        LogoActivity logo = launch();
        logo.onLinkClicked(null);
        Intent web = shadowOf(logo).getNextStartedActivity();
        assertEquals("http://localhost:17316/web/notice.html", web.getStringExtra("extra_start_url"));
        logo.onCsClicked(null);
        web = shadowOf(logo).getNextStartedActivity();
        assertEquals(WebFragmentActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("extra_start_url").contains("cs_list.php"));
        logo.onTalkClicked(null);
        // The first press confirms the talk dialog, and because the package is not installed a
        // second dialog asks to install it; its right button opens the store page.
        press(2);
        assertTrue(screen(logo).contains("설치가 필요합니다"));
        press(2);
        assertEquals("market://details?id=com.brivirio.secretlove", shadowOf(logo).getNextStartedActivity().getDataString());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.brivirio.secretlove";
        app.activityInfo.name = "Main";
        // Registering a launcher activity for the package makes it count as installed, so the next
        // talk press starts that app with the book id.
        shadowOf(logo.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.activityInfo.packageName), app);
        logo.onTalkClicked(null);
        press(2);
        assertEquals("414", shadowOf(logo).getNextStartedActivity().getStringExtra("extra_bookid"));
    }
}
