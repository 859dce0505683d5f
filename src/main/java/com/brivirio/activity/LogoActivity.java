/*
 * Runs the start screen: it loads settings and display info, fires three server requests, and then
 * leads the user either to the agreement screen or to the main menu. The requests share one
 * listener, onHttpResult, which routes each reply by its command id. Replies update stored
 * preferences that setPaymentButton, goNext and the click handlers read later. One UDialog
 * instance is reused for every popup, and nDialogType records which popup is showing so that
 * onClick can decide what each button press means. The flags isSms, isCancel and isAgreement carry
 * state between callbacks.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirio.MainActivity;
import com.brivirio.http.HttpProtocol;
import com.brivirio.http.HttpResultData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.brivirio.view.UDialog;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fentevia.task.DelayTask;
import com.fentevia.task.HttpMultiTask;
import com.fentevia.util.UDebug;
import com.fentevia.util.UJson;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the dialog click listener and as the HTTP result listener for every request it sends, so
 * both callbacks must branch on stored state rather than on the caller.
 */
public class LogoActivity extends Activity implements UDialog.UDialogClickListener, HttpMultiTask.OnHttpTaskResultListener {
    private final String TAG = LogoActivity.class.getSimpleName();

    private UDialog mUDialog;
    private Activity mActivity;

    /**
     * Set on the first back press and cleared by a delay task; a second press while it is still
     * true closes the screen.
     */
    private boolean isCancel;
    /**
     * Starts from the stored preference; the read-log reply can replace it with the server's
     * answer.
     */
    private boolean isAgreement;
    /**
     * When true, the ad dialog's move button requires the full-version purchase before it launches
     * the companion app; the secret-member reply overwrites it.
     */
    private boolean isSmsPayment;

    private RelativeLayout lay_payment;
    private RelativeLayout lay_gacha_menu;
    private RelativeLayout lay_my_gacha;
    private ImageView iv_bookmark;

    private String strBannerLink;
    private String strPopupLink;

    /**
     * Sequential dialog ids, 0 through 7, that are stored in nDialogType; showUDialog and onClick
     * switch on them, so every id must stay distinct.
     */
    private final int DIALOG_TIMEOUT = 0;
    private final int DIALOG_DATA_ERROR = DIALOG_TIMEOUT + 1;
    private final int DIALOG_DISCONNECT = DIALOG_DATA_ERROR + 1;
    private final int DIALOG_AD = DIALOG_DISCONNECT + 1;
    private final int DIALOG_PLAY = DIALOG_AD + 1;
    private final int DIALOG_TALK = DIALOG_PLAY + 1;
    private final int DIALOG_EXIT = DIALOG_TALK + 1;
    private final int DIALOG_INIT_DIALOG = DIALOG_EXIT + 1;

    /**
     * Id of the dialog now on screen; onClick reads it to map a button position to an action.
     */
    private int nDialogType;

    /**
     * True while PaymentActivity is open from the ad dialog; onResume then reopens the ad dialog
     * once and clears the flag.
     */
    private boolean isSms;

    /**
     * The last custom toast shown, kept so it can be cancelled before a new one appears or when
     * the screen closes.
     */
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order matters: the dialog is built before any request can report an error, and
        // setContentView runs before initDisplay looks up views.
        super.onCreate(savedInstanceState);

        mActivity = this;

        UDebug.debugMode();
        // The phone flag comes from a resource string, so the layout qualifier that selects the
        // resource decides the screen type.
        UDefine.isPhone = getString(R.string.screen_type).equals("phone");
        try {
            // A failure to tag crash reports with the device id is ignored so it cannot stop
            // start-up.
            Crashlytics.setUserIdentifier("single_" + UUtil.getDevicesUUID(mActivity));
        } catch (Exception e) {
        }

        isAgreement = UPreferences.getBoolean(mActivity, getString(R.string.pref_agreement), false);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(999);
        nm.cancel(888);
        isSmsPayment = UPreferences.getBoolean(mActivity, getString(R.string.pref_sms_payment), false);
        UUtil.getDisplayInfo(mActivity);
        // Created before the requests are sent because their error replies show dialogs through
        // this instance.
        mUDialog = new UDialog(mActivity, true);
        mUDialog.setUDialogClickListener(this);

