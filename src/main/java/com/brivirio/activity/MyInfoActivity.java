/*
 * Runs the account screen's reset and leave flow: a button opens a confirm dialog, the dialog's
 * right button posts a request, and the reply is decoded and parsed. A successful reply wipes the
 * app's external files and all preferences, then shows a completion dialog whose OK closes the
 * screen. nDialogType is the shared state that tells the one dialog listener which of the four
 * dialogs is showing, so showUDialog sets it on every display. finish() turns isFinish and
 * isRestart into the result handed back to the caller. The other handlers open web pages or the
 * two gacha log views.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UFile;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Account screen: shows the stored nickname and the device ID, and lets the user reset or leave
 * the account. Both actions go through a confirm dialog, then a request with task API_MEMBER_LEAVE, then a
 * completion dialog. The caller reads the outcome from the "RESTART" extra.
 */
public class MyInfoActivity extends Activity implements UDialog.UDialogClickListener, HttpMultiTask.OnHttpTaskResultListener{
    
    /**
     * Set only after a completed reset, so the caller sees RESTART true for a reset and false for
     * a leave.
     */
    private boolean isRestart;
    /**
     * Becomes true only from a completion dialog's OK; closing any other way (back key,
     * onFinishClicked) yields RESULT_CANCELED.
     */
    private boolean isFinish;
    /**
     * Type last passed to showUDialog; onClick switches on it, so it must match the dialog
     * currently on screen.
     */
    private int nDialogType;
    private UDialog mUDialog;
    /**
     * These four codes are only compared with nDialogType inside this class and are never sent to
     * the server.
     */
    private final int DIALOG_INIT = 1;
    private final int DIALOG_LEAVE = 2;
    private final int DIALOG_INIT_COMPLETED = 3;
    private final int DIALOG_LEAVE_COMPLETED = 4;
    private Toast mToast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Turns the screen on and keeps it on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One dialog instance is reused for all four dialog types, each call to showUDialog
        // overwriting its text, buttons and title.
        mUDialog = new UDialog(this, true);
        mUDialog.setUDialogClickListener(this);

