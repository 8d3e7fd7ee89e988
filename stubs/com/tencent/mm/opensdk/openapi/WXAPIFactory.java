package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (a billing service, not rebuilt): no payment is made, so every
 * intent is answered as a failed (unpaid) payment. Only a test's own call to answer() changes that.
 */
public class WXAPIFactory {

	private static int errCode = -1;
	private static String errStr = "（未支付）";

	/** For tests only: the answer that handleIntent gives from now on. */
	public static void answer(int code, String str) {
		errCode = code;
		errStr = str;
	}

	public static IWXAPI createWXAPI(Context context) {
		return new IWXAPI() {
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp();
				resp.errCode = errCode;
				resp.errStr = errStr;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
