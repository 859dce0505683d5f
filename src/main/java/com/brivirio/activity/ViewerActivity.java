/*
 * Runs an interactive story viewer that requests a chapter from the server, downloads its missing
 * image and sound files, and then steps through pages of background, character, extra and effect
 * images with typed-out dialogue, looping music and one-shot voice clips. A chapter load runs
 * loadChapterData → sendChapter → onHttpResult → startBookdown → (DownloadTask →) readChapter.
 * Each tap or auto-play tick runs viewerClick → nextScript → setDisplay → displayNPC →
 * displayNPCMsg, and nextNPCText then reveals the line one character per tick. Page events switch
 * the screen into choice mode, where the replies of the picked choice play in turn, or hand off to
 * SMS, phone and payment screens whose results come back through onActivityResult. The position
 * fields nPageMode, nCurPageIndex, nChoiceIndex, nReplyCount, nReplyTotal and mEventData are
 * shared by all these steps, and saveData writes the position to preferences on pause and when a
 * chapter changes.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.MyApplication;
import com.brivirio.data.BookData;
import com.brivirio.data.BookMarkData;
import com.brivirio.data.ChoiceData;
import com.brivirio.data.EventData;
import com.brivirio.data.PageData;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.UMediaPlayer;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fentevia.data.DownLoadData;
import com.fentevia.task.DownloadTask;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UFile;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Acts as its own listener for view clicks, dialog buttons, animations, HTTP results, download
 * progress and player events, so each callback tells its sources apart by view id, dialog type,
 * request type or animation identity.
 */
public class ViewerActivity extends Activity implements View.OnClickListener, UDialog.UDialogClickListener, Animation.AnimationListener, HttpMultiTask.OnHttpTaskResultListener, DownloadTask.OnDownloadTaskListener, UMediaPlayer.OnUMediaPlayerListener {

    /**
     * Holds the loaded chapter: its page list, next chapter id, title and asset base URLs, filled
     * by startBookdown through setData.
     */
    private BookData mBookData = new BookData();
    /**
     * Event of the current page, set in setEventChoice; in choice mode the replies are read from
     * its choice list at nChoiceIndex.
     */
    private EventData mEventData;
    /**
     * Page shown in talk mode; setDisplay and readChapter keep it in step with nCurPageIndex.
     */
    private PageData mCurrentPage;
    /**
     * Reply shown in choice mode; it is read only while nPageMode is PAGE_CHOICE.
     */
    private PageData mCurrentReply;
    private AnimationDrawable touchAnimation;

    // [s] time
    private boolean isStoryStart;
    private boolean isBgm;
    private boolean isNickName;
    /**
     * Set by viewerClick while the character layers fade out; it blocks further taps until
     * nextScript clears it at its end.
     */
    private boolean isFadeOut;
    /**
     * Comes from the chapter response; when set, endChapter shows the ending dialog instead of
     * moving on to the next chapter.
     */
    private boolean isEndding;
    /**
     * Also from the chapter response; it stops saveData and sendLog and makes endChapter show the
     * gacha dialog.
     */
    private boolean isGachaEpisode;

    /**
     * PAGE_TALK reads the page at nCurPageIndex; PAGE_CHOICE reads reply nReplyCount of choice
     * nChoiceIndex of mEventData.
     */
    private int nPageMode;
    private int nCurPageIndex;
    private int nCurChapterCount;
    private int nChoiceIndex;
    /**
     * Reply count of the active choice; nextScript compares nReplyCount against it to know when
     * the replies are used up.
     */
    private int nReplyTotal;
    private int nReplyCount;
    /**
     * Number of characters of the current line already revealed. EPISODE_END_INDEX stored here
     * marks that readChapter has already hit the last page.
     */
    private int nNPCMsgIndex;
    /**
     * m_autoText drives the character reveal and m_autoPlay the auto-advance ticks; onPause and
     * onDestroy remove their pending callbacks.
     */
    Handler m_autoText = new Handler();
    Handler m_autoPlay = new Handler();
    /**
     * Auto-play ticks counted for the current line; callNextPlay advances once the count exceeds
     * the line length, and autoPlay schedules a tick only while the count is above its limit.
     */
    private int nAutoCount;
    // [e] time

    // [s] layout
    private RelativeLayout lay_viewer;
    private ImageView iv_bg;
    /**
     * The tag of each lay_ container holds the hashed name of the image its ImageView shows, so
     * setImageData can skip reloading the same file; an empty tag marks a cleared layer.
     */
    private LinearLayout lay_bg;
    private LinearLayout lay_cter;
    private LinearLayout lay_eff;
    private LinearLayout lay_extra;
    private ImageView iv_cter;
    private ImageView iv_cter_left;
    private ImageView iv_cter_right;
    private ImageView iv_extra;
    private ImageView iv_extra_left;
    private ImageView iv_extra_right;
    private ImageView iv_eff;
    private TextView tv_title;
    private ImageView iv_option;
    private ImageView iv_auto;
    private TextView tv_name;
    private TextView tv_msg;
    private ImageView iv_touch;
    private ProgressBar pb_loading;
    private ProgressBar pb_play_loading;
    private RelativeLayout lay_choice;
    private LinearLayout lay_choice_vertical;
    private LinearLayout lay_choice_horizontal;
    private RelativeLayout lay_name;
    private RelativeLayout lay_msg;
    /**
     * Five vertical buttons serve three or more choices and two horizontal buttons serve the rest;
     * setEventChoice fills only as many buttons as there are choices.
     */
    private Button[] bt_choice_vertical = new Button[5];
    private Button[] bt_choice_horizontal = new Button[2];
    // [e] layout

    // [s] animation layout
    private Animation ani_fade_in;
    private Animation ani_fade_out;
    private Animation ani_left_in;
    private Animation ani_left_out;
    // [e] animation layout

    // [s] choice type
    private int nTouchCount;
    // [e] choice type

    // [s] dialog
    private UDialog mUDialog;

    /**
     * Stored in nDialogType so the shared onClick(UDialog, int) handler knows which dialog
     * answered.
     */
    private final int DIALOG_TIMEOUT = 1;
    private final int DIALOG_DISCONNECT = 3;
    private final int DIALOG_DATA_ERROR = 7;
    private final int DIALOG_ENDDING = 8;
    private final int DIALOG_GACHA_EPISODE = 9;
    private final int DIALOG_SMS_SEND = 10;
    private final int DIALOG_SMS_SEND_REPLY = 11;
    private final int DIALOG_SMS_RECEIVE = 12;

    private int nDialogType;
    // [e] dialog

    // [s] next load type
    private final int NEXT_LOAD_PAGE = 0;
    /**
     * Outcomes chosen in the choice-mode branch of nextScript: load the following page, return to
     * talk mode on the same page, show the next reply, or show the SMS-reply dialog.
     */
    private final int NEXT_PAGE_TALK = 1;
    private final int NEXT_PAGE_CHOICE = 2;
    private final int NEXT_SMS_RECEIVE = 3;
    // [e] next load type

    // [s] page type
    private final int PAGE_TALK = 1;
    private final int PAGE_CHOICE = 2;
    // [e] page type

    private Toast mToast;
    private RequestManager mGlide;
    /**
     * Image names that count as event photos; setImageData marks each one in preferences the first
     * time it is shown.
     */
    private List<String> mEnddingImageList;
    private List<BookMarkData> mBookMarkList;

    /**
     * Background of the previously shown page; setDisplay fades a background in only when it
     * differs from this one.
     */
    private String strBufBg = "";
    private String strNickName;
    /**
     * Text passed to the SMS screen; startSmsActivity refreshes it from choice 0, except for
     * request 200, which reuses the last text.
     */
    private String strSmsReply = "";
    /**
     * Sound for the next phone screen, set just before startTelActivity, which clears it after
     * passing it on.
     */
    private String strTelSoundUrl = "";

    // [s] text auto
    private final int TEXT_COUNT = 1;
    /**
     * Milliseconds between reveal ticks; with TEXT_COUNT at 1, a 40-character line takes about 1.2
     * seconds to type out.
     */
    private final int TEXT_TIME = 30;
    // [e] text auto

    // [s] bgm
    private UMediaPlayer mBgmPlayer;
    // [e] bgm

    // [s] sound
    private UMediaPlayer mSoundPlayer;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private DownloadTask downTask;
    // [e] sound

    // [s] auto
    private int nAutoIndex;
    /**
     * Line whose length autoPlay and callNextPlay measure; setDisplay sets it to the raw script
     * and nextNPCText to the version with the nickname substituted.
     */
    private String strScript = "";
    /**
     * Per-character auto delay for lines of 10 or more characters, indexed by nAutoIndex 0 or 1.
     */
    private final int[] AUTO_TIME = { 100, 200 };
    private final int EPISODE_END_INDEX = 999999;
    // [e] auto

    // [s] load type
    private boolean isloadPlay;
    // [e] load type

    private int nVoiceIndex;
    /**
     * Chapter loaded or being requested, as a decimal string; loadChapterData sets it before any
     * request goes out.
     */
    private String strChapterID = "";
    private String strCterName = "";

    // [s] sms quarter open
    private String strSaveChapter = "";
    // [e] sms quarter open

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns the screen on and keeps it on while the story plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGlide = Glide.with(this);
        strCterName = getString(R.string.cter_name);
        nVoiceIndex = UPreferences.getInt(this, getString(R.string.pref_quarter_cter));
        mEnddingImageList = Util.getEnddingImage(this);
        mBookMarkList = Util.getBookMarkData(this);

