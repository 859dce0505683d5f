package com.brivirio.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivirio.data.SmsData;

import java.util.ArrayList;

/**
 * Keeps the SMS thread in an SQLite table (sms.db), read back in insertion order.
 */
public class DatabaseManager {

	private SQLiteDatabase mDb;

	public DatabaseManager(Context context) {
		mDb = context.openOrCreateDatabase("sms.db", Context.MODE_PRIVATE, null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender INTEGER, date TEXT, text TEXT)");
	}

	public void smsInsert(SmsData data) {
		ContentValues values = new ContentValues();
		values.put("sender", data.nSender);
		values.put("date", data.strDate);
		values.put("text", data.strText);
		mDb.insert("sms", null, values);
	}

	/** @return every message, oldest first, in a list the caller may extend */
	public ArrayList<SmsData> getSmsData() {
		ArrayList<SmsData> list = new ArrayList<SmsData>();
		Cursor c = mDb.rawQuery("SELECT sender, date, text FROM sms ORDER BY _id", null);
		while (c.moveToNext()) {
			SmsData data = new SmsData();
			data.nSender = c.getInt(0);
			data.strDate = c.getString(1);
			data.strText = c.getString(2);
			list.add(data);
		}
		c.close();
		return list;
	}

	public void destroy() {
		mDb.close();
	}
}
