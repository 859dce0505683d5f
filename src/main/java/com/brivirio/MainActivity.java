package com.brivirio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivirio.activity.LogoActivity;

/**
 * The launcher: opens LogoActivity (the main menu) with this intent's extras, e.g.
 * extra_start_url from a push, and closes.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LogoActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
