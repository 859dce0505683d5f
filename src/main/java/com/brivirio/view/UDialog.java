package com.brivirio.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivirio.signle.delicious.R;
import com.bumptech.glide.Glide;

/**
 * The app's dialog: a title, then a text, an image or a progress bar, then one button (reported as 3),
 * two buttons (1 and 2) or none. Callers reuse one instance, so each set* call replaces what the
 * previous use showed in its part of the dialog.
 */
public class UDialog extends Dialog implements View.OnClickListener {

    public interface UDialogClickListener {
        void onClick(UDialog dialog, int nPosition);
    }

    private final Activity mActivity;
    private UDialogClickListener mListener;

    private final TextView tv_title, tv_text, tv_progress_text, tv_progress_help, tv_progress_count;
    private final ImageView iv_image;
    private final View lay_progress, lay_button;
    private final ProgressBar pb_progress;
    private final Button btn_left, btn_right, btn_one;

    /**
     * @param isTransparent true: the window has no frame of its own, the layout draws the box
     */
    public UDialog(Activity activity, boolean isTransparent) {
        super(activity);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_udialog);
        if (isTransparent) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tv_title = (TextView) findViewById(R.id.tv_dialog_title);
        tv_text = (TextView) findViewById(R.id.tv_dialog_text);
        iv_image = (ImageView) findViewById(R.id.iv_dialog_image);
        lay_progress = findViewById(R.id.lay_dialog_progress);
        tv_progress_text = (TextView) findViewById(R.id.tv_dialog_progress_text);
        tv_progress_help = (TextView) findViewById(R.id.tv_dialog_progress_help);
        tv_progress_count = (TextView) findViewById(R.id.tv_dialog_progress_count);
        pb_progress = (ProgressBar) findViewById(R.id.pb_dialog_progress);
        lay_button = findViewById(R.id.lay_dialog_button);
        btn_left = (Button) findViewById(R.id.btn_dialog_left);
        btn_right = (Button) findViewById(R.id.btn_dialog_right);
        btn_one = (Button) findViewById(R.id.btn_dialog_one);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        btn_one.setOnClickListener(this);
    }

    public void setUDialogClickListener(UDialogClickListener listener) {
        mListener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    /** Shows the text in the body (image and progress hidden). */
    public void setText(String text) {
        setBody(tv_text);
        tv_text.setText(text);
    }

    /** Shows the image at url in the body instead of a text. */
    public void setImage(String url) {
        setBody(iv_image);
        iv_image.setImageDrawable(null);
        Glide.with(mActivity).load(url).into(iv_image);
    }

    /** One button, reported as 3. */
    public void setButton(String one) {
        setButtons(View.GONE, View.VISIBLE);
        btn_one.setText(one);
    }

    /** Two buttons, reported as 1 (left) and 2 (right). */
    public void setButton(String left, String right) {
        setButtons(View.VISIBLE, View.GONE);
        btn_left.setText(left);
        btn_right.setText(right);
    }

    /** (byte) 3: no button at all (the progress dialog). */
    public void setButton(byte nType) {
        lay_button.setVisibility(View.GONE);
    }

    /** A progress body: text, the bar at cur of max with its count, and a help line. */
    public void setProgress(String text, String help, int cur, int max) {
        setBody(lay_progress);
        tv_progress_text.setText(text);
        tv_progress_help.setText(help);
        pb_progress.setMax(max);
        setProgress(cur);
    }

    public void setProgress(int cur) {
        int max = pb_progress.getMax();
        pb_progress.setProgress(Math.min(cur, max));
        tv_progress_count.setText(Math.min(cur, max) + " / " + max);
    }

    public void setCancel(boolean isCancel) {
        setCancelable(isCancel);
    }

    public void showDialog() {
        if (!mActivity.isFinishing()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        int nPosition = v == btn_left ? 1 : v == btn_right ? 2 : 3;
        // dismissed first, so the listener may show this dialog again
        dismiss();
        if (mListener != null) {
            mListener.onClick(this, nPosition);
        }
    }

    private void setBody(View body) {
        tv_text.setVisibility(body == tv_text ? View.VISIBLE : View.GONE);
        iv_image.setVisibility(body == iv_image ? View.VISIBLE : View.GONE);
        lay_progress.setVisibility(body == lay_progress ? View.VISIBLE : View.GONE);
    }

    private void setButtons(int nTwo, int nOne) {
        lay_button.setVisibility(View.VISIBLE);
        btn_left.setVisibility(nTwo);
        btn_right.setVisibility(nTwo);
        btn_one.setVisibility(nOne);
    }
}
