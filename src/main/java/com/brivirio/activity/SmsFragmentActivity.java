/*
 * Hosts a FragmentSms in a full-screen layout and hands it chapter, page, name, reply and usage
 * values taken from the launching intent, plus a position chosen from the device brand. The back
 * key reports RESULT_OK when the fragment's isSmsSend flag is set, then finish() calls the
 * fragment's destory() before closing.
 */
package com.brivirio.activity;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivirio.fragment.FragmentSms;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UDebug;
import com.fentevia.util.UUtil;

public class SmsFragmentActivity extends FragmentActivity {
    
    public static String SMS_EPISODE = "1";
    public static String SMS_CHATTING = "2";

    public int nSmsType;
    public String strType = "";
    
    private String strChapterID = "";
    private String strCurPage = "";
    private String strReply = "";
    /**
     * Stays "N" only when the intent has no extras at all.
     */
    private String strSms = "N";
    
    private int position;
    
    private final String TAG = SmsFragmentActivity.class.getSimpleName();
    private FragmentSms mFragment;
    private String strName = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UDebug.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UUtil.getString(this, R.string.action_sms_add));    
        filter.addAction(UUtil.getString(this, R.string.action_sms_receive));
        
        if(bundle != null) {
            // getInt yields 0 when the type extra is absent.
            nSmsType = bundle.getInt(getString(R.string.extra_activity_type));
            strChapterID = bundle.getString(getString(R.string.extra_chapterid));
            strCurPage = bundle.getString(getString(R.string.extra_cur_page));
            strName = bundle.getString(getString(R.string.extra_cter_name));
            strReply = bundle.getString(getString(R.string.extra_sms_reply));
            strSms = bundle.getString(getString(R.string.extra_sms_use));
            strType = bundle.getString(getString(R.string.extra_sms_type));
        } 
        // When extras exist but lack extra_sms_use, getString returns null and the value becomes
        // "Y"; with no extras at all it stays "N".
        if(strSms == null) strSms = "Y";
        // Type 100 always passes an empty reply to the fragment, whatever the intent carried.
        if(nSmsType == 100) strReply = "";
        setContentView(R.layout.activity_full_fragment);
        selectFragment();
    }

    @Override
    public void finish() {
        // Gives the fragment its cleanup call before the activity closes.
        if(mFragment != null) {
            mFragment.destory();
        }
        super.finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // mFragment is always assigned by selectFragment in onCreate, so it is read here without a
        // null check.
        if(mFragment.isSmsSend) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
    
    public void selectFragment() {
        // The brand is upper-cased and matched by substring in the order VEGA, SAMSUNG, LG; any
        // other brand keeps position 1. For example "lge" becomes "LGE", contains "LG" and gives
        // 2.
        String strModel = Build.BRAND.toUpperCase();
        FragmentManager efm = getSupportFragmentManager();
        FragmentTransaction eft = efm.beginTransaction();
      
        position = 1;
        
        if(strModel.indexOf("VEGA") > -1) {
            position = 0;
        } else if(strModel.indexOf("SAMSUNG") > -1) {
            position = 1;
        } else if(strModel.indexOf("LG") > -1) {
            position = 2;
        }

        // A new FragmentSms is always created, replacing any earlier one in lay_content.
        mFragment = null;
        UDebug.debug(TAG, "position  :  "+position);
        if(mFragment == null){
            mFragment = new FragmentSms();
        }  
        mFragment.setInitData(position, strChapterID, strCurPage, strName, strReply, strSms);
        eft.replace(R.id.lay_content, mFragment);
        // commitAllowingStateLoss lets the transaction go through even if the activity's state was
        // already saved.
        eft.commitAllowingStateLoss();
    }
}
