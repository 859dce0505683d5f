package com.brivirio.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checks a server answer: setData parses it as a JSON object or array, getCode gives the
 * object's "rcode" ("0" when it has none, or for an array) and "-1" when the text was no JSON.
 */
public class HttpResultData {

	private String strCode = "-1";
	private String strData = "";

	/**
	 * @param data answer text
	 * @throws JSONException when the text is not a JSON object or array
	 */
	public void setData(String data) throws JSONException {
		strCode = "-1";
		strData = data;
		Object json = new JSONTokener(data).nextValue();
		if (json instanceof JSONObject) {
			strCode = ((JSONObject) json).optString("rcode", "0");
		} else if (json instanceof JSONArray) {
			strCode = "0";
		} else {
			throw new JSONException("not a JSON object or array");
		}
	}

	public String getCode() {
		return strCode;
	}

	public String getData() {
		return strData;
	}
}
