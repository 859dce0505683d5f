/*
 * Loads the card list from the server, makes sure its files are on disk, then shows the cards.
 * onCreate sends the list request, and onHttpResult decodes the reply and turns each array entry
 * into a CardData. startGachaDown then works out which downloads are needed from that list and
 * GACHA_PATH. If there are any, a non-cancelable progress dialog follows DownloadTask's count
 * callbacks, and onDownloadcompleted builds the adapter after a short delay. Otherwise the adapter
 * is built at once. Tapping a card with a positive use count opens CardViewActivity.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.brivirio.adapter.CardListAdapter;
import com.brivirio.data.CardData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fentevia.data.DownLoadData;
import com.fentevia.task.DownloadTask;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UDebug;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Card gallery. It fetches the card list (API_GACHA_LIST), downloads missing files to GACHA_PATH behind a
 * progress dialog, then shows a horizontal list.
 */
public class CardActivity extends Activity implements HttpMultiTask.OnHttpTaskResultListener, UDialog.UDialogClickListener, DownloadTask.OnDownloadTaskListener {
    private final int DIALOG_TIMEOUT = 1;
    private final int DIALOG_DATA_ERROR = 2;
    private final int DIALOG_DISCONNECT = 3;
    private final int DIALOG_LOADDATA_ERROR = 5;
    private final int DIALOG_DISCONNECT_ERROR = 6;

    private UDialog mUDialog;
    private int nDialogType;

    /**
     * Horizontal, not reversed, so the cards scroll sideways from the start.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private ProgressBar pb_loading;
    private CardListAdapter mCardListAdapter;
    private DownloadTask downTask;
    /**
     * One Glide RequestManager tied to this activity's lifecycle, shared with the adapter for
     * image loading.
     */
    private RequestManager mGlide;

    private RecyclerView rv_card;

    /**
     * Replaced as a whole when the list response arrives. setCardAdapter hands this reference to
     * the adapter.
     */
    public ArrayList<CardData> mList = new ArrayList<CardData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGlide = Glide.with(this);

        setContentView(R.layout.activity_card);
        mUDialog = new UDialog(this, true);
        mUDialog.setUDialogClickListener(this);

        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        rv_card = (RecyclerView) findViewById(R.id.rv_card);
        rv_card.setLayoutManager(mLinearLayoutManager);
        // Tells RecyclerView that item changes do not change its own size, so it can skip
        // relayout.
        rv_card.setHasFixedSize(true);

        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        // Stays visible until startGachaDown hides it.
        pb_loading.setVisibility(View.VISIBLE);

