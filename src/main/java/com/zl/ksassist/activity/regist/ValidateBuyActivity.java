/*
 * Shows a purchase tip that names the current subject.
 */
package com.zl.ksassist.activity.regist;

import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.subject.Subject;

/**
 * The purchase screen, opened while the current subject's predicted questions are not bought.
 */
public class ValidateBuyActivity extends SecondaryBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_buy);
		initTitleBar(getString(R.string.buy));
		// Without a saved subject, buy_tip gets an empty name instead of failing.
		Subject subject = getApp().getCurrentSubject();
		((TextView) findViewById(R.id.tv_buy)).setText(getString(R.string.buy_tip, subject == null ? "" : subject.getName()));
	}
}