        // Leaves strSaveChapter at the last bookmark, in list order, already marked as reached;
        // readChapter shows its toast only for newly reached bookmarks numbered above it.
        for (int i = 0; i < mBookMarkList.size(); i++) {
            if (UPreferences.getBoolean(this, getString(R.string.pref_book_mark) + mBookMarkList.get(i).strNo, false)) {
                strSaveChapter = mBookMarkList.get(i).strNo;
            }
        }

        // Two players: mBgmPlayer plays music in a loop and mSoundPlayer plays one-shot voice or
        // effect clips.
        mBgmPlayer = new UMediaPlayer(this);
        mBgmPlayer.setOnUMediaPlayerListener(this);

        mSoundPlayer = new UMediaPlayer(this);
        mSoundPlayer.setOnUMediaPlayerListener(this);

        setContentView(R.layout.activity_viewer);
        nAutoIndex = UPreferences.getInt(this, getString(R.string.pref_auto));

        mUDialog = new UDialog(this, true);
        mUDialog.setUDialogClickListener(this);

        initAnimation();
        // Views must be bound here before the visibility calls below and setAutoDisplay use them.
        initLayout();

        // The controls stay hidden until readChapter shows the first page.
        iv_auto.setVisibility(View.GONE);
        iv_option.setVisibility(View.GONE);
        lay_choice.setVisibility(View.GONE);
        lay_msg.setVisibility(View.GONE);
        iv_bg.setVisibility(View.INVISIBLE);

        setAutoDisplay();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String strVal = bundle.getString(getString(R.string.extra_chapterid));

            // A positive chapter id in the extras opens that chapter directly; otherwise the
            // load-play flag chooses between resuming the saved chapter and a fresh start.
            if (UUtil.getInteger(strVal) > 0) {
                strChapterID = strVal;
            } else {
                isloadPlay = bundle.getBoolean(getString(R.string.extra_load_play), false);

                if (isloadPlay) {
                    strChapterID = UPreferences.getString(this, getString(R.string.pref_book_chapter));
                } else {
                    // A fresh start clears any pending branch chapter and saves chapter "0", so
                    // startBookdown does not restore an old page index. It also resets the voice
                    // choice and begins at chapter "1".
                    UPreferences.setString(this, getString(R.string.pref_quarter), "");
                    UPreferences.setString(this, getString(R.string.pref_book_chapter), "0");
                    nVoiceIndex = 0;
                    UPreferences.setInt(this, getString(R.string.pref_quarter_cter), nVoiceIndex);
                    strChapterID = "1";
                }
            }

