/*
 * Builds one script page from a JSON object. Blanks are filled from UDefine's static SAVE_ fields,
 * so a page that omits background, character, extra, effect or bgm keeps what the previous page
 * showed. Each parse writes its results back into those fields, so pages must be built in playback
 * order, and reply pages use their own set of character, extra and effect fields. The text is
 * split into a bracketed speaker name, the script and a trailing bracketed heart point. An event
 * object, when given, becomes EventData and resets the reply fields.
 */
package com.brivirio.data;

import android.text.TextUtils;

import com.brivirio.util.UDefine;
import com.fentevia.util.UJson;
import com.fentevia.util.UUtil;

import org.json.JSONObject;

public class PageData{
	public boolean  isBgFadeIn ;
	public String	strBg ;
	public String   strCter ; 
	public int     	nIndex;
	public String   strEff;
	public String   strBgm;
	public int      nCterPos;
	public String   strExtra;
    public int      nExtraPos;
	public int      nHeartPoint;
	public String   strScript ;
	public String   strName ;
	public String   strSound;
    public int      nVib;
	public EventData mEventData;
    /**
     * Chooses which saved set, SAVE_REPLY_ or plain SAVE_, the character, extra and effect values
     * are read from and written back to.
     */
    private boolean isReply;

	public PageData(JSONObject jsonPage, boolean isReply){
        setData(jsonPage, null, isReply);
	}

	public PageData(JSONObject jsonPage, JSONObject jsonEvent, boolean isReply){
        setData(jsonPage, jsonEvent, isReply);
	}

