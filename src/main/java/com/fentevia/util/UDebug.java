package com.fentevia.util;

import android.util.Log;

/**
 * <PRE>
 * 1. 프로그램 명 : UDebug.java
 * 2. 프로그램설명   
 * 1. 디버깅 로그 
 *  - 디버깅 상태에 따라 로그 전체표시 or 상세로그 표시
 * </PRE> 
*/
public final class UDebug {
	
	/**
	 * verbose log level
	 */
	public final static int LOG_LEVEL_VERBOSE = 0;
	
	/**
	 * debug log level
	 */
	public final static int LOG_LEVEL_DEBUG = 1;
	
	/**
	 * info log level
	 */
	public final static int LOG_LEVEL_INFO = 2;
	
	/**
	 * warnning log level
	 */
	public final static int LOG_LEVEL_WARING = 3;
	
	/**
	 * error log level
	 */
	public final static int LOG_LEVEL_ERROR = 4;
	
	/** 디버그 */
	public static boolean IS_DEBUG = false;
	
	/**
	 * <PRE>
	 * 1. 설명	 : 디버깅 상태 확인
	 * 2. 처리내용  : 
	 * 	1. 디버깅 상태로 예외발생 or 테스트 로그등을 확인한다.
	 * 3. 주의사항  :  Application의 onCreate나 MainActivity의 onCreate에서 실행
	 * </PRE>
	*/
	public static void debugMode() {
		// Nothing in this class sets the flag back to false, so once called, detailed logging
		// stays on for the process.
		IS_DEBUG = true;
	}
	
	/**
	 * <PRE>
	 * 1. 설명	 : 로그
	 * 2. 처리내용 :
	 * 	1. IS_DEBUG의 설정유무에 따라 로그 표시
	 * 3. 주의사항 : 
	 * </PRE>
	 * @param logLevel : 로그 레벨
	 * @param tag : 태그명
	 * @param msg : 로그명
	*/
	public static void displayLog(int logLevel, String tag, String msg) {
		
		// In debug mode every level from VERBOSE up is shown; otherwise only INFO, WARNING and
		// ERROR pass.
		int level = IS_DEBUG ? LOG_LEVEL_VERBOSE : LOG_LEVEL_INFO;
		if (logLevel >= level) {
			
			// A level above ERROR, such as 5, passes the threshold check but matches no case and
			// prints nothing.
			switch (logLevel) {
				case LOG_LEVEL_VERBOSE:
					Log.v(tag, msg);
					break;
				case LOG_LEVEL_DEBUG:
					Log.d(tag, msg);
					break;
				case LOG_LEVEL_INFO:
					Log.i(tag, msg);
					break;
				case LOG_LEVEL_WARING:
					Log.w(tag, msg);
					break;
				case LOG_LEVEL_ERROR:
					Log.e(tag, msg);
					break;
			}
		}
		
	}
	
	/**
	 * <PRE>
	 * 1. 설명	 : log
	 * 2. 처리내용  :
	 * 	1. 디버깅 상태인 경우에만 출력 
	 * 3. 주의사항  :
	 * </PRE>
	 * @param tag : 태그명
	 * @param msg : 로그명
	*/
	public static void debug(String tag, String msg) {
		// Skip is true exactly when not in debug mode, so this overload prints only while
		// debugging.
		debug(tag, msg, !IS_DEBUG);
	}
	
	/**
	 * <PRE>
	 * 1. 설명	 : log
	 * 2. 처리내용  : 
	 * 	1. skip이 true인경우 debugger를 출력하지 않는다.
	 * 	2. skip이 false인경우에만 출력된다.
	 * 		-> 디버깅 상태가 아닐경우  "LOG_LEVEL_INFO"
	 * 3. 주의사항  :
	 * </PRE>
	 * @param tag : 태그명
	 * @param msg : 로그명
	 * @param skip : 스킵 true / false
	*/
	public static void debug(String tag, String msg, boolean skip) {
		if (skip) {
			return;
		}
		// Sent at warning level, which clears the threshold in either mode, so only skip decides
		// whether it prints.
		displayLog(LOG_LEVEL_WARING, tag, msg);
	}

} //END class
