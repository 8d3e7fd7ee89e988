/*
 * Starting screen that hosts FragmentYati in R.id.fl_home and offers the same dialog helper as
 * SecondaryBaseActivity.
 */
package com.zl.ksassist.activity.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * The launcher: shows FragmentYati.
 */
public class HomeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// On recreation the fragment manager restores the fragment itself, so the fragment is
		// added only on a first start.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_home, new FragmentYati()).commit();
		}
	}

	/**
	 * HomeActivity is not a SecondaryBaseActivity, so it calls that class's static builder to get
	 * the same OK/cancel dialog.
	 */
	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		SecondaryBaseActivity.showAlertDialog(this, title, msg, ok, cancel);
	}
}