    /**
     * Both constructors call this. With a null page only isReply is set, and every other field
     * keeps its default.
     */
    public void setData (JSONObject jsonPage, JSONObject jsonEvent, boolean isReply) {
        this.isReply = isReply;
        if(jsonPage == null) return;

        //배경 설정!
        strBg = UJson.getString(jsonPage, "bg", "");
        // An empty bg reuses the saved one. A given value with no dot is cleared, so "room"
        // becomes "" while "room.png" is kept. A cleared value is saved too, so later pages
        // without a bg also get none.
        if(TextUtils.isEmpty(strBg)) {
            if(!TextUtils.isEmpty(UDefine.SAVE_BG)) {
                strBg = UDefine.SAVE_BG;
            }
        }
        else {
            if(strBg.indexOf(".") < 0) strBg = "";
        }
        // 변수에 저장
        UDefine.SAVE_BG = strBg;

        //캐릭터 설정
        strCter = UJson.getString(jsonPage, "cter", "");
        if(TextUtils.isEmpty(strCter)) {
            // reply모드인지 아닌지 판별해서 저장된 캐릭터정보를 읽는다.
            if(this.isReply) {
                if(!TextUtils.isEmpty(UDefine.SAVE_REPLY_CTER)) {
                    strCter = UDefine.SAVE_REPLY_CTER;
                }
            }
            else {
                if(!TextUtils.isEmpty(UDefine.SAVE_CTER)) {
                    strCter = UDefine.SAVE_CTER;
                }
            }

        }
        else {
            if(strCter.indexOf(".") < 0) strCter = "";
        }

        // -1 means the key is absent. The saved position is then used if it is 0 or more;
        // otherwise the value stays -1. A given value above 2 becomes 0.
        nCterPos = UJson.getInt(jsonPage, "cterpos", -1);
        if(nCterPos==-1) {
            if(this.isReply) {
                if(UDefine.SAVE_REPLY_CTER_POS > -1) {
                    nCterPos = UDefine.SAVE_REPLY_CTER_POS;
                }
            }
            else {
                if(UDefine.SAVE_CTER_POS > -1) {
                    nCterPos = UDefine.SAVE_CTER_POS;
                }
            }

        }
        else {
            //오른쪽 0
            //왼쪽 1
            //가운데 2
            if(nCterPos > 2) nCterPos = 0;
        }

        //캐릭터가 없을경우는 위치를 정해주지 않는다.
        if(TextUtils.isEmpty(strCter)) nCterPos = 0;

        // extra 셋팅
        strExtra = UJson.getString(jsonPage, "extra", "");
        if(TextUtils.isEmpty(strExtra)) {
            // reply모드인지 아닌지 판별해서 저장된 캐릭터정보를 읽는다.
            if(this.isReply) {
                if(!TextUtils.isEmpty(UDefine.SAVE_REPLY_EXTRA)) {
                    strExtra = UDefine.SAVE_REPLY_EXTRA;
                }
            }
            else {
                if(!TextUtils.isEmpty(UDefine.SAVE_EXTRA)) {
                    strExtra = UDefine.SAVE_EXTRA;
                }
            }
        }
        else {
            if(strExtra.indexOf(".") < 0) strExtra = "";
        }

        // Same rule as the character position, using the extra's saved position in the matching
        // mode.
        nExtraPos = UJson.getInt(jsonPage, "extrapos", -1);
        if(nExtraPos==-1) {
            if(this.isReply) {
                if(UDefine.SAVE_REPLY_EXTRA_POS > -1) {
                    nExtraPos = UDefine.SAVE_REPLY_EXTRA_POS;
                }
            }
            else {
                if(UDefine.SAVE_EXTRA_POS > -1) {
                    nExtraPos = UDefine.SAVE_EXTRA_POS;
                }
            }

        }
        else {
            //오른쪽 0
            //왼쪽 1
            //가운데 2
            if(nExtraPos > 2) nExtraPos = 0;
        }

        //이펙트가 없을경우는 위치를 정해주지 않는다.
        if(TextUtils.isEmpty(strExtra)) nExtraPos = 0;

        // The effect follows the same fallback and dot rule as the character, but it has no
        // position.
        strEff = UJson.getString(jsonPage, "effect", "");
        if(TextUtils.isEmpty(strEff)) {
            // reply모드인지 아닌지 판별해서 저장된 캐릭터정보를 읽는다.
            if(this.isReply) {
                if(!TextUtils.isEmpty(UDefine.SAVE_REPLY_EFFECT)) {
                    strEff = UDefine.SAVE_REPLY_EFFECT;
                }
            }
            else {
                if(!TextUtils.isEmpty(UDefine.SAVE_EFFECT)) {
                    strEff = UDefine.SAVE_EFFECT;
                }
            }

        }
        else {
            if(strEff.indexOf(".") < 0) strEff = "";
        }


        // The resolved values, including ones taken from the saved set, are written back so the
        // next page in the same mode can fall back to them.
        if(this.isReply) {
            UDefine.SAVE_REPLY_CTER = strCter;
            UDefine.SAVE_REPLY_EXTRA = strExtra;
            UDefine.SAVE_REPLY_EFFECT = strEff;
            UDefine.SAVE_REPLY_CTER_POS = nCterPos;
            UDefine.SAVE_REPLY_EXTRA_POS = nExtraPos;
        }
        else {
            UDefine.SAVE_CTER = strCter;
            UDefine.SAVE_EXTRA = strExtra;
            UDefine.SAVE_EFFECT = strEff;
            UDefine.SAVE_CTER_POS = nCterPos;
            UDefine.SAVE_EXTRA_POS = nExtraPos;
        }


        //bgm셋팅
        strBgm = UJson.getString(jsonPage, "bgm", "");
        if(TextUtils.isEmpty(strBgm)) {
            if(!TextUtils.isEmpty(UDefine.SAVE_BGM)) {
                strBgm = UDefine.SAVE_BGM;
            }
        }
        else {
            if(strBgm.indexOf(".") < 0) strBgm = "";
        }
        // 변수에 저장
        UDefine.SAVE_BGM = strBgm;


        // Sound and vibration are not carried over from earlier pages; missing keys give "" and 0.
        strSound = UJson.getString(jsonPage, "snd", "");
        nVib = UJson.getInt(jsonPage, "vib", 0);
        String strTxt = UJson.getString(jsonPage, "txt", "");

        // A leading bracket is split off as the name, so "[Host]Hello[3]" gives name "Host" and
        // leaves "Hello[3]".
        if(strTxt.indexOf("[") == 0){
            if(strTxt.indexOf("]") > 0){
                strName = strTxt.substring(1, strTxt.indexOf("]"));
                strTxt = strTxt.substring(strTxt.indexOf("]")+1, strTxt.length());
            }
        }else {
            strName = "";
        }

        // A later "[" marks a heart point. From "Hello[3]", the text between "[" and the last
        // character, "3", is parsed, and the script becomes "Hello". Without such a bracket, the
        // whole text is the script.
        if(strTxt.lastIndexOf("[") > 0) {
            nHeartPoint = UUtil.getInteger(strTxt.substring( strTxt.indexOf("[")+1, strTxt.length()-1));

            strScript = strTxt.substring(0, strTxt.indexOf("["));
        }else {
            strScript = strTxt;
        }

        // A heart point of 0, including when none was given, is stored as 1.
        if(nHeartPoint == 0) nHeartPoint = 1;

        nIndex = UJson.getInt(jsonPage, "event", 0);

        // Only the reply set is reset here; the plain SAVE_ fields, the background and the bgm
        // keep their saved values.
        if(jsonEvent != null) {
            mEventData = new EventData(jsonEvent);
            //화면 전환이 있으므로 저장된 캐릭터 정보는 초기화 한다.
            UDefine.SAVE_REPLY_CTER = "";
            UDefine.SAVE_REPLY_EXTRA = "";
            UDefine.SAVE_REPLY_EFFECT = "";
            UDefine.SAVE_REPLY_CTER_POS = 0;
            UDefine.SAVE_REPLY_EXTRA_POS = 0;
        }
    }


	/**
	 * Debug text of the main fields; positions, extra, effect and heart point are left out.
	 */
	@Override
	public String toString() {
		StringBuffer strInfo = new StringBuffer();

		strInfo.append( " strBg : " + strBg);
		strInfo.append( "\n strBgm : " + strBgm);
		strInfo.append( "\n strCter : " + strCter);
		strInfo.append( "\n strSound : " + strSound);
		strInfo.append( "\n strName : " + strName);
		strInfo.append( "\n nVib : " + nVib);
		strInfo.append( "\n strScript : " + strScript);

		if(mEventData != null) {
			strInfo.append( "\n mEventData : " + mEventData.toString());
		}
		return strInfo.toString();
	}
}
