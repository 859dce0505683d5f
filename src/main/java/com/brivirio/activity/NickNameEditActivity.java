/*
 * Lets the user change the stored nickname: the current value is loaded into an EditText, and the
 * edit button or the keyboard's Done action saves it to preferences, shows a toast and closes.
 * finish() reports RESULT_OK only when isRecommend is true and plays the popup-out animation.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.brivirio.view.StrokeTextView;
import com.fentevia.util.UPreferences;

public class NickNameEditActivity extends Activity {

    private final String TAG = NickNameEditActivity.class.getSimpleName();
    
    private boolean isRecommend;
    
    private EditText et_nickname;
    private Button bt_edit;

    private Toast mToast = null;
    
    /**
     * Value loaded from preferences in initDisplay; a save is skipped when the edited text equals
     * it.
     */
    private String strNickName = "";
    /**
     * Last text submitted; null until the first submit, so the first comparison never matches.
     */
    private String strEditNickName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_edit);
        
        initDisplay();
    }
    
    private void initDisplay() {
        strNickName = UPreferences.getString(this, getString(R.string.pref_user_nickname));
        
        StrokeTextView tv_title = (StrokeTextView) findViewById(R.id.tv_title);
        bt_edit = (Button)   findViewById(R.id.btn_edit);
        et_nickname = (EditText)   findViewById(R.id.et_nickname);
        
        tv_title.setText(getString(R.string.nickname_edit));
        bt_edit.setText(getString(R.string.display_edit));
        
        et_nickname.setText(strNickName);
        // Places the cursor after the existing nickname.
        et_nickname.setSelection(et_nickname.length());
        et_nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done runs the same path as the edit button; returning false leaves the editor's
                // default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSendClicked(null);
                }
                return false;
            }
        });   
    }
    
    @Override
    public void finish() {
        if(isRecommend) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        // The close animation is set before super.finish().
        overridePendingTransition(0, R.anim.ani_popup_out);
        super.finish();
    }

    public void onFinishClicked(View v) {
        finish();
    }
    
    public void onSendClicked(View v){
        // A repeated submit of text identical to the last one returns at once, so a Done press
        // followed by a button press saves only once.
        if(et_nickname.getText().toString().equals(strEditNickName)) return;
        strEditNickName = et_nickname.getText().toString();
        // Text equal to the stored nickname is not saved and the screen stays open; an empty field
        // is saved when the stored value was not empty.
        if(strNickName.equals(strEditNickName)) return;
        UPreferences.setString(this, getString(R.string.pref_user_nickname), strEditNickName);
        showToast(getString(R.string.toast_nickname_edit_success));
        finish();
    }  
    
    private void showToast(String strMsg) {
        // Replaces any toast still showing; nothing is shown if showCustomToast returns null.
        if( mToast != null )  mToast.cancel();
        mToast = Util.showCustomToast(this, strMsg, Toast.LENGTH_SHORT);
        if( mToast != null ){
            mToast.show();
        }
    }   
}
