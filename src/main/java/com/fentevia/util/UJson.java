package com.fentevia.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <PRE>
 * 1. 프로그램 명 : UJson.java
 * 2. 프로그램설명   
 * 1. json 파서 클래스
 * </PRE> 
*/
public class UJson {
	
	/**
	 * <PRE>
	 * 1. 설명 : json array에 값 추가
	 * 2. 처리내용 : json array에 제네릭으로 값 추가
	 * 3. 주의사항 :
	 *  1. jsonArray가 null일 경우 생성해서 리턴
	 *  2. jsonArray의 길이 이후 인덱스의 값만 추가
	 * </PRE>
	 * @param jsonArray 원본 jsonarray
	 * @param newData 추가 제네릭
	 * @return 추가된 형태의 jsonarray
	 */
	public static <T> JSONArray addJArray(JSONArray jsonArray, T[] newData) {
		
		JSONArray newJsonArray = jsonArray;
		if (newJsonArray == null) {
			newJsonArray = new JSONArray();
		}
		
		// Only indexes at or past the current length are appended. For example, an array of 2 with
		// newData of 5 adds newData[2..4]; a longer array gets nothing added.
		for (int i = newJsonArray.length(); i < newData.length; i++) {
			newJsonArray.put(newData[i]);
		}
		
		return newJsonArray;
	} //END addJArray()

	/**
	 * <PRE>
	 * 1. 설명 : json object에 값추가
	 * 2. 처리내용 : 넘어온 가인자에 값을 추가해서 리턴
	 * 3. 주의사항 :
	 *  1. null일 경우 생성해서 return
	 * </PRE>
	 * @param jObj 원본 jsonObj
	 * @param key 추가 key
	 * @param val 추가 val
	 * @return 추가된 형태의 jsonObj
	 * @throws JSONException 
	 */
	public static <T> JSONObject addJObject(JSONObject jObj, String key, T val) throws JSONException {

		JSONObject newJsonObject = jObj;
		if (newJsonObject == null) {
			newJsonObject = new JSONObject();
		}
		// The passed object is mutated and returned. In org.json, a null val removes the key.
		newJsonObject.put(key, val);

		return newJsonObject;
	} //END addJObject
	  
	/**
	 * <PRE>
	 * 1. 설명 : json의 array추출
	 * 2. 처리내용 : name으로 array를 추출
	 * 3. 주의사항 :
	 *  1. null이면 null 반환 or 주어진 jsonobj내에없으면 null
	 * </PRE>
	 * @param jObj jsonobj
	 * @param name array의 이름
	 * @return jsonarray or null
	 */
	public static JSONArray getJSONArray(JSONObject jObj, String name) {

		// name is trimmed before the jObj check, so a null name throws even when jObj is null.
		String temp = name.trim();
		if (jObj == null) {
			return null;
		}
		JSONArray jsonArray = null;
		try {
			// A missing key or a value of another type leaves the result null.
			jsonArray = jObj.getJSONArray(temp);
		} catch (Exception e) {
		}

		return jsonArray;
	} //END getJSONArray()
	
	
	/**
	 * <PRE>
	 * 1. 설명 : json데이터를 추출
	 * 2. 처리내용 : key로 jsonobj 추출
	 * 3. 주의사항 : 
	 *  1. null일경우 null반환 or 주어진 jsonobj내에 없으면 null
	 * </PRE>
	 * @param jObj jsonobj
	 * @param name key
	 * @return jsonobj or null
	 */
	public static JSONObject getJSONObject(JSONObject jObj, String name) {

		String temp = name.trim();
		if (jObj == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = jObj.getJSONObject(temp);
		} catch (Exception e) {
		}

		return jsonObject;
	} //END getJSONObject()

	
	/**
	 * <PRE>
	 * 1. 설명 : json 문자열 데이터 추출
	 * 2. 처리내용 : key로 데이터 추출
	 * 3. 주의사항 :
	 *  1. key로 데이터를 찾지못하면 default 데이터로 반환
	 * </PRE>
	 * @param jObj jsonobj
	 * @param name key
	 * @param defStr json데이터를 찾지못했을때 기본 셋팅 문자열
	 * @return key로 찾은 jsondata or default
	 */
	public static String getString(JSONObject jObj, String name, String defStr) {

		String temp = name.trim();
		// isNull is true both for a missing key and for an explicit JSON null.
		if (jObj.isNull(temp)) {
			return defStr;
		}
		// optString converts non-string values to text, e.g. 12 becomes "12".
		String data = jObj.optString(temp, "");

		if (data.length() > 0) {
			return data.trim();
		}
		// An empty value falls back to defStr, which must then be non-null.
		return defStr.trim();
	} //END getString()

