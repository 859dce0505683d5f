/*
 * Sends one inquiry and waits for the answer. onSendClicked checks the text, sets isSend and shows
 * the spinner, then starts an HttpMultiTask. onHttpResult clears both, decodes the answer and
 * either closes with RESULT_OK or shows a failure toast. Only one request can be in flight at a
 * time, because isSend is set before the task starts and cleared only when its result comes back.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UJson;

import org.json.JSONObject;

/**
 * The inquiry form of the CS pages: name, phone, e-mail and text go to url_cs. The server's success
 * ends RESULT_OK (the CS page then reloads); a failure shows a toast and keeps the form.
 */
public class CsActivity extends Activity implements HttpMultiTask.OnHttpTaskResultListener {
    private EditText et_name, et_phone, et_email, et_text;
    private ProgressBar pb_loading;
    /**
     * True while a request is running; it blocks repeated taps on send until onHttpResult clears
     * it.
     */
    private boolean isSend;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cs);

        et_name = (EditText) findViewById(R.id.et_cs_name);
        et_phone = (EditText) findViewById(R.id.et_cs_phone);
        et_email = (EditText) findViewById(R.id.et_cs_email);
        et_text = (EditText) findViewById(R.id.et_cs_text);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
    }

    public void onFinishClicked(View v) {
        finish();
    }

    public void onSendClicked(View v) {
        if (isSend) {
            return;
        }
        String strText = et_text.getText().toString();
        // Only the message text is required, and text made only of spaces counts as empty; name,
        // phone and e-mail may be left blank.
        if (TextUtils.isEmpty(strText.trim())) {
            showToast(getString(R.string.toast_cs_need));
            return;
        }

        isSend = true;
        pb_loading.setVisibility(View.VISIBLE);
        HttpMultiTask task = new HttpMultiTask(this, HttpProtocol.API_CS);
        task.setOnHttpTaskResultListener(this);
        // HttpProtocol.getCs builds the request body from the four fields; the answer comes back
        // to onHttpResult as type API_CS.
        task.execute(getString(R.string.url_cs), new HttpProtocol().getCs(this,
                et_name.getText().toString(), et_phone.getText().toString(), et_email.getText().toString(), strText));
    }

    @Override
    public void onHttpResult(int nType, String url, byte[] result) {
        isSend = false;
        pb_loading.setVisibility(View.GONE);

        HttpResultData resultData = new HttpResultData();
        // The answer may be Base64 of encrypted bytes; if decoding or Util.getByteDecrypt throws,
        // strData stays the raw text and is parsed as it is.
        String strData = new String(result);
        try {
            byte[] msg = Base64.decode(result, Base64.DEFAULT);
            if (msg != null) {
                strData = new String(Util.getByteDecrypt(msg));
            }
        } catch (Exception e) {
        }

        try {
            // setData throws on text that is not a JSON object or array, and getCode then stays
            // "-1", which counts as a failure below.
            resultData.setData(strData);
        } catch (Exception e) {
        }

        // Success needs both rcode "0" (or no rcode) and "state" equal to "success"; a missing
        // state reads as "error", and a JSON array fails when it is read as an object.
        if (resultData.getCode().equals("0")) {
            try {
                if (UJson.getString(new JSONObject(strData), "state", "error").equals("success")) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            } catch (Exception e) {
            }
        }
        showToast(getString(R.string.toast_fail));
    }

    /**
     * Cancels the previous toast first, so repeated failures replace the message instead of
     * queuing behind one another.
     */
    private void showToast(String strMsg) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Util.showCustomToast(this, strMsg, Toast.LENGTH_SHORT);
        if (mToast != null) {
            mToast.show();
        }
    }
}
