/*
 * Shows a message thread stored in the database and lets the user add messages to it. setInitData
 * should run before the view is built: it picks the layout by device type and stores the title
 * name and a pending reply, which onCreateView saves as a received message before loading the
 * list. Sending writes the message to the database, appends it to the shown list and sets
 * isSmsSend. destory closes the DatabaseManager and leaves the field null.
 */
package com.brivirio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirio.activity.SmsFragmentActivity;
import com.brivirio.adapter.SmsListAdapter;
import com.brivirio.data.SmsData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.db.DatabaseManager;
import com.fentevia.util.UDebug;
import com.fentevia.util.UUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentSms extends Fragment implements View.OnClickListener
{
	private final String TAG = FragmentSms.class.getSimpleName();

	private EditText et_msg;
	private ImageView iv_send;
	private RelativeLayout lay_loading;
	private ListView lv_sms;
	private TextView tv_name;
	private SmsListAdapter mSmsListAdapter;
	private SmsFragmentActivity activity;
	private List<SmsData> mList;
	private SmsData smsItem = new SmsData();
	private DatabaseManager mDatabaseManager;

	/**
	 * Set true when the user sends a message; this class does not clear it.
	 */
	public boolean isSmsSend;
	/**
	 * Picks the layout in onCreateView; 0, 1 and 2 each map to their own fragment_sms layout.
	 */
	private int nDeviceType ;
	private String strReply;
	private String strName;

	public FragmentSms()
	{

	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	UDebug.debug(TAG, "onCreateView");
    	activity = (SmsFragmentActivity) getActivity();
    	mDatabaseManager = new DatabaseManager(activity);

    	View view = null;
		if(nDeviceType == 0){
			view = inflater.inflate(R.layout.fragment_sms_vega, container, false);
		}else if(nDeviceType == 1) {
			view = inflater.inflate(R.layout.fragment_sms_sam, container, false);

		}else if(nDeviceType == 2) {
			view = inflater.inflate(R.layout.fragment_sms_lg, container, false);
		}

		// The reply is stored as a received message (sender 1) before initSmsData loads the list,
		// so it shows up. It is stored once: a view made again finds it in the database.
		if(!TextUtils.isEmpty(strReply)) {
			SmsData data = new SmsData();
			data.nSender = 1;
			data.strDate = getDate();
			data.strText = strReply;
			mDatabaseManager.smsInsert(data);
			strReply = "";

		}

		iv_send = (ImageView) view.findViewById(R.id.iv_send);
		iv_send.setOnClickListener(this);
		et_msg = (EditText) view.findViewById(R.id.et_sms);
		lv_sms = (ListView) view.findViewById(R.id.lv_smslist);


		lay_loading = (RelativeLayout) view.findViewById(R.id.lay_loading);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_name.setText(strName);
		initSmsData();
		return view;
	}

	/**
	 * Applies the name only when the view exists, because setInitData may run before onCreateView;
	 * otherwise onCreateView sets it.
	 */
	private void initDisplay() {

		if(tv_name != null) {
			tv_name.setText(strName);
		}
	}

    /**
     * Must run before onCreateView for the type and the reply to take effect; the name is also
     * pushed to a view that already exists.
     */
    public void setInitData (int nType, String strChapterID, String strPageID, String strName, String strReply, String strSms) {
        nDeviceType = nType;

		this.strName = strName;
		this.strReply = strReply;
		initDisplay();
    }
	public void destory()
	{
		if(mDatabaseManager != null) {
			mDatabaseManager.destroy();
		}
		mDatabaseManager = null;
	}
	@Override
	public void onClick(View v)
	{
		if(v != null) {
			switch (v.getId()) {
				case R.id.iv_send:
					add();
					break;
			}

		}

	}


	/**
	 * Reloads every stored message, reuses an existing adapter, and scrolls to the last row so the
	 * newest message is visible.
	 */
	private void initSmsData()
	{
		lay_loading.setVisibility(View.GONE);
		mList = mDatabaseManager.getSmsData();
		if(mSmsListAdapter == null){
			mSmsListAdapter = new SmsListAdapter(getActivity(), mList, 0);
		}
		lv_sms.setAdapter(mSmsListAdapter);
		mSmsListAdapter.reload(mList);
		lv_sms.setSelection(mSmsListAdapter.getCount() - 1);
		et_msg.clearFocus();

	}


	/**
	 * Empty input is ignored. The message is stored with sender 0, unlike the reply's 1, and the
	 * same item is appended to mList rather than re-reading the database. Then the list scrolls to
	 * it, the keyboard is hidden and the field is cleared.
	 */
	protected void add() {
		String msg = et_msg.getText().toString();

		if (TextUtils.isEmpty(msg)) {
			return;
		}

		smsItem = new SmsData();
		smsItem.nSender = 0;
		smsItem.strDate = getDate();
		smsItem.strText = msg;
		mDatabaseManager.smsInsert(smsItem);
		isSmsSend = true;
		mList.add(smsItem);
		mSmsListAdapter.reload(mList);

		lv_sms.setSelection(mSmsListAdapter.getCount() - 1);
		UUtil.disableKeyboard(activity, et_msg);

		et_msg.setText("");

	}

	/**
	 * Month and day without padding and 24-hour time, so 7 March at 9:05:02 gives "3-7 9:05:02",
	 * in the default locale and time zone.
	 */
	protected String getDate() {
		long now = System.currentTimeMillis();
		String date = new SimpleDateFormat("M-d H:mm:ss").format(new Date(now));

		return date;
	}

	/**
	 * 진동알림
	 */
	protected void setVib()
	{
		// Vibrates once for 500 ms.
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(500);
	}
}
