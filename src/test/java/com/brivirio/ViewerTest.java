package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brivirio.activity.OptionActivity;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.fentevia.util.UPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The story viewer read from the menu's start button, a bookmark and a chapter id. */
public class ViewerTest extends ReaderBase {

    /** The start button opens chapter 1, fetched with device_enc and decrypted; its files come
     * behind the progress dialog; title, typing, taps, nickname, images, music, sound and vibration follow the pages. */
    @Test
    public void startButtonReadsChapterOne() throws Exception {
        menu();
        assertEquals(device().token, pref("pref_deviceid_enc"));
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            played.add(s);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        UPreferences.setBoolean(logo, "pref_option_bgm", true);
        UPreferences.setBoolean(logo, "pref_option_vib", true);
        logo.onStartClicked(null);
        Activity v = AppHost.follow(logo);
        assertTrue(AppHost.runUntil(() -> find(v, "1화 낯선 인사") != null, 6000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(AppHost.texts(progress.getWindow().getDecorView()).contains("파일을 받는 중입니다.\n8 / 8"));
        assertTrue(AppHost.runUntil(() -> find(v, "평범한 오후, 공원 벤치에 앉아 있었다.") != null, 3000));
        View touch = v.findViewById(R.id.iv_touch);
        assertEquals(View.GONE, touch.getVisibility());
        v.findViewById(R.id.lay_viewer).performClick();
        AppHost.run(100);
        assertEquals(View.VISIBLE, touch.getVisibility());
        v.findViewById(R.id.lay_viewer).performClick();
        AppHost.run(300);
        assertNotNull(find(v, "안녕, 미나야. 오래 기다렸지?"));
        tapTo(v, "린? 언제 왔어?");
        assertNotNull(find(v, "미나"));
        View bg = v.findViewById(R.id.lay_bg);
        assertEquals(Util.getHashCode("shared_bg_park.png"), bg.getTag());
        assertEquals(Util.getHashCode("cter_lin.png"), v.findViewById(R.id.lay_cter).getTag());
        tapTo(v, "방금. 미나 얼굴 보고 싶어서 뛰어왔어.");
        assertEquals(500, shadowOf((Vibrator) v.getSystemService(Vibrator.class)).getMilliseconds());
        tapTo(v, "우리는 함께 거리를 걸었다.");
        assertTrue(AppHost.runUntil(() -> Util.getHashCode("bg_street.png").equals(bg.getTag()), 2000));
        assertEquals(4, ((ProgressBar) v.findViewById(R.id.pb_play_loading)).getProgress());
        String res = UDefine.RES_PATH(v);
        assertEquals(Arrays.asList(DataSource.toDataSource(UDefine.SHARED_PATH(v) + Util.getHashCode("shared_bgm_calm.mp3")),
                DataSource.toDataSource(res + Util.getHashCode("snd_door.mp3")),
                DataSource.toDataSource(res + Util.getHashCode("bgm_main.mp3"))), played);
    }

    /** A nickname with "$" and "\" shows as typed in the text and the speaker's name. */
    @Test
    public void nicknameIsTakenAsPlainText() throws Exception {
        menu();
        UPreferences.setString(logo, "pref_user_nickname", "미나$\\");
        Activity v = open("1");
        tapTo(v, "안녕, 미나$\\야. 오래 기다렸지?");
        tapTo(v, "린? 언제 왔어?");
        assertNotNull(find(v, "미나$\\"));
    }

    /** Auto mode reads on by itself, its button cycles slow, off and back (advancing a finished line); the
     * option button opens the options. */
    @Test
    public void autoModeReadsOnAndOptionsOpen() throws Exception {
        menu();
        UPreferences.setInt(logo, "pref_auto", 0);
        Activity v = open("1");
        assertTrue(AppHost.runUntil(() -> find(v, "안녕, 미나야. 오래 기다렸지?") != null, 9000));
        View auto = v.findViewById(R.id.iv_auto);
        auto.performClick();
        assertEquals(1, UPreferences.getInt(v, "pref_auto"));
        auto.performClick();
        assertEquals(-1, UPreferences.getInt(v, "pref_auto"));
        AppHost.run(4000);
        assertNotNull(find(v, "안녕, 미나야. 오래 기다렸지?"));
        auto.performClick();
        AppHost.run(300);
        assertEquals(0, UPreferences.getInt(v, "pref_auto"));
        assertNotNull(find(v, "린? 언제 왔어?"));
        v.findViewById(R.id.iv_option).performClick();
        assertEquals(OptionActivity.class, AppHost.follow(v).getClass());
    }

    /** Chapter 11 unlocks its ending image with a toast and chains into 13, each chapter logged at the
     * server; the gacha episode ends with its own dialog. */
    @Test
    public void chaptersChainAndGachaEpisodeEnds() throws Exception {
        menu();
        Activity v = open("11");
        tapTo(v, "노을 지는 바다. 이 순간을 잊지 못할 것 같다.");
        assertEquals("엔딩 사진을 얻었습니다.\n", AppHost.toast());
        tapTo(v, "13화 약속");
        assertTrue(AppHost.runUntil(() -> device().read == 13, 3000));
        Activity gacha = open("20");
        tapTo(gacha, "카드 뽑기 에피소드입니다.");
        click(gacha, "확인");
        assertTrue(gacha.isFinishing());
    }

    /** From a bookmark: reaching bookmarked chapter 5 shows its toast, once; the bookmark list then opens the
     * viewer there. */
    @Test
    public void bookmarkToastShowsOnceAndBookmarkOpensViewer() throws Exception {
        menu();
        tapTo(open("5"), "린이 혼잣말을 시작했다.");
        assertEquals("북마크가 열렸습니다.\n", AppHost.toast());
        int toasts = ShadowToast.shownToastCount();
        logo.onBookMarkClicked(null);
        Activity marks = AppHost.follow(logo);
        ((ListView) marks.findViewById(R.id.lv_bookmark)).performItemClick(null, 0, 0);
        click(marks, "이어보기");
        tapTo(AppHost.follow(marks), "린이 혼잣말을 시작했다.");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The chapter request's errors: an unknown chapter shows the data error, no network the disconnect dialog;
     * either closes the viewer. */
    @Test
    public void chapterErrorsShowDialogAndClose() throws Exception {
        menu();
        Activity v = open("99");
        tapTo(v, "데이터를 불러오지 못했습니다.");
        click(v, "확인");
        assertTrue(v.isFinishing());
        shadowOf((ConnectivityManager) logo.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity w = open("1");
        tapTo(w, "네트워크에 연결할 수 없습니다.");
        click(w, "확인");
        assertTrue(w.isFinishing());
    }

    /** Leaving saves chapter and page; "continue" on the menu resumes there. */
    @Test
    public void leavingSavesPlaceAndContinueResumes() throws Exception {
        menu();
        logo.onStartClicked(null);
        Activity v = AppHost.follow(logo);
        tapTo(v, "린? 언제 왔어?");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(v);
        assertEquals("1", pref("pref_book_chapter"));
        assertEquals(2, UPreferences.getInt(logo, "pref_book_page"));
        logo.onStartClicked(null);
        click(logo, "이어보기");
        Activity again = AppHost.follow(logo);
        assertTrue(AppHost.runUntil(() -> find(again, "린? 언제 왔어?") != null, 3000));
    }
}
