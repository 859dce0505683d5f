/*
 * Base for a simulated phone-call screen that moves through wait, receive, call and end modes.
 * setInitData must run before the view is built, since onCreateView enters TEL_WAIT for type 400
 * or TEL_RECEIVE for type 500. Subclasses supply the layout, setMode and free, and call the play
 * helpers from setMode. Mode changes chain through the player: a helper plays or stops audio and
 * stores nNextMode. When playback completes, onPlayerState calls setMode(nNextMode), or finishes
 * the activity once in TEL_END.
 */
package com.brivirio.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirio.MyApplication;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UMediaPlayer;
import com.fentevia.task.DelayTask;
import com.fentevia.util.UDebug;

public abstract class FragmentTelBase extends Fragment implements View.OnClickListener, UMediaPlayer.OnUMediaPlayerListener
{
	private final String TAG = FragmentTelBase.class.getSimpleName();

	protected final int TEL_WAIT = 0;
	protected final int TEL_CALL = 1;
	protected final int TEL_END = 2;
	protected final int TEL_RECEIVE = 3;

	private UMediaPlayer mTelPlayer;

	protected LinearLayout lay_call, lay_accept;
	protected RelativeLayout lay_accept_call, lay_accept_reject, lay_end;
	protected Activity activity;
	protected TextView tv_name;
	protected TextView tv_calling;
	protected TextView tv_call_time;

	protected int nMode, nNextMode, nSaveMode;
	protected boolean isAppExit;
	/**
	 * isTimer keeps the 300 ms call timer repeating; isAppExit keeps the wait timeout from acting
	 * after destroy.
	 */
	protected boolean isTimer;
	protected boolean isSend;
	public boolean isCall;
	protected long time;

	protected int nTelType ;
	protected String strChapterID, strPageID;
	protected String strName , strSound;

	public FragmentTelBase()
	{
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		UDebug.debug(TAG, "onCreateView");
		activity =  getActivity();
		// Switches to the call sound settings; onDestroy switches back to the user's settings.
		MyApplication.getInstance().setTelSoundValue(activity);
		mTelPlayer = new UMediaPlayer(getActivity());
		mTelPlayer.setOnUMediaPlayerListener(this);

		View view = initDisplay(inflater, container);

		if(nTelType == 400) {
			setMode(TEL_WAIT);	
		}else if(nTelType == 500) {
			setMode(TEL_RECEIVE);
		}
		
		
		isAppExit = false;
		return view;
	}

	public void setInitData(int nType, String strChapterID, String strPageID, String strName, String strSound)
	{
		nTelType = nType;	
		this.strChapterID = strChapterID;
		this.strPageID = strPageID;
		this.strName = strName;
		this.strSound = strSound;
	}

	abstract protected  View initDisplay(LayoutInflater inflater, ViewGroup container);
	
	abstract public  void setMode(int nMode);
	/**
	 * Formats seconds as mm:ss. For example, 125 gives min 2 and sec 5, so "02:05". Minutes are
	 * not capped, so 6000 gives "100:00".
	 */
	protected  String getTime(int second)
	{
		int sec = second % 60;
		int min = second / 60;
		String strTime = "";
		if (min < 10) {
			strTime = "0" + min;
		}else {
			strTime = ""+min;
		}

		if (sec < 10) {
			strTime = strTime+":0" + sec;
		}else {
			strTime = strTime+":"+sec;
		}
		return strTime;
	}

	@Override
	public void onPause()
	{
		mTelPlayer.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		mTelPlayer.restart();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		MyApplication.getInstance().setUserSoundValue(activity);
		mTelPlayer.destory();
	
		isTimer = false;
		isAppExit = true;
		free();
		super.onDestroy();
	}

	abstract public void free();


