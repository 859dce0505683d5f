/*
 * Shows a paged list of gacha log entries, or point log entries when the intent flag is false, in
 * a RecyclerView fed by server requests. onCreate reads the flag, builds the views and requests
 * the first page. The scroll listener then asks for each following page through sendGachaAdd.
 * sendGachaLog lets only one request run at a time and stops once the last page is known.
 * onHttpResult decodes and decrypts the reply, appends the parsed rows or shows an error dialog
 * whose OK button closes the activity, and then allows the next request.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.brivirio.adapter.GachaLogListAdapter;
import com.brivirio.data.GachaLogData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GachaLogActivity extends Activity implements UDialog.UDialogClickListener, HttpMultiTask.OnHttpTaskResultListener{

	private final String TAG = GachaLogActivity.class.getSimpleName();
	
	private ProgressBar pb_loading;
	/**
	 * Set when a page returns fewer than CARD_LIMIT rows; after that sendGachaLog returns at once.
	 */
	private boolean isLastList;
	/**
	 * True while a request is in flight; onHttpResult clears it on every path, success or error.
	 */
	private boolean isSend;

	private RecyclerView rv_log;
	private GachaLogListAdapter mGachaLogListAdapter;
	private LinearLayoutManager mLinearLayoutManager;

	/**
	 * Chooses both the request URL and the adapter mode; when false the tv_point view is also
	 * shown.
	 */
	private boolean isGachaLog;
	
	/**
	 * The page number last requested: the first call sendGachaLog(0) sends page 1, and the next
	 * scroll passes 1 and sends page 2.
	 */
	private int nNextPageIndex;
	/**
	 * Expected page size: a shorter page marks the end of the list, and half of it sets the scroll
	 * threshold.
	 */
	private final int CARD_LIMIT = 30;
	
	private UDialog mUDialog;
	/**
	 * Remembers which dialog is on screen so onClick can tell what the button press refers to.
	 */
	private int nDialogType;
	private final int DIALOG_TIMEOUT = 0;
	private final int DIALOG_DATA_ERROR = 1;
	private final int DIALOG_DISCONNECT = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as false, which selects the point log.
			isGachaLog = extras.getBoolean(getString(R.string.extra_gacha_log));
		}
		
		setContentView(R.layout.activity_gacha_log);
		
		mUDialog = new UDialog(this, true);
		mUDialog.setUDialogClickListener(this);
		
		// Must run before sendGachaLog, which shows pb_loading.
		initDisplay();
		
		sendGachaLog(0);
	}
	

	private void initDisplay() {
		if(!isGachaLog){
			findViewById(R.id.tv_point).setVisibility(View.VISIBLE);
		}
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		
		mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		rv_log = (RecyclerView) findViewById(R.id.rv_log);
		rv_log.setLayoutManager(mLinearLayoutManager);
		rv_log.setHasFixedSize(true);
		
		// The adapter starts with no data; rows arrive only through add() in onHttpResult.
		mGachaLogListAdapter = new GachaLogListAdapter(this, isGachaLog, null);
		rv_log.setAdapter(mGachaLogListAdapter);
		
		// Load the next page once the list is scrolled near its end
		rv_log.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int totalCount = recyclerView.getAdapter().getItemCount();
                int lastIndex = totalCount - 1;
                // With 30 rows loaded, lastIndex is 29 and the threshold is 29 - 15 = 14, so the
                // next page is requested once row 15 is fully visible. The lastIndex > 0 check
                // needs at least two rows. isSend drops repeated scroll events.
                if ( lastIndex > 0 && lastPosition > (lastIndex - CARD_LIMIT/2))
                	sendGachaAdd();
            }
        });
	}

	/**
	 * Builds one GachaLogData per array element; an element whose parsing throws is skipped, so
	 * the result can be shorter than the array.
	 */
	private List<GachaLogData> getGachaLog(JSONArray arrLog){
		List<GachaLogData> mList = new ArrayList<GachaLogData>();
		for (int i = 0; i < arrLog.length(); i++){
			try{
				mList.add(new GachaLogData(arrLog.getJSONObject(i)));
			}catch(Exception e){}
		}
		return mList;
	}
	
	private void sendGachaAdd(){
		sendGachaLog(nNextPageIndex);
	}
	
	/**
	 * Both guards must pass: a second call while one is pending, or after the last page, does
	 * nothing.
	 */
	private void sendGachaLog(int nIndex){
		if (isSend || isLastList)
			return;
		
		isSend = true;
		nNextPageIndex = nIndex + 1;
		
		pb_loading.setVisibility(View.VISIBLE);
		// API_GACHA_LOG must match the case handled in onHttpResult.
		HttpMultiTask task = new HttpMultiTask(this, HttpProtocol.API_GACHA_LOG);
		task.setOnHttpTaskResultListener(this);
		// Sends the request to the URL chosen by isGachaLog, with a body built from the new page
		// number.
		task.execute(UUtil.getString(this,isGachaLog?R.string.url_gacha_log:R.string.url_gacha_point_log), new HttpProtocol().setGachaLog(this, nNextPageIndex));	
	}
	
	public void onFinishClicked(View v){
		finish();
	}
	
	public void onEmptyClicked(View v){}
	
	private void showUDialog(int nType) {
		if (mUDialog == null)
			return;
		nDialogType = nType;
		switch (nDialogType) {
			case DIALOG_TIMEOUT:
				mUDialog.setText(getString(R.string.dialog_timeout));
				mUDialog.setButton(getString(R.string.dialog_btn_ok));
				mUDialog.setCancel(false);
				break;
			
			case DIALOG_DATA_ERROR:
				mUDialog.setText(getString(R.string.dialog_data_load_error));
				mUDialog.setButton(getString(R.string.dialog_btn_ok));
				mUDialog.setCancel(false);
				break;
			
			case DIALOG_DISCONNECT:
				mUDialog.setText(getString(R.string.dialog_disconnect));
				mUDialog.setButton(getString(R.string.dialog_btn_ok));
				mUDialog.setCancel(false);
				break;
				
		}
		mUDialog.setTitle(getString(R.string.dialog_noti));
		
		mUDialog.showDialog();
	}
	
	@Override
	public void onClick(UDialog dialog, int nPosition) {
		// Only button position 3 is acted on; for all three dialog types it closes the activity.
		if (nPosition==3) {
			switch (nDialogType) {
			case DIALOG_TIMEOUT:
			case DIALOG_DATA_ERROR:
			case DIALOG_DISCONNECT:
				finish();
				break;
			}
		}
	}

	@Override
	public void onHttpResult(int nType, String url, byte[] result) {
		HttpResultData resultData = new HttpResultData();
		// The raw body is kept as the fallback text, so if Base64 decoding or decryption throws,
		// the undecoded reply is parsed instead.
		String sData = new String(result);

		pb_loading.setVisibility(View.GONE);

		byte[] cipher;
		
		try {
			cipher = Base64.decode(result, Base64.DEFAULT);
			if (cipher != null) {
				sData = new String(Util.getByteDecrypt(cipher));
			}
		} catch (Exception e) {
		}
		
		
		try{
			resultData.setData(sData);
		}catch (Exception e) {
		}
		
		if (resultData.getCode().equals("0")) {
			try {
				JSONArray arrData = new JSONArray(sData);
				
				switch (nType) {
					case HttpProtocol.API_GACHA_LOG:

						// Exactly 30 rows keeps paging open; the next request may then return an
						// empty array, which marks the end.
						if (arrData.length() < CARD_LIMIT){
							isLastList = true;
						}
						mGachaLogListAdapter.add(getGachaLog(arrData));

						break;
				}
			} catch (Exception e) {}
		}else if (nType == HttpProtocol.API_GACHA_LOG) {
			if (resultData.getCode().equals("-1100")) {
				showUDialog(DIALOG_DISCONNECT);
			} else if (resultData.getCode().equals("-1200")) {
				showUDialog(DIALOG_TIMEOUT);
			} else {
				showUDialog(DIALOG_DATA_ERROR);
			}
		}
		isSend = false;
	}
	
}
