/*
 * Hosts one of three call-screen fragments, chosen by device brand, in a full-screen layout.
 * onCreate copies type, chapter, page, sound URL and name from the intent, and selectFragment
 * builds the fragment and hands those values over. The back key is passed to the fragment's
 * onClick(null) instead of closing the screen, and finish() reports RESULT_OK when the fragment's
 * isCall flag is set.
 */
package com.brivirio.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivirio.fragment.FragmentTelBase;
import com.brivirio.fragment.FragmentTelLg;
import com.brivirio.fragment.FragmentTelSam;
import com.brivirio.fragment.FragmentTelVega;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UDebug;

public class TelFragmentActivity extends FragmentActivity {
    
    /**
     * Stays 0 when the intent has no extras.
     */
    public int nTelType = 0;
    
    private String strChapterID = "";
    private String strPageID = "";
    private String strSound = "";
    private String strName = "";

    private final String TAG = TelFragmentActivity.class.getSimpleName();
    private FragmentTelBase mFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UDebug.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            nTelType = bundle.getInt(getString(R.string.extra_activity_type));
            strChapterID = bundle.getString(getString(R.string.extra_chapterid));
            strPageID = bundle.getString(getString(R.string.extra_cur_page));
            strSound = bundle.getString(getString(R.string.extra_sound_url));
            strName = bundle.getString(getString(R.string.extra_cter_name));

        } 
        setContentView(R.layout.activity_full_fragment);
        selectFragment();
    }

    @Override
    public void finish() {
        // Reads isCall without a null check; selectFragment always assigns one of the three
        // fragments in onCreate.
        if(mFragment.isCall) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        
        super.finish();
    }
    
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the fragment's click handling decides whether
        // the screen closes.
        if(mFragment != null) mFragment.onClick(null);
    }
    
    public void selectFragment() {
        // Same brand rule as the SMS screen: VEGA gives 0, SAMSUNG 1, LG 2, matched by substring
        // in that order; an unmatched brand such as "google" stays 1 and gets FragmentTelSam.
        String strModel = Build.BRAND.toUpperCase();
        FragmentManager efm = getSupportFragmentManager();
        FragmentTransaction eft = efm.beginTransaction();
      
        int position = 1;

        if(strModel.indexOf("VEGA") > -1) {
            position = 0;
        } else if(strModel.indexOf("SAMSUNG") > -1) {
            position = 1;
        } else if(strModel.indexOf("LG") > -1) {
            position = 2;
        }

        mFragment = null;
        UDebug.debug(TAG, "position  :  "+position);
        // position can only be 0, 1 or 2 here, so one case always assigns mFragment before
        // setInitData runs.
        switch (position) {
            case 0 :
                if(mFragment == null){
                    UDebug.debug(TAG, "new FragmentPlayer()");
                    mFragment = new FragmentTelVega();
                }                           
                break;
            case 1 :
                if(mFragment == null){
                    UDebug.debug(TAG, "new FragmentPlayer()");
                    mFragment = new FragmentTelSam();
                }                           
                break;
            case 2 :
                if(mFragment == null){
                    UDebug.debug(TAG, "new FragmentPlayer()");
                    mFragment = new FragmentTelLg();
                }                           
                break;
        }
        
        // Arguments go in the order type, chapter, page, name, sound, which differs from the order
        // the extras were read.
        mFragment.setInitData(nTelType, strChapterID, strPageID, strName, strSound);
        eft.replace(R.id.lay_content, mFragment);
        // Allows the commit even if the activity's state was already saved.
        eft.commitAllowingStateLoss();
    }
}
