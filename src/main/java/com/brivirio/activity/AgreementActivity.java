/*
 * Shows the consent screen and reports to its caller whether the user agreed. onCreate wires the
 * checkboxes, and onResume sends the child-agreement request until a stored or received success
 * confirms it. onNextClicked checks the boxes and then sends the main agreement. onHttpResult
 * handles both responses: it Base64-decodes and decrypts the body, reads the result code, and
 * updates isAgreement or isChildAgreement. finish turns isAgreement into the activity result, so
 * any path that closes the screen reports the latest server answer.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UDebug;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.json.JSONObject;

/**
 * Consent screen. Both required boxes must be checked before the agreement (API_AGREEMENT) is sent. The
 * result is RESULT_OK only after the server answers with agreement "Y".
 */
public class AgreementActivity extends Activity implements HttpMultiTask.OnHttpTaskResultListener {
    private final String TAG = AgreementActivity.class.getSimpleName();

    /**
     * Shown only while cb_child is checked. It is INVISIBLE rather than GONE when unchecked, so
     * its space stays reserved.
     */
    private RelativeLayout lay_child;

    /**
     * Holds the last toast so showToast can cancel it before showing the next one.
     */
    private Toast mToast;

    private CheckBox cb_personal;
    private CheckBox cb_service;
    /**
     * Its listener pushes its state into both required boxes. This only works one way: unchecking
     * cb_personal or cb_service by hand leaves cb_all checked.
     */
    private CheckBox cb_all;
    private CheckBox cb_child;

    /**
     * Overwritten by every API_AGREEMENT response that reaches the JSON step, and read only by
     * finish.
     */
    private boolean isAgreement = false;
    private boolean isChildAgreement = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UDebug.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Read once at creation. While this stays false, onResume sends the child-agreement
        // request (API_AGREEMENT_CHILD) again, and only a successful response to it sets it true.
        isChildAgreement = UPreferences.getBoolean(this, getString(R.string.pref_agreement_child), false);

        lay_child = (RelativeLayout) findViewById(R.id.lay_child);

