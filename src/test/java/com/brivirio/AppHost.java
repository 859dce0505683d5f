package com.brivirio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BookServer;

/**
 * The host's part, as a device would do it, for the start command and the tests: media the host can
 * play, a mounted card, the book's stand-in server, the looper and the activities the app starts.
 */
public final class AppHost {

    private static BookServer server;

    private AppHost() {
    }

    /** Prepares the host as for a new process; with a server, starts the stand-in on the port the app's url_* strings name. */
    public static BookServer prepare(boolean withServer) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UDefine.AGREEMENT_ACTIVITY = false; // a new process
        if (withServer && server == null) {
            server = BookServer.start(17316, "stubs/server/data");
        }
        if (!withServer && server != null) {
            server.stop();
            server = null;
        }
        return server;
    }

    /** Runs the main looper for ms of app time, while background tasks run for real. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper (up to ms of app time) until the condition holds; returns whether it does. */
    public static boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that from started last, as the system would, or null when it started none. */
    public static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, intent);
    }

    /** Hands the result of a finished activity back to the one that started it for result. */
    public static void giveResult(Activity to, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(started.intent, done.getResultCode(), done.getResultIntent());
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the dialog on screen: 1 left, 2 right, 3 the single button. */
    public static void press(int position) {
        int id = position == 1 ? R.id.btn_dialog_left : position == 2 ? R.id.btn_dialog_right : R.id.btn_dialog_one;
        dialog().findViewById(id).performClick();
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : texts(toast.getView());
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What the screen shows: the activity, its visible texts, and the dialog over it. */
    public static String screen(Activity activity) {
        String text = activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            text += "[dialog]\n" + texts(dialog.getWindow().getDecorView());
        }
        return text;
    }
}
