package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK (a billing service, not rebuilt): a request from the WeChat app.
 */
public class BaseReq {
}
