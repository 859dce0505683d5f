package com.fentevia.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * <PRE>
 * 1. 프로그램 명 : UTimer.java
 * 2. 프로그램설명   
 * 1. 카운트 다운 타이머, tick, finish 메소드 상속
 * </PRE> 
*/
public class UTimer extends CountDownTimer {

	/** 단위 텍스트 뷰 */
	private TextView tvTimer;
	
	/** 타이머 리스너 */
	private FreeTimerListener mFreeTimerListener;
	
	/** 타이머 시간 */
	private long timerTime;
	
	/** 프리 시간 */
	private long freetime;
	
	/**
	 * <PRE>
	 * 1. 설명 : 텍스트 뷰를 가진 타이머 생성
	 * </PRE>
	 * @param tv 텍스트 뷰
	 * @param freetime 프리 시간
	 * @param millisInFuture 전체 시간
	 * @param countDownInterval tick 간격
	 * @param freeTimerListener 타이머 리스너
	*/
	public UTimer(TextView tv, int freetime, long millisInFuture, long countDownInterval, FreeTimerListener freeTimerListener) {
		// The int freetime is widened to long and stored as is.
		super(millisInFuture, countDownInterval);
		
		this.tvTimer = tv;
		
		this.mFreeTimerListener = freeTimerListener;
		this.freetime = freetime;
	} //END UTimer
	
	/**
	 * <PRE>
	 * 1. 설명 : 타이머 생성
	 * </PRE>
	 * @param freetime 프리 시간
	 * @param millisInFuture 전체 시간
	 * @param countDownInterval tick 간격
	 * @param freeTimerListener 타이머 리스너
	*/
	public UTimer(long freetime, long millisInFuture, long countDownInterval, FreeTimerListener freeTimerListener) {
		
		super(millisInFuture, countDownInterval);
		
		this.mFreeTimerListener = freeTimerListener;
		this.freetime = freetime;
	} //END UTimer
	
	/**
	 * <PRE>
	 * 1. 설명 : 타이머 동작 여부
	 * </PRE>
	 * @return 남은 시간이 있으면 true
	*/
	public boolean isRun() {
		
		// timerTime is set in onTick and cleared in onFinish, so this is false before the first
		// tick and after the end.
		return timerTime > 0L;
	} //END isRun
	
	/**
	 * @param millisUntilFinished 남은 시간
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		
		if (mFreeTimerListener != null) {
			// freetime is passed through unchanged on every tick, together with the remaining
			// millis.
			mFreeTimerListener.getTime(freetime, millisUntilFinished);
		}
		timerTime = millisUntilFinished;
		
		// Reaching zero inside a tick clears the remaining time and stops further callbacks.
		if (millisUntilFinished <= 0L) {
			timerTime = 0L;
			cancel();
		}
	}

	@Override
	public void onFinish() {
	
		timerTime = 0L;
		if (mFreeTimerListener != null) {
			// The final callback always reports 0 remaining, so listeners can treat it as
			// completion.
			mFreeTimerListener.getTime(freetime, 0L);
		}
	}
	
	public interface FreeTimerListener {
		
		public void getTime(long freeTime, long millisUntilFinished);
	}
}
