/*
 * Drives one SMS event of the story viewer from start to finish. It opens the viewer at chapter 6,
 * taps until the send prompt shows, accepts it, types and sends a message in the SMS screen, and
 * hands that screen's result back to the viewer. It then checks the reply lines and waits for the
 * incoming-message event. Finally it reopens the SMS screen and compares its thread before and
 * after the screen's fragment is detached and attached again.
 */
package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.brivirio.activity.ViewerActivity;
import com.brivirio.signle.delicious.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /** The viewer opened at a chapter of the stand-in's book. */
    static Activity viewer(String cid) {
        // The extra's key is read from the app's own string resource, so the intent carries the
        // key the viewer looks up.
        String key = RuntimeEnvironment.getApplication().getString(R.string.extra_chapterid);
        return AppHost.start(ViewerActivity.class, new Intent().putExtra(key, cid));
    }

    /** Taps the story on until its event shows: a dialog, a started screen or the choices. */
    static void tapToEvent(Activity v) throws Exception {
        // At most 20 rounds of 700 ms each (about 14 seconds); the loop does not assert, so the
        // caller's next assertion fails if no event showed.
        for (int k = 0; k < 20; k++) {
            AppHost.run(700);
            // Checking before tapping keeps a dialog or started screen that is already up from
            // being tapped past.
            if (AppHost.dialog() != null || shadowOf(v).peekNextStartedActivity() != null
                    || v.findViewById(R.id.bt_choice_horizontal_0).isShown()) {
                return;
            }
            v.findViewById(R.id.lay_viewer).performClick();
        }
    }

    @Test
    public void sentMessageIsStoredAndTheReplyFollows() throws Exception {
        AppHost.prepare(true);
        Activity v = viewer("6");
        tapToEvent(v);
        assertTrue(AppHost.screen(v).contains("린에게 문자를 보내시겠습니까?"));
        // The button pressed is the one that starts the SMS screen, which the follow on the next
        // line picks up.
        AppHost.press(2);
        Activity sms = AppHost.follow(v);
        ((EditText) sms.findViewById(R.id.et_sms)).setText("곧 갈게");
        sms.findViewById(R.id.iv_send).performClick();
        sms.onBackPressed();
        // Sending and then backing out leaves RESULT_OK on the SMS screen.
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());

        // The viewer only goes on with the story once it receives the SMS screen's result.
        AppHost.giveResult(v, sms);
        AppHost.run(700);
        // the replies of the sent message, from a random one on
        assertTrue(AppHost.screen(v).matches("(?s).*(답장이 올까|화면만 바라보고|왜 안 읽지).*"));
        tapToEvent(v);
        assertTrue(AppHost.screen(v).contains("린에게서 문자가 왔습니다."));
        AppHost.press(3);
        sms = AppHost.follow(v);
        AppHost.run(300);
        String thread = AppHost.screen(sms);
        // The thread lists the sender's name, then the sent message, then her reply, in that
        // order.
        assertTrue(thread, thread.matches("(?s).*린\n.*곧 갈게\n.*나도 보고 싶었어. 지금 갈게!\n.*"));
        // the view made again shows the same thread
        FragmentManager fm = ((FragmentActivity) sms).getSupportFragmentManager();
        Fragment thread1 = fm.findFragmentById(R.id.lay_content);
        // commitNow runs each step at once, so the view is torn down and rebuilt before the screen
        // is read again.
        fm.beginTransaction().detach(thread1).commitNow();
        fm.beginTransaction().attach(thread1).commitNow();
        AppHost.run(300);
        assertEquals(thread, AppHost.screen(sms));
        sms.onBackPressed();
        // This time the screen was opened only to read a message and nothing was sent, so backing
        // out leaves RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
    }
}
