/*
 * Shows the outcome of a WeChat payment and broadcasts when a paid screen closes. Both the launch
 * intent and later intents go to the shared WeChat API object, whose onResp callback sets the text
 * and the success flag that finish reads.
 */
package com.zl.wkcksassist.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class WXPayEntryActivity extends SecondaryBaseActivity implements
		IWXAPIEventHandler {

	private TextView tvResult;
	/**
	 * Stays false until onResp reports errCode 0.
	 */
	boolean success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_pay_result);
		initTitleBar("支付结果");
		tvResult = (TextView) findViewById(R.id.text_result);
		// tvResult is assigned first because onResp writes to it.
		MainApplication.WXAPI().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent.
		setIntent(intent);
		MainApplication.WXAPI().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == 0) {
			success = true;
			tvResult.setText("支付成功");

		} else if (resp.errCode == -2) {
			success = false;
			tvResult.setText("用户取消支付");
		} else {
			success = false;
			// Any other code, such as -1, appends the SDK's error string.
			tvResult.setText("支付失败" + resp.errStr);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Notify listeners only after a successful payment
		if (success) {
			sendBroadcast(new Intent("com.zl.wxpayresult"));
		}

	}

}
