/*
 * Shows the bookmark list and opens the viewer at a chosen episode. initLayout builds the list
 * from preferences through Util.getBookMarkData, and onResume rebuilds it on every return. When
 * that list is empty at creation, sendListCid asks the server; onHttpResult decodes the reply,
 * writes three preference strings and rebuilds the list from them. Tapping an open entry stores
 * its number in strEpisode and shows a confirm dialog. onClick then starts ViewerActivity with
 * that number, and nDialogType tells onClick which dialog the button belongs to.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivirio.adapter.BookMarkListAdapter;
import com.brivirio.data.BookMarkData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists bookmarked episodes built from stored preferences. If that list is empty on first layout,
 * it is fetched from the server (API_LIST_CID) and stored.
 */
public class BookMarkActivity extends Activity implements UDialog.UDialogClickListener, HttpMultiTask.OnHttpTaskResultListener {
    /**
     * Dialog type ids. showUDialog stores the chosen one in nDialogType, and onClick reads it
     * back.
     */
    private final int DIALOG_TIMEOUT = 1;
    private final int DIALOG_DATA_ERROR = 2;
    private final int DIALOG_DISCONNECT = 3;
    private final int DIALOG_LOADDATA_ERROR = 5;
    private final int DIALOG_DISCONNECT_ERROR = 6;
    private final int DIALOG_BOOKMARK = 7;

    private Toast mToast;
    private ListView lv_bookmark;
    private BookMarkListAdapter mBookMarkListAdapter;
    private List<BookMarkData> mList;
    private UDialog mUDialog;
    private int nDialogType;
    /**
     * Chapter id of the last tapped open bookmark, kept from the tap until the dialog button is
     * pressed.
     */
    private String strEpisode;
    private ProgressBar pb_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns the screen on and keeps it on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A single UDialog is reused for every dialog on this screen; showUDialog only changes its
        // text and buttons.
        mUDialog = new UDialog(this, true);
        mUDialog.setUDialogClickListener(this);

