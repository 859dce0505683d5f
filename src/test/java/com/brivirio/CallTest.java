/*
 * Checks TelFragmentActivity for three calls: an outgoing call reached from a story choice, an
 * incoming call that is accepted and then one that is rejected, and a call whose voice clip is
 * missing. media fixes the length of every host clip and records which of the app's asset clips
 * are opened and in what order. Each test compares that order at the end. The tests read screens
 * through AppHost.screen and hand results back to the viewer, then check the reply line the story
 * shows afterwards.
 */
package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.brivirio.activity.TelFragmentActivity;
import com.brivirio.signle.delicious.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /** the call bar with its timer past 00:00 */
    static final String TALKING = "(?s).*\n00:0[1-9]\n통화 종료\n";
    private final Context app = RuntimeEnvironment.getApplication();
    /** The app's asset clips in the order the app starts them. */
    private final List<String> heard = new ArrayList<>();

    /** Host media of ms each; asset clips are told apart by their place in the apk and noted in heard. */
    private void media(int ms) throws Exception {
        AppHost.prepare(true);
        // Assets in the apk are opened as descriptors at their own start offset, so the offset is
        // the only thing that tells which clip a player got; an offset not in the map is noted as
        // null.
        Map<Long, String> at = new HashMap<>();
        for (String n : "wait.mp3 end.mp3 receive_end.mp3 nocall.mp3 snd/call_1.mp3 snd/call_2.mp3".split(" ")) {
            at.put(app.getAssets().openFd(n).getStartOffset(), n);
        }
        // Every asset descriptor the app gives a player passes through here, so heard grows by one
        // entry per clip started, and the player's source becomes a string unique to that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            heard.add(at.get(offset));
            return "asset" + offset;
        });
        // With ms zero the provider returns null for every source, so no clip can play; the second
        // half of the volume test relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ms > 0 ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null);
    }

    /**
     * type 500 gives the incoming screen, as both of its uses below show; the voice extra names
     * the clip the call plays.
     */
    private Intent call(int type, String voice) {
        return new Intent(app, TelFragmentActivity.class).putExtra(app.getString(R.string.extra_activity_type), type)
                .putExtra(app.getString(R.string.extra_cter_name), "린").putExtra(app.getString(R.string.extra_sound_url), voice);
    }

    @Test
    public void outgoingCallRingsTalksAndEnds() throws Exception {
        media(2000);
        Activity v = SmsTest.viewer("8");
        SmsTest.tapToEvent(v);
        // The choice button leads to the call, so follow right after it starts
        // TelFragmentActivity.
        v.findViewById(R.id.bt_choice_horizontal_0).performClick();
        Activity tel = AppHost.follow(v);
        // After 4500 ms the screen still shows the connecting state; the 800 ms run, the real
        // second and the 300 ms run that follow move it past 00:00.
        AppHost.run(4500);
        assertEquals("TelFragmentActivity\n린\n연결 중…\n통화 종료\n", AppHost.screen(tel));
        AppHost.run(800);
        Thread.sleep(1000); // the call timer counts the device's clock
        AppHost.run(300);
        assertTrue(AppHost.screen(tel).matches(TALKING));
        assertTrue(AppHost.runUntil(tel::isFinishing, 5000));
        // With 2000 ms clips the order is the wait clip, the event's voice and then the end clip.
        assertEquals("[wait.mp3, snd/call_1.mp3, end.mp3]", heard.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(tel).getResultCode());
        // The viewer receives RESULT_OK and then shows its line for a completed call.
        AppHost.giveResult(v, tel);
        AppHost.run(700);
        assertTrue(AppHost.screen(v).contains("전화해 줘서 고마워"));
    }

    @Test
    public void incomingCallRingsUntilAcceptedOrRejected() throws Exception {
        media(1500);
        Activity v = SmsTest.viewer("9");
        SmsTest.tapToEvent(v);
        Activity tel = AppHost.follow(v);
        AppHost.run(6000);
        assertEquals("TelFragmentActivity\n린\n전화가 왔습니다\n받기\n거절\n", AppHost.screen(tel));
        tel.findViewById(R.id.lay_accept_call).performClick();
        AppHost.run(300);
        Thread.sleep(1000);
        AppHost.run(300);
        assertTrue(AppHost.screen(tel).matches(TALKING));
        assertTrue(AppHost.runUntil(tel::isFinishing, 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(tel).getResultCode());
        AppHost.giveResult(v, tel);
        AppHost.run(700);
        assertTrue(AppHost.screen(v).contains("받아 줘서 다행이야"));

        ShadowBuild.setBrand("lge");
        tel = AppHost.start(TelFragmentActivity.class, call(500, "call_2.mp3"));
        // Rejecting ends with RESULT_CANCELED, and heard then ends with end.mp3 and
        // receive_end.mp3 after the voice.
        tel.findViewById(R.id.lay_accept_reject).performClick();
        assertTrue(AppHost.runUntil(tel::isFinishing, 2000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tel).getResultCode());
        assertEquals("[snd/call_2.mp3, end.mp3, receive_end.mp3]", heard.toString());
    }

    @Test
    public void failedVoiceFallsBackAndCallVolumeComesBack() throws Exception {
        media(1000);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 3 and the call stream to 5 so the check below can see the
        // call volume moved onto the music stream and later put back.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        ShadowBuild.setBrand("VEGA");
        ActivityController<TelFragmentActivity> c = Robolectric.buildActivity(TelFragmentActivity.class, call(400, "missing.mp3")).setup();
        // The expected value uses integer division: if music max were 15 and call max were 5, 5 *
        // 15 / 5 gives 15.
        assertEquals(5 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The missing voice makes the call fall back to nocall.mp3, hence the longer wait of up to
        // 8000 ms.
        assertTrue(AppHost.runUntil(c.get()::isFinishing, 8000));
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("[wait.mp3, nocall.mp3, end.mp3]", heard.toString());
        c.pause().stop().destroy();
        // Destroying the screen restores the music volume of 3 set before the call.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // no clip can play: the error is reported once, the fallback is not retried without end
        media(0);
        heard.clear();
        Activity tel = AppHost.start(TelFragmentActivity.class, call(500, "call_2.mp3"));
        AppHost.run(500);
        assertTrue(AppHost.screen(tel).contains("전화가 왔습니다"));
        // nocall.mp3 was opened once, and no end clip followed it.
        assertEquals("[nocall.mp3]", heard.toString());
    }
}
