package com.brivirio.data;

/**
 * One text message: sender 0 mine, 1 the character's.
 */
public class SmsData {
	public int nSender;
	public String strDate;
	public String strText;
}
