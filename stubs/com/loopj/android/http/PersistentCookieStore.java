// Stand-in for loopj android-async-http's PersistentCookieStore (this app's Contexter form), written for this app.
package com.loopj.android.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.net.URL;
import java.util.Map;

/**
 * Keeps cookies in the SharedPreferences of the active context, one entry per "domain|name" with
 * the value "expiry ms (-1: session)|path|value".
 */
public class PersistentCookieStore {

	private final Contexter contexter;

	public PersistentCookieStore(Contexter contexter) {
		this.contexter = contexter;
	}

	private SharedPreferences prefs() {
		return contexter.getActiveContext().getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
	}

	synchronized void addCookie(URL url, String setCookie) {
		SharedPreferences.Editor editor = prefs().edit();
		for (HttpCookie c : HttpCookie.parse(setCookie)) {
			String key = (c.getDomain() != null ? c.getDomain() : url.getHost()).toLowerCase() + "|" + c.getName();
			if (c.getMaxAge() == 0) {
				editor.remove(key);
			} else {
				long expiry = c.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + c.getMaxAge() * 1000;
				editor.putString(key, expiry + "|" + (c.getPath() != null ? c.getPath() : "/") + "|" + c.getValue());
			}
		}
		editor.commit();
	}

	/** The Cookie header value for url, or null when no stored cookie matches. */
	synchronized String getCookieHeader(URL url) {
		StringBuilder sb = new StringBuilder();
		String host = "." + url.getHost().toLowerCase();
		String path = url.getPath().length() > 0 ? url.getPath() : "/";
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			String[] k = e.getKey().split("\\|", 2);
			String[] v = ((String) e.getValue()).split("\\|", 3);
			long expiry = Long.parseLong(v[0]);
			if ((expiry < 0 || expiry > System.currentTimeMillis())
					&& host.endsWith(k[0].startsWith(".") ? k[0] : "." + k[0]) && path.startsWith(v[1])) {
				sb.append(sb.length() > 0 ? "; " : "").append(k[1]).append('=').append(v[2]);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	public synchronized void clear() {
		prefs().edit().clear().commit();
	}
}