	/**
	 * <PRE>
	 * 1. 설명 : json 데이터 추출
	 * 2. 처리내용 : key로 데이터 추출해서 가인자의 값과 같은지 판정
	 * </PRE>
	 * @param jObj jsonobj 
	 * @param name key
	 * @param value 비교 사용할 문자열
	 * @param defBoolean json데이터를 찾지못했을 경우 리턴값 boolean
	 * @return boolean
	 */
	public static boolean getBoolean(JSONObject jObj, String name, String value, boolean defBoolean) {

		String temp = name.trim();
		if (jObj.isNull(temp)) {
			return defBoolean;
		}
		String str = jObj.optString(temp, "");
		// The comparison is on text and case-sensitive, so 1 matches "1" but "Y" does not match
		// "y".
		return str.equals(value);
	} //END getBoolean()
	
	
	/**
	 * <PRE>
	 * 1. 설명 : json에서 데이터 추출
	 * 2. 처리내용 : key를 이용해서 boolean값 찾기
	 * 3. 주의사항 : 
	 *  1. 데이터를 찾지 못하면 기본 값 리턴
	 * </PRE>
	 * @param jObj json데이터 json obj
	 * @param name key
	 * @param defBoolean json데이터를 찾지못했을 경우 리턴값 boolean
	 * @return boolean & default
	 */
	public static boolean getBoolean(JSONObject jObj, String name, boolean defBoolean) {

		String temp = name.trim();
		if (jObj.isNull(temp)) {
			return defBoolean;
		}
		// optBoolean accepts booleans and the strings "true" or "false" in any case; anything else
		// yields the default.
		boolean bool = jObj.optBoolean(temp, defBoolean);
		if (bool == defBoolean) {
			return defBoolean;
		}
		return bool;
	} //END getBoolean()
	
	/**
	 * <PRE>
	 * 1. 설명 : json 에서 데이터를 추출
	 * 2. 처리내용 : key를 이용해서 int값을 추출
	 * 3. 주의사항 : 
	 *  1. 데이터를 찾지 못하면 기본 값 리턴
	 * </PRE>
	 * @param jObj json data jsonobj
	 * @param name key
	 * @param defInt  json데이터를 찾지못했을 경우 리턴값 int
	 * @return int or default : key를 이용해서 값을 찾지못한 경우
	 */
	public static int getInt(JSONObject jObj, String name, int defInt) {

		String temp = name.trim();
		if (jObj.isNull(temp)) {
			return defInt;
		}
		// Numeric strings are parsed and doubles are truncated (3.9 gives 3). Non-numeric values
		// yield the default.
		int num = jObj.optInt(temp, defInt);
		if (num == defInt) {
			return defInt;
		}
		return num;
	} //END getInt()
	
	
	/**
	 * <PRE>
	 * 1. 설명 : json에서 데이터 추출
	 * 2. 처리내용 : key를 이용해서 long값 찾기
	 * 3. 주의사항 : 
	 *  1. 데이터를 찾지 못하면 기본 값 리턴
	 * </PRE>
	 * @param jObj json데이터를 시도할 jsonobj
	 * @param name key
	 * @param defLong json데이터를 찾지못했을 경우 리턴값 long
	 * @return long(json or default)
	 */
	public static long getLong(JSONObject jObj, String name, long defLong) {

		String temp = name.trim();
		if (jObj.isNull(temp)) {
			return defLong;
		}
		// The same coercion as getInt, but into a long.
		long num = jObj.optLong(temp, defLong);
		if (num == defLong) {
			return defLong;
		}
		return num;
	} //END getLong()
	
	
} //END class