            appStart();
        } else {
            // Without extras there is nothing to load.
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Pauses audio and saves the position. Pending auto ticks are dropped here and picked up
        // again by autoPlay(0) in onResume.
        if (mSoundPlayer != null) {
            mSoundPlayer.pause();
        }

        if (mBgmPlayer != null) {
            mBgmPlayer.pause();
        }

        saveData();
        m_autoPlay.removeCallbacks(callNextPlay);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Schedules a tick only when nAutoCount is above 0, that is, when an auto count was
        // already running for the current line.
        autoPlay(0);
        // The option screen may have changed these preferences, so they are read again on every
        // resume.
        isBgm = UPreferences.getBoolean(this, getString(R.string.pref_option_bgm), true);
        isNickName = UPreferences.getBoolean(this, getString(R.string.pref_option_nickname), true);
        strNickName = UPreferences.getString(this, getString(R.string.pref_user_nickname));

        if (mSoundPlayer != null) {
            mSoundPlayer.restart();
        }

        if (isBgm && mBgmPlayer != null) {
            // Player states 1 and 3 go through play(); any other state goes through restart().
            if (mBgmPlayer.getPlayState() != 3 && mBgmPlayer.getPlayState() != 1) {
                mBgmPlayer.restart();
            } else {
                mBgmPlayer.play();
            }
        }

        super.onResume();
    }

    private void setAutoDisplay() {
        // Index 0 and 1 are the two auto speeds and -1 is off; onClick cycles through them.
        if (nAutoIndex == 0) {
            iv_auto.setImageResource(R.drawable.auto_2);
        } else if (nAutoIndex == 1) {
            iv_auto.setImageResource(R.drawable.auto_1);
        } else {
            iv_auto.setImageResource(R.drawable.auto_off);
        }
    }

    /**
     * Schedules one callNextPlay tick when auto-play is on and nAutoCount is above nCountLimit.
     * The delay depends on line length and speed: 600 or 800 ms under 4 characters, 200 or 300 ms
     * under 10, otherwise AUTO_TIME. For example, a 2-character line at speed 0 needs three 600 ms
     * ticks before callNextPlay advances, about 1.8 s, and a 30-character line needs 31 ticks of
     * 100 ms.
     */
    private void autoPlay(int nCountLimit) {
        if (nAutoIndex > -1) {
            if (nAutoCount > nCountLimit) {
                if (strScript.length() < 4) {
                    if (nAutoIndex == 0) {
                        m_autoPlay.postDelayed(callNextPlay, 600);
                    } else if (nAutoIndex == 1) {
                        m_autoPlay.postDelayed(callNextPlay, 800);
                    }
                } else if (strScript.length() < 10) {
                    if (nAutoIndex == 0) {
                        m_autoPlay.postDelayed(callNextPlay, 200);
                    } else if (nAutoIndex == 1) {
                        m_autoPlay.postDelayed(callNextPlay, 300);
                    }
                } else {
                    if (nAutoIndex > -1) {
                        m_autoPlay.postDelayed(callNextPlay, AUTO_TIME[nAutoIndex]);
                    }
                }
            }
        }
    }

    /**
     * Stores page and chapter so a later load-play resumes there. Gacha episodes are never stored,
     * so the earlier position stays in place.
     */
    private void saveData() {
        if (!isGachaEpisode) {
            UPreferences.setInt(this, getString(R.string.pref_book_page), nCurPageIndex);
            UPreferences.setString(this, getString(R.string.pref_book_chapter), strChapterID);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both handler loops so no tick runs after the activity is torn down.
        m_autoText.removeCallbacks(callNextText);
        m_autoPlay.removeCallbacks(callNextPlay);

        if (mSoundPlayer != null) {
            mSoundPlayer.stop();
            mSoundPlayer.destory();
            mSoundPlayer = null;
        }

        if (mBgmPlayer != null) {
            mBgmPlayer.stop();
            mBgmPlayer.destory();
            mBgmPlayer = null;
        }

        if (touchAnimation != null && touchAnimation.isRunning()) {
            touchAnimation.stop();
        }

        touchAnimation = null;

        if (downTask != null) {
            downTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Picks the story up again after the SMS, phone and payment screens. Request codes match their
     * callers: 100 from the SMS-send dialog, 200 from the SMS-reply dialog, 300 from the
     * SMS-receive dialog, 400 from a type-7 choice's call, 500 from a type-8 event's call and
     * 10002 from the payment screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                iv_touch.setVisibility(View.VISIBLE);

                // A zero select count gets a random one, getRand(10) plus 3, so the type-5 reply
                // loop in nextScript has a count to reach.
                if (mEventData.nSelectCount == 0) {
                    mEventData.nSelectCount = UUtil.getRand(10) + 3;
                }

                // Replies of choice 0 start at a random index; with no replies the story simply
                // moves to the next page.
                nReplyTotal = mEventData.mChoiceDataList.get(0).mReplyDataList.size();
                if (nReplyTotal > 0) {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    setDisplay();
                } else {
                    loadNextPage();
                }
            } else {
                loadNextPage();
            }
        } else if (requestCode == 200) {
            // After the reply screen the story moves on, whatever the result.
            loadNextPage();
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                iv_touch.setVisibility(View.VISIBLE);
                nReplyTotal = mEventData.mChoiceDataList.get(0).mReplyDataList.size();
                nReplyCount = 0;
                setDisplay();
            } else {
                loadNextPage();
            }
        } else if (requestCode == 400) {
            // The type-7 call is over; setDisplay shows the replies of the chosen choice, which
            // onChoiceClick already set up.
            setDisplay();
        } else if (requestCode == 500) {
            // OK picks choice 0 and cancel picks choice 1; any other result keeps the index 0 that
            // setEventChoice set.
            if (resultCode == RESULT_OK) {
                nChoiceIndex = 0;
            } else if (resultCode == RESULT_CANCELED) {
                nChoiceIndex = 1;
            }

            iv_touch.setVisibility(View.VISIBLE);
            nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();
            nReplyCount = 0;
            setDisplay();
        } else if (requestCode == 10002) {
            // After payment the same gated chapter is requested again; cancelling closes the
            // viewer.
            if (resultCode == RESULT_OK) {
                loadChapterData(strChapterID);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    private void appStart() {
        loadChapterData(strChapterID);
    }

    /**
     * Jumps straight to the next chapter id of the loaded chapter. initLayout hides the button
     * outside cheat mode.
     */
    public void onNextClicked(View v) {
        if (!TextUtils.isEmpty(mBookData.strNextChapterID)) {
            loadChapterData(mBookData.strNextChapterID);
        }
    }

    /**
     * Runs when the last page is reached. It moves on only for an ordinary chapter with a next id.
     * A gacha episode, or a chapter marked as an ending or lacking a next id, ends in a dialog
     * whose buttons close the viewer.
     */
    private void endChapter() {
        if (!TextUtils.isEmpty(mBookData.strNextChapterID) && !isEndding && !isGachaEpisode) {
            nextChapter();
        } else if (isGachaEpisode) {
            showUDialog(DIALOG_GACHA_EPISODE);
        } else {
            showUDialog(DIALOG_ENDDING);
        }
    }

    private void initAnimation() {
        ani_fade_in = AnimationUtils.loadAnimation(this, R.anim.ani_fade_in);
        ani_fade_out = AnimationUtils.loadAnimation(this, R.anim.ani_fade_out);

        ani_left_in = AnimationUtils.loadAnimation(this, R.anim.ani_left_in);
        ani_left_out = AnimationUtils.loadAnimation(this, R.anim.ani_left_out);

        // The title slides in and out with an overshoot curve.
        ani_left_in.setInterpolator(AnimationUtils.loadInterpolator(this, 
                android.R.anim.anticipate_overshoot_interpolator));

        ani_left_out.setInterpolator(AnimationUtils.loadInterpolator(this, 
                android.R.anim.anticipate_overshoot_interpolator));

        // The fade-out runs for 150 ms, whatever duration the resource sets.
        ani_fade_out.setDuration(150);

        // All four animations share this activity as listener, so onAnimationEnd tells them apart
        // by identity.
        ani_fade_in.setAnimationListener(this);
        ani_fade_out.setAnimationListener(this);
        ani_left_in.setAnimationListener(this);
        ani_left_out.setAnimationListener(this);
    }

    private void initLayout() {
        // The next-chapter button is shown only in cheat mode.
        if (!MyApplication.getInstance().isCheatMode) {
            findViewById(R.id.iv_next).setVisibility(View.GONE);
        }

        lay_viewer = (RelativeLayout) findViewById(R.id.lay_viewer);
        lay_viewer.setOnClickListener(this);

        iv_touch = (ImageView) findViewById(R.id.iv_touch);
        // The touch indicator's background is cast to an AnimationDrawable; a null background
        // leaves touchAnimation null, and every use checks for that.
        touchAnimation = (AnimationDrawable) iv_touch.getBackground();
        if (touchAnimation != null) {
            touchAnimation.start();
        }

        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        lay_bg = (LinearLayout) findViewById(R.id.lay_bg);
        lay_cter = (LinearLayout) findViewById(R.id.lay_cter);
        lay_eff = (LinearLayout) findViewById(R.id.lay_eff);
        lay_extra = (LinearLayout) findViewById(R.id.lay_extra);
        iv_cter = (ImageView) findViewById(R.id.iv_cter);
        iv_cter_left = (ImageView) findViewById(R.id.iv_cter_left);
        iv_cter_right = (ImageView) findViewById(R.id.iv_cter_right);
        iv_extra = (ImageView) findViewById(R.id.iv_extra);
        iv_extra_left = (ImageView) findViewById(R.id.iv_extra_left);
        iv_extra_right = (ImageView) findViewById(R.id.iv_extra_right);
        iv_eff = (ImageView) findViewById(R.id.iv_eff);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_msg = (TextView) findViewById(R.id.tv_msg);

        tv_name.setTextColor(getResources().getColor(R.color.name_color));
        tv_msg.setTextColor(getResources().getColor(R.color.msg_color));

        iv_option = (ImageView) findViewById(R.id.iv_option);
        iv_auto = (ImageView) findViewById(R.id.iv_auto);
        iv_option.setOnClickListener(this);
        iv_auto.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);

        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        pb_play_loading = (ProgressBar) findViewById(R.id.pb_play_loading);
        // pb_play_loading is the chapter progress bar that setDisplay moves forward page by page.
        pb_play_loading.setProgress(0);

        lay_name = (RelativeLayout) findViewById(R.id.lay_name);
        lay_choice = (RelativeLayout) findViewById(R.id.lay_choice);
        lay_choice_vertical = (LinearLayout) findViewById(R.id.lay_choice_vertical);
        lay_choice_horizontal = (LinearLayout) findViewById(R.id.lay_choice_horizontal);
        bt_choice_vertical[0] = (Button) findViewById(R.id.bt_choice_vertical_0);
        bt_choice_vertical[1] = (Button) findViewById(R.id.bt_choice_vertical_1);
        bt_choice_vertical[2] = (Button) findViewById(R.id.bt_choice_vertical_2);
        bt_choice_vertical[3] = (Button) findViewById(R.id.bt_choice_vertical_3);
        bt_choice_vertical[4] = (Button) findViewById(R.id.bt_choice_vertical_4);

        bt_choice_horizontal[0] = (Button) findViewById(R.id.bt_choice_horizontal_0);
        bt_choice_horizontal[1] = (Button) findViewById(R.id.bt_choice_horizontal_1);

        lay_msg = (RelativeLayout) findViewById(R.id.lay_msg);
    }

    /**
     * Handles a page's event once that page's text has been read. Type 4 plays choice 0's replies
     * in choice mode; types 5 and 6 open the SMS dialogs, and 6 also vibrates for one second. Type
     * 8 opens the phone screen with choice 0's sound, and every other type shows choice buttons
     * for onChoiceClicked.
     */
    private void setEventChoice() {
        // Hiding the touch indicator keeps viewerClick from calling nextScript while the event
        // waits.
        iv_touch.setVisibility(View.GONE);

        mEventData = mCurrentPage.mEventData;
        // Nothing is shown without an event; nextScript calls this method only for pages whose
        // event has choices.
        if (mEventData == null) {
            return;
        }

        ArrayList<ChoiceData> mChoiceDataList = mEventData.mChoiceDataList;

        if (mEventData.nType == 4) {
            nReplyCount = 0;
            nChoiceIndex = 0;
            nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();
            nPageMode = PAGE_CHOICE;
            setDisplay();
        } else if (mEventData.nType == 5) {
            nChoiceIndex = 0;
            showUDialog(DIALOG_SMS_SEND);
        } else if (mEventData.nType == 6) {
            nChoiceIndex = 0;
            showUDialog(DIALOG_SMS_RECEIVE);
            playVibrator(1000);
        } else if (mEventData.nType == 8) {
            nChoiceIndex = 0;
            nPageMode = PAGE_CHOICE;
            strTelSoundUrl = mEventData.mChoiceDataList.get(nChoiceIndex).strSound;
            startTelActivity(500);
        } else {
            lay_msg.setVisibility(View.GONE);

            lay_choice.setVisibility(View.VISIBLE);

            lay_choice_vertical.setVisibility(View.GONE);
            lay_choice_horizontal.setVisibility(View.GONE);

            // Three or more choices use the five-button vertical column, and one or two use the
            // horizontal row. For example, 3 choices show vertical buttons 0 to 2 and hide 3 and
            // 4.
            if (mChoiceDataList.size() > 2) {
                lay_choice_vertical.setVisibility(View.VISIBLE);

                for (int i = 0; i < bt_choice_vertical.length; i++) {
                    if (i < mChoiceDataList.size()) {
                        bt_choice_vertical[i].setVisibility(View.VISIBLE);
                        bt_choice_vertical[i].setText(mChoiceDataList.get(i).strScript);
                    } else {
                        bt_choice_vertical[i].setVisibility(View.GONE);
                    }
                }
            } else {
                lay_choice_horizontal.setVisibility(View.VISIBLE);

                for (int i = 0; i < bt_choice_horizontal.length; i++) {
                    if (i < mChoiceDataList.size()) {
                        bt_choice_horizontal[i].setVisibility(View.VISIBLE);
                        bt_choice_horizontal[i].setText(mChoiceDataList.get(i).strScript);
                    } else {
                        bt_choice_horizontal[i].setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Fills the shared UDialog for the given type and records the type for onClick(UDialog, int).
     * Every dialog ends up non-cancelable because of the setCancel(false) after the switch.
     */
    private void showUDialog(int nDialogType) {
        this.nDialogType = nDialogType;

        switch (this.nDialogType) {
            case DIALOG_TIMEOUT:
                mUDialog.setText(getString(R.string.dialog_timeout));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            case DIALOG_DISCONNECT:
                mUDialog.setText(getString(R.string.dialog_disconnect));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            case DIALOG_DATA_ERROR:
                mUDialog.setText(getString(R.string.dialog_data_load_error));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            case DIALOG_ENDDING:
                mUDialog.setText(getString(R.string.dialog_endding_normal));
                // The bookmark button is offered only when bookmark data exists; onClick returns
                // the choice to the caller through setResult.
                if (mBookMarkList.size() > 0) {
                    mUDialog.setButton(getString(R.string.dialog_btn_out), getString(R.string.dialog_btn_bookmark));
                } else {
                    mUDialog.setButton(getString(R.string.dialog_btn_out));
                }
                break;
            case DIALOG_GACHA_EPISODE:
                mUDialog.setText(getString(R.string.dialog_gacha_episode));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
            case DIALOG_SMS_SEND:
                mUDialog.setText(getString(R.string.dialog_sms_send, strCterName));
                mUDialog.setButton(getString(R.string.dialog_btn_sms_tiresome), getString(R.string.dialog_btn_sms_send));
                break;
            case DIALOG_SMS_SEND_REPLY:
            // Both types use the receive text with a single OK button; onClick opens the SMS
            // screen with request 200 or 300, depending on which type was shown.
            case DIALOG_SMS_RECEIVE:
                mUDialog.setText(getString(R.string.dialog_sms_receive, strCterName));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                break;
        }

        mUDialog.setCancel(false);
        mUDialog.setTitle(getString(R.string.dialog_noti));
        mUDialog.showDialog();
    }

    private void showToast(String strMsg) {
        // Cancels the previous toast so quick repeats replace each other instead of queuing.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Util.showCustomToast(this, strMsg, Toast.LENGTH_SHORT);

        if (mToast != null) {
            mToast.show();
        }
    }

    /**
     * Starts a chapter load: it applies any pending branch chapter, checks the payment gate, then
     * requests the chapter from the server.
     */
    private void loadChapterData(String strVal) {
        // A type 10 or 11 choice stores its heart point here. When present, it replaces the
        // requested chapter id once and is cleared, so the following load uses the normal id
        // again.
        String product_quarter = UPreferences.getString(this, getString(R.string.pref_quarter));

        if (TextUtils.isEmpty(product_quarter)) {
            strChapterID = strVal;
        } else {
            strChapterID = product_quarter;
            UPreferences.setString(this, getString(R.string.pref_quarter), "");
        }

        boolean isGacha = false;
        boolean isPayment = UPreferences.getBoolean(this, getString(R.string.pref_full_version_payment), false);

        // Unpaid users are sent to payment for chapters from 15 up to, but not including, the
        // gacha episode number, and only when that number is positive. For example, with a gacha
        // number of 20, chapter 17 opens payment while chapter 20 loads normally.
        if (!isPayment && UUtil.getInteger(strChapterID) >= UUtil.getInteger("15") 
                && UUtil.getInteger(strChapterID) < UUtil.getInteger(Util.getGachaEpisodeNo(this))
                && UUtil.getInteger(Util.getGachaEpisodeNo(this)) > 0) {
            isGacha = true;
        }

        if (isGacha) {
            startActivityForResult(new Intent(this, PaymentActivity.class), 10002);
        } else {
            UDefine.SAVE_BGM = ""; 
            UDefine.SAVE_BG = ""; 
            UDefine.SAVE_CTER = ""; 
            UDefine.SAVE_REPLY_CTER = ""; 
            UDefine.SAVE_EFFECT = ""; 
            UDefine.SAVE_REPLY_EFFECT = ""; 

            nCurChapterCount++;
            sendChapter();
        }
    }

    /**
     * Called with the nid and episode from the chapter response. It fills mBookData, picks the
     * starting page and builds the list of files that must be downloaded before readChapter runs.
     * When setData fails, the chapter's cached JSON file is deleted and the viewer closes.
     */
    public void startBookdown(String strNid, String strEpisode) {
        UDefine.SAVE_REPLY_CTER = ""; 
        UDefine.SAVE_REPLY_EXTRA = ""; 
        UDefine.SAVE_REPLY_EFFECT = ""; 
        UDefine.SAVE_REPLY_CTER_POS = 0; 
        UDefine.SAVE_REPLY_EXTRA_POS = 0; 

        UDefine.SAVE_CTER = ""; 
        UDefine.SAVE_EXTRA = ""; 
        UDefine.SAVE_EFFECT = ""; 
        UDefine.SAVE_CTER_POS = 0; 
        UDefine.SAVE_EXTRA_POS = 0; 

        boolean isResult = mBookData.setData(this, strNid, strEpisode);

        if (isResult) {
            String strBookChapter = UPreferences.getString(this, getString(R.string.pref_book_chapter));

            // The saved page is restored only when the saved chapter is this one; any other
            // chapter starts at page 0.
            if (UUtil.getInteger(strChapterID) == UUtil.getInteger(strBookChapter)) {
                nCurPageIndex = UPreferences.getInt(this, getString(R.string.pref_book_page));
            } else {
                nCurPageIndex = 0;
            }
            // Outside load-play and cheat mode, a chapter whose saved page is its last page
            // restarts at page 0. For example, a 30-page chapter saved at page 29 opens at 0.
            if (!TextUtils.isEmpty(strBookChapter) && !isloadPlay) {
                if (UUtil.getInteger(mBookData.strChapterID) == UUtil.getInteger(strBookChapter)) {
                    if (mBookData.mPageDataList.size()-1 == UPreferences.getInt(this, getString(R.string.pref_book_page))) {
                        if (!MyApplication.getInstance().isCheatMode)
                            nCurPageIndex = 0;
                    }
                }
            }
            // Page 0 triggers the title animation in readChapter; the load-play flag applies only
            // to this first load.
            isStoryStart = nCurPageIndex == 0;
            isloadPlay = false;

            // htUrllist gathers each distinct asset name of the chapter, since its keys remove
            // duplicates; htDownlist then receives the full URLs still to fetch.
            Hashtable<String, String> htUrllist = new Hashtable<String, String>();
            Hashtable<String, String> htDownlist = new Hashtable<String, String>();
            Enumeration<String> enuKey;
            String strDownURL = mBookData.strDownUrl;
            String strSharedURL = mBookData.strSharedUrl;

            for (String strSound : mBookData.arrSoundList) {
                setDownList(htUrllist, strSound);
            }

            // Collects page assets and, for pages with events, each choice's sound and each
            // reply's assets.
            for (PageData mPageData : mBookData.mPageDataList) {
                setDownList(htUrllist, mPageData.strBg);
                setDownList(htUrllist, mPageData.strBgm);
                setDownList(htUrllist, mPageData.strCter);
                setDownList(htUrllist, mPageData.strExtra);
                setDownList(htUrllist, mPageData.strEff);
                setDownList(htUrllist, mPageData.strSound);

                EventData mEventData = mPageData.mEventData;
                if (mEventData != null) {
                    for (ChoiceData mChoiceData : mEventData.mChoiceDataList) {
                        setDownList(htUrllist, mChoiceData.strSound);
                        for (PageData mReplyData : mChoiceData.mReplyDataList) {
                            setDownList(htUrllist, mReplyData.strBg);
                            setDownList(htUrllist, mReplyData.strBgm);
                            setDownList(htUrllist, mReplyData.strCter);
                            setDownList(htUrllist, mReplyData.strExtra);
                            setDownList(htUrllist, mReplyData.strEff);
                            setDownList(htUrllist, mReplyData.strSound);
                        }
                    }
                }
            }

            enuKey = htUrllist.keys();
            // Walks the keys by count, taking one nextElement per entry, and skips empty names.
            for (int i = 0; i < htUrllist.size(); i++) {
                String strUrl = enuKey.nextElement();
                if (!TextUtils.isEmpty(strUrl)) {
                    Util.setDownList(this, htDownlist, strDownURL, strSharedURL, strUrl);
                }
            }

            enuKey = htDownlist.keys();
            ArrayList<DownLoadData> mResDownLoadArr = new ArrayList<DownLoadData>();

            DownLoadData data;

            try {
                for (int i = 0; i < htDownlist.size(); i++)  {
                    data = new DownLoadData();

                    String strResUrl = enuKey.nextElement();
                    // The saved file name is the part of the URL after the last slash, so
                    // a/b/c.png gives c.png. Shared files go to the shared folder and the rest to
                    // the resource folder.
                    data.strSaveFileName = strResUrl.substring(strResUrl.lastIndexOf("/")+1, strResUrl.length());

                    if (UDefine.isSharedFile(data.strSaveFileName)) {
                        data.strSavePath = UDefine.SHARED_PATH(this);
                    } else {
                        data.strSavePath = UDefine.RES_PATH(this);
                    }

                    data.strUrl = strResUrl;

                    File file = new File(data.strSavePath, data.strSaveFileName);
                    // Files already on disk are left out of the download list.
                    if (!file.exists()) {
                        mResDownLoadArr.add(data);
                    }
                }
            } catch (Exception e) {}

            // The progress maximum is the number of URLs listed. Any listed URL starts the task
            // with the missing files, and with no URLs the chapter opens at once.
            int nSize = htDownlist.size();

            if (nSize > 0) {
                mUDialog.setTitle(getString(R.string.dialog_progress_title));
                mUDialog.setProgress(getString(R.string.dialog_progress_text), getString(R.string.dialog_progress_help), 0, nSize);
                mUDialog.setButton((byte) 3);
                mUDialog.setCancelable(false);
                mUDialog.showDialog();

                downTask = new DownloadTask(this, 0, mResDownLoadArr, false);
                downTask.setOnDownloadTaskListener(this);
                downTask.execute();
            } else {
                readChapter();
            }
        } else {
            // The cached JSON for this chapter is removed so the next attempt does not reuse it.
            UFile.deleteFile(new File(UDefine.BASE_PATH(this), UDefine.FILE_JSON(strChapterID)));
            finish();
        }
    }

    /**
     * Stops the music, clears the stage, shows the spinner and posts the chapter request; the
     * answer arrives in onHttpResult with type API_CHAPTER.
     */
    private void sendChapter() {
        if (mBgmPlayer != null) {
            mBgmPlayer.stop();
        }

        iv_auto.setVisibility(View.GONE);
        iv_option.setVisibility(View.GONE);
        lay_choice.setVisibility(View.GONE);
        lay_msg.setVisibility(View.GONE);
        iv_bg.setVisibility(View.INVISIBLE);
        lay_cter.setVisibility(View.INVISIBLE);
        lay_extra.setVisibility(View.INVISIBLE);

        pb_loading.setVisibility(View.VISIBLE);
        HttpMultiTask mHttp = new HttpMultiTask(this, HttpProtocol.API_CHAPTER);
        mHttp.setOnHttpTaskResultListener(this);
        mHttp.execute(getString(R.string.url_episode),
                new HttpProtocol().getChapter(this, strChapterID));
    }

    /**
     * Opens the loaded chapter. It first marks any bookmark for this chapter, then either plays
     * the title animation, whose end calls back here with isStoryStart cleared, or shows the page
     * at nCurPageIndex.
     */
    private void readChapter() {
        for (BookMarkData mData : mBookMarkList) {
            String strNo = mData.strNo;

            if (strNo.equals(strChapterID)) {
                if (!UPreferences.getBoolean(this, getString(R.string.pref_book_mark)+strNo)) {
                    UPreferences.setBoolean(this, getString(R.string.pref_book_mark)+strNo, true);
                    // The toast appears only for a bookmark beyond the furthest one reached when
                    // the viewer opened.
                    if (UUtil.getInteger(strSaveChapter) < UUtil.getInteger(strNo)) {
                        showToast(getString(R.string.toast_book_mark_point));
                    }
                }
            }
        }

        // The title slides in, holds for one second and slides out through onAnimationEnd, whose
        // final step calls readChapter again.
        if (isStoryStart) {
            lay_msg.setVisibility(View.GONE);
            iv_touch.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
            iv_option.setVisibility(View.GONE);
            iv_bg.setVisibility(View.GONE);
            iv_auto.setVisibility(View.GONE);
            iv_cter.setVisibility(View.GONE);
            tv_title.setText(mBookData.strTitle);
            tv_title.startAnimation(ani_left_in);
            isStoryStart = false;
        } else {
            tv_title.setVisibility(View.GONE);
            iv_option.setVisibility(View.VISIBLE);
            iv_auto.setVisibility(View.VISIBLE);

            if (nCurChapterCount == 0) {
                nCurChapterCount = 1;
            }

            if (MyApplication.getInstance().isCheatMode) {
                nCurPageIndex = 0;
            }

            // Clamps a saved index that is past the end; for example, 12 in a 10-page chapter
            // becomes 9.
            if (mBookData.mPageDataList.size() > 0) {
                if (mBookData.mPageDataList.size() <= nCurPageIndex) {
                    nCurPageIndex = mBookData.mPageDataList.size()-1;
                }

                mCurrentPage = mBookData.mPageDataList.get(nCurPageIndex);
            } else {
                nCurPageIndex = mBookData.mPageDataList.size();
            }

            nPageMode = PAGE_TALK;

            boolean isLastMsg = false;

            // Landing on the last page ends the chapter at once. EPISODE_END_INDEX is stored so a
            // later call skips this check until setDisplay resets the index to 0.
            if (nNPCMsgIndex < EPISODE_END_INDEX) {
                if (nCurPageIndex+1 >= mBookData.mPageDataList.size()) {
                    isLastMsg = true;
                }
            }

            if (isLastMsg) {
                nNPCMsgIndex = EPISODE_END_INDEX;
                endChapter();
            } else {
                setDisplay();
            }

            // Read logs and the highest read chapter are recorded only for non-gacha episodes.
            if (!isGachaEpisode) {
                sendLog();
            }
        }
    }

    /**
     * Shows one page or reply. It resets the text and auto counters, picks the data by nPageMode,
     * updates progress and auto-play, plays any music, loads the four image layers and prepares
     * the name and the hidden text. When the background fades in, the characters and text wait for
     * onAnimationEnd to call displayNPC; otherwise displayNPC runs at the end of this method.
     */
    private void setDisplay() {
        nAutoCount = 0;
        nNPCMsgIndex = 0;
        iv_touch.setVisibility(View.GONE);

        PageData mData;

        if (nPageMode == PAGE_TALK) {
            mData = mBookData.mPageDataList.get(nCurPageIndex);
            mCurrentPage = mData;
        } else {
            // A choice with no replies returns to talk mode and shows the following page instead.
            if (mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size() == 0) {
                nPageMode = PAGE_TALK;
                nCurPageIndex++;
                mData = mBookData.mPageDataList.get(nCurPageIndex);
                mCurrentPage = mData;
            } else {
                mData = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.get(nReplyCount);
                mCurrentReply = mData;
            }
        }

        // Progress runs from 0 to the last page index; for example, page 4 of a 10-page chapter
        // shows 4 of 9.
        pb_play_loading.setMax(mBookData.mPageDataList.size()-1);
        pb_play_loading.setProgress(nCurPageIndex);

        if (nAutoIndex > -1) {
           strScript = mData.strScript;
           autoPlay(-1);
        }

        // Music changes only when the data names a track, so other pages keep the current one.
        // Files are stored under the hash of their name, so the path is the folder plus
        // Util.getHashCode.
        if (!TextUtils.isEmpty(mData.strBgm)) {
            if (mBgmPlayer != null) {
                if (UPreferences.getBoolean(this, getString(R.string.pref_option_bgm), true)) {
                    if (UDefine.isSharedFile(mData.strBgm)) {
                        mBgmPlayer.play(UDefine.SHARED_PATH(this) + Util.getHashCode(mData.strBgm), true);
                    } else {
                        mBgmPlayer.play(UDefine.RES_PATH(this) + Util.getHashCode(mData.strBgm), true);
                    }
                }
            }
        }

        // A name without a dot counts as no image: the layer hides and its tag is cleared, so the
        // next image loads fresh.
        if (mData.strBg.indexOf(".") > -1) {
            if (UDefine.isSharedFile(mData.strBg)) {
                setImageData(lay_bg, iv_bg, UDefine.SHARED_PATH(this), mData.strBg);
            } else {
                setImageData(lay_bg, iv_bg, UDefine.RES_PATH(this), mData.strBg);
            }

            // The background fades in only when it changes to a non-empty name; a background
            // repeated on the next page appears without animation.
            if (strBufBg.equals(mData.strBg)) {
                mData.isBgFadeIn = false;
            } else {
                mData.isBgFadeIn = !TextUtils.isEmpty(mData.strBg);
            }
        } else {
            iv_bg.setVisibility(View.INVISIBLE);
            lay_bg.setTag("");
        }

        strBufBg = mData.strBg;

        if (mData.isBgFadeIn) {
            iv_bg.startAnimation(ani_fade_in);
        }

        if (mData.strCter.indexOf(".") > -1) {
            if (UDefine.isSharedFile(mData.strCter)) {
                setImageData(lay_cter, iv_cter, UDefine.SHARED_PATH(this), mData.strCter);
            } else {
                setImageData(lay_cter, iv_cter, UDefine.RES_PATH(this), mData.strCter);
            }
        } else {
            iv_cter.setVisibility(View.INVISIBLE);
            lay_cter.setTag("");
        }

        if (mData.strExtra.indexOf(".") > -1) {
            if (UDefine.isSharedFile(mData.strExtra)) {
                setImageData(lay_extra, iv_extra, UDefine.SHARED_PATH(this), mData.strExtra);
            } else {
                setImageData(lay_extra, iv_extra, UDefine.RES_PATH(this), mData.strExtra);
            }
        } else {
            iv_extra.setVisibility(View.INVISIBLE);
            lay_extra.setTag("");
        }

        if (mData.strEff.indexOf(".") > -1) {
            if (UDefine.isSharedFile(mData.strEff)) {
                setImageData(lay_eff, iv_eff, UDefine.SHARED_PATH(this), mData.strEff);
            } else {
                setImageData(lay_eff, iv_eff, UDefine.RES_PATH(this), mData.strEff);
            }
        } else {
            iv_eff.setVisibility(View.INVISIBLE);
            lay_eff.setTag("");
        }

        String cter = "";
        String extra = "";
        String eff = "";
        int nCterPos = -1;
        int nExtraPos = -1;

        // Names and positions come from the page or the reply, matching nPageMode, and drive the
        // layer visibility below.
        if (nPageMode == PAGE_TALK) {
            cter = mCurrentPage.strCter;
            extra = mCurrentPage.strExtra;
            eff = mCurrentPage.strEff;
            nCterPos = mCurrentPage.nCterPos;
            nExtraPos = mCurrentPage.nExtraPos;
        } else if (nPageMode == PAGE_CHOICE) {
            cter = mCurrentReply.strCter;
            extra = mCurrentReply.strExtra;
            eff = mCurrentReply.strEff;
            nCterPos = mCurrentReply.nCterPos;
            nExtraPos = mCurrentReply.nExtraPos;
        }

        // During a background fade all foreground layers stay hidden; displayNPC shows them when
        // the fade ends.
        if (mData.isBgFadeIn) {
            lay_cter.setVisibility(View.INVISIBLE);
            lay_extra.setVisibility(View.INVISIBLE);
            iv_eff.setVisibility(View.INVISIBLE);
        } else {
            if (cter.indexOf(".") < 0) {
                lay_cter.setVisibility(View.INVISIBLE);
            }

            if (extra.indexOf(".") < 0) {
                lay_extra.setVisibility(View.INVISIBLE);
            }

            if (eff.indexOf(".") < 0) {
                iv_eff.setVisibility(View.INVISIBLE);
            }
        }

        // The side views act as spacers: INVISIBLE keeps their space while GONE drops it. Position
        // 1 reserves the right side, position 2 the left, and any other value uses neither.
        iv_cter_left.setVisibility(View.GONE);
        iv_cter_right.setVisibility(View.GONE);

        if (nCterPos == 1) {
            iv_cter_right.setVisibility(View.INVISIBLE);
        } else if (nCterPos == 2) {
            iv_cter_left.setVisibility(View.INVISIBLE);
        }

        iv_extra_left.setVisibility(View.GONE);
        iv_extra_right.setVisibility(View.GONE);

        if (nExtraPos == 1) {
            iv_extra_right.setVisibility(View.INVISIBLE);
        } else if (nExtraPos == 2) {
            iv_extra_left.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(mData.strName)) {
            tv_name.setVisibility(View.GONE);
        } else {
            tv_name.setVisibility(View.VISIBLE);

            String strName = mData.strName;

            // The name path reads the nickname option fresh, while the script path uses the values
            // loaded in onResume. The resource names act as regular expressions, and
            // quoteReplacement keeps a nickname containing $ or a backslash literal.
            if (!TextUtils.isEmpty(getString(R.string.girl_name))) {
                boolean isNickNameOn = UPreferences.getBoolean(this, getString(R.string.pref_option_nickname), true);
                String strUserNickname = UPreferences.getString(this, getString(R.string.pref_user_nickname));

                if (isNickNameOn) {
                    if (!TextUtils.isEmpty(strUserNickname)) {
                        strName = mData.strName.replaceAll(getString(R.string.girl_name), Matcher.quoteReplacement(strUserNickname))
                                               .replaceAll(getString(R.string.girl_name1), Matcher.quoteReplacement(strUserNickname))
                                               .replaceAll(getString(R.string.girl_name2), Matcher.quoteReplacement(strUserNickname));
                        // A name equal to exactly this literal is also replaced by the nickname.
                        if (strName.equals("나")) {
                            strName = strName.replaceAll("나", Matcher.quoteReplacement(strUserNickname));
                        }
                    }
                }
            }

            tv_name.setText(strName);
        }

        if (!TextUtils.isEmpty(mData.strScript)) {
            String strMsg = mData.strScript;

            if (isNickName) {
                if (!TextUtils.isEmpty(strNickName)) {
                    strMsg = strMsg.replaceAll(getString(R.string.girl_name), Matcher.quoteReplacement(strNickName))
                            .replaceAll(getString(R.string.girl_name1), Matcher.quoteReplacement(strNickName))
                            .replaceAll(getString(R.string.girl_name2), Matcher.quoteReplacement(strNickName));
                }
            }

            // The whole line is set but made transparent, so the layout takes its full size at
            // once and nextNPCText reveals characters only by shrinking the transparent span.
            SpannableStringBuilder builder = new SpannableStringBuilder(strMsg);
            builder.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, strMsg.length(), Spannable.SPAN_MARK_MARK);
            tv_msg.setText(builder);
        }

        // The message box stays hidden until displayNPCMsg shows it.
        lay_msg.setVisibility(View.GONE);

        if (!mData.isBgFadeIn) {
            displayNPC();
        }

        // Vibrates for the data's duration when vibration is enabled.
        if (mData.nVib > 0) {
            if (UPreferences.getBoolean(this, getString(R.string.pref_option_vib))) {
                playVibrator(mData.nVib);
            }
        }
    }

    /**
     * Makes visible each foreground layer whose name contains a dot, then starts the message. It
     * runs straight from setDisplay or after the background fade-in.
     */
    private void displayNPC() {
        String cter = "";
        String extra = "";
        String eff = "";

        if (nPageMode == PAGE_TALK) {
            cter = mCurrentPage.strCter;
            extra = mCurrentPage.strExtra;
            eff = mCurrentPage.strEff;
        } else if (nPageMode == PAGE_CHOICE) {
            cter = mCurrentReply.strCter;
            extra = mCurrentReply.strExtra;
            eff = mCurrentReply.strEff;
        }

        if (eff.indexOf(".") > -1) {
            iv_eff.setVisibility(View.VISIBLE);
        }

        if (extra.indexOf(".") > -1) {
            lay_extra.setVisibility(View.VISIBLE);
        }

        if (cter.indexOf(".") > -1) {
            lay_cter.setVisibility(View.VISIBLE);
        }

        displayNPCMsg();
    }

    /**
     * Shows the message box, starts the reveal loop and, when sound is enabled, plays the line's
     * clip once.
     */
    private void displayNPCMsg() {
        lay_msg.setVisibility(View.VISIBLE);
        iv_touch.setVisibility(View.GONE);

        m_autoText.postDelayed(callNextText, TEXT_TIME); // text loop

        String strSound = "";
        String strName = "";

        if (nPageMode == PAGE_TALK) {
            strSound = mCurrentPage.strSound;
            strName = mCurrentPage.strName;
        } else if (nPageMode == PAGE_CHOICE) {
            strSound = mCurrentReply.strSound;
            strName = mCurrentReply.strName;
        }

        // The name box is shown only when the line has a speaker name.
        if (TextUtils.isEmpty(strName)) {
            lay_name.setVisibility(View.GONE);
        } else {
            lay_name.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(strSound)) {
            if (mSoundPlayer != null) {
                // Any clip still playing is stopped before the new one starts.
                mSoundPlayer.stop();

                if (UPreferences.getBoolean(this, getString(R.string.pref_option_sound), true)) {
                    if (UDefine.isSharedFile(strSound)) {
                        mSoundPlayer.play(UDefine.SHARED_PATH(this) + Util.getHashCode(strSound), false);
                    } else {
                        mSoundPlayer.play(UDefine.RES_PATH(this) + Util.getHashCode(strSound), false);
                    }
                }
            }
        }
    }

    Runnable callNextText = new Runnable() {
        public void run() {
            nextNPCText();
        }
    };

    /**
     * Auto-play tick: it counts one step and, once the count passes the line length, taps for the
     * user after a short pause. The pause is 500 ms when the current page has a sound and 50 ms
     * otherwise. Until then it schedules the next tick through autoPlay(-1).
     */
    Runnable callNextPlay = new Runnable() {
        public void run() {
            nAutoCount++;

            if (nAutoCount > strScript.length()) {
                m_autoPlay.removeCallbacks(callNextPlay);

                int nDelay = 50;

                if (!TextUtils.isEmpty(mCurrentPage.strSound)) {
                    nDelay = 500;
                }

                // The tap goes through viewerClick, the same path as a user's tap.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewerClick();
                    }
                }, nDelay);
            } else {
                autoPlay(-1);
            }
        }
    };

    /**
     * One reveal step: it adds TEXT_COUNT to the shown count, rebuilds the line with the nickname
     * substituted and makes the unrevealed tail transparent. With a 5-character line the text is
     * complete on the fifth tick; the loop then stops and the touch indicator appears.
     */
    private void nextNPCText() {
        // Keeps nCurPageIndex inside the page list.
        if (mBookData.mPageDataList.size() - 1 < nCurPageIndex) {
            nCurPageIndex = mBookData.mPageDataList.size() - 1;
        }

        nNPCMsgIndex = nNPCMsgIndex + TEXT_COUNT;

        if (nPageMode == PAGE_TALK) {
            strScript = mCurrentPage.strScript;
        } else if (nPageMode == PAGE_CHOICE) {
            strScript = mCurrentReply.strScript;
        }

        if (isNickName) {
            if (!TextUtils.isEmpty(strNickName)) {
                strScript = strScript.replaceAll(getString(R.string.girl_name), Matcher.quoteReplacement(strNickName));
                strScript = strScript.replaceAll(getString(R.string.girl_name1), Matcher.quoteReplacement(strNickName));
                strScript = strScript.replaceAll(getString(R.string.girl_name2), Matcher.quoteReplacement(strNickName));
            }
        }

        if (strScript.length() > nNPCMsgIndex) {
            SpannableStringBuilder builder = new SpannableStringBuilder(strScript);
            builder.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), nNPCMsgIndex, strScript.length(), Spannable.SPAN_MARK_MARK);
            tv_msg.setText(builder);
            m_autoText.postDelayed(callNextText, TEXT_TIME); // text loop
        } else {
            tv_msg.setText(strScript);
            m_autoText.removeCallbacks(callNextText);
            iv_touch.setVisibility(View.VISIBLE);
        }
    }

    private void playVibrator(int nTime) {
        Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mVibe.vibrate(nTime);
    }

    /**
     * Loads a stored image into a layer. Files are named by Util.getHashCode of the asset name,
     * and the layer's tag holds the name shown, so asking for the same image again returns early.
     * Glide skips both its memory and disk caches, so each change reads the file from disk.
     */
    public void setImageData(final LinearLayout lay, final ImageView mImage, String strPath, final String strUrl) {
        // The first time an event photo appears, it is marked in preferences and announced with a
        // toast.
        for (String strEndding : mEnddingImageList) {
            if (strEndding.equals(strUrl)) {
                if (!UPreferences.getBoolean(this, getString(R.string.pref_event_img) + strEndding)) {
                    UPreferences.setBoolean(this, getString(R.string.pref_event_img) + strEndding, true);
                    showToast(getString(R.string.toast_event_photo));
                }
            }
        }

        final String imgName = Util.getHashCode(strUrl);

        mImage.setVisibility(View.VISIBLE);
        // A name whose hash is empty shows the blank drawable.
        if (TextUtils.isEmpty(imgName)) {
            mImage.setImageResource(R.drawable.empty);
        } else {
            String strBufTag =  (String) lay.getTag();
            if (strBufTag != null && strBufTag.equals(imgName)) {
                return;
            }

            // No load starts once the activity is finishing.
            if (!isFinishing()) {
                // A cleared layer shows the blank drawable while the new image loads; a layer
                // holding an earlier image keeps it until the new one is ready.
                if (TextUtils.isEmpty(strBufTag))  {
                    mImage.setImageResource(R.drawable.empty);
                }

                mGlide.load(strPath + imgName)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The tag is set only on success, so a failed load is tried again
                                // the next time the same name is asked for.
                                lay.setTag(imgName);
                                mImage.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                mImage.setImageResource(R.drawable.empty);
                            }
                        });
            }
        }
    }

    /**
     * Advances one page in talk mode. Past the last page the index is clamped back and nothing is
     * shown; for example, at index 9 of 10 pages it stays at 9.
     */
    private void loadNextPage() {
        nCurPageIndex++;
        if (nCurPageIndex >= mBookData.mPageDataList.size()) {
            nCurPageIndex = mBookData.mPageDataList.size()-1;
            return;
        }

        nPageMode = PAGE_TALK;
        setDisplay();
    }

    /**
     * Hashtable rejects null keys, so every asset name passed here must be non-null; empty names
     * are kept and skipped later.
     */
    private void setDownList(Hashtable<String, String> mDownListArr, String strName) {
        mDownListArr.put(strName, "ok");
    }

    /**
     * Queues a download URL for a dotted asset name unless its hashed file exists. A file still
     * stored under its plain name is renamed to the hashed name instead of being fetched again.
     */
    private void setDownList(Hashtable<String, String> mDownListArr, String strDownURL, String strSharedURL, String strName) {
        if (!TextUtils.isEmpty(strName)) {
            if (strName.indexOf(".") > -1) {
                String hashName = Util.getHashCode(strName);

                if (UDefine.isSharedFile(strName)) {
                    File file = new File(UDefine.SHARED_PATH(this), hashName);
                    if (!file.exists()) {
                        File fileBak = new File(UDefine.SHARED_PATH(this), strName);
                        if (!fileBak.exists()) {
                            mDownListArr.put(strSharedURL+strName, "down");
                        } else {
                            fileBak.renameTo(file);
                        }
                    }
                } else {
                    File file = new File(UDefine.RES_PATH(this), hashName);
                    if (!file.exists()) {
                        File fileBak = new File(UDefine.RES_PATH(this), strName);
                        if (!fileBak.exists()) {
                            mDownListArr.put(strDownURL+strName, "down");
                        } else {
                            fileBak.renameTo(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the stage and requests the next chapter. loadChapterData has already set strChapterID
     * to the new id when saveData runs, so outside gacha episodes the stored position becomes page
     * 0 of the new chapter.
     */
    private void nextChapter() {
        if (!TextUtils.isEmpty(mBookData.strNextChapterID)) {
            pb_play_loading.setProgress(0);

            iv_bg.setVisibility(View.INVISIBLE);
            lay_cter.setVisibility(View.INVISIBLE);
            lay_extra.setVisibility(View.INVISIBLE);
            iv_eff.setVisibility(View.INVISIBLE);

            loadChapterData(mBookData.strNextChapterID);
            nCurPageIndex = 0;
            saveData();
        }
    }

    /**
     * Advances the story one step after a tap or auto tick. In talk mode it ends the chapter on
     * the last page, enters the page's event when it has choices, or goes to the next page. In
     * choice mode it moves to the next reply and decides by event type what follows; isFadeOut is
     * cleared at the end so taps work again.
     */
    private void nextScript() {
        if (nPageMode == PAGE_TALK) {
            if (nCurPageIndex+1 == mBookData.mPageDataList.size()) {
                endChapter();
            } else {
                if (mBookData.mPageDataList.size() <= nCurPageIndex) {
                    return;
                }

                // A page whose event has at least one choice switches to choice mode, starting
                // from reply 0.
                if (mBookData.mPageDataList.get(nCurPageIndex).mEventData != null) {
                    if (mBookData.mPageDataList.get(nCurPageIndex).mEventData.mChoiceDataList.size() > 0) {
                        nPageMode = PAGE_CHOICE;
                        nReplyCount = 0;
                    }
                }

                if (nPageMode == PAGE_CHOICE) {
                    setEventChoice();
                } else {
                    loadNextPage();
                }
            }
        } else if (nPageMode == PAGE_CHOICE) {
            nReplyCount++;

            // Any case not reassigned below shows the SMS-reply dialog; only the type-5 path keeps
            // this value, when its tap count is reached.
            int nLoadType = NEXT_SMS_RECEIVE;

            // Type 4: each tap shows a random reply until nSelectCount taps, then the next page
            // follows. For example, with nSelectCount 3 the first two taps pick random replies and
            // the third moves on.
            if (mEventData.nType == 4) {
                nTouchCount++;
                if (nTouchCount == mEventData.nSelectCount) {
                    nTouchCount = 0;
                    nLoadType = NEXT_LOAD_PAGE;
                } else {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    nLoadType = NEXT_PAGE_CHOICE;
                }
            } else if (mEventData.nType == 5) {
                nTouchCount++;
                if (nTouchCount == mEventData.nSelectCount) {
                    nTouchCount = 0;
                } else {
                    nReplyCount = UUtil.getRand(nReplyTotal);
                    nLoadType = NEXT_PAGE_CHOICE;
                }
            } else {
                // Other types act once all replies of the choice have played. Type 2 advances only
                // if the picked choice is nIndex, else it returns to talk mode on the same page,
                // so the next tap offers the choice again. Type 3 also needs nSelectCount picks of
                // choice nIndex before it advances; other types simply advance.
                if (nReplyTotal <= nReplyCount) {
                    if (mEventData.nType == 2) {
                        if (nChoiceIndex == mEventData.nIndex) {
                            nLoadType = NEXT_LOAD_PAGE;
                        } else {
                            nLoadType = NEXT_PAGE_TALK;
                        }
                    } else if (mEventData.nType == 3) {
                        if (nChoiceIndex == mEventData.nIndex) {
                            nTouchCount++;
                            if (nTouchCount == mEventData.nSelectCount) {
                                nTouchCount = 0;
                                nLoadType = NEXT_LOAD_PAGE;
                            } else {
                                nLoadType = NEXT_PAGE_TALK;
                            }
                        } else {
                            nLoadType = NEXT_PAGE_TALK;
                        }
                    } else {
                        nLoadType = NEXT_LOAD_PAGE;
                    }
                } else {
                    // Replies remain, so the next one is shown.
                    nLoadType = NEXT_PAGE_CHOICE;
                }
            }

            if (nLoadType == NEXT_LOAD_PAGE) {
                loadNextPage();
            } else {
                if (nLoadType == NEXT_PAGE_TALK) {
                    // Back in talk mode, setDisplay redraws the current page, whose event comes up
                    // again on the next tap.
                    nPageMode = PAGE_TALK;
                }

                if (nLoadType == NEXT_SMS_RECEIVE) {
                    showUDialog(DIALOG_SMS_SEND_REPLY);
                    playVibrator(1000);
                } else {
                    setDisplay();
                }
            }
        }

        isFadeOut = false;
    }

    /**
     * Records the read chapter and the highest one reached, compared as numbers, then posts the
     * read log.
     */
    private void sendLog() {
        UPreferences.setString(this, UUtil.getString(this, R.string.pref_read_cid), strChapterID);

        String maxCid = UPreferences.getString(this, UUtil.getString(this, R.string.pref_max_read_cid));

        if (UUtil.getInteger(maxCid) < UUtil.getInteger(strChapterID)) {
            UPreferences.setString(this, UUtil.getString(this, R.string.pref_max_read_cid), strChapterID);
        }

        HttpMultiTask mHttp = new HttpMultiTask(this, HttpProtocol.API_READ_LOG);
        mHttp.setOnHttpTaskResultListener(this);
        mHttp.execute(UUtil.getString(this, R.string.url_read_log),
                new HttpProtocol().setReadLog(this, strChapterID));
    }

    private void startOptionActivity() {
        startActivity(new Intent(this, OptionActivity.class));
    }

    /**
     * Opens the SMS screen with the chapter, page, character name and reply text; its result comes
     * back to onActivityResult under the same request code.
     */
    private void startSmsActivity(int nVal) {
        Intent intent;

        // Request 200 reuses the reply text of the previous SMS screen.
        if (nVal != 200) {
            strSmsReply =  mEventData.mChoiceDataList.get(0).strScript;
        }

        intent = new Intent(this, SmsFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_activity_type), nVal);
        intent.putExtra(getString(R.string.extra_chapterid), strChapterID);
        intent.putExtra(getString(R.string.extra_cur_page), "" + nCurPageIndex);
        intent.putExtra(getString(R.string.extra_cter_name), strCterName);
        intent.putExtra(getString(R.string.extra_sms_reply), strSmsReply);
        intent.putExtra(getString(R.string.extra_sms_type), SmsFragmentActivity.SMS_EPISODE);
        startActivityForResult(intent, nVal);
    }

    /**
     * Opens the phone screen with the chapter, page, character name and sound. Clearing the sound
     * after passing it means each call carries only the sound set just before it.
     */
    private void startTelActivity(int nVal) {
        Intent intent = new Intent(this, TelFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_activity_type), nVal);
        intent.putExtra(getString(R.string.extra_chapterid), strChapterID);
        intent.putExtra(getString(R.string.extra_cur_page), "" + nCurPageIndex);
        intent.putExtra(getString(R.string.extra_cter_name), strCterName);
        intent.putExtra(getString(R.string.extra_sound_url), strTelSoundUrl);
        strTelSoundUrl = "";
        startActivityForResult(intent, nVal);
    }

    /**
     * Applies the choice in nChoiceIndex: it switches to choice mode with that choice's replies,
     * then shows the first reply unless a type-7 call screen comes first.
     */
    private void onChoiceClick() {
        int nHeartPoint = mEventData.mChoiceDataList.get(nChoiceIndex).nHeartPoint;
        nReplyTotal = mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size();
        lay_choice.setVisibility(View.GONE);
        nPageMode = PAGE_CHOICE;

        // Type 10 and 11 choices store the choice's heart point as the pending chapter for
        // loadChapterData; when nIndex is 1, the picked index also becomes the saved voice index.
        if (mEventData.nType == 10 || mEventData.nType == 11) {
            UPreferences.setString(this, getString(R.string.pref_quarter), "" + nHeartPoint);

            if (mEventData.nIndex == 1) {
                nVoiceIndex = nChoiceIndex;
                UPreferences.setInt(this, getString(R.string.pref_quarter_cter), nVoiceIndex);
            }
        }

        // Type 7 opens the call screen only for the choice at nIndex; its replies show once
        // request 400 returns.
        if (mEventData.nType == 7) {
            if (mEventData.nIndex == nChoiceIndex) {
                strTelSoundUrl =  mEventData.mChoiceDataList.get(nChoiceIndex).strSound;
                startTelActivity(400);
            } else {
                setDisplay();
            }
        } else {
            setDisplay();
        }
    }

    /**
     * The clicked view's tag must hold its choice index as a decimal string, such as "2" for the
     * third button, or parseInt throws.
     */
    public void onChoiceClicked(View v) {
        lay_choice.setVisibility(View.GONE);
        nChoiceIndex = Integer.parseInt((String)v.getTag());
        onChoiceClick();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Dispatches by which shared animation ended: the fade-in shows the foreground, the fade-out
     * advances the story, and the title's slide-in holds one second before the slide-out, whose
     * end opens the first page.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(ani_fade_in)) {
            displayNPC();
        } else if (animation.equals(ani_fade_out)) {
            nextScript();
        } else if (animation.equals(ani_left_in)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv_title.startAnimation(ani_left_out);
                }
            }, 1000);
        } else if (animation.equals(ani_left_out)) {
            readChapter();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Handles a tap or auto tick. With the touch indicator visible and no request loading, it
     * advances, first fading out the character and extra layers when the next step has no
     * character. Otherwise the tap jumps the text reveal to its end. Taps are ignored during a
     * fade-out or the title animation.
     */
    public void viewerClick() {
        if (!isFadeOut && !isStoryStart) {
            if (iv_touch.getVisibility() == View.VISIBLE && pb_loading.getVisibility() == View.GONE) {
                if (nPageMode == PAGE_TALK) {
                    // Talk mode fades only when this page shows a character, has no event and the
                    // following page names none.
                    if ((mCurrentPage != null) && !TextUtils.isEmpty(mCurrentPage.strCter)) {
                        if (mBookData.mPageDataList.size() > nCurPageIndex + 1) {
                            if (mCurrentPage.mEventData == null) {
                                isFadeOut = TextUtils.isEmpty(mBookData.mPageDataList.get(nCurPageIndex + 1).strCter);
                            }
                        }
                    }
                } else {
                    // In choice mode the next reply decides; after the last reply, the following
                    // page decides.
                    if ((mCurrentReply != null) && !TextUtils.isEmpty(mCurrentReply.strCter)) {
                        if (mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.size() > nReplyCount + 1) {
                            isFadeOut = TextUtils.isEmpty(mEventData.mChoiceDataList.get(nChoiceIndex).mReplyDataList.get(nReplyCount+1).strCter);
                        } else {
                            if (mBookData.mPageDataList.size() > nCurPageIndex+1) {
                                isFadeOut = TextUtils.isEmpty(mBookData.mPageDataList.get(nCurPageIndex + 1).strCter);
                            }
                        }
                    }
                }

                // If the fade-out starts, nextScript runs from onAnimationEnd. It must not also be
                // called here, or the story would skip a step. With no layout shown, nothing fades.
                if (isFadeOut && (lay_cter.getVisibility() == View.VISIBLE || lay_extra.getVisibility() == View.VISIBLE)) {
                    if (lay_cter.getVisibility() == View.VISIBLE) {
                        iv_cter.startAnimation(ani_fade_out);
                    }

                    if (lay_extra.getVisibility() == View.VISIBLE) {
                        iv_extra.startAnimation(ani_fade_out);
                    }
                } else {
                    // Pending auto ticks are dropped so nextScript is not reached twice.
                    m_autoPlay.removeCallbacks(callNextPlay);
                    nextScript();
                }
            } else {
                String strMsg = "";
                
                if (nPageMode == PAGE_TALK) {
                    if (mCurrentPage == null) {
                        return;
                    }
                    strMsg = mCurrentPage.strScript;
                } else if (nPageMode == PAGE_CHOICE) {
                    if (mCurrentReply == null) {
                        return;
                    }
                    strMsg = mCurrentReply.strScript;
                }

                if (isNickName) {
                    if (!TextUtils.isEmpty(strNickName)) {
                        strMsg = strMsg.replaceAll(getString(R.string.girl_name), Matcher.quoteReplacement(strNickName))
                                        .replaceAll(getString(R.string.girl_name1), Matcher.quoteReplacement(strNickName))
                                        .replaceAll(getString(R.string.girl_name2), Matcher.quoteReplacement(strNickName));
                    }
                }

                // Setting the count to the full length makes the next nextNPCText tick pass it and
                // show the whole text. For example, a 12-character line tapped at character 4 is
                // set to 12, and the next tick reaches 13 and completes it.
                nNPCMsgIndex = strMsg.length();
                iv_touch.setVisibility(View.GONE);

                if (touchAnimation != null && touchAnimation.isRunning()) {
                    touchAnimation.stop();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_viewer:
                viewerClick();
                break;
            case R.id.iv_auto:
                // Auto cycles through 0, 1, off (-1) and back to 0; the choice is saved.
                nAutoIndex++;
                if (nAutoIndex > 1) {
                    nAutoIndex = -1;
                }
                UPreferences.setInt(this, getString(R.string.pref_auto), nAutoIndex);
                setAutoDisplay();

                // Switching to speed 0 starts auto-play at once: it taps if the text is done, or
                // otherwise sets nAutoCount to 1 so autoPlay(0) schedules a tick.
                if (nAutoIndex == 0) {
                    if (iv_touch.getVisibility() == View.VISIBLE) {
                        viewerClick();
                    } else {
                        nAutoCount = 1;
                        autoPlay(0);
                    }
                }
                break;
            case R.id.iv_option:
                startOptionActivity();
                break;
        }
    }

    /**
     * Item 3 closes the viewer for the error, ending and gacha dialogs, or opens the SMS screen
     * for the two SMS-reply and SMS-receive dialogs. Items 1 and 2 answer the ending and SMS-send
     * dialogs, which can carry two buttons.
     */
    @Override
    public void onClick(UDialog mDialog, int item) {
        if (item == 3) {
            switch (nDialogType) {
                case DIALOG_TIMEOUT:
                case DIALOG_DISCONNECT:
                case DIALOG_DATA_ERROR:
                case DIALOG_ENDDING:
                case DIALOG_GACHA_EPISODE:
                    finish();
                    break;
                case DIALOG_SMS_SEND_REPLY:
                    startSmsActivity(200);
                    break;
                case DIALOG_SMS_RECEIVE:
                    startSmsActivity(300);
                    break;
            }
        } else if (item == 1) {
            switch (nDialogType) {
                case DIALOG_ENDDING:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case DIALOG_SMS_SEND:
                    // Declining the SMS-send dialog skips its replies and moves to the next page.
                    loadNextPage();
                    break;
            }
        } else if (item == 2) {
            switch (nDialogType) {
                case DIALOG_ENDDING:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case DIALOG_SMS_SEND:
                    startSmsActivity(100);
                    break;
            }
        }
    }

    @Override
    public void onHttpResult(int nType, String strUrl, byte[] data) {
        boolean isSuc = false;

        // API_CHAPTER is the chapter request. The read-log request (API_READ_LOG) shares this handler, but
        // its successful result is ignored, while its error codes still show dialogs.
        if (nType == HttpProtocol.API_CHAPTER) {
            isSuc = true;
        }

        // The body is Base64-decoded and decrypted with Util.getByteDecrypt when possible; if
        // either step throws, the raw text is parsed as it is.
        HttpResultData result = new HttpResultData();
        String data_result = new String(data);

        // decrypt
        try {
            byte[] dec = Base64.decode(data, Base64.DEFAULT);
            if (dec != null) {
                data_result = new String(Util.getByteDecrypt(dec));
            }
        } catch (Exception e) {}

        try {
            result.setData(data_result);
        } catch (Exception e) {
            // A body that HttpResultData cannot parse is reported as a lost connection.
            showUDialog(DIALOG_DISCONNECT);
            return;
        }

        pb_loading.setVisibility(View.GONE);

        // Code 0 is success; -1100 and -1200 map to the disconnect and timeout dialogs, and any
        // other code to the data-error dialog.
        if (result.getCode().equals("0")) {
            if (isSuc) {
                try {
                    JSONObject jsonData = new JSONObject(result.getData());

                    String state = UJson.getString(jsonData, "state", "error");
                    String episode = UJson.getString(jsonData, "episode", "error");


                    boolean isCharge = UJson.getString(jsonData, "charge", "N").equals("Y");

                    isEndding = UJson.getString(jsonData, "isendding", "N").equals("Y");
                    isGachaEpisode = UJson.getString(jsonData, "isgachaepisode", "N").equals("Y");

                    if (state.equals("success")) {
                        boolean isGacha = false;

                        // The server's charge flag is a second gate: an uncharged chapter from 15
                        // on opens payment and resets the local paid flag to false.
                        if (!isCharge && UUtil.getInteger(strChapterID) >= UUtil.getInteger("15")) {
                            isGacha = true;
                        }

                        if (isGacha) {
                            startActivityForResult(new Intent(this, PaymentActivity.class), 10002);
                            UPreferences.setBoolean(this, getString(R.string.pref_full_version_payment), false);
                        } else {
                            String nid = UJson.getString(jsonData, "nid", "");
                            startBookdown(nid, episode);
                        }
                    } else {
                        showUDialog(DIALOG_DATA_ERROR);
                    }
                } catch (Exception e) {}
            }
        } else if (result.getCode().equals("-1100")) {
            showUDialog(DIALOG_DISCONNECT);
        } else if (result.getCode().equals("-1200")) {
            showUDialog(DIALOG_TIMEOUT);
        } else {
            showUDialog(DIALOG_DATA_ERROR);
        }
    }

    /**
     * Closes the progress dialog once the task reports completion, then opens the chapter.
     */
    @Override
    public void onDownloadcompleted() {
        if (!isFinishing()) {
            mUDialog.cancel();
        }

        readChapter();
    }

    @Override
    public void onDownloadCount(int nCount, int nSize) {
        // Progress shows the reported count plus one.
        mUDialog.setProgress(nCount+1);
    }

    @Override
    public void onDownloadCancel(int nMode) {
    }

    @Override
    public void onDownloadSize(int downSize, int totalSize) {
    }

    @Override
    public void onDownloadError(int result, int nMode) {
    }

    @Override
    public void onPlayerState(UMediaPlayer mPlayer, int nState) {
    }
}