        cb_personal = (CheckBox) findViewById(R.id.cb_presonal);
        cb_service = (CheckBox) findViewById(R.id.cb_service);
        cb_all = (CheckBox) findViewById(R.id.cb_all);
        cb_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cb_personal.setChecked(isChecked);
                cb_service.setChecked(isChecked);
            }
        });

        cb_child = (CheckBox) findViewById(R.id.cb_child);
        cb_child.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The row keeps its space while hidden, so the layout below does not jump when the
                // box is toggled.
                lay_child.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                cb_child.setTextColor(Color.parseColor(isChecked ? "#000000" : "#EEEEEE"));
                cb_child.setButtonDrawable(isChecked ? R.drawable.sel_radio : R.drawable.icon_radio_off_dis);
            }
        });

        // Posted so the reset runs after onCreate returns. setChecked fires the listener above
        // only when the state actually changes, so an already-unchecked box keeps the style from
        // the layout.
        cb_child.post(new Runnable() {
            public void run() {
                cb_child.setChecked(false);
            }
        });

        // When UUtil.getInteger returns 0 for the key "414", the lay_korea_14 row is removed. GONE
        // also frees its space.
        if (UUtil.getInteger("414") == 0) {
            RelativeLayout lay_agreementChild = (RelativeLayout) findViewById(R.id.lay_korea_14);
            lay_agreementChild.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // onResume runs after onCreate and again on every return to this screen, for example after
        // the page opened by onChildClicked. The child request is therefore retried on each return
        // until one succeeds.
        if (!isChildAgreement) {
            sendAgreementChild();
        }
        super.onResume();
    }

    // show Toast
    private void showToast(String strMsg) {
        // Cancelling first means rapid taps replace the message instead of queuing several toasts.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Util.showCustomToast(this, strMsg, Toast.LENGTH_SHORT);
        // The null check keeps show from running when no toast was built.
        if (mToast != null) {
            mToast.show();
        }
    }

    private void goWeb(String strUrl) {
        // Appends the query with "?", so the URL passed in must not already carry a query string.
        goWebView(strUrl + "?appname=" + getString(R.string.app_name));
    }

    private void goWebView(String strUrl) {
        Intent intent = new Intent(this, WebFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_start_url), strUrl);
        startActivity(intent);
        // Enter animation only; 0 means no exit animation for this screen.
        overridePendingTransition(R.anim.ani_popup_in, 0);
    }

    private void sendAgreementChild() {
        // The task type travels with the request so onHttpResult can tell the two responses apart,
        // since both report to this activity.
        HttpMultiTask mHttpMultiTask = new HttpMultiTask(this, HttpProtocol.API_AGREEMENT_CHILD);
        mHttpMultiTask.setOnHttpTaskResultListener(this);
        mHttpMultiTask.execute(getString(R.string.url_agreement_child), new HttpProtocol().setAgreementChild(this));
    }

    private void sendAgreement() {
        HttpMultiTask mHttpMultiTask = new HttpMultiTask(this, HttpProtocol.API_AGREEMENT);
        mHttpMultiTask.setOnHttpTaskResultListener(this);
        // The body comes from the same HttpProtocol builder as sendAgreementChild; only the URL
        // and the task type differ.
        mHttpMultiTask.execute(getString(R.string.url_agreement), new HttpProtocol().setAgreementChild(this));
    }

    public void onExitClicked(View v) {
        finish();
    }

    /**
     * Both required boxes must be checked. If cb_child is checked but the child agreement is not
     * yet confirmed, a toast is shown and nothing is sent. An unchecked cb_child skips that check.
     */
    public void onNextClicked(View v) {
        if (cb_personal.isChecked() && cb_service.isChecked()) {
            if (cb_child.isChecked() && !isChildAgreement) {
                showToast(getString(R.string.toast_agreement_14));
            } else {
                sendAgreement();
            }
        } else {
            showToast(getString(R.string.toast_agreement_need));
        }
    }

    /**
     * Once confirmed, tapping only shows a toast. Otherwise it opens the child-agreement page
     * through goWebView, without the appname parameter, and onResume re-sends the check when the
     * user returns.
     */
    public void onChildClicked(View v) {
        if (isChildAgreement) {
            showToast(getString(R.string.toast_agreement_ok));
        } else {
            goWebView("http://publisher.example/love/agreement/init.php?app_code=YOUR_APP_CODE");
        }
    }

    public void onPersonalClicked(View v) {
        goWeb("http://publisher.example/love/privacy/personal_required.php");
    }

    public void onServiceClicked(View v) {
        goWeb("http://publisher.example/love/privacy/");
    }

    public void onPolicyClicked(View v) {
        goWeb("http://publisher.example/love/privacy/personal_policy.php");
    }

    @Override
    public void finish() {
        // The result follows the last API_AGREEMENT response. Leaving before a successful agreement
        // reports RESULT_CANCELED.
        if (isAgreement) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onHttpResult(int task_type, String task_url, byte[] result) {
        HttpResultData mHttpResultData = new HttpResultData();
        // The raw text is kept as a fallback. If Base64 decoding or decryption throws, the empty
        // catch leaves mRes as the undecoded body.
        String mRes = new String(result);
        if (task_type == HttpProtocol.API_AGREEMENT || task_type == HttpProtocol.API_AGREEMENT_CHILD) {
            try {
                byte[] mResult = Base64.decode(result, Base64.DEFAULT);
                if (mResult != null)
                    mRes = new String(Util.getByteDecrypt(mResult));
            } catch (Exception e) {
            }
        }

        try {
            // If HttpResultData cannot parse the text, a disconnect toast is shown and neither
            // flag changes.
            mHttpResultData.setData(mRes);
        } catch (Exception e) {
            showToast(getString(R.string.dialog_disconnect));
            return;
        }

        // Code "0" means the request succeeded. The JSON is then read again from mRes for the
        // fields of each request type.
        if (mHttpResultData.getCode().equals("0")) {
            try {
                if (task_type == HttpProtocol.API_AGREEMENT) {
                    JSONObject jObjResult = new JSONObject(mRes);
                    String state = UJson.getString(jObjResult, "state", "error");

                    String agreement = UJson.getString(jObjResult, "agreement", "N");
                    // Set before state is checked. A response with state "error" and agreement "Y"
                    // shows the load-error toast but still makes finish report RESULT_OK.
                    isAgreement = agreement.equals("Y");

                    // Prefixed to the completion toast. It is empty when the field is absent, so
                    // the toast then shows only the fixed text.
                    String date = UJson.getString(jObjResult, "agreement_date", "");

                    if (state.equals("success")) {
                        if (isAgreement) {
                            showToast(date + getString(R.string.toast_agreement_completed));
                            finish();
                        } else {
                            showToast(getString(R.string.dialog_data_load_error));
                        }
                    } else {
                        showToast(getString(R.string.dialog_data_load_error));
                    }
                } else if (task_type == HttpProtocol.API_AGREEMENT_CHILD) {
                    JSONObject jObjResult = new JSONObject(mRes);
                    String state = UJson.getString(jObjResult, "state", "error");

                    if (state.equals("success")) {
                        // Persisted so the next onCreate reads true and onResume stops sending the
                        // request.
                        isChildAgreement = true;
                        UPreferences.setBoolean(this, getString(R.string.pref_agreement_child), isChildAgreement);
                    } else {
                        // Stays false, so the next onResume sends the request again.
                        isChildAgreement = false;
                        return;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // Failures of the child request are silent; only API_AGREEMENT maps codes to toasts.
            // "-1100" shows the disconnect toast, "-1200" the timeout toast, and any other code
            // the load-error toast.
            if (task_type == HttpProtocol.API_AGREEMENT) {
                if (mHttpResultData.getCode().equals("-1100")) {
                    showToast(getString(R.string.dialog_disconnect));
                } else if (mHttpResultData.getCode().equals("-1200")) {
                    showToast(getString(R.string.dialog_timeout));
                } else {
                    showToast(getString(R.string.dialog_data_load_error));
                }
            }
        }
    }
}