        setContentView(R.layout.activity_myinfo);
        initLayout();
    }
    
    @Override
    public void finish() {
        // isFinish is false unless a completion dialog was confirmed, so leaving from the confirm
        // step or the back key returns RESULT_CANCELED with no extras.
        if(isFinish) {
            Intent intent = new Intent();
            intent.putExtra("RESTART", isRestart);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }   
        // Cancels a pending toast so it does not outlive the screen.
        if(mToast != null)  mToast.cancel();
        super.finish();
    }

    /**
     * Confirm dialogs get two buttons (cancel and action) and setCancel(true); completion dialogs
     * get a single OK and setCancel(false). A type outside the four cases leaves the previous text
     * in place and passes true.
     */
    private void showUDialog(int nType) {
        boolean isCancel = true;
        // Stored before the dialog is shown so the click that follows is routed by the new type.
        nDialogType = nType;
        switch (nType) {
            case DIALOG_INIT :
                mUDialog.setText(getString(R.string.dialog_account_reset));
                mUDialog.setButton(getString(R.string.dialog_btn_cencel), getString(R.string.dialog_btn_reset));
                mUDialog.setTitle(getString(R.string.account_reset));
                isCancel = true;
                break;
            case DIALOG_INIT_COMPLETED :
                mUDialog.setText(getString(R.string.dialog_account_reset_restart));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setTitle(getString(R.string.dialog_reset_completed));
                isCancel = false;
                break;
            case DIALOG_LEAVE :
                mUDialog.setText(getString(R.string.dialog_account_leave_help));
                mUDialog.setButton(getString(R.string.dialog_btn_cencel), getString(R.string.dialog_btn_leave));
                mUDialog.setTitle(getString(R.string.dialog_btn_leave));
                isCancel = true;
                break;
            case DIALOG_LEAVE_COMPLETED :
                mUDialog.setText(getString(R.string.dialog_account_leave_completed));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setTitle(getString(R.string.dialog_leave_completed));
                isCancel = false;
                break;
        }
        mUDialog.setCancel(isCancel);
        mUDialog.showDialog();
    }
    
    private void initLayout() {
        // The nickname is read from preferences each time the screen is created, so an edit made
        // elsewhere shows on the next launch.
        String strNickName = UPreferences.getString(this, getString(R.string.pref_user_nickname));

        // An empty or missing nickname leaves the layout's own default text.
        if(!TextUtils.isEmpty(strNickName)) {
            ((TextView)findViewById(R.id.tv_nickname)).setText(strNickName);
        }
        ((TextView)findViewById(R.id.tv_deviceid)).setText(UUtil.getDevicesUUID(this));        
        
        
        boolean isGacha = UPreferences.getBoolean(this, getString(R.string.pref_gacha), false);
        String strNick = getString(R.string.girl_name);
        // The nickname row's visibility depends on the girl_name resource string, not on the
        // stored nickname.
        findViewById(R.id.lay_nickname).setVisibility(TextUtils.isEmpty(strNick) ? View.GONE : View.VISIBLE);
        // The gacha row is hidden unless pref_gacha was saved as true; the default is false.
        findViewById(R.id.lay_gacha).setVisibility(isGacha ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Appends the app name as the only query parameter, so a base ending in "/privacy/" becomes
     * "/privacy/?appname=" followed by the app_name string.
     */
    private void goWeb(String strUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(strUrl);
        builder.append("?appname=");
        builder.append(getString(R.string.app_name));
        goWebView(builder.toString());
    }
    
    private void goWebView(String strUrl){
        Intent intent = new Intent(MyInfoActivity.this, WebFragmentActivity.class);
        // The web screen receives the full URL under extra_start_url and opens with the popup-in
        // animation.
        intent.putExtra(getString(R.string.extra_start_url), strUrl);
        startActivity(intent);
        overridePendingTransition(R.anim.ani_popup_in, 0);
    }
    
    /**
     * nType is 0 for reset and 1 for leave. The reply comes back through onHttpResult under task
     * API_MEMBER_LEAVE, which has to match the type given here.
     */
    private void sendLeave(int nType){
        // A new task is built for each request; its reply comes back on onHttpResult with this
        // task ID.
        HttpMultiTask mHttpTask = new HttpMultiTask(this, HttpProtocol.API_MEMBER_LEAVE);
        mHttpTask.setOnHttpTaskResultListener(this);
        mHttpTask.execute(UUtil.getString(this, R.string.url_member_leave), new HttpProtocol().getLeave(this, nType));
    }
    
    /**
     * Cancels the previous toast so quick messages replace one another instead of queueing;
     * nothing is shown if showCustomToast returns null.
     */
    private void showToast(String strMsg) {
        if(mToast != null)  mToast.cancel();
        mToast = Util.showCustomToast(this, strMsg, Toast.LENGTH_SHORT);
        if(mToast != null){
            mToast.show();
        }   
    }

    /**
     * Only opens the confirm dialog; the request is sent when its right button is pressed.
     */
    public void onInitClicked(View v) {
        showUDialog(DIALOG_INIT);
    }
    
    public void onLeaveClicked(View v) {
        showUDialog(DIALOG_LEAVE);
    }
    
    public void onServiceClicked(View v) {
        goWeb("http://publisher.example/love/privacy/");
    }
    
    public void onAgeementClicked(View v) {  
        goWeb("http://publisher.example/love/privacy/personal_policy.php");
    }
    
    /**
     * Both log buttons open the same screen; the boolean extra is true here and false in
     * onGachaPointLogClicked.
     */
    public void onGachaLogClicked(View v) {
        Intent intent = new Intent(this, GachaLogActivity.class);
        intent.putExtra(getString(R.string.extra_gacha_log), true);
        startActivity(intent);
    }
    
    public void onGachaPointLogClicked(View v) {
        Intent intent = new Intent(this, GachaLogActivity.class);
        intent.putExtra(getString(R.string.extra_gacha_log), false);
        startActivity(intent);
    }
    
    public void onFinishClicked(View v) {
        finish();
    }

    @Override
    public void onClick(UDialog mDialog, int which) {
        // Values other than 2 and 3 fall through both cases and do nothing.
        switch (which) {
            // right button
            case 2 : 
                // Maps the confirm dialog to the request type: reset sends 0, leave sends 1.
                switch (nDialogType) {
                    case DIALOG_INIT :
                        sendLeave(0);
                        break;
        
                    case DIALOG_LEAVE :
                        sendLeave(1);
                        break;
                        
                }
        
                break;
            // ok button
            case 3 : 
                switch (nDialogType) {
                    case DIALOG_INIT_COMPLETED :
                        // Both flags are set before finish() so it builds an OK result with
                        // RESTART true.
                        isFinish = true;
                        isRestart = true;
                        finish();
                        break;
                        
                    case DIALOG_LEAVE_COMPLETED :
                        // isRestart stays false, so the caller gets OK with RESTART false.
                        isFinish = true;
                        finish();
                        break;
                        
                }
                
                break;
        }
    }

    @Override
    public void onHttpResult(int nTaskId, String strUrl, byte[] mRecvData) {
        HttpResultData mResultData;
        JSONObject root;
        String strDecData;
        switch (nTaskId) {
            case HttpProtocol.API_MEMBER_LEAVE :
                mResultData = new HttpResultData();
                
                // Raw text is set first so it remains the value whenever decoding or decryption
                // fails.
                strDecData = new String(mRecvData);
                try {
                    byte[] byteEnc = Base64.decode(mRecvData, Base64.DEFAULT);
                    if( byteEnc != null ){
                        byte[] byteDec = Util.getByteDecrypt(byteEnc);
                        if( byteDec != null )    strDecData = new String(byteDec);
                    }
                } catch (Exception e) { }
                try {
                    mResultData.setData(strDecData);
                }catch (Exception e) { }
                
                // For any code other than "0" the method ends with no dialog or toast.
                if(mResultData.getCode().equals("0")) {
                    try {
                        root = new JSONObject(strDecData);
                        if(nTaskId == HttpProtocol.API_MEMBER_LEAVE) {
                            try {               
                                // A missing state reads as "error" and a missing type as 0, which
                                // sends the failure branch to the reset message.
                                String state = UJson.getString(root, "state", "error");
                                int type = UJson.getInt(root, "type", 0);
                                // On success the external files directory (when storage is
                                // mounted) and every preference, the stored nickname included, are
                                // deleted before the completion dialog.
                                if ( state.equals("success") ) {  
                                    if(UFile.isMounted()){
                                        UFile.deleteFile(new File(getExternalFilesDir(null).getPath()));
                                    }
                                    UPreferences.clear(this);
                                    
                                    // The completion dialog follows the type in the reply, not the
                                    // request: type 1 shows leave completed, 0 or any other value
                                    // shows reset completed.
                                    if(type == 1) {
                                        showUDialog(DIALOG_LEAVE_COMPLETED);
                                    } else {
                                        showUDialog(DIALOG_INIT_COMPLETED);
                                    }
                                } else {
                                    // On failure the toast is chosen the same way, type 1 for
                                    // leave and anything else for reset.
                                    if(type == 1) {
                                        showToast(getString(R.string.toast_leave_fail));
                                    } else {
                                        showToast(getString(R.string.toast_reset_fail));
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while reading the parsed fields shows the generic
                                // failure toast.
                                showToast(getString(R.string.toast_fail));
                            }
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON also ends in the generic failure toast.
                        showToast(getString(R.string.toast_fail));
                    } 
                }
                break;
        }  
    }

}