        sendSecretMember();

        setContentView(R.layout.activity_logo);

        initDisplay();

        // A pending push popup saved earlier is shown once; setInitDialog clears the stored data
        // so it does not appear again on the next launch.
        if (UPreferences.getBoolean(mActivity, getString(R.string.pref_push_popup))) {
            setInitDialog();
        }

        sendListCid();

        // With a stored agreement the menu is set up at once; otherwise sendLog asks the server,
        // and its reply chooses between goNext and goAgreement.
        if (isAgreement) {
            goNext();
        } else {
            sendLog();
        }

        // A start URL in the launch extras is saved and opened in the web screen on top of this
        // one, but only when UUtil.isUrl accepts it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString(getString(R.string.extra_start_url));
            if (!TextUtils.isEmpty(url) && UUtil.isUrl(url)) {
                UPreferences.setString(mActivity, getString(R.string.pref_start_web_url), url);
                Intent intentWeb = new Intent(mActivity, WebFragmentActivity.class);
                intentWeb.putExtra(getString(R.string.extra_start_url), url);
                startActivity(intentWeb);
            }
        }

        initGCM();
    }

    /**
     * Registers for push messages only when a Firebase app is initialised. The token from the
     * instance-id task is posted to the push URL; a failed task or an empty token sends nothing,
     * and no result listener is attached, so the reply is not read.
     */
    private void initGCM() {
        if (!FirebaseApp.getApps(mActivity).isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    String regId = "";

                    if (task.isSuccessful()) {
                        regId = task.getResult().getToken();
                    }

                    if (!TextUtils.isEmpty(regId)) {
                        new HttpMultiTask(mActivity, HttpProtocol.API_PUSH).execute(
                                UUtil.getString(mActivity, R.string.url_push),
                                new HttpProtocol().setPushId(mActivity, regId)
                        );
                    }
                }
            });
        }
    }

    /**
     * Fills the shared dialog from the stored push-popup fields and then empties those fields and
     * the flag, so the popup is shown only once. Any exception is swallowed and no dialog appears.
     */
    private void setInitDialog() {
        try {
            if (null == mUDialog) {
                return;
            }

            String strTitle = "";
            String strContent = "";
            String strImage = "";

            if (UPreferences.getBoolean(mActivity, getString(R.string.pref_push_popup))) {
                strTitle = UPreferences.getString(mActivity, getString(R.string.pref_push_popup_title));
                strContent = UPreferences.getString(mActivity, getString(R.string.pref_push_popup_content));
                strImage = UPreferences.getString(mActivity, getString(R.string.pref_push_popup_image));
                // The link is kept in a field because onClick needs it after the stored copy has
                // been cleared.
                strPopupLink = UPreferences.getString(mActivity, getString(R.string.pref_push_popup_link));

                UPreferences.setString(mActivity, getString(R.string.pref_push_popup_title), "");
                UPreferences.setString(mActivity, getString(R.string.pref_push_popup_content), "");
                UPreferences.setString(mActivity, getString(R.string.pref_push_popup_image), "");
                UPreferences.setString(mActivity, getString(R.string.pref_push_popup_link), "");
                UPreferences.setBoolean(mActivity, getString(R.string.pref_push_popup), false);
            }

            nDialogType = DIALOG_INIT_DIALOG;

            // An empty stored title falls back to the generic notice title.
            if (strTitle.length() > 0) {
                mUDialog.setTitle(strTitle);
            } else {
                mUDialog.setTitle(getString(R.string.dialog_noti));
            }

            // An image URL takes priority over text; text is used only when there is no valid
            // image, so a popup with both shows only the image.
            if (strImage.length() > 0 && UUtil.isUrl(strImage)) {
                mUDialog.setImage(strImage);
            } else if (strContent.length() > 0) {
                mUDialog.setText(strContent);
            }

            // The button reads OK when there is no link and Move when there is one; in both cases
            // onClick receives position 3 with this dialog type.
            if (TextUtils.isEmpty(strPopupLink)) {
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
            } else {
                mUDialog.setButton(getString(R.string.dialog_btn_move));
            }

            mUDialog.setCancel(true);
            mUDialog.showDialog();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        // The payment buttons are refreshed through a delay task rather than directly, and
        // setPaymentButton checks isFinishing because the screen may close before the task fires.
        super.onResume();

        new DelayTask(new DelayTask.OnDelayTaskListener() {
            @Override
            public void onDelayComplte(int nTimerID) {
                setPaymentButton();
            }
        }).execute(1, 100);

        // Returning from the payment screen opened by the ad dialog reopens that dialog, so the
        // user can retry the move button after a purchase.
        if (isSms) {
            onTalkClicked(null);
        }

        isSms = false;
    }

    @Override
    public void onBackPressed() {
        // Two back presses before the delay task resets isCancel close the screen; a single press
        // only shows a hint toast.
        if (isCancel) {
            if (mToast != null) {
                mToast.cancel();
            }
            finish();
        } else {
            showToast(getString(R.string.toast_back));
            // The reset task gets 2000 as its delay; when it fires, it clears isCancel and hides
            // the hint toast.
            new DelayTask(new DelayTask.OnDelayTaskListener() {
                @Override
                public void onDelayComplte(int nTimerID) {
                    isCancel = false;
                    if (mToast != null) {
                        mToast.cancel();
                    }
                }
            }).execute(0, 2000);
            isCancel = true;
        }
    }

    @Override
    public void finish() {
        // Clearing the agreement flag here lets goAgreement open the agreement screen again after
        // this activity has closed.
        UDefine.AGREEMENT_ACTIVITY = false;
        super.finish();
    }

    private void initDisplay() {
        ImageView iv_bg = (ImageView) findViewById(R.id.iv_bg);
        // The background is loaded from the app's assets through Glide with animation turned off.
        Glide.with(mActivity).load("file:///android_asset/img/bg_intro.jpg").dontAnimate().into(iv_bg);

        if (TextUtils.isEmpty("")) {
            LinearLayout lay_free_charge = (LinearLayout) findViewById(R.id.lay_free_charge);
            lay_free_charge.setVisibility(View.GONE);
        }

        lay_payment = (RelativeLayout) findViewById(R.id.lay_payment);
        lay_gacha_menu = (RelativeLayout) findViewById(R.id.lay_gacha_menu);
        lay_my_gacha = (RelativeLayout) findViewById(R.id.lay_my_gacha);

        TextView tv_ver = (TextView) findViewById(R.id.tv_ver);
        // The version label adds a fixed suffix to the package version name before formatting it
        // into the version string resource.
        tv_ver.setText(UUtil.getString(mActivity, R.string.version, (UUtil.getVersionName(mActivity) + "_1 ")));

        iv_bookmark = (ImageView) findViewById(R.id.iv_bookmark);
    }

    /**
     * Shows the menu items that depend on resources. If a girl-name resource exists and no
     * nickname is stored yet, the nickname editor opens first; the nickname row is hidden when
     * that resource is empty.
     */
    private void goNext() {
        String strNick = getString(R.string.girl_name);
        if (!TextUtils.isEmpty(strNick) && TextUtils.isEmpty(UPreferences.getString(mActivity, getString(R.string.pref_user_nickname)))) {
            onNickNameClicked(null);
        }

        RelativeLayout lay_nick_name = (RelativeLayout) findViewById(R.id.lay_nickname);
        lay_nick_name.setVisibility(TextUtils.isEmpty(strNick) ? View.GONE : View.VISIBLE);

        RelativeLayout lay_talk = (RelativeLayout) findViewById(R.id.lay_talk);
        lay_talk.setVisibility(UUtil.getInteger("414") <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The shared AGREEMENT_ACTIVITY flag stops a second agreement screen from stacking on the
     * first; finish() resets it. Its result comes back in onActivityResult under request 1300.
     */
    private void goAgreement() {
        if (!UDefine.AGREEMENT_ACTIVITY) {
            UDefine.AGREEMENT_ACTIVITY = true;
            Intent intent = new Intent(mActivity, AgreementActivity.class);
            startActivityForResult(intent, 1300);
            overridePendingTransition(R.anim.ani_popup_in, 0);
        }
    }

    /**
     * Cancels any toast still showing so that repeated messages replace each other instead of
     * queuing.
     */
    private void showToast(String strText) {
        if (mToast != null) {
            mToast.cancel();
        }

        // Util.showCustomToast may return null, and the show call below is guarded for that case.
        mToast = Util.showCustomToast(mActivity, strText, Toast.LENGTH_SHORT);

        if (mToast != null) {
            mToast.show();
        }
    }

    /**
     * Reads the stored purchase and gacha flags that the secret-member reply writes. The payment
     * row is hidden once the full version is bought, and the gacha menu and my-gacha rows are
     * shown or hidden together.
     */
    private void setPaymentButton() {
        if (isFinishing()) {
            return;
        }

        if (UPreferences.getBoolean(mActivity, getString(R.string.pref_full_version_payment), false)) {
            if (lay_payment != null)
                lay_payment.setVisibility(View.GONE);
        } else {
            if (lay_payment != null)
                lay_payment.setVisibility(View.VISIBLE);
        }

        if (iv_bookmark != null) {
            iv_bookmark.setVisibility(View.VISIBLE);
        }

        // Only lay_gacha_menu is null-checked, but both views are set by initDisplay in the same
        // call, so they are present together.
        if (lay_gacha_menu != null) {
            if (UPreferences.getBoolean(mActivity, getString(R.string.pref_gacha), false)) {
                lay_gacha_menu.setVisibility(View.VISIBLE);
                lay_my_gacha.setVisibility(View.VISIBLE);
            } else {
                lay_gacha_menu.setVisibility(View.GONE);
                lay_my_gacha.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the payment screen in gacha mode through an extra; onPaymentClicked opens the same
     * screen without that extra.
     */
    public void onGachaClicked(View v) {
        Intent intent = new Intent(mActivity, PaymentActivity.class);
        intent.putExtra(getString(R.string.extra_gacha_mode), true);
        startActivity(intent);
        overridePendingTransition(R.anim.ani_popup_in, 0);
    }

    public void onMyGachaClicked(View v) {
        startActivity(new Intent(mActivity, CardActivity.class));
    }

    public void onBookMarkClicked(View v) {
        startActivity(new Intent(mActivity, BookMarkActivity.class));
    }

    /**
     * Request 1400: onActivityResult may close this screen and restart the app, depending on the
     * result.
     */
    public void onMyInfoClicked(View v) {
        Intent intent = new Intent(mActivity, MyInfoActivity.class);
        startActivityForResult(intent, 1400);
    }

    public void onFreeChargeClicked(View v) {
        if (!TextUtils.isEmpty("")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.brivirio.activity.FreeChargeActivity"));
            startActivity(intent);
            overridePendingTransition(R.anim.ani_popup_in, 0);
        }
    }

    /**
     * With no saved chapter a new story starts at once; otherwise the play dialog asks whether to
     * start over or continue.
     */
    public void onStartClicked(View v) {
        if (TextUtils.isEmpty(UPreferences.getString(mActivity, getString(R.string.pref_book_chapter)))) {
            Intent intent = new Intent(mActivity, ViewerActivity.class);
            intent.putExtra(getString(R.string.extra_load_play), false);
            // Request 700: a RESULT_OK reply opens the bookmark screen.
            startActivityForResult(intent, 700);
        } else {
            showUDialog(DIALOG_PLAY);
        }
    }

    public void onGalleryClicked(View v) {
        startActivity(new Intent(mActivity, GalleryActivity.class));
    }

    public void onNickNameClicked(View v) {
        startActivity(new Intent(mActivity, NickNameEditActivity.class));
    }

    public void onTalkClicked(View v) {
        showUDialog(DIALOG_AD);
    }

    public void onPaymentClicked(View v) {
        startActivity(new Intent(mActivity, PaymentActivity.class));
        overridePendingTransition(R.anim.ani_popup_in, 0);
    }

    public void onCsClicked(View v) {
        Intent intent = new Intent(mActivity, WebFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_start_url), "https://support.example/chatbook/app/cs_list.php?app_code=bp_single_yanderelin");
        startActivity(intent);
        overridePendingTransition(R.anim.ani_popup_in, 0);
    }

    /**
     * Opens the banner link stored by the secret-member reply. Store links go to an ACTION_VIEW
     * intent, other valid URLs go to the in-app web screen, and anything else is ignored.
     */
    public void onLinkClicked(View v) {
        String strLink = UPreferences.getString(mActivity, getString(R.string.pref_banner_link));
        if (!TextUtils.isEmpty(strLink)) {
            if (UUtil.isGoogleMarket(strLink)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strLink)));
            } else if (UUtil.isUrl(strLink)) {
                Intent intent = new Intent(mActivity, WebFragmentActivity.class);
                intent.putExtra(getString(R.string.extra_start_url), strLink);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests: 700 for the viewer, 1400 for my info, 1300 for the agreement screen.
        if (requestCode == 700) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(mActivity, BookMarkActivity.class));
            }
        } else if (requestCode == 1400) {
            if (resultCode == RESULT_OK) {
                // Expects MyInfoActivity to return extras with a RESTART boolean; this screen
                // closes either way, and MainActivity starts only when the flag is true.
                boolean isReStart = data.getExtras().getBoolean("RESTART");
                finish();
                if (isReStart) {
                    startActivity(new Intent(mActivity, MainActivity.class));
                }
            }
        } else if (requestCode == 1300) {
            // Rejecting the agreement ends the app's entry screen after a toast; accepting it
            // continues to the menu set-up.
            if (resultCode == RESULT_OK) {
                goNext();
            } else {
                showToast(getString(R.string.toast_agreement_reject));
                finish();
            }
        }
    }

    /**
     * Asks the server for the read log; the reply's agreement field decides whether the agreement
     * screen is needed. The argument sent is the literal "0".
     */
    private void sendLog() {
        HttpMultiTask task = new HttpMultiTask(mActivity, HttpProtocol.API_READ_LOG);
        task.setOnHttpTaskResultListener(this);
        task.execute(
                UUtil.getString(mActivity, R.string.url_read_log),
                new HttpProtocol().setReadLog(mActivity, "0")
        );
    }

    /**
     * Sends the init data; the reply carries the encryption settings, banner, payment and gacha
     * flags handled in onHttpResult.
     */
    private void sendSecretMember() {
        HttpMultiTask task = new HttpMultiTask(mActivity, HttpProtocol.API_SECRET_MEMBER);
        task.setOnHttpTaskResultListener(this);
        task.execute(
                UUtil.getString(mActivity, R.string.url_secret_member),
                new HttpProtocol().setInit(mActivity)
        );
    }

    /**
     * Fetches the reading progress, ending images and bookmark chapter lists that other screens
     * read from preferences.
     */
    private void sendListCid() {
        HttpMultiTask task = new HttpMultiTask(mActivity, HttpProtocol.API_LIST_CID);
        task.setOnHttpTaskResultListener(this);
        task.execute(
                UUtil.getString(mActivity, R.string.url_list_cid),
                new HttpProtocol().setListCid(mActivity)
        );
    }

    /**
     * Sets the text, buttons and cancel mode for the chosen dialog type and shows it with the
     * common notice title. The three error types cannot be cancelled, so their OK button, which
     * finishes the screen, is the only way out.
     */
    private void showUDialog(int nType) {
        if (null == mUDialog) {
            return;
        }

        nDialogType = nType;

        switch (nDialogType) {
            case DIALOG_TIMEOUT: {
                mUDialog.setText(getString(R.string.dialog_timeout));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }

            case DIALOG_DATA_ERROR: {
                mUDialog.setText(getString(R.string.dialog_data_load_error));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }

            case DIALOG_DISCONNECT: {
                mUDialog.setText(getString(R.string.dialog_disconnect));
                mUDialog.setButton(getString(R.string.dialog_btn_ok));
                mUDialog.setCancel(false);
                break;
            }

            case DIALOG_AD: {
                mUDialog.setText(getString(R.string.dialog_ad));
                // Two buttons: Cancel is position 1, which does nothing for this type, and Move is
                // position 2, which runs the launch logic in onClick.
                mUDialog.setButton(getString(R.string.dialog_btn_cencel), getString(R.string.dialog_btn_move));
                mUDialog.setCancel(true);
                break;
            }

            case DIALOG_PLAY: {
                mUDialog.setText(getString(R.string.dialog_game_play));
                // Position 1 starts a new play and position 2 loads the saved one; onClick passes
                // false or true as the load-play extra to match.
                mUDialog.setButton(getString(R.string.dialog_btn_newplay), getString(R.string.dialog_btn_loadplay));
                mUDialog.setCancel(true);
                break;
            }

            case DIALOG_TALK: {
                // Offered when the companion app is not installed; its second button opens the
                // store page.
                mUDialog.setText(getString(R.string.dialog_secretlove, getString(R.string.cter_name), getString(R.string.app_name)));
                mUDialog.setButton(getString(R.string.dialog_btn_next), getString(R.string.dialog_btn_talk));
                mUDialog.setCancel(true);
                break;
            }

            case DIALOG_EXIT: {
                mUDialog.setText(getString(R.string.dialog_exit, getString(R.string.app_name)));
                mUDialog.setButton(getString(R.string.dialog_btn_cencel), getString(R.string.dialog_btn_exit));
                mUDialog.setCancel(true);
                break;
            }
        }

        mUDialog.setTitle(getString(R.string.dialog_noti));

        mUDialog.showDialog();
    }

    /**
     * Dispatches each button press by the stored nDialogType. Pairs of type and position that are
     * not listed, such as Cancel on the ad or exit dialog, only let the dialog close.
     */
    @Override
    public void onClick(UDialog dialog, int nPosition) {
        // 3: single-button dialog confirmed, 1: first of two buttons, 2: second of two buttons
        if (3 == nPosition) {
            // OK on an error dialog closes the screen because no usable data was loaded.
            switch (nDialogType) {
                case DIALOG_TIMEOUT:
                case DIALOG_DATA_ERROR:
                case DIALOG_DISCONNECT: {
                    finish();
                    break;
                }

                case DIALOG_INIT_DIALOG: {
                    // A push popup without a link does nothing more when OK is pressed; with a
                    // link it opens an ACTION_VIEW intent for that URI.
                    if (!TextUtils.isEmpty(strPopupLink)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strPopupLink)));
                    }
                    break;
                }
            }
        } else if (1 == nPosition) {
            if (DIALOG_PLAY == nDialogType) {
                Intent intent = new Intent(mActivity, ViewerActivity.class);
                intent.putExtra(getString(R.string.extra_load_play), false);
                startActivityForResult(intent, 700);
            }
        } else if (2 == nPosition) {
            switch (nDialogType) {
                case DIALOG_AD: {
                    // Access is open by default; only when SMS payment is enabled must the full
                    // version also be bought. For example, isSmsPayment true and no purchase gives
                    // payment false, which leads to the payment screen.
                    boolean payment = true;

                    if (isSmsPayment) {
                        payment = UPreferences.getBoolean(mActivity, getString(R.string.pref_full_version_payment), false);
                    }

                    if (payment) {
                        // The package name is the one stored from the secret-member reply; a null
                        // launch intent means it is not installed, and the store dialog is
                        // offered.
                        String strPackage = UPreferences.getString(mActivity, getString(R.string.pref_secretlove_package));

                        PackageManager pm = getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(strPackage);

                        if (null == intent) {
                            showUDialog(DIALOG_TALK);
                        } else {
                            intent.putExtra(getString(R.string.extra_bookid), "414");
                            intent.putExtra(getString(R.string.extra_push_type), "episode");
                            startActivity(intent);
                        }
                    } else {
                        // isSms stops a second payment screen from opening and tells onResume to
                        // show the ad dialog again on return.
                        if (!isSms) {
                            isSms = true;
                            Intent intent = new Intent(mActivity, PaymentActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.ani_popup_in, 0);
                        }
                    }
                    break;
                }

                case DIALOG_PLAY: {
                    Intent intent = new Intent(mActivity, ViewerActivity.class);
                    intent.putExtra(getString(R.string.extra_load_play), true);
                    startActivityForResult(intent, 700);
                    break;
                }

                case DIALOG_TALK: {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.brivirio.secretlove"));
                    startActivity(intent);
                    break;
                }

                case DIALOG_EXIT: {
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Handles replies from all three requests. The body is Base64-decoded and decrypted when
     * possible, with the raw text kept as a fallback. Code "0" means success and the JSON is
     * applied for each command; other codes only matter for the CID list, whose failure blocks the
     * screen with an error dialog.
     */
    @Override
    public void onHttpResult(int nCommand_id, String strUrl, byte[] bResult) {
        HttpResultData httpResult = new HttpResultData();
        // Raw text is the fallback: if decoding or decryption throws, strData stays the undecoded
        // body.
        String strData = new String(bResult);

        try {
            byte[] msg = Base64.decode(bResult, Base64.DEFAULT);
            if (null != msg) {
                strData = new String(Util.getByteDecrypt(msg));
            }
        } catch (Exception e) {
        }

        try {
            // Parsing errors are swallowed; the code check below then relies on whatever
            // HttpResultData holds.
            httpResult.setData(strData);
        } catch (Exception e) {
        }

        if (httpResult.getCode().equals("0")) {
            try {
                // Reparsed as a plain JSON object; a parse failure jumps to the catch, whose
                // handling depends on the command.
                JSONObject resultData = new JSONObject(strData);

                if (nCommand_id == HttpProtocol.API_SECRET_MEMBER) {
                    String strEnc = UJson.getString(resultData, "change_enc", "");
                    String strKey = UJson.getString(resultData, "enc_key", "");
                    String strIv = UJson.getString(resultData, "enc_iv", "");

                    // Encryption settings from the server are stored, and an absent field is
                    // stored as an empty string.
                    UPreferences.setString(mActivity, getString(R.string.pref_deviceid_enc), strEnc);
                    UPreferences.setString(mActivity, getString(R.string.pref_enc_key), strKey);
                    UPreferences.setString(mActivity, getString(R.string.pref_enc_iv), strIv);

                    final String strBanner = UJson.getString(resultData, "banner", "");
                    String strLink = UJson.getString(resultData, "banner_link", "");

                    final ImageView iv_banner = (ImageView) findViewById(R.id.iv_banner);
                    // The link is stored even when empty, so onLinkClicked reads the newest value
                    // and ignores a blank one.
                    UPreferences.setString(mActivity, getString(R.string.pref_banner_link), strLink);

                    if (!TextUtils.isEmpty(strBanner) && !TextUtils.isEmpty(strLink)) {
                        // The image load is queued on the banner view and checks finishing again
                        // when it runs, because the reply can arrive after the screen has closed.
                        iv_banner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mActivity && !mActivity.isFinishing()) {
                                    Glide.with(mActivity).load(strBanner).dontAnimate().thumbnail(0.5f).into(iv_banner);
                                }
                            }
                        }, 0L);
                    }

                    // Missing fields fall back to defaults: features default to off, the gacha
                    // episode to 99999, and the companion package to a fixed name.
                    String strCharge = UJson.getString(resultData, "charge", "N");
                    String strGacha = UJson.getString(resultData, "gacha", "N");
                    String strGachaNo = UJson.getString(resultData, "gacha_no", "99999");
                    String strFreePull = UJson.getString(resultData, "gacha_free", "N");
                    String strSms = UJson.getString(resultData, "sms_payment", "N");
                    String strPackage = UJson.getString(resultData, "secretlove", "com.brivirio.secretlove");

                    UDefine.USER_GACHA_POINT = UJson.getInt(resultData, "gacha_point", 0);

                    // Only the exact string "Y" turns a flag on; a lower-case "y" or any other
                    // value counts as off.
                    isSmsPayment = strSms.equals("Y");

                    UPreferences.setBoolean(mActivity, getString(R.string.pref_gacha), strGacha.equals("Y"));
                    UPreferences.setBoolean(mActivity, getString(R.string.pref_gacha_free_pull), strFreePull.equals("Y"));
                    UPreferences.setBoolean(mActivity, getString(R.string.pref_sms_payment), isSmsPayment);
                    Util.setGachaEpisodeNo(mActivity, strGachaNo);

                    if (strCharge.equals("Y")) {
                        UPreferences.setBoolean(mActivity, getString(R.string.pref_full_version_payment), true);
                    } else {
                        UPreferences.setBoolean(mActivity, getString(R.string.pref_full_version_payment), false);
                    }

                    UPreferences.setString(mActivity, getString(R.string.pref_secretlove_package), strPackage);
                    // Refreshes the buttons at once with the flags just stored, without waiting
                    // for the delayed refresh in onResume.
                    setPaymentButton();
                } else if (nCommand_id == HttpProtocol.API_READ_LOG) {
                    String strState = UJson.getString(resultData, "state", "error");

                    // A reply that does not report success does not block the user; the menu is
                    // set up as if the agreement were already given.
                    if (strState.equals("success")) {
                        isAgreement = UJson.getString(resultData, "agreement", "N").equals("Y");

                        if (isAgreement) {
                            goNext();
                        } else {
                            goAgreement();
                        }
                    } else {
                        goNext();
                    }
                } else if (nCommand_id == HttpProtocol.API_LIST_CID) {
                    JSONArray imageData = resultData.getJSONArray("image");
                    JSONArray cidData = resultData.getJSONArray("cid");
                    String strCid = UJson.getString(resultData, "book_read", "0");

                    // The current read chapter is always stored, but the maximum only rises:
                    // stored max "5" and reply "7" store "7", while reply "3" keeps "5".
                    UPreferences.setString(mActivity, UUtil.getString(mActivity, R.string.pref_read_cid), strCid);

                    if (UUtil.getInteger(UPreferences.getString(mActivity, UUtil.getString(mActivity, R.string.pref_max_read_cid))) < UUtil.getInteger(strCid)) {
                        UPreferences.setString(mActivity, UUtil.getString(mActivity, R.string.pref_max_read_cid), strCid);
                    }

                    // Both arrays are saved as JSON text for other screens to parse later.
                    UPreferences.setString(mActivity, UUtil.getString(mActivity, R.string.pref_endding_image), imageData.toString());
                    UPreferences.setString(mActivity, UUtil.getString(mActivity, R.string.pref_bookmark_cid), cidData.toString());
                }
            } catch (Exception e) {
                // A bad read-log body falls through to the menu, a bad CID list shows the data
                // error dialog, and a bad secret-member body is ignored.
                if (nCommand_id == HttpProtocol.API_READ_LOG) {
                    goNext();
                } else if (nCommand_id == HttpProtocol.API_LIST_CID) {
                    showUDialog(DIALOG_DATA_ERROR);
                }
            }
        } else {
            // Error codes are mapped to dialogs only for the CID list: "-1100" shows the
            // disconnect dialog, "-1200" the timeout dialog, and any other code the data error
            // dialog.
            if (nCommand_id == HttpProtocol.API_LIST_CID) {
                if (httpResult.getCode().equals("-1100")) {
                    showUDialog(DIALOG_DISCONNECT);
                } else if (httpResult.getCode().equals("-1200")) {
                    showUDialog(DIALOG_TIMEOUT);
                } else {
                    showUDialog(DIALOG_DATA_ERROR);
                }
            }
        }
    }
}