        // Must come before initLayout, because its findViewById calls need this layout inflated.
        setContentView(R.layout.activity_bookmark);
        initLayout();
    }

    @Override
    protected void onResume() {
        // Rereads the stored data on each resume so the list follows preferences changed while the
        // user was away. On the first resume it reloads the list initLayout just built.
        if (mBookMarkListAdapter != null) {
            mList = Util.getBookMarkData(this);
            mBookMarkListAdapter.reload(mList);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mToast != null)
            mToast.cancel();
    }

    private void sendListCid() {
        // Shown until onHttpResult hides it, whatever the outcome.
        pb_loading.setVisibility(View.VISIBLE);
        HttpMultiTask mHttpTask = new HttpMultiTask(this, HttpProtocol.API_LIST_CID);
        mHttpTask.setOnHttpTaskResultListener(this);
        mHttpTask.execute(UUtil.getString(this, R.string.url_list_cid), new HttpProtocol().setListCid(this));
    }

    //dialog type
    private void showUDialog(int type) {
        nDialogType = type;
        // Reset on every call because DIALOG_BOOKMARK sets it to true. Without the reset, a later
        // error dialog would keep that setting.
        mUDialog.setCancel(false);
        switch (nDialogType) {
            case DIALOG_TIMEOUT:
                mUDialog.setText(getString(R.string.dialog_timeout));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            case DIALOG_DATA_ERROR:
                mUDialog.setText(getString(R.string.dialog_data_load_error));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            case DIALOG_DISCONNECT:
                mUDialog.setText(getString(R.string.dialog_disconnect));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            case DIALOG_LOADDATA_ERROR:
                mUDialog.setText(getString(R.string.dialog_data_load_error));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            case DIALOG_DISCONNECT_ERROR:
                mUDialog.setText(getString(R.string.dialog_disconnect));
                mUDialog.setButton(getString(R.string.dialog_btn_close));
                break;
            case DIALOG_BOOKMARK:
                mUDialog.setText(getString(R.string.dialog_bookmark));
                // Two buttons. onClick treats btnType 2 as the request to open the viewer at
                // strEpisode.
                mUDialog.setButton(getString(R.string.dialog_btn_cencel), getString(R.string.dialog_btn_loadplay));
                mUDialog.setCancel(true);
                break;
            default:
                break;
        }
        mUDialog.setTitle(getString(R.string.dialog_noti));
        mUDialog.showDialog();
    }

    private void initLayout() {
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

        lv_bookmark = (ListView) findViewById(R.id.lv_bookmark);
        lv_bookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookMarkData mBookMarkData = (BookMarkData) mBookMarkListAdapter.getItem(position);
                if (mBookMarkData != null) {
                    // Entries that are not open only show the help toast; no dialog appears.
                    if (mBookMarkData.isOpen) {
                        strEpisode = mBookMarkData.strNo;
                        showUDialog(DIALOG_BOOKMARK);
                    } else {
                        showToast();
                    }
                }
            }
        });

        mList = Util.getBookMarkData(this);
        mBookMarkListAdapter = new BookMarkListAdapter(this, mList);
        lv_bookmark.setAdapter(mBookMarkListAdapter);

        // Only an empty list triggers the fetch. A non-empty stored list is never refreshed from
        // the server by this screen.
        if (mList.size() == 0) {
            sendListCid();
        }
    }

    private void showToast() {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Util.showCustomToast(this, getString(R.string.toast_bookmark_help), Toast.LENGTH_SHORT);
        if (mToast != null) {
            mToast.show();
        }
    }

    public void onFinishClicked(View v) {
        finish();
    }

    @Override
    public void onClick(UDialog mUDialog, int btnType) {
        // btnType 3 closes the screen only after the timeout, data-error and disconnect dialogs.
        // Any other dialog, including the bookmark prompt, is simply dismissed.
        if (btnType == 3) {
            switch (nDialogType) {
                case DIALOG_TIMEOUT:
                case DIALOG_DATA_ERROR:
                case DIALOG_DISCONNECT:
                    finish();
                    break;
                default:
                    break;
            }
        } else if (btnType == 2) {
            // This screen stays in the back stack, so returning from the viewer runs onResume and
            // reloads the list.
            Intent mIntent = new Intent(this, ViewerActivity.class);
            mIntent.putExtra(getString(R.string.extra_chapterid), strEpisode);
            startActivity(mIntent);
        }
    }

    @Override
    public void onHttpResult(int task_type, String task_url, byte[] result) {
        if (task_type == HttpProtocol.API_LIST_CID) {
            // Hidden first, so the spinner disappears on success and on every error path.
            pb_loading.setVisibility(View.GONE);

            HttpResultData mHttpResultData = new HttpResultData();
            // The undecoded body stays in mRes if Base64 decoding or decryption throws.
            String mRes = new String(result);
            try {
                byte[] mResult = Base64.decode(result, Base64.DEFAULT);
                if (mResult != null) {
                    mRes = new String(Util.getByteDecrypt(mResult));
                }
            } catch (Exception e) {
            }

            //JSON 파징
            try {
                mHttpResultData.setData(mRes);
            } catch (Exception e) {
            }

            if (mHttpResultData.getCode().equals("0")) {
                try {
                    JSONObject jObjResult = new JSONObject(mRes);
                    if (task_type == HttpProtocol.API_LIST_CID) { //list
                        // Both arrays are required. getJSONArray throws when either is missing,
                        // and the catch below shows the data-error dialog.
                        JSONArray mjaImage = jObjResult.getJSONArray("image");
                        JSONArray mjaCid = jObjResult.getJSONArray("cid");

                        // Stores the response's book_read value, "0" when that field is absent.
                        UPreferences.setString(this, UUtil.getString(this, R.string.pref_read_cid), UJson.getString(jObjResult, "book_read", "0"));
                        // The arrays are stored as JSON text. Util.getBookMarkData is then called
                        // to rebuild the list from preferences.
                        UPreferences.setString(this, UUtil.getString(this, R.string.pref_endding_image), mjaImage.toString());
                        UPreferences.setString(this, UUtil.getString(this, R.string.pref_bookmark_cid), mjaCid.toString());

                        mList = Util.getBookMarkData(this);
                        mBookMarkListAdapter.reload(mList);
                    }
                } catch (Exception e) {
                    if (task_type == HttpProtocol.API_LIST_CID) {
                        showUDialog(DIALOG_DATA_ERROR);
                    }
                }
            } else {
                // "-1100" maps to the disconnect dialog, "-1200" to the timeout dialog, and any
                // other non-zero code to the data-error dialog.
                if (mHttpResultData.getCode().equals("-1100")) {
                    showUDialog(DIALOG_DISCONNECT);
                } else if (mHttpResultData.getCode().equals("-1200")) {
                    showUDialog(DIALOG_TIMEOUT);
                } else {
                    showUDialog(DIALOG_DATA_ERROR);
                }
            }
        }
    }
}
