package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK (a billing service, not rebuilt): a payment's answer, errCode 0 paid,
 * -2 cancelled, anything else failed with errStr.
 */
public class BaseResp {
	public int errCode;
	public String errStr;
}
