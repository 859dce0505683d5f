/*
 * Runs one multipart POST through HttpConnect on an AsyncTask worker thread, then hands the
 * response bytes, along with nHttpType and the URL, to OnHttpTaskResultListener on the main
 * thread. execute takes the URL first, then an optional map of text fields, then an optional map
 * of file bytes.
 */
package com.fentevia.task;

import android.content.Context;
import android.os.AsyncTask;

import com.fentevia.net.http.HttpConnect;
import com.fentevia.util.UDebug;

import java.util.HashMap;

/**
 * 공통 Http 요청을 위한 AsyncTask
 *
 */
public class HttpMultiTask extends AsyncTask<Object, Void, byte[]>{

	private final String TAG = HttpMultiTask.class.getSimpleName();
	private HashMap<String, String> mValuePair;
	private HashMap<String, byte[]> mImageValuePair;

	private String url;

	Context mContext = null;
	/**
	 * Returned unchanged to the listener, so a single listener can tell several requests apart.
	 */
	private int nHttpType;

	private OnHttpTaskResultListener mOnHttpTaskResultListener;

	public interface OnHttpTaskResultListener{
		void onHttpResult(int nHttpType, String url, byte[] result);
	}
	public HttpMultiTask(Context context, int nHttpType){
		mContext = context;
		this.nHttpType = nHttpType;
	}
	public HttpMultiTask(Context context, OnHttpTaskResultListener listener, int nHttpType){
		mContext = context;
		this.nHttpType = nHttpType;
		mOnHttpTaskResultListener = listener;
	}

	public void setOnHttpTaskResultListener(OnHttpTaskResultListener listener){
		mOnHttpTaskResultListener = listener;
	}

	@Override
	protected byte[] doInBackground(Object... params) {
		if(params == null) return null;
		if(params.length == 0) return null;

		url = (String)params[0];

		if(params.length > 1) mValuePair = (HashMap<String, String>) params[1];

		if(params.length == 3) mImageValuePair = (HashMap<String, byte[]>) params[2];
		else mImageValuePair = null;

		// A new HttpConnect is made for each run, so no request state carries over between tasks.
		HttpConnect connector = new HttpConnect(mContext);

		return connector.sendMultiMsg(url, mValuePair, mImageValuePair);
	}

	@Override
	protected void onPreExecute() {
		UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(byte[] result) {
		UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "onPostExecute");
		if(mOnHttpTaskResultListener != null) mOnHttpTaskResultListener.onHttpResult(nHttpType, url, result);
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "onProgressUpdate");
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "onCancelled");
		super.onCancelled();
	}

}
