package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * One ending image (extra_gallery_name) over the whole screen, from RES_PATH or SHARED_PATH by its
 * hashed name. A tap closes it.
 */
public class GalleryViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_view);

        String strName = getIntent().getStringExtra(getString(R.string.extra_gallery_name));
        String strPath = UDefine.isSharedFile(strName) ? UDefine.SHARED_PATH(this) : UDefine.RES_PATH(this);
        Glide.with(this).load(new File(strPath + Util.getHashCode(strName))).asBitmap()
                .into((ImageView) findViewById(R.id.iv_gallery));
    }

    public void onFinishClicked(View v) {
        finish();
    }
}
