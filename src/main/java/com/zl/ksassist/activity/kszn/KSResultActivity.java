/*
 * Displays an exam score that actionLaunch passes in as two int extras.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * Shows how many of the exam's compared questions were right.
 */
public class KSResultActivity extends SecondaryBaseActivity {

	/**
	 * onCreate reads both extras with the default 0, so a launch without them shows 0 of 0. It
	 * formats them into ks_result_text as right, then total, for example 8 and 10.
	 */
	public static void actionLaunch(Activity activity, int right, int total) {
		activity.startActivity(new Intent(activity, KSResultActivity.class).putExtra("right", right).putExtra("total", total));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ks_result);
		initTitleBar(getString(R.string.ks_result));
		((TextView) findViewById(R.id.tv_result)).setText(getString(R.string.ks_result_text,
				getIntent().getIntExtra("right", 0), getIntent().getIntExtra("total", 0)));
	}
}
