/*
 * Opens the bookmark, gallery, card and log screens from the main menu against BookServer, after
 * seeding server records through the app's own HttpConnect. menu() drains whatever the menu starts
 * by itself, so the next follow sees only what the test's click started. Each test checks three
 * things: the rows a screen lists, that locked or unowned entries only toast or start nothing, and
 * that owned ones open their viewer with the expected extra. Downloads are checked as files named
 * by Util.getHashCode, and the last test shows each screen's load-error dialog with the server
 * stopped.
 */
package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;

import com.brivirio.activity.*;
import com.brivirio.data.GoogleProductData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.fentevia.net.http.HttpConnect;
import com.fentevia.util.UPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** Bookmarks, gallery, cards and logs, reached from the main menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** Card draws recorded for this device, sent as PaymentActivity sends a paid one. */
    private void draw(int n) {
        // Each pass posts one draw of gacha_1 straight to the server, so the records exist before
        // any screen loads; draw(35) gives the log test one full page of 30 and a short page of 5.
        GoogleProductData d = new GoogleProductData();
        d.strProductId = "gacha_1";
        for (int i = 0; i < n; i++) {
            new HttpConnect(c).sendMultiMsg(c.getString(R.string.url_gacha_payment), new HttpProtocol().setCoinChargeGoogle(c, d));
        }
    }

    /** The main menu after its handshake and chapter-list sync, with its started activities taken. */
    private LogoActivity menu() throws Exception {
        LogoActivity logo = AppHost.start(LogoActivity.class, new Intent());
        AppHost.run(2000);
        while (shadowOf(logo).getNextStartedActivity() != null) ;
        return logo;
    }

    private static void click(AdapterView<?> list, int position) {
        // The position doubles as the id, and getChildAt only finds rows that are already laid
        // out.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static String lastDialog() {
        // The latest dialog is read even after it has closed, unlike AppHost.dialog, which returns
        // only a dialog still showing; this proves the download dialog appeared.
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void bookmarksOpenReadChaptersInTheViewer() throws Exception {
        AppHost.prepare(true);
        // Chapter 7 is recorded as read before the menu syncs: bookmark 5 is at or below it and
        // lists as open, while 10 is past it and lists as locked.
        new HttpConnect(c).sendMultiMsg(c.getString(R.string.url_read_log), new HttpProtocol().setReadLog(c, "7"));
        LogoActivity logo = menu();
        logo.onBookMarkClicked(null);
        Activity marks = AppHost.follow(logo);
        AppHost.run(300);
        assertTrue(AppHost.screen(marks).contains("5화\n열림\n10화\n잠김\n"));
        AdapterView<?> list = marks.findViewById(R.id.lv_bookmark);
        click(list, 1);
        assertEquals("아직 열리지 않은 북마크입니다.\n", AppHost.toast());
        // A locked row gives only the toast; no confirm dialog opens.
        assertNull(AppHost.dialog());
        click(list, 0);
        AppHost.press(2);
        Activity viewer = AppHost.follow(marks);
        assertEquals("5", viewer.getIntent().getStringExtra(c.getString(R.string.extra_chapterid)));
        // no stored list: the screen fetches it
        UPreferences.setString(c, c.getString(R.string.pref_bookmark_cid), "");
        Activity fetched = AppHost.start(BookMarkActivity.class, new Intent());
        AppHost.run(500);
        assertTrue(AppHost.screen(fetched).contains("5화\n열림\n10화\n잠김\n"));
    }

    @Test
    public void galleryDownloadsEndingsAndOpensUnlockedOnes() throws Exception {
        AppHost.prepare(true);
        LogoActivity logo = menu();
        Intent read = new Intent(c, ViewerActivity.class).putExtra(c.getString(R.string.extra_chapterid), "11");
        Activity viewer = AppHost.start(ViewerActivity.class, read);
        // Reading chapter 11 earns an ending image; the loop waits up to 8000 ms for its toast.
        assertTrue(AppHost.runUntil(() -> "엔딩 사진을 얻었습니다.\n".equals(AppHost.toast()), 8000));
        viewer.finish();
        logo.onGalleryClicked(null);
        Activity gallery = AppHost.follow(logo);
        AppHost.run(1000);
        assertTrue(lastDialog().contains("파일을 받는 중입니다."));
        // The download dialog was shown and has already closed by the time the run ends.
        assertNull(AppHost.dialog());
        assertTrue(new File(UDefine.RES_PATH(c), Util.getHashCode("end_2.png")).exists());
        AdapterView<?> grid = gallery.findViewById(R.id.gv_gallery);
        click(grid, 1);
        assertEquals("아직 얻지 못한 사진입니다.\n", AppHost.toast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        click(grid, 0);
        assertEquals("end_1.png", AppHost.follow(gallery).getIntent().getStringExtra(c.getString(R.string.extra_gallery_name)));
    }

    @Test
    public void cardsDownloadAndOpenAnOwnedCard() throws Exception {
        AppHost.prepare(true);
        // A single draw makes the first card owned once, while the next card stays unowned.
        draw(1);
        LogoActivity logo = menu();
        logo.onMyGachaClicked(null);
        Activity cards = AppHost.follow(logo);
        AppHost.run(1000);
        assertTrue(lastDialog().contains("파일을 받는 중입니다."));
        for (String name : Arrays.asList("card_1.png", "card_2.png", "card_3.png")) {
            assertTrue(new File(UDefine.GACHA_PATH(c), Util.getHashCode(name)).exists());
        }
        assertTrue(AppHost.screen(cards).contains("봄날의 린\n1장 보유\n미획득\n"));
        RecyclerView row = cards.findViewById(R.id.rv_card);
        // Tapping the unowned card starts nothing; only the owned one opens CardViewActivity.
        row.getChildAt(1).performClick();
        assertNull(shadowOf(cards).getNextStartedActivity());
        row.getChildAt(0).performClick();
        assertEquals("CardViewActivity\n봄날의 린\n", AppHost.screen(AppHost.follow(cards)));
    }

    @Test
    public void logsLoadPagesOf30UntilAShortPage() throws Exception {
        AppHost.prepare(true);
        draw(35);
        LogoActivity logo = menu();
        logo.onMyInfoClicked(null);
        MyInfoActivity info = (MyInfoActivity) AppHost.follow(logo);
        info.onGachaLogClicked(null);
        RecyclerView log = AppHost.follow(info).findViewById(R.id.rv_log);
        AppHost.run(1000);
        // The first request loads one page of 30 of the 35 draws.
        assertEquals(30, log.getAdapter().getItemCount());
        log.scrollToPosition(29);
        AppHost.run(1000);
        // Scrolling to row 29, the last loaded row, fetches the next page, which holds the
        // remaining 5.
        assertEquals(35, log.getAdapter().getItemCount());
        draw(30); // a third page exists now, but the second was short
        log.scrollToPosition(34);
        AppHost.run(1000);
        // The count stays at 35 because the second page had fewer than 30 rows, so loading stopped
        // even though 30 more draws now exist.
        assertEquals(35, log.getAdapter().getItemCount());
        info.onGachaPointLogClicked(null);
        Activity points = AppHost.follow(info);
        AppHost.run(1000);
        assertTrue(AppHost.screen(points).contains("포인트\n카드 뽑기 적립\n10포인트\n"));
        // The point log has one entry per draw, so its first page is also a full 30.
        assertEquals(30, ((RecyclerView) points.findViewById(R.id.rv_log)).getAdapter().getItemCount());
    }

    /** With the server down bookmarks (none stored), cards and a log show the load error; its button closes. */
    @Test
    public void serverDownShowsTheErrorDialog() throws Exception {
        AppHost.prepare(false);
        // Each screen is started alone and waits 500 ms for its failed load; press(3) hits the
        // dialog's single button, which finishes the screen.
        for (Class<? extends Activity> cls : Arrays.asList(BookMarkActivity.class, CardActivity.class, GachaLogActivity.class)) {
            Activity screen = AppHost.start(cls, new Intent());
            AppHost.run(500);
            assertTrue(AppHost.screen(screen).endsWith("[dialog]\n알림\n데이터를 불러오지 못했습니다.\n확인\n"));
            AppHost.press(3);
            assertTrue(screen.isFinishing());
        }
    }
}
