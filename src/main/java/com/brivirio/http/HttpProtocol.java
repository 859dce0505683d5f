/*
 * Builds the request parameter maps for the app's HTTP calls, one method per endpoint, each
 * returning a new HashMap that the caller sends. Most builders identify the device the same way.
 * The encrypted device ID stored in preferences, read through getEncryptDeviceID, is sent as
 * device_enc. Only when it is null or empty does the plain device UUID go as dvid instead. The app
 * code and book ID literals repeat in nearly every builder, so changing one means editing each
 * method.
 */
package com.brivirio.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivirio.data.GoogleProductData;
import com.brivirio.signle.delicious.R;
import com.fentevia.net.http.HttpDefProtocol;
import com.fentevia.util.UFile;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;
import com.onestore.iap.api.PurchaseData;

import java.io.File;
import java.util.HashMap;

public class HttpProtocol implements HttpDefProtocol {
	/**
	 * Request identifiers, distinct integers from 1 to 17, kept for callers to tell requests
	 * apart; nothing in this class maps them to a builder.
	 */
	public static final int API_SECRET_MEMBER 					= 1;
	public static final int API_PAYMENT							= 2;
	public static final int API_PAYMENT_TSTORE					= 3;
	public static final int API_READ_LOG						= 4;
	public static final int API_PUSH							= 5;
	public static final int API_AGREEMENT_CHILD					= 6;
	public static final int API_AGREEMENT						= 7;
	public static final int API_MEMBER_LEAVE					= 8;
	public static final int API_LIST_CID						= 9;
	public static final int API_CHAPTER							= 10;
	public static final int API_GACHA_LIST						= 11;
	public static final int API_GACHA_PAYMENT					= 12;
	public static final int API_GACHA_INFO						= 13;
	public static final int API_GACHA_LOG						= 14;
	public static final int API_GACHA_PAYMENT_TSTORE			= 15;
	public static final int API_CS								= 16;
	public static final int API_USERINFO						= 17;

	/**
	 * String result codes shared with callers; none of the builders here reads them.
	 */
	public static final String APP_SUCCESS						= "200";
	public static final String APP_NODATA						= "0";

	public HttpProtocol() {
	
	}
	
