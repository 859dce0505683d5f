/*
 * Holds one log entry for GachaLogListAdapter.
 */
package com.brivirio.data;

import com.fentevia.util.UJson;

import org.json.JSONObject;

/**
 * One gacha or point log entry: {"name","point","reg_date"}.
 */
public class GachaLogData {
	public String strName;
	public String strPoint;
	public String strDate;

	/**
	 * Missing keys become empty strings, so rows never show the text null.
	 */
	public GachaLogData(JSONObject json) {
		strName = UJson.getString(json, "name", "");
		strPoint = UJson.getString(json, "point", "");
		strDate = UJson.getString(json, "reg_date", "");
	}
}
