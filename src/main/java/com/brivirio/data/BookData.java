package com.brivirio.data;

import android.content.Context;

import com.brivirio.util.UDefine;
import com.fentevia.util.UFile;
import com.fentevia.util.UJson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One chapter, parsed from the server's chapter JSON {"cid","title","down_url","shared_url",
 * "sound":[..],"page":[..],"event":[..]}. A page's "event" is a 1-based index into "event".
 */
public class BookData {
	public String strChapterID;
	public String strTitle;
	public String strNextChapterID;
	public String strDownUrl;
	public String strSharedUrl;
	public ArrayList<String> arrSoundList = new ArrayList<String>();
	public ArrayList<PageData> mPageDataList = new ArrayList<PageData>();

	/**
	 * Parses the chapter and keeps its text in BASE_PATH + FILE_JSON(cid). Pages are built in
	 * order, since PageData carries state from page to page.
	 * @param nid next chapter id ("" at the last)
	 * @param episode chapter JSON text
	 * @return false when the text cannot be parsed
	 */
	public boolean setData(Context context, String nid, String episode) {
		try {
			JSONObject root = new JSONObject(episode);
			strChapterID = root.getString("cid");
			UFile.saveFile(UDefine.BASE_PATH(context), UDefine.FILE_JSON(strChapterID), episode.getBytes("UTF-8"));

			strTitle = UJson.getString(root, "title", "");
			strNextChapterID = nid;
			strDownUrl = UJson.getString(root, "down_url", "");
			strSharedUrl = UJson.getString(root, "shared_url", "");

			arrSoundList = new ArrayList<String>();
			JSONArray sounds = root.optJSONArray("sound");
			for (int i = 0; sounds != null && i < sounds.length(); i++) {
				arrSoundList.add(sounds.getString(i));
			}

			JSONArray events = root.optJSONArray("event");
			JSONArray pages = root.getJSONArray("page");
			mPageDataList = new ArrayList<PageData>();
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.getJSONObject(i);
				int event = page.optInt("event", 0);
				mPageDataList.add(new PageData(page, event > 0 ? events.getJSONObject(event - 1) : null, false));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
