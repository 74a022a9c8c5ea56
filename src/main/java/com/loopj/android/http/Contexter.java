package com.loopj.android.http;

import android.content.Context;

/**
 * An interface for supplying an Android Context to some of the
 * functions or classes related to asynchronous requests.
 */
public interface Contexter {
	/**
	 * Supplies the Android Context that request-related functions or classes should use.
	 */
	public Context getActiveContext();
}
