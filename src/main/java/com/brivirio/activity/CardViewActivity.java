/*
 * Shows one card in full from the CardData passed in the intent. The image file is looked up the
 * same way CardListAdapter finds it, so a card shown there opens with the same picture here.
 */
package com.brivirio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.data.CardData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * One owned card (extra_gacha_info): its image from GACHA_PATH and its name. A tap closes it.
 */
public class CardViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The card arrives as a Serializable under extra_gacha_info, so the sender must put a
        // CardData there before starting this screen.
        CardData data = (CardData) getIntent().getSerializableExtra(getString(R.string.extra_gacha_info));
        setContentView(R.layout.activity_card_view);

        ((TextView) findViewById(R.id.tv_card_name)).setText(data.strName);
        // The path is GACHA_PATH plus the hash of strImage, which is the file name cut from the
        // image URL after its last '/'.
        Glide.with(this).load(new File(UDefine.GACHA_PATH(this) + Util.getHashCode(data.strImage))).asBitmap()
                .into((ImageView) findViewById(R.id.iv_card));
    }

    public void onFinishClicked(View v) {
        finish();
    }
}
