package com.brivirio;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

/**
 * The app: gives its instance to code without a Context, and switches the music volume to the
 * call volume while a call screen is open.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/** shows the viewer's next-chapter button; nothing sets it */
	public boolean isCheatMode = false;

	/** the user's music volume, kept while a call screen is open */
	private int nUserVolume;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Keeps the user's STREAM_MUSIC volume and sets it to the STREAM_VOICE_CALL level scaled to
	 * the music range (call level * music max / call max), since the call sound plays as music.
	 */
	public void setTelSoundValue(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		nUserVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				/ am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/** Puts back the music volume kept by setTelSoundValue. */
	public void setUserSoundValue(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, nUserVolume, 0);
	}
}
