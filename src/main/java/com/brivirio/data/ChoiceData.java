package com.brivirio.data;

import com.fentevia.util.UJson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One choice of an event: {"txt","snd","heart","reply":[page...]}. The replies are reply pages
 * (PageData with isReply true) shown after the choice.
 */
public class ChoiceData {
	public String strScript;
	public String strSound;
	public int nHeartPoint;
	public ArrayList<PageData> mReplyDataList = new ArrayList<PageData>();

	public ChoiceData(JSONObject jsonChoice) {
		strScript = UJson.getString(jsonChoice, "txt", "");
		strSound = UJson.getString(jsonChoice, "snd", "");
		nHeartPoint = UJson.getInt(jsonChoice, "heart", 0);
		JSONArray replies = jsonChoice.optJSONArray("reply");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			mReplyDataList.add(new PageData(replies.optJSONObject(i), true));
		}
	}
}
