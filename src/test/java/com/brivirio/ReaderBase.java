package com.brivirio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirio.activity.LogoActivity;
import com.brivirio.activity.ViewerActivity;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.BookServer;

/** Helpers of the reading tests: the menu after its handshake, the viewer at a chapter, taps, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderBase {
    BookServer server;
    LogoActivity logo;

    /** The menu once its handshake and chapter list are stored; nickname 미나, reading by taps, music off. */
    void menu() throws Exception {
        server = AppHost.prepare(true);
        logo = AppHost.start(LogoActivity.class, new Intent());
        assertTrue(AppHost.runUntil(() -> !pref("pref_bookmark_cid").isEmpty() && !pref("pref_deviceid_enc").isEmpty(), 5000));
        AppHost.run(500);
        // a new device's agreement screen is left unopened
        while (shadowOf(logo).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(logo).getNextStartedActivity() != null) {
        }
        UPreferences.setString(logo, "pref_user_nickname", "미나");
        UPreferences.setInt(logo, "pref_auto", -1);
        UPreferences.setBoolean(logo, "pref_option_bgm", false);
    }

    String pref(String key) {
        return UPreferences.getString(logo, key);
    }

    BookServer.Dev device() {
        return server.device(UUtil.getDevicesUUID(logo));
    }

    /** The viewer at a chapter, opened as BookMarkActivity opens it. */
    Activity open(String chapter) {
        return AppHost.start(ViewerActivity.class, new Intent(logo, ViewerActivity.class).putExtra("extra_chapterid", chapter));
    }

    /** Taps the story (not while a dialog is up) until done holds. */
    static void tapUntil(Activity v, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            if (AppHost.dialog() == null) {
                v.findViewById(R.id.lay_viewer).performClick();
            }
            AppHost.run(250);
        }
        assertTrue(done.getAsBoolean());
    }

    static void tapTo(Activity v, String text) throws Exception {
        tapUntil(v, () -> find(v, text) != null);
    }

    /** Clicks the view on screen or in the dialog that shows text. */
    static void click(Activity a, String text) throws Exception {
        find(a, text).performClick();
        AppHost.run(300);
    }

    /** The visible view, on screen or in the dialog showing, whose text is text; else null. */
    static View find(Activity a, String text) {
        Dialog d = AppHost.dialog();
        View f = find(a.getWindow().getDecorView(), text);
        return f != null || d == null ? f : find(d.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View f = find(((ViewGroup) view).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static boolean started(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(cls.getName());
    }

    /** Follows the SMS screen the viewer opened, sends msg unless null, goes back and hands its result over. */
    static Activity sms(Activity v, String msg) throws Exception {
        Activity sms = AppHost.follow(v);
        AppHost.run(300);
        if (msg != null) {
            ((EditText) sms.findViewById(R.id.et_sms)).setText(msg);
            sms.findViewById(R.id.iv_send).performClick();
        }
        sms.onBackPressed();
        AppHost.giveResult(v, sms);
        AppHost.run(300);
        return sms;
    }
}
