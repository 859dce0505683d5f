/*
 * Shows a grid of ending images, first downloading any image files missing from disk behind a
 * progress dialog. startBookdown collects URLs for the names from Util.getEnddingImage and picks a
 * save folder for each file. It then either starts a DownloadTask whose completion callback builds
 * the grid, or builds the grid at once. Tapping a cell opens GalleryViewActivity only when a
 * stored preference marks that image as unlocked, and otherwise shows a toast. onDestroy cancels
 * the toast, the download and the dialog.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.brivirio.adapter.GalleryListAdapter;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.fentevia.data.DownLoadData;
import com.fentevia.task.DownloadTask;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class GalleryActivity extends Activity implements DownloadTask.OnDownloadTaskListener {

	private GridView gv_gallery;
	/**
	 * Image names: the same list drives the download loop, the adapter and the click lookup by
	 * grid position.
	 */
	private List<String> mList;
	private Toast mToast;
	private GalleryListAdapter mGalleryListAdapter; 
	private UDialog mUDialog;
	/**
	 * Kept so onDestroy can cancel a download still running.
	 */
	private DownloadTask downTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_gallery);
		
		// Must be filled before startBookdown, which reads it at once.
		mList = Util.getEnddingImage(GalleryActivity.this);
		mUDialog = new UDialog(GalleryActivity.this, true);
		
		startBookdown();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mToast!=null)
			mToast.cancel();

		if(downTask!=null)
			downTask.cancel(true);
		mUDialog.cancel();
	}

	private void initLayout() {
		
		gv_gallery = (GridView) findViewById(R.id.gv_gallery);
		gv_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The key is the pref_event_img string followed by the image name; an absent key
				// reads as false, so the image stays locked.
				if (UPreferences.getBoolean(GalleryActivity.this, getString(R.string.pref_event_img) + mList.get(position), false)) {
					Intent intent = new Intent(GalleryActivity.this, GalleryViewActivity.class);
					intent.putExtra(UUtil.getString(GalleryActivity.this, R.string.extra_gallery_name), mList.get(position));
					startActivity(intent);
				} else {
					showToast();
				}

			}
		});
		
		mGalleryListAdapter = new GalleryListAdapter(this, mList);
		gv_gallery.setAdapter(mGalleryListAdapter);
	}
	

	public void startBookdown() {
		Hashtable<String, String> table = new Hashtable<>();
		String downUrl, sharedUrl;

		downUrl = getString(R.string.url_down, "7316");
		sharedUrl = getString(R.string.url_shared);
		
		for (int i = 0; i < mList.size(); i++) {
			String fileUrl = mList.get(i);

			// Empty names are skipped, so they add no download URL.
			if (!TextUtils.isEmpty(fileUrl))
				Util.setDownList(GalleryActivity.this, table, downUrl, sharedUrl, fileUrl);
		}

		Enumeration<String> e = table.keys();
		ArrayList<DownLoadData> alDownLoadDatas = new ArrayList<DownLoadData>();
		
		try {
			// The loop runs table.size() times, so each key of the enumeration is read exactly
			// once.
			for (int i = 0; i < table.size(); i++) {
				DownLoadData down = new DownLoadData();
				
				String url = e.nextElement();
				// The file name is the text after the last '/': for example "…/img/a.png" gives
				// "a.png", and a URL with no slash is used whole.
				down.strSaveFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
				
				if (UDefine.isSharedFile(down.strSaveFileName)) {
					down.strSavePath = UDefine.SHARED_PATH(GalleryActivity.this);
				} else {
					down.strSavePath = UDefine.RES_PATH(GalleryActivity.this);
				}
				
				down.strUrl = url;
				// Only queue files that are not already on disk
				if (!new File(down.strSavePath, down.strSaveFileName).exists()) {
					alDownLoadDatas.add(down);
				}
			}
		} catch (Exception e2) {
		}
		
		// The table holds only the files not yet on disk (Util.setDownList), and its size sets the
		// progress maximum.
		int data_count = table.size();

		if (data_count > 0) {
			mUDialog.setTitle(getString(R.string.dialog_progress_title));
			mUDialog.setProgress(getString(R.string.dialog_progress_text),
					getString(R.string.dialog_progress_help), 0, data_count);
			mUDialog.setButton((byte) 3);
			mUDialog.setCancelable(false);
			mUDialog.showDialog();
			
			downTask = new DownloadTask(this, 0, alDownLoadDatas, false);
			downTask.setOnDownloadTaskListener(GalleryActivity.this);
			downTask.execute();
		} else {
			// With nothing to download, the grid is built here; otherwise onDownloadcompleted
			// builds it.
			initLayout();
		}
	}
	
	@Override
	public void onDownloadCancel(int nMode) {
	}

	@Override
	public void onDownloadSize(int iSize, int wholeSize) {
	}

	@Override
	public void onDownloadcompleted() {
		
		// The dialog is dismissed only when the activity is still alive, but the grid is built in
		// either case.
		if (!isFinishing())
			mUDialog.cancel();
		initLayout();
	}

	@Override
	public void onDownloadCount(int count, int wholeCount) {
		// The dialog's progress is set to count + 1, so a callback with count 0 shows 1.
		mUDialog.setProgress(count + 1);
	}

	@Override
	public void onDownloadError(int result, int nMode) {

	}

	private void showToast() {

		// The previous toast is cancelled first so repeated taps replace it instead of queueing
		// behind it.
		if (mToast != null)
			mToast.cancel();

		mToast = Util.showCustomToast(GalleryActivity.this, getString(R.string.toast_picture_close), Toast.LENGTH_SHORT);
		// showCustomToast can hand back null, and in that case nothing is shown.
		if (mToast != null)
			mToast.show();
	}

	public void onFinishClicked(View v){
		finish();
	}
	
}
