package com.brivirio.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.brivirio.fragment.FragmentWebViewer;
import com.brivirio.signle.delicious.R;

/**
 * The web screen: hosts FragmentWebViewer on the URL of extra_start_url.
 */
public class WebFragmentActivity extends FragmentActivity {
    private FragmentWebViewer mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_fragment);

        mFragment = new FragmentWebViewer();
        mFragment.startUrl(getIntent().getStringExtra(getString(R.string.extra_start_url)));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.lay_content, mFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // back goes back in the page first
        if (!mFragment.isBackUrl()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // an "appfinish://ok" link closes the page as OK
        setResult(mFragment.isOK ? RESULT_OK : RESULT_CANCELED);
        mFragment.finish();
        super.finish();
        overridePendingTransition(0, R.anim.ani_popup_out);
    }
}
