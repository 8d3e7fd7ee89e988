package com.zl.ksassist.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;

/**
 * Base of the app's screens: a title bar whose back button closes the screen, dialogs and a
 * progress dialog.
 */
public class SecondaryBaseActivity extends Activity implements View.OnClickListener {

	private ProgressDialog progress;

	protected void initTitleBar(String title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			doBack(true);
		}
	}

	/** Closes the screen: isDoFinish is true when the user backs out, false once its work is done. */
	protected void doBack(boolean isDoFinish) {
		setResult(isDoFinish ? RESULT_CANCELED : RESULT_OK);
		doFinish();
	}

	protected void doFinish() {
		finish();
	}

	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener ok) {
		showAlertDialog(title, msg, ok, null);
	}

	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		showAlertDialog(this, title, msg, ok, cancel);
	}

	/** An OK dialog, with a cancel button where cancel is given. */
	public static AlertDialog showAlertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setCancelable(false).setPositiveButton(R.string.ok, ok);
		if (cancel != null) {
			builder.setNegativeButton(R.string.cancel, cancel);
		}
		return builder.show();
	}

	public void showProgress(String msg) {
		dismissProgress();
		progress = ProgressDialog.show(this, null, msg);
	}

	public void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	public MainApplication getApp() {
		return (MainApplication) getApplication();
	}
}
