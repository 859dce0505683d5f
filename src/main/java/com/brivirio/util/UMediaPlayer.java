package com.brivirio.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one clip at a time from a file path, a URI string or the app's assets, and reports its
 * state: 0 idle, 1 stopped, 2 playing, 3 ended, 4 paused, 8 error. A stop() is reported as 3,
 * posted on the main looper, unless another clip was started by then. An error is reported once:
 * when the next clip (the listener's fallback) fails too, nothing more is reported.
 */
public class UMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface OnUMediaPlayerListener {
		void onPlayerState(UMediaPlayer player, int state);
	}

	private Context mContext;
	private MediaPlayer mPlayer = new MediaPlayer();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private OnUMediaPlayerListener mListener;

	private int nState;
	private String strSource;
	private boolean isAsset, isLoop;
	/** counts the clips started, so a posted stop report sees whether a new one began */
	private int nPlayCount;
	/** the last clip failed and its error was reported */
	private boolean isError;

	public UMediaPlayer(Context context) {
		mContext = context;
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	}

	public void setOnUMediaPlayerListener(OnUMediaPlayerListener listener) {
		mListener = listener;
	}

	/**
	 * @param path a file path or a URI string. A looping clip that is already playing the same
	 * source goes on (the viewer asks for the page's music on every page).
	 */
	public void play(String path, boolean loop) {
		if (loop && nState == 2 && path.equals(strSource)) return;
		start(path, false, loop);
	}

	/** Plays the last source again. */
	public void play() {
		if (strSource != null) start(strSource, isAsset, isLoop);
	}

	/** @param name file under assets/ */
	public void assetPlay(String name) {
		start(name, true, false);
	}

	public void assetPlay(String name, boolean loop) {
		start(name, true, loop);
	}

	private void start(String source, boolean asset, boolean loop) {
		strSource = source;
		isAsset = asset;
		isLoop = loop;
		nPlayCount++;
		try {
			mPlayer.reset();
			if (asset) {
				AssetFileDescriptor afd = mContext.getAssets().openFd(source);
				mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (source.startsWith("/")) {
				mPlayer.setDataSource(source);
			} else {
				mPlayer.setDataSource(mContext, Uri.parse(source));
			}
			mPlayer.setLooping(loop);
			mPlayer.prepare();
			mPlayer.start();
			nState = 2;
			isError = false;
		} catch (Exception e) {
			onError(mPlayer, 0, 0);
		}
	}

	public void stop() {
		if (nState == 2 || nState == 4) mPlayer.stop();
		nState = 1;
		final int count = nPlayCount;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (count == nPlayCount) report(3);
			}
		});
	}

	public void pause() {
		if (nState == 2) {
			mPlayer.pause();
			nState = 4;
		}
	}

	/** Resumes a paused clip. */
	public void restart() {
		if (nState == 4) {
			mPlayer.start();
			nState = 2;
		}
	}

	/** Releases the player; nothing is reported after this. */
	public void destory() {
		mHandler.removeCallbacksAndMessages(null);
		mPlayer.release();
		nState = 0;
	}

	public int getPlayState() {
		return nState;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		nState = 3;
		report(3);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		nState = 8;
		if (!isError) {
			isError = true;
			report(8);
		}
		return true;
	}

	private void report(int state) {
		if (mListener != null) mListener.onPlayerState(this, state);
	}
}
