/*
 * Runs one purchase without user input beyond the store's own dialog. onCreate picks the product
 * and starts StoreBilling. onPurchased forwards the receipt to the server, and onHttpResult reads
 * the verdict. Every path ends in finish, which adds the pop-up exit animation.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.brivirio.data.GoogleProductData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.standin.billing.StoreBilling;

import org.json.JSONObject;

/**
 * Buys the full version ("full_version"), or with extra_gacha_mode one card draw ("gacha_1"), through
 * the store's billing. A purchase is sent to the server, whose success ends RESULT_OK (and unlocks the
 * full version); no purchase or a server failure ends RESULT_CANCELED.
 */
public class PaymentActivity extends Activity implements StoreBilling.OnPurchaseListener, HttpMultiTask.OnHttpTaskResultListener {
    /**
     * Read once in onCreate; it chooses the product id, the API type, the URL and whether success
     * unlocks the full version.
     */
    private boolean isGacha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        isGacha = getIntent().getBooleanExtra(getString(R.string.extra_gacha_mode), false);
        StoreBilling.purchase(this, isGacha ? "gacha_1" : "full_version", this);
    }

    @Override
    public void onPurchased(String productId, String orderId, String originalJson, String signature, long purchaseTime) {
        GoogleProductData data = new GoogleProductData();
        data.strProductId = productId;
        data.strOrderId = orderId;
        data.strOriginalJson = originalJson;
        data.strSignature = signature;
        data.longTime = purchaseTime;

        // The gacha and full-version purchases go to different endpoints but share one body
        // format, built by setCoinChargeGoogle from the receipt fields.
        HttpMultiTask task = new HttpMultiTask(this, isGacha ? HttpProtocol.API_GACHA_PAYMENT : HttpProtocol.API_PAYMENT);
        task.setOnHttpTaskResultListener(this);
        task.execute(getString(isGacha ? R.string.url_gacha_payment : R.string.url_payment),
                new HttpProtocol().setCoinChargeGoogle(this, data));
    }

    /**
     * A cancelled or failed store purchase closes at once and sends nothing to the server.
     */
    @Override
    public void onNotPurchased(String productId) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onHttpResult(int nType, String url, byte[] result) {
        HttpResultData resultData = new HttpResultData();
        // The answer is decoded as in the inquiry form: Base64 and decryption are tried, and any
        // failure leaves the raw text to be parsed.
        String strData = new String(result);
        try {
            byte[] msg = Base64.decode(result, Base64.DEFAULT);
            if (msg != null) {
                strData = new String(Util.getByteDecrypt(msg));
            }
        } catch (Exception e) {
        }

        try {
            resultData.setData(strData);
        } catch (Exception e) {
        }

        boolean isSuccess = false;
        if (resultData.getCode().equals("0")) {
            try {
                // A missing "state" defaults to "error", so only an explicit "success" with rcode
                // "0" counts.
                isSuccess = UJson.getString(new JSONObject(strData), "state", "error").equals("success");
            } catch (Exception e) {
            }
        }

        if (isSuccess) {
            // Only the full-version purchase is remembered on the device; a card draw just reports
            // RESULT_OK and the caller handles the rest.
            if (!isGacha) {
                UPreferences.setBoolean(this, getString(R.string.pref_full_version_payment), true);
            }
            setResult(RESULT_OK);
        } else {
            Toast toast = Util.showCustomToast(this, getString(R.string.toast_fail), Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.ani_popup_out);
    }
}
