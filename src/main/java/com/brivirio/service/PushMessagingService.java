/*
 * Stores each push's fields first and then, if allowed, posts the notification. The fields are
 * written before the option check, so LogoActivity's start dialog gets them even when
 * notifications are turned off.
 */
package com.brivirio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivirio.MainActivity;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives a push: keeps title, content, image and link for LogoActivity's start dialog and,
 * while the push option is on, posts notification 999 that opens the app with the link.
 */
public class PushMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		String title = data.get("title");
		String content = data.get("content");
		String link = data.get("link");
		UPreferences.setString(this, getString(R.string.pref_push_popup_title), title);
		UPreferences.setString(this, getString(R.string.pref_push_popup_content), content);
		UPreferences.setString(this, getString(R.string.pref_push_popup_image), data.get("image"));
		UPreferences.setString(this, getString(R.string.pref_push_popup_link), link);
		// This flag tells LogoActivity that a pop-up is waiting to be shown.
		UPreferences.setBoolean(this, getString(R.string.pref_push_popup), true);

		// The push option defaults to on, so a user who never opened the settings still gets
		// notifications.
		if (!UPreferences.getBoolean(this, getString(R.string.pref_option_push), true)) return;

		// MainActivity forwards all extras to LogoActivity, so the link reaches the start screen
		// as extra_start_url.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(getString(R.string.extra_start_url), link);
		// The request code is always 0, and FLAG_UPDATE_CURRENT replaces the extras, so tapping an
		// older notification opens the newest link. FLAG_IMMUTABLE gives the pending intent the
		// fixed mutability that newer Android versions require.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8 and later need a channel before posting; creating the "push" channel again on
		// later pushes keeps the existing one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "push");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(pi);
		// Notification id 999 is fixed, so each new push replaces the one before it instead of
		// stacking.
		nm.notify(999, builder.build());
	}
}
