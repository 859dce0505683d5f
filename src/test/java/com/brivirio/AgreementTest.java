/*
 * Drives the agreement screen that the menu opens for a device that has not agreed, with
 * BookServer running. The first run presses exit, and the menu then toasts and finishes. The
 * relaunch checks that the next button is refused until the required boxes are ticked and, once
 * the child box is ticked, until the server holds guardian consent. After the agreement is
 * recorded, the menu's result handling opens the nickname screen, and a fresh launch goes there
 * directly.
 */
package com.brivirio;

import static com.brivirio.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.brivirio.activity.*;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BookServer;

/** A device that has not agreed gets the agreement screen. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void job4_agreementRejectedClosesAgreedReturnsToMenu() throws Exception {
        BookServer server = prepare(true);
        LogoActivity logo = MenuTest.launch();
        AgreementActivity ag = (AgreementActivity) follow(logo);
        ag.onExitClicked(null);
        // The menu only reacts once this hands it the agreement screen's result, so the toast and
        // the menu's finishing are checked after it.
        giveResult(logo, ag);
        assertEquals("약관에 동의해야 이용할 수 있습니다.\n", toast());
        assertTrue(logo.isFinishing());

        logo = MenuTest.launch();
        // The activity is built here rather than with follow so that the controller is kept for
        // the pause and resume below.
        ActivityController<AgreementActivity> c = Robolectric.buildActivity(AgreementActivity.class,
                shadowOf(logo).getNextStartedActivity()).setup();
        ag = c.get();
        run(500);
        ag.onNextClicked(null);
        assertEquals("필수 약관에 모두 동의해 주세요.\n", toast());
        ag.findViewById(R.id.cb_all).performClick();
        assertTrue(((CheckBox) ag.findViewById(R.id.cb_presonal)).isChecked());
        assertTrue(((CheckBox) ag.findViewById(R.id.cb_service)).isChecked());
        // Ticking the child box adds the guardian requirement, so next is refused even with both
        // required boxes checked.
        ag.findViewById(R.id.cb_child).performClick();
        ag.onNextClicked(null);
        assertEquals("법정대리인 동의가 먼저 필요합니다.\n", toast());
        String dvid = UUtil.getDevicesUUID(ag);
        server.consent(dvid); // the guardian's page
        // Pause and resume give the screen its chance to see the consent just stored on the
        // server, and the run lets that answer arrive before next is pressed again.
        c.pause().resume();
        run(1000);
        ag.onNextClicked(null);
        assertTrue(runUntil(ag::isFinishing, 3000));
        assertNotNull(server.device(dvid).agreed);
        giveResult(logo, ag);
        assertTrue(follow(logo) instanceof NickNameEditActivity);
        assertTrue(logo.findViewById(R.id.lay_talk).isShown());

        logo.finish();
        assertTrue(follow(MenuTest.launch()) instanceof NickNameEditActivity);
    }
}
