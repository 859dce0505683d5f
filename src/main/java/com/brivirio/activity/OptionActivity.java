/*
 * Settings screen for five on/off options: vibration, background music, sound, push and nickname.
 * onCreate reads each preference, defaulting to true, into a boolean field; initDisplay checks the
 * matching radio buttons and registers one listener for all five groups; onCheckedChanged updates
 * the fields. Nothing is written while the user toggles: finish() saves all five values at once.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivirio.signle.delicious.R;
import com.fentevia.util.UDebug;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

public class OptionActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
    
    private final String TAG = OptionActivity.class.getSimpleName();
    /**
     * These fields mirror the five preferences between onCreate and finish, and are the only place
     * toggles are held until then.
     */
    private boolean isVib;    
    private boolean isBgm;
    private boolean isSound;
    private boolean isPush;
    private boolean isNickName;

    private TextView tv_title;
    private RadioGroup rg_vib;
    private RadioGroup rg_bgm;
    private RadioGroup rg_sound;
    private RadioGroup rg_push;
    private RadioGroup rg_nick;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UDebug.debug(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        
        // Each option counts as on when it has never been saved.
        isVib = UPreferences.getBoolean(this, getString(R.string.pref_option_vib), true);
        isBgm = UPreferences.getBoolean(this, getString(R.string.pref_option_bgm), true);
        isSound = UPreferences.getBoolean(this, getString(R.string.pref_option_sound), true);
        isPush = UPreferences.getBoolean(this, getString(R.string.pref_option_push), true);
        isNickName = UPreferences.getBoolean(this, getString(R.string.pref_option_nickname), true);
        
        initDisplay();
    }

    @Override
    public void finish() {
        // super.finish() only schedules the close, so the writes that follow still run.
        super.finish();

        
        // All five values are written even if none changed.
        UPreferences.setBoolean(this, getString(R.string.pref_option_vib), isVib);
        UPreferences.setBoolean(this, getString(R.string.pref_option_bgm), isBgm);
        UPreferences.setBoolean(this, getString(R.string.pref_option_sound), isSound);
        UPreferences.setBoolean(this, getString(R.string.pref_option_push), isPush);
        UPreferences.setBoolean(this, getString(R.string.pref_option_nickname), isNickName);
        
        overridePendingTransition(0, R.anim.ani_popup_out);
    }
    
    private void initDisplay() {     
        tv_title = (TextView)findViewById(R.id.tv_title);       
        // The title is the popup_title format string filled with option_title.
        tv_title.setText(getString(R.string.popup_title,getString(R.string.option_title)));
        
        rg_vib = (RadioGroup)findViewById(R.id.rg_vib);
        rg_bgm = (RadioGroup)findViewById(R.id.rg_bgm);
        rg_sound = (RadioGroup)findViewById(R.id.rg_sound);
        rg_push = (RadioGroup)findViewById(R.id.rg_push);
        rg_nick = (RadioGroup)findViewById(R.id.rg_nickname);
        
        // Listeners are registered before the check() calls below, so those calls also go through
        // onCheckedChanged and set each field to the value it already holds.
        rg_vib.setOnCheckedChangeListener(this);
        rg_nick.setOnCheckedChangeListener(this);
        rg_bgm.setOnCheckedChangeListener(this);
        rg_sound.setOnCheckedChangeListener(this);
        rg_push.setOnCheckedChangeListener(this);
        
        if(isVib) {
            rg_vib.check(R.id.rb_vib_on);
        } else {
            rg_vib.check(R.id.rb_vib_off);
        }
        if(isBgm) {
            rg_bgm.check(R.id.rb_bgm_on);
        } else {
            rg_bgm.check(R.id.rb_bgm_off);
        }
        if(isSound) {
            rg_sound.check(R.id.rb_sound_on);
        } else {
            rg_sound.check(R.id.rb_sound_off);
        }
        if(isPush) {
            rg_push.check(R.id.rb_push_on);
        } else {
            rg_push.check(R.id.rb_push_off);
        }
        if(isNickName) {
            rg_nick.check(R.id.rb_nickname_on);
        } else {
            rg_nick.check(R.id.rb_nickname_off);
        }
        // When UUtil.getInteger("414") returns 0 the nickname row is hidden, but isNickName is
        // still saved on finish.
        if(UUtil.getInteger("414") == 0) {
            findViewById(R.id.lay_nickname).setVisibility(View.GONE);
        }
        
        UDebug.debug(TAG,  "initDisplay()");
    }
    
    public void onBackClicked(View v) {
        finish();
    }
      
    @SuppressWarnings("unused")
    public void onEmptyClicked(View v) {
        
    }
    
    public void onFinishClicked(View v) {
        finish();  
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(R.id.rb_vib_on == checkedId) {
            isVib = true;
        } else if(R.id.rb_vib_off == checkedId) {
            isVib = false;
        } else if(R.id.rb_nickname_on == checkedId) {
            isNickName = true;
        } else if(R.id.rb_nickname_off == checkedId) {
            isNickName = false;
        } else if(R.id.rb_bgm_on == checkedId) {
            isBgm = true;
        } else if(R.id.rb_bgm_off == checkedId){
            isBgm = false;
        } else if(R.id.rb_sound_on == checkedId) {
            isSound = true;
        } else if(R.id.rb_sound_off == checkedId){
            isSound = false;
        } else if(R.id.rb_push_on == checkedId) {
            isPush = true;
        } else if(R.id.rb_push_off == checkedId){
            isPush = false;
        }   
    }

}
