/*
 * Checks account screens end to end from LogoActivity. setUp builds a fresh server and app, and
 * each test drives activities by calling their click handlers directly. It follows each started
 * activity with follow, answers dialogs with press and lets posted work run with run or runUntil.
 * The reset and leave tests share confirm, which also checks the nickname, stored files and server
 * record are wiped.
 */
package com.brivirio;

import static com.brivirio.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brivirio.activity.*;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.BookServer;

/** My info (reset, leave), nickname edit and options. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * device(id) is null once the server no longer knows a device, which the reset and leave
     * checks rely on.
     */
    private BookServer server;
    private LogoActivity logo;

    @Before
    public void setUp() throws Exception {
        server = prepare(true);
        logo = MenuTest.launch();
        shadowOf(logo).getNextStartedActivity(); // the agreement of a new device
    }

    /** My info from the menu; confirms reset or leave; returns the old device id once OK is pressed. */
    private String confirm(boolean reset, String done) throws Exception {
        // Set before opening My info, so the screen shows it and the wipe can be seen clearing it.
        UPreferences.setString(logo, logo.getString(R.string.pref_user_nickname), "민수");
        // A file under RES_PATH that reset or leave must delete.
        File file = new File(UDefine.RES_PATH(logo), "a.png");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        logo.onMyInfoClicked(null);
        MyInfoActivity info = (MyInfoActivity) follow(logo);
        // Read now because the wipe clears the stored id, so a later read makes a different one.
        String dvid = UUtil.getDevicesUUID(info);
        assertTrue(screen(info).contains("민수\n기기 ID\n" + dvid));
        if (reset) info.onInitClicked(null); else info.onLeaveClicked(null);
        press(2);
        // Waits up to 3000 ms for the result dialog that follows the confirmation.
        assertTrue(runUntil(() -> dialog() != null, 3000));
        assertTrue(screen(info).contains(done));
        assertNull(server.device(dvid));
        assertFalse(file.exists());
        // Reads "" because an unset preference is returned as "", not null.
        assertEquals("", MenuTest.pref(logo, R.string.pref_user_nickname));
        press(3);
        // The result of the closed My info screen reaches the logo, which then finishes.
        giveResult(logo, info);
        assertTrue(logo.isFinishing());
        return dvid;
    }

    @Test
    public void job21_resetRestartsWithNewDevice() throws Exception {
        String old = confirm(true, "초기화되었습니다. 앱을 다시 시작합니다.");
        // Two hops from the finishing logo, then time for the restarted app to reach the server
        // with its new id.
        Activity again = follow(follow(logo));
        run(3000);
        String dvid = UUtil.getDevicesUUID(again);
        assertNotEquals(old, dvid);
        assertNotNull(server.device(dvid));
    }

    @Test
    public void job21_leaveClosesTheApp() throws Exception {
        confirm(false, "탈퇴되었습니다. 앱을 종료합니다.");
        // Leaving starts nothing after the logo.
        assertNull(follow(logo));
    }

    @Test
    public void job22_newNicknameSavedAndShownInViewer() throws Exception {
        logo.onNickNameClicked(null);
        NickNameEditActivity edit = (NickNameEditActivity) follow(logo);
        // An unchanged nickname keeps the screen open and shows no toast.
        edit.onSendClicked(null); // unchanged
        assertFalse(edit.isFinishing());
        assertNull(toast());
        ((EditText) edit.findViewById(R.id.et_nickname)).setText("지훈");
        edit.onSendClicked(null);
        assertTrue(edit.isFinishing());
        assertEquals("닉네임이 변경되었습니다.\n", toast());
        logo.onStartClicked(null);
        Activity viewer = follow(logo);
        String seen = "";
        // Screen text from five taps is joined, so each line passes whichever page shows it.
        for (int i = 0; i < 5; i++) {
            run(1500);
            seen += screen(viewer);
            viewer.findViewById(R.id.iv_touch).performClick();
        }
        assertTrue(seen.contains("안녕, 지훈"));
        assertTrue(seen.contains("지훈\n린? 언제 왔어?"));
    }

    @Test
    public void job23_optionsKeptWhenClosed() throws Exception {
        logo.onStartClicked(null);
        Activity viewer = follow(logo);
        run(2000);
        int[] off = {R.id.rb_vib_off, R.id.rb_bgm_off, R.id.rb_sound_off, R.id.rb_push_off, R.id.rb_nickname_off};
        for (int round = 0; round < 2; round++) {
            assertTrue(viewer.findViewById(R.id.iv_option).isShown());
            viewer.findViewById(R.id.iv_option).performClick();
            OptionActivity option = (OptionActivity) follow(viewer);
            for (int id : off) {
                // Round 0 finds each off button unchecked and picks it; round 1 finds all checked,
                // so the choices outlived closing the screen.
                assertEquals(round == 1, ((RadioButton) option.findViewById(id)).isChecked());
                option.findViewById(id).performClick();
            }
            option.onFinishClicked(null);
        }
    }
}
