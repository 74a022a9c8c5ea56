/*
 * Turns elapsed milliseconds into a minutes-and-seconds label for the recording timer.
 */
package com.avos.mixbit.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the length of the clip being recorded as "mm:ss".
 */
public class TimedTextView extends TextView {

	public TimedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecordingTime(long timeMilliSecond) {
		// Example: 75999 ms gives 75 s, shown as "01:15"; the fraction is dropped, and 60 minutes
		// or more shows as "60:00" and up.
		long seconds = timeMilliSecond / 1000;
		setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
	}
}
