package com.brivirio.util;

import android.content.Context;

/**
 * App-wide values: the page state that PageData carries from page to page (strings "" and
 * positions -1 until set), a few flags, and the folders and file names of the stored files.
 */
public class UDefine {

	public static String SAVE_BG = "";
	public static String SAVE_BGM = "";
	public static String SAVE_CTER = "";
	public static String SAVE_EXTRA = "";
	public static String SAVE_EFFECT = "";
	public static String SAVE_REPLY_CTER = "";
	public static String SAVE_REPLY_EXTRA = "";
	public static String SAVE_REPLY_EFFECT = "";
	public static int SAVE_CTER_POS = -1;
	public static int SAVE_EXTRA_POS = -1;
	public static int SAVE_REPLY_CTER_POS = -1;
	public static int SAVE_REPLY_EXTRA_POS = -1;

	/** true when the screen_type resource is "phone" (set by LogoActivity) */
	public static boolean isPhone;
	/** true while AgreementActivity is open */
	public static boolean AGREEMENT_ACTIVITY;
	/** the server's gacha_point */
	public static int USER_GACHA_POINT;

	/** the app's external files folder, ending in "/" */
	public static String BASE_PATH(Context context) {
		return context.getExternalFilesDir(null).getPath() + "/";
	}

	/** book files from url_down */
	public static String RES_PATH(Context context) {
		return BASE_PATH(context) + "res/";
	}

	/** shared files from url_shared */
	public static String SHARED_PATH(Context context) {
		return BASE_PATH(context) + "shared/";
	}

	/** card images */
	public static String GACHA_PATH(Context context) {
		return BASE_PATH(context) + "gacha/";
	}

	/** name of a chapter's stored JSON */
	public static String FILE_JSON(String chapterId) {
		return "chapter_" + chapterId + ".json";
	}

	/** A name starting with "shared_" is a shared file (url_shared, SHARED_PATH). */
	public static boolean isSharedFile(String name) {
		return name.startsWith("shared_");
	}
}