	/**
	 * Version parameters carry only the app code and market "1", with no device identity.
	 */
	public HashMap<String, String> getVersion() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", "bp_single_yanderelin");
		param.put("market", "1");
		return param;
	}
	
	/**
	 * Reads the whole file at path into memory and returns it under the single key "mms"; what a
	 * missing file yields depends on UFile.readFile.
	 */
	public HashMap<String, byte[]> getMMSImage(String path) {
		File file = new File(path);
		byte[] data = UFile.readFile(file);
		
		HashMap<String, byte[]> map = new HashMap<String, byte[]>();
		map.put("mms", data);
		
		return map;
	}
	
	public HashMap<String, String> getCs(
			Context context,
			String name,
			String phone,
			String email,
			String txt 
			) {
		HashMap<String, String> param = new HashMap<String, String>();

		String device = getEncryptDeviceID(context);
		// TextUtils.isEmpty treats null and "" alike, so either case sends dvid; dvid and
		// device_enc are never both set.
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}

		param.put("app_code", "bp_single_yanderelin");
		param.put("name", name);
		param.put("phone", phone);
		param.put("email", email);
		param.put("txt", txt);
		// Joins model and OS release with an underscore, e.g. model "X" on release "13" gives
		// "X_13".
		param.put("model", Build.MODEL + "_" + Build.VERSION.RELEASE);
		return param;
	}
	
	/**
	 * Unlike the other builders, this always sends the plain UUID, as device_id, and adds the app
	 * version name. A null pushId becomes the text "null" through the concatenation.
	 */
	public HashMap<String, String> setPushId(Context context, String pushId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_ver", UUtil.getVersionName(context));
		param.put("device_id", UUtil.getDevicesUUID(context));
		param.put("app_code", "bp_single_yanderelin");
		param.put("market", "1");
		param.put("push_id", pushId+"");
		return	param;
	}
	
	public String getEncryptDeviceID(Context context) {
		// Looks up the preference whose key is the pref_deviceid_enc string resource; every
		// device-identity branch in this class depends on this value.
		return UPreferences.getString(context, context.getString(R.string.pref_deviceid_enc));
	}
	
	public HashMap<String, String> setAgreementChild(Context context){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", "bp_single_yanderelin");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		
		return param;
	}

	/**
	 * Always sends the plain UUID as dvid, even when an encrypted ID is stored.
	 */
	public HashMap<String, String> setInit(Context context) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", 	"bp_single_yanderelin");
		param.put("dvid", 		UUtil.getDevicesUUID(context));
		param.put("bid", "7316");

		return param;
	}

	public HashMap<String, String> setSecretMember(Context context) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", 	"bp_single_yanderelin");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}

		param.put("bid", "7316");

		return param;
	}

	public HashMap<String, String> setListCid(Context context) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", 	"bp_single_yanderelin");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}

		param.put("bid", "7316");

		return param;
	}
	
	/**
	 * Billing payload: product ID, raw purchase JSON and its signature are passed unchanged.
	 * longTime is sent as decimal text.
	 */
	public HashMap<String, String> setCoinChargeGoogle(
			Context context,
			GoogleProductData data) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", 			"bp_single_yanderelin");
		param.put("bid", 				"7316");
		param.put("market", 			"1");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		param.put("pcode", data.strProductId);
		param.put("signed_data",		data.strOriginalJson);
		param.put("signature", 			data.strSignature);
		param.put("orderid", 			data.strOrderId);
		param.put("reg_date", 			data.longTime+"");

		return param;
	}
	
	/**
	 * Packs identity and purchase into one colon-joined data1 field using only the plain UUID. For
	 * example, UUID "u", order "o", product "p" and time 5 give "u:o:<app code>:p:5".
	 */
	public HashMap<String, String> setOneCharge(
			Context context,
			PurchaseData data) {
		// device:order_id:app_code:product_id:purchase_time
		String data1 = UUtil.getDevicesUUID(context) + ":" + data.getOrderId() + ":" + "bp_single_yanderelin" + ":" + data.getProductId() + ":" + data.getPurchaseTime();

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("data1",	data1);
		return param;
	}
	
	public HashMap<String, String> setOneChargeGacha(
			Context context,
			PurchaseData data) {
		// device:order_id:app_code:bid:1:product_id:purchase_time
		String data1 = UUtil.getDevicesUUID(context) + ":" + data.getOrderId() + ":" + "bp_single_yanderelin" + ":" + "7316" + ":1:" + data.getProductId() + ":" + data.getPurchaseTime();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("data1",	data1);
		return param;
	}

	public HashMap<String, String> setReadLog(Context context, String uid) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code", 		"bp_single_yanderelin");
		param.put("market", 		"1");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		// The uid argument goes out under the key read_book.
		param.put("read_book", 		uid);

		return param;
	}
	
	// device:member_no:app_code
	public HashMap<String, String> getLeave(Context context, int uno) {
		// The member number is formatted in decimal, e.g. uno 42 gives "<uuid>:42:<app code>".
		String data1 = UUtil.getDevicesUUID(context) + ":" + uno + ":" + "bp_single_yanderelin";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("data1",	data1);
		return param;
	}
	
	/**
	 * Sends no app_code, unlike most builders, only device identity, book ID and the uid.
	 */
	public HashMap<String, String> getChapter(Context context, String uid) {
		HashMap<String, String> param = new HashMap<String, String>();

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		param.put("bid", "7316");
		param.put("uid", uid);
		return param;
	}
	
	/**
	 * Carries only device identity and book ID, with no app code.
	 */
	public HashMap<String, String> getGalleryList(Context context) {
		HashMap<String, String> param = new HashMap<String, String>();

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		param.put("bid", "7316");
		return param;
	}

	public HashMap<String, String> setGachaLog(
			Context context, int page) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_code",	"bp_single_yanderelin");

		String device = getEncryptDeviceID(context);
		if(TextUtils.isEmpty(device)) {
			param.put("dvid", UUtil.getDevicesUUID(context));
		} else {
			param.put("device_enc", device);
		}
		param.put("bid", "7316");
		// The page number is sent as decimal text, e.g. 3 becomes "3"; no range check is made
		// here.
		param.put("page", page+"");

		return param;
	}

}
