package com.fentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brivirio.anim.AlphaHideAnimation;
import com.fentevia.util.UTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A UTimer countdown of a few ticks, and a view faded out by AlphaHideAnimation. */
@RunWith(RobolectricTestRunner.class)
public class TimerFadeTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Each tick reports the free time and the millis left; the end reports 0 and the timer no longer runs. */
    @Test
    public void timerCountsDownAndReports() {
        List<String> got = new ArrayList<>();
        UTimer timer = new UTimer(5, 3000, 1000, (free, left) -> got.add(free + ":" + left));
        assertFalse(timer.isRun());
        timer.start();
        idle(1500);
        assertTrue(timer.isRun());
        idle(2000);
        assertEquals("[5:3000, 5:2000, 5:1000, 5:0]", got.toString());
        assertFalse(timer.isRun());
    }

    /** The fade starts on the view at once; at its end the view is gone and the listener told. */
    @Test
    public void alphaHideFadesAViewAndHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        boolean[] done = {false};
        AlphaHideAnimation fade = new AlphaHideAnimation(view, 1f, 0f, () -> done[0] = true);
        assertSame(fade, view.getAnimation());
        idle(400);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(done[0]);
    }
}
