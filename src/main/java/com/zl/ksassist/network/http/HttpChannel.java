package com.zl.ksassist.network.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests in the background and hands each answer to its callback on the main thread.
 */
public class HttpChannel {

	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void request(final HttpRequest request) {
		executor.execute(new Runnable() {
			public void run() {
				request.execute();
				mainHandler.post(new Runnable() {
					public void run() {
						request.respond();
					}
				});
			}
		});
	}
}
