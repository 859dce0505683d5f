package com.brivirio.data;

/**
 * A bookmarked chapter: its number and whether the reader may open it (see
 * Util.getBookMarkData).
 */
public class BookMarkData {
	public String strNo;
	public boolean isOpen;
}