	@Override
	public void onClick(View v) {
		// Accept enters TEL_CALL in every mode; the early return only skips the rest. Any other
		// click, including the end button, stops the player and queues TEL_END unless the mode is
		// already TEL_END.
		boolean isCancel = true;

		if (v != null) {
			switch (v.getId()) {
				case R.id.lay_accept_call:
					if (nMode == TEL_RECEIVE) {
						setMode(TEL_CALL);
						return;
					}
					isCancel = false;
					break;

				case R.id.lay_call_end:
					isCancel = true;
					break;
			}
		}

		if (isCancel) {
			if (nMode != TEL_END) {
				mTelPlayer.stop();
				nNextMode = TEL_END;
			}
		} else {
			setMode(TEL_CALL);
		}
	}

	@Override
	public void onPlayerState(UMediaPlayer mp, int state)
	{
		// 3: playback complete, 8: playback error
		if (state == 3) {
			// In TEL_END the end sound has finished, so the screen closes; otherwise the queued
			// mode starts.
			if(nMode == TEL_END) {
				//팝업 닫기
				activity.finish();
			}else {
				setMode(nNextMode);
			}
		}else if(state == 8)
		{
			// On a playback error, a fallback asset is played instead.
			mTelPlayer.assetPlay("nocall.mp3");					
		}

	}

	
	/**
	 * Each 300 ms tick calls callTime and schedules the next tick while isTimer holds. Clearing
	 * isTimer in onDestroy ends the chain at the next tick.
	 */
	protected void goTimer() {
		DelayTask task = new DelayTask(new DelayTask.OnDelayTaskListener() {
			
			@Override
			public void onDelayComplte(int callId) {
				if (callId == 1 && isTimer) {
					callTime();
					goTimer();
				}

			}
		});

		task.execute(1, 300);
	}
	
	/**
	 * During a call, shows the time since callPlay set time. In TEL_END it toggles the time view
	 * on each tick, making it blink.
	 */
	protected void callTime() {		
		if(nMode == TEL_CALL) {	
			int second = (int) ((System.currentTimeMillis() - time) / 1000);	
			tv_call_time.setText(getTime(second));
		}else if(nMode == TEL_END) {	
			if (tv_call_time.getVisibility() == View.VISIBLE) {
				tv_call_time.setVisibility(View.GONE);
			} else {
				tv_call_time.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void setVib()
	{
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(500);

	}
	/**
	 * Plays a different end sound depending on whether callPlay has run.
	 */
	protected void endPlay() {
		
		if(isCall) {		
			mTelPlayer.assetPlay("end.mp3");
		}else {

			mTelPlayer.assetPlay("receive_end.mp3");
		}

		tv_calling.setText(R.string.tel_call_end);
	}
	
	/**
	 * Stops the ringing and plays the page's sound from snd/. It also starts timing and queues
	 * TEL_END, so the end of that sound ends the call.
	 */
	protected void callPlay() {
		isCall = true;
		nNextMode = TEL_END;
		mTelPlayer.stop();
		mTelPlayer.assetPlay("snd/" + strSound);
		time = System.currentTimeMillis();
		isTimer = true;
		goTimer();
	}

	/**
	 * Vibrates and loops the wait sound. After 5 s, if the mode is still TEL_WAIT and the fragment
	 * is not destroyed, it stops the sound and queues TEL_CALL.
	 */
	protected void waitPlay() {
		setVib();
		mTelPlayer.assetPlay("wait.mp3", true);
		
		DelayTask task = new DelayTask(new DelayTask.OnDelayTaskListener() {
			
			@Override
			public void onDelayComplte(int callId) {
				if (callId == 0 && !isAppExit) {
					if (nMode == TEL_WAIT) {					
						mTelPlayer.stop();
						nNextMode = TEL_CALL;						
					}
				}

			}
		});

		task.execute(0, 5000);
	}
	/**
	 * Loops the device's default ringtone.
	 */
	protected void receivePlay() {
		Uri defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mTelPlayer.stop();
		mTelPlayer.play(defUri.toString(), true);
	}

}
