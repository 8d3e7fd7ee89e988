package com.zl.ksassist.network.http;

/**
 * Receives a request's answer on the main thread: the request's timestamp, the body (null when the
 * server could not be reached) and the HTTP status (0 when there was none).
 */
public interface ResponseCallback {
	void callback(long timestamp, byte[] response, int netStatus);
}
