// Stand-in for Google Analytics EasyTracker (not served by any registry): counts visible activities and logs screen views; sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static EasyTracker instance;
	private int started;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		started++;
		Log.v("EasyTracker", "screen view: " + activity.getClass().getName());
	}

	// The session ends when no activity is left started.
	public void activityStop(Activity activity) {
		if (--started == 0) {
			Log.v("EasyTracker", "session end");
		}
	}
}
