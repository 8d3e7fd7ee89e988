/*
 * Holds one HTTP call and its outcome. execute does the blocking work and fills response and
 * status, and respond then passes both, with the timestamp, to the callback. Both methods are
 * package-private: HttpChannel calls execute on a pool thread and then respond on the main thread.
 */
package com.zl.ksassist.network.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * One GET, or a form POST of params, that HttpChannel runs in the background.
 */
public class HttpRequest {

	/**
	 * Passed back unchanged to the callback, so a caller can tell its answers apart.
	 */
	private final long timestamp;
	private final String url;
	private final boolean isGet;
	private final List<NameValuePair> params;
	private final ResponseCallback callback;
	byte[] response;
	int status;

	public HttpRequest(long timestamp, String url, ResponseCallback callback) {
		// Short form for a GET: params stays null and is read only for a POST.
		this(timestamp, url, true, null, callback);
	}

	public HttpRequest(long timestamp, String url, boolean isGet, List<NameValuePair> params, ResponseCallback callback) {
		this.timestamp = timestamp;
		this.url = url;
		this.isGet = isGet;
		this.params = params;
		this.callback = callback;
	}

	/** Runs the request on the calling thread; a failure leaves response null and status 0. */
	void execute() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (!isGet) {
				StringBuilder body = new StringBuilder();
				for (NameValuePair param : params) {
					// Pairs are joined as name=value with "&", and a null value is sent as an
					// empty one; a=1 and b=null give "a=1&b=".
					if (body.length() > 0) body.append('&');
					body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			status = conn.getResponseCode();
			// Codes of 400 and above read the error stream, which can be null; the loop then stops
			// at once and response becomes an empty array rather than null.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			response = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	void respond() {
		if (callback != null) {
			callback.callback(timestamp, response, status);
		}
	}
}