        HttpMultiTask mHttpTask = new HttpMultiTask(this, HttpProtocol.API_GACHA_LIST);
        mHttpTask.setOnHttpTaskResultListener(this);
        mHttpTask.execute(getString(R.string.url_gacha_list), new HttpProtocol().getGalleryList(this));
    }


    @Override
    public void onBackPressed() {
        // Routes Back through the finish override, so the dialog is cancelled on this path too.
        finish();
    }

    @Override
    public void finish() {
        // The dialog is cancelled before the activity finishes, so it goes away together with the
        // screen.
        if (mUDialog != null) {
            mUDialog.cancel();
        }
        super.finish();
    }

    //데이터 셋팅
    private ArrayList<CardData> setGachaData(JSONArray jArray) {
        // This local list shadows the field; the caller assigns the result to mList.
        ArrayList<CardData> mList = new ArrayList<CardData>();
        for (int i = 0; i < jArray.length(); i++) {
            CardData dataCard = new CardData();
            try {
                dataCard.setData(jArray.getJSONObject(i));
            } catch (JSONException e) {
                // Malformed entries are dropped. For example, a five-entry array with one bad
                // object yields four cards.
                dataCard = null;
            }
            if (dataCard != null) mList.add(dataCard);
        }

        return mList;
    }

    private void setCardAdapter() {
        // Built only after downloads finish or when none are needed, so the adapter sees the final
        // mList.
        mCardListAdapter = new CardListAdapter(this, mGlide, mList);
        mCardListAdapter.setOnItemClickListener(new CardListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                CardData data = mCardListAdapter.getItem(position);
                // Only cards with nUse_Count above 0 open; a tap on any other card is ignored.
                if(data.nUse_Count > 0) {
                    Intent intent = new Intent(CardActivity.this, CardViewActivity.class);
                    Bundle bundle = new Bundle();
                    // Passed through the Bundle as Serializable, which requires CardData to
                    // implement Serializable.
                    bundle.putSerializable(getString(R.string.extra_gacha_info), data);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        rv_card.setAdapter(mCardListAdapter);
    }

    //갤러리 다운로드
    public void startGachaDown() {
        UDebug.debugMode();
        pb_loading.setVisibility(View.GONE);
        if (mList.size() > 0) {
            Hashtable<String, String> gachaListLists = Util.getDownloadList(mList, UDefine.GACHA_PATH(this));
            ArrayList<DownLoadData> downTask_list = Util.getDownList(gachaListLists, gachaListLists.keys(), UDefine.GACHA_PATH(this));

            // The number of table entries sets the progress range, for example 0 to 4 for four
            // entries.
            int nTotalSize = gachaListLists.size();
            if (nTotalSize > 0) {
                mUDialog.setTitle(getString(R.string.dialog_progress_title));
                mUDialog.setProgress(getString(R.string.dialog_progress_text), getString(R.string.dialog_progress_help), 0, nTotalSize);
                mUDialog.setButton((byte) 3);
                // Keeps Back from closing the dialog while files download.
                mUDialog.setCancelable(false);
                mUDialog.showDialog();
                downTask = new DownloadTask(this, 0, downTask_list, false);
                // The listener is set before execute so every progress and completion callback
                // reaches this activity.
                downTask.setOnDownloadTaskListener(this);
                downTask.execute();
            } else {
                setCardAdapter();
            }
        } else {
            // An empty card list closes the screen without a message.
            finish();
        }
    }

    private void showUDialog(int type) {
        nDialogType = type;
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
            default:
                break;
        }
        // Applied after the switch, so every error dialog gets the same setting.
        mUDialog.setCancel(false);
        mUDialog.setTitle(getString(R.string.dialog_noti));
        mUDialog.showDialog();
    }

    public void onFinishClicked(View v) {
        finish();
    }

    @Override
    public void onClick(UDialog mUDialog, int btnType) {
        // btnType 3 closes the screen after any of the five error dialogs. Buttons 1 and 2 do
        // nothing here.
        if (btnType == 3) {
            switch (nDialogType) {
                case DIALOG_TIMEOUT:
                case DIALOG_DATA_ERROR:
                case DIALOG_DISCONNECT:
                case DIALOG_LOADDATA_ERROR:
                case DIALOG_DISCONNECT_ERROR:
                    finish();
                    break;
                default:
                    break;
            }
        } else if (btnType == 1) {
            switch (nDialogType) {
                default:
                    break;
            }
        } else if (btnType == 2) {
            switch (nDialogType) {
                default:
                    break;
            }
        }
    }

    @Override
    public void onHttpResult(int task_type, String task_url, byte[] result) {
        HttpResultData mHttpResultData = new HttpResultData();
        // The raw text is kept if Base64 decoding or decryption throws.
        String mRes = new String(result);
        if (task_type == HttpProtocol.API_GACHA_LIST) {
            try {
                byte[] mResult = Base64.decode(result, Base64.DEFAULT);
                if (mResult != null) {
                    mRes = new String(Util.getByteDecrypt(mResult));
                }
            } catch (Exception e) {

            }
        }

        try {
            mHttpResultData.setData(mRes);
        } catch (Exception e) {
            // An unparsable response is shown as a disconnect, and nothing else runs.
            showUDialog(DIALOG_DISCONNECT);
            return;
        }

        if (mHttpResultData.getCode().equals("0")) {
            if (task_type == HttpProtocol.API_GACHA_LIST) {
                try {
                    // The body's top level is a JSON array, unlike the object the agreement and
                    // bookmark screens parse.
                    JSONArray jsonArray = new JSONArray(mRes);

                    mList = setGachaData(jsonArray);

                    startGachaDown();
                } catch (Exception e) {
                    // A parse failure, or an exception thrown inside startGachaDown, shows the
                    // data-error dialog.
                    showUDialog(DIALOG_DATA_ERROR);
                    return;
                }
            }
        } else {
            if (mHttpResultData.getCode().equals("-1100")) {
                showUDialog(DIALOG_DISCONNECT);
            } else if (mHttpResultData.getCode().equals("-1200")) {
                showUDialog(DIALOG_TIMEOUT);
            } else {
                showUDialog(DIALOG_DATA_ERROR);
            }
        }
    }

    @Override
    public void onDownloadcompleted() {
        // If the screen is already closing, neither the dialog nor the adapter is touched.
        if (!isFinishing()) {
            mUDialog.cancel();
            // 잠깐 기다려준다.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setCardAdapter();
                    } catch (Exception e) {
                    }
                }
            }, 30);
        }
    }

    @Override
    public void onDownloadCount(int nCount, int nTotal) {
        // Shows the reported count plus one, for example 3 of nTotalSize for a count of 2. nTotal
        // does not move the bar.
        mUDialog.setProgress(nCount + 1);
    }

    /**
     * Byte sizes are not shown.
     */
    @Override
    public void onDownloadSize(int downSize, int totalSize) {
    }

    /**
     * Errors and cancellation change nothing in the UI; the progress dialog is closed only in
     * onDownloadcompleted.
     */
    @Override
    public void onDownloadError(int result, int nMode) {
    }

    @Override
    public void onDownloadCancel(int nMode) {
    }
}
