package com.brivirio.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.MyApplication;
import com.brivirio.data.BookMarkData;
import com.brivirio.data.CardData;
import com.brivirio.signle.delicious.R;
import com.fentevia.data.DownLoadData;
import com.fentevia.util.UFile;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.json.JSONArray;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * App helpers: stored file names, decrypting server answers, the app's toast, the gacha episode,
 * bookmarks and ending images from the preferences, and download lists.
 */
public class Util {

	/** Same as UFile.getHashCode: the name files are stored under. */
	public static String getHashCode(String name) {
		return UFile.getHashCode(name);
	}

	/**
	 * Decrypts an answer with AES/CBC/PKCS5Padding and the key and iv that LogoActivity stored
	 * (pref_enc_key, pref_enc_iv).
	 * @throws Exception when there is no key or the bytes do not decrypt to UTF-8 text
	 */
	public static byte[] getByteDecrypt(byte[] data) throws Exception {
		Context context = MyApplication.getInstance();
		String key = UPreferences.getString(context, context.getString(R.string.pref_enc_key));
		String iv = UPreferences.getString(context, context.getString(R.string.pref_enc_iv));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
		byte[] plain = cipher.doFinal(data);
		// Plain answers can Base64-decode to bytes that happen to unpad: garbage is no UTF-8 text.
		StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain));
		return plain;
	}

	/** @return a toast with the layout toast_custom, not yet shown */
	public static Toast showCustomToast(Context context, String text, int duration) {
		TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
		view.setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	/** Keeps the server's gacha episode number (pref_gacha_no). */
	public static void setGachaEpisodeNo(Context context, String no) {
		UPreferences.setString(context, context.getString(R.string.pref_gacha_no), no);
	}

	/** @return the gacha episode number, "" when unset */
	public static String getGachaEpisodeNo(Context context) {
		return UPreferences.getString(context, context.getString(R.string.pref_gacha_no));
	}

	/**
	 * Bookmarks from the stored pref_bookmark_cid array. One is open when it was reached
	 * (pref_book_mark + number) or its number is at most pref_max_read_cid.
	 */
	public static List<BookMarkData> getBookMarkData(Context context) {
		int maxRead = UUtil.getInteger(UPreferences.getString(context, context.getString(R.string.pref_max_read_cid)));
		List<BookMarkData> list = new ArrayList<BookMarkData>();
		for (String no : getPrefList(context, R.string.pref_bookmark_cid)) {
			BookMarkData data = new BookMarkData();
			data.strNo = no;
			data.isOpen = UPreferences.getBoolean(context, context.getString(R.string.pref_book_mark) + no)
					|| UUtil.getInteger(no) <= maxRead;
			list.add(data);
		}
		return list;
	}

	/** @return the ending image names stored in pref_endding_image */
	public static List<String> getEnddingImage(Context context) {
		return getPrefList(context, R.string.pref_endding_image);
	}

	/** The strings of a JSON array kept in a preference; empty when unset. */
	private static List<String> getPrefList(Context context, int prefId) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(UPreferences.getString(context, context.getString(prefId)));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Puts url + name into the table unless the file is there under its hashed name. A file still
	 * under its plain name is renamed instead. Shared files come from sharedUrl into SHARED_PATH,
	 * others from downUrl into RES_PATH.
	 */
	public static void setDownList(Context context, Hashtable<String, String> table, String downUrl, String sharedUrl, String name) {
		if (name.indexOf(".") < 0) return;
		boolean shared = UDefine.isSharedFile(name);
		String path = shared ? UDefine.SHARED_PATH(context) : UDefine.RES_PATH(context);
		File file = new File(path, getHashCode(name));
		if (!file.exists()) {
			File fileBak = new File(path, name);
			if (fileBak.exists()) {
				fileBak.renameTo(file);
			} else {
				table.put((shared ? sharedUrl : downUrl) + name, "down");
			}
		}
	}

	/** @return url -> image file name of the cards whose image is not yet under path */
	public static Hashtable<String, String> getDownloadList(List<CardData> cards, String path) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (CardData card : cards) {
			if (!new File(path, getHashCode(card.strImage)).exists()) {
				table.put(card.strImageUrl, card.strImage);
			}
		}
		return table;
	}

	/** @return a DownLoadData into path for each key (url) of the table */
	public static ArrayList<DownLoadData> getDownList(Hashtable<String, String> table, Enumeration<String> keys, String path) {
		ArrayList<DownLoadData> list = new ArrayList<DownLoadData>();
		while (keys.hasMoreElements()) {
			DownLoadData data = new DownLoadData();
			data.strUrl = keys.nextElement();
			data.strSaveFileName = table.get(data.strUrl);
			data.strSavePath = path;
			list.add(data);
		}
		return list;
	}
}
