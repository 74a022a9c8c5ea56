// Stand-in for loopj android-async-http's SyncHttpClient, written for this app (the members it uses).
package com.loopj.android.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Runs the request on the calling thread and returns the body; a non-2xx reply or an I/O error
 * returns what onRequestFailed gives.
 */
public abstract class SyncHttpClient extends AsyncHttpClient {

	public String get(String url) {
		return send(url, null, false);
	}

	public String post(String url, RequestParams params) {
		return send(url, params, true);
	}

	public abstract String onRequestFailed(Throwable error, String content);

	private String send(String url, RequestParams params, boolean post) {
		try {
			HttpURLConnection c = open(url, params, post);
			String body = read(c);
			if (c.getResponseCode() / 100 == 2) {
				return body;
			}
			return onRequestFailed(new IOException(c.getResponseCode() + " " + c.getResponseMessage()), body);
		} catch (IOException e) {
			return onRequestFailed(e, null);
		}
	}
}
