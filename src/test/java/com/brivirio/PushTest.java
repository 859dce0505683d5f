/*
 * Feeds a push message to PushMessagingService and follows it to the menu. The test checks that a
 * notification is posted while the push option is on, that tapping it opens the menu with the
 * linked web page, and that the message shows as a dialog whose button opens the link. With the
 * option off and no link, no notification is posted, but the next launch still shows the message
 * with a plain confirm button.
 */
package com.brivirio;

import static com.brivirio.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brivirio.activity.LogoActivity;
import com.brivirio.service.PushMessagingService;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.BookServer;

/** The push token is registered; a push is kept, notified while the option is on, and shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String LINK = "http://localhost:17316/web/notice.html";

    @Test
    public void job5_pushNotifiedShownAndLinkOpens() throws Exception {
        BookServer server = prepare(true);
        PushMessagingService push = Robolectric.setupService(PushMessagingService.class);
        NotificationManager nm = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("title", "공지");
        data.put("content", "새 에피소드");
        data.put("link", LINK);
        push.onMessageReceived(new RemoteMessage(data));
        // Robolectric keeps the intent behind the notification's PendingIntent, which is read here
        // from the notification posted under id 999.
        Intent tap = shadowOf(shadowOf(nm).getNotification(999).contentIntent).getSavedIntent();

        // Starting MainActivity with that intent stands for the user tapping the notification.
        LogoActivity logo = (LogoActivity) follow(start(MainActivity.class, tap));
        run(3000);
        shadowOf(logo).getNextStartedActivity(); // the agreement a new device gets, started after the web screen
        assertEquals(LINK, shadowOf(logo).getNextStartedActivity().getStringExtra("extra_start_url"));
        // The launch registered a push id for the device on the server.
        assertNotNull(server.device(UUtil.getDevicesUUID(logo)).pushId);
        assertTrue(screen(logo).contains("[dialog]\n공지\n새 에피소드\n이동"));
        press(3);
        assertEquals(LINK, shadowOf(logo).getNextStartedActivity().getDataString());

        UPreferences.setBoolean(logo, logo.getString(R.string.pref_option_push), false);
        data.remove("link");
        push.onMessageReceived(new RemoteMessage(data));
        // With the option off, the message posts no notification, but the app still keeps it for
        // the next launch's dialog.
        assertNull(shadowOf(nm).getNotification(999));
        logo.finish();
        logo = MenuTest.launch();
        assertTrue(screen(logo).contains("[dialog]\n공지\n새 에피소드\n확인"));
        press(3);
        // Without a link, the dialog's button starts an intent with no action, unlike the view
        // intent that carried the link above.
        assertNull(shadowOf(logo).getNextStartedActivity().getAction());
    }
}
