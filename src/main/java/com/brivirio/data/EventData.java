package com.brivirio.data;

import com.fentevia.util.UJson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One event of a chapter: {"type","index","select","choice":[...]}. The viewer reads the type
 * (1-3 choices, 4 replies, 5/6 SMS, 7/8 call, 10/11 branch), the index of the right choice and
 * the number of times it must be picked.
 */
public class EventData {
	public int nType;
	public int nIndex;
	public int nSelectCount;
	public ArrayList<ChoiceData> mChoiceDataList = new ArrayList<ChoiceData>();

	public EventData(JSONObject jsonEvent) {
		nType = UJson.getInt(jsonEvent, "type", 0);
		nIndex = UJson.getInt(jsonEvent, "index", 0);
		nSelectCount = UJson.getInt(jsonEvent, "select", 0);
		JSONArray choices = jsonEvent.optJSONArray("choice");
		for (int i = 0; choices != null && i < choices.length(); i++) {
			mChoiceDataList.add(new ChoiceData(choices.optJSONObject(i)));
		}
	}
}
