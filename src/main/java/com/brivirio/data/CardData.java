package com.brivirio.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One collectible card: {"gacha_id","name","image","use_count"}. strImage is the image file name
 * (the text after the last '/'); the file is kept in GACHA_PATH under its hashed name.
 */
public class CardData implements Serializable {
	public String strName;
	public String strImageUrl;
	public String strImage;
	/** how many of this card the device owns */
	public int nUse_Count;

	/** @throws JSONException when "image" is missing */
	public void setData(JSONObject json) throws JSONException {
		strName = json.optString("name");
		strImageUrl = json.getString("image");
		strImage = strImageUrl.substring(strImageUrl.lastIndexOf('/') + 1);
		nUse_Count = json.optInt("use_count");
	}
}
