// Stand-in for loopj android-async-http's AsyncHttpClient, written for this app (the members it uses), over HttpURLConnection.
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * Runs each request on a background thread; a 2xx reply goes to the handler's success path, any
 * other reply or an I/O error to its failure path with the body that came back.
 */
public class AsyncHttpClient {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncHttpClient");
			t.setDaemon(true);
			return t;
		}
	});

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private PersistentCookieStore cookieStore;
	private int timeout = 10 * 1000;

	public void setUserAgent(String userAgent) {
		headers.put("User-Agent", userAgent);
	}

	public void setCookieStore(PersistentCookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		send(url, null, false, responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		send(url, params, true, responseHandler);
	}

	private void send(final String url, final RequestParams params, final boolean post, final AsyncHttpResponseHandler handler) {
		POOL.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection c = open(url, params, post);
					String body = read(c);
					if (c.getResponseCode() / 100 == 2) {
						handler.sendSuccessMessage(c.getResponseCode(), body);
					} else {
						handler.sendFailureMessage(new IOException(c.getResponseCode() + " " + c.getResponseMessage()), body);
					}
				} catch (IOException e) {
					handler.sendFailureMessage(e, null);
				}
			}
		});
	}

	HttpURLConnection open(String url, RequestParams params, boolean post) throws IOException {
		URL u = new URL(url);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			c.setRequestProperty(h.getKey(), h.getValue());
		}
		String cookie = cookieStore == null ? null : cookieStore.getCookieHeader(u);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (post) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			(params != null ? params : new RequestParams()).writeTo(c);
		}
		return c;
	}

	/**
	 * Stores the reply's cookies and returns its body (the error body for 4xx/5xx), gunzipped when
	 * the server sent it gzip encoded.
	 */
	String read(HttpURLConnection c) throws IOException {
		int code = c.getResponseCode();
		String key;
		for (int i = 1; (key = c.getHeaderFieldKey(i)) != null; i++) {
			if (cookieStore != null && key.equalsIgnoreCase("Set-Cookie")) {
				cookieStore.addCookie(c.getURL(), c.getHeaderField(i));
			}
		}
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		if (in == null) {
			return null;
		}
		if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RequestParams.copy(in, out);
		return out.toString("UTF-8");
	}
}
