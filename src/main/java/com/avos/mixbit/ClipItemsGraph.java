/*
 * Draws the recording timeline as one strip of coloured segments. Callers set the saved clips
 * through setClips (convert wraps stored clips), and the clip being recorded through
 * setActiveRecordingTime. Each segment's width is its duration divided by the sum of all of them.
 * setPlayingTime and setPlayingTimeFromClip move a dimming indicator, which shows only while
 * setIfShowIndicator(true) holds. Every setter calls invalidate, so onDraw picks up the new state.
 */
package com.avos.mixbit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.avos.mixbit.database.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar of all clips side by side, each as wide as its share of the total duration, followed by
 * the clip being recorded. Times are in milliseconds.
 */
public class ClipItemsGraph extends View {

	private Paint mPaint;
	private List<ClipItem> mClips = new ArrayList<ClipItem>();
	/**
	 * Off by default, so onDraw skips the dimming until a caller turns it on.
	 */
	private boolean mIfShowIndicator = false;
	private long mPlayingTime = 0;
	/**
	 * The length of the clip still being recorded; it is added after the saved clips and counts
	 * toward the total width.
	 */
	private long mActiveRecordingTime = 0;

	public ClipItemsGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Wraps each clip without copying its duration, so later changes to a Clip show on the next
	 * draw.
	 */
	public static List<ClipItem> convert(List<Clip> clips) {
		List<ClipItem> items = new ArrayList<ClipItem>();
		for (Clip clip : clips) {
			items.add(new ClipItemAdapter(clip));
		}
		return items;
	}

	public void setClips(List<ClipItem> clips) {
		mClips = clips;
		invalidate();
	}

	public long getTotalDuration() {
		long total = 0;
		for (ClipItem clip : mClips) {
			total += clip.getDuration();
		}
		return total;
	}

	public void setIfShowIndicator(boolean ifShow) {
		mIfShowIndicator = ifShow;
		invalidate();
	}

	public void setPlayingTime(long time) {
		// Redraws only on a real change, which keeps frequent playback updates cheap.
		if (time != mPlayingTime) {
			mPlayingTime = time;
			invalidate();
		}
	}

	// time is the position inside clip clipIndex.
	public void setPlayingTimeFromClip(int clipIndex, long time) {
		// Adds up the durations of all earlier clips: with clips of 1000 and 2000 and clipIndex 2,
		// time 500 becomes 3500. clipIndex must not exceed the clip count.
		for (int i = 0; i < clipIndex; i++) {
			time += mClips.get(i).getDuration();
		}
		setPlayingTime(time);
	}

	/**
	 * time counts from the start of clip fromClipIndex. A time on a boundary belongs to the later
	 * clip; a time past the end gives the last clip, and no clips give -1.
	 */
	public int getClipIndexFromPlayingTime(int fromClipIndex, long time) {
		int i = fromClipIndex;
		// The last clip is never tested, so any leftover time lands there. With clips of 1000,
		// 2000 and 3000, time 1000 gives 1 and time 7000 gives 2.
		for (; i < mClips.size() - 1; i++) {
			long duration = mClips.get(i).getDuration();
			if (time < duration) {
				break;
			}
			time -= duration;
		}
		// With no clips the loop never runs, and min(i, -1) returns -1.
		return Math.min(i, mClips.size() - 1);
	}

	public void setActiveRecordingTime(long time) {
		mActiveRecordingTime = time;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int widthD = canvas.getWidth();
		final int heightD = canvas.getHeight();
		long totalTime = getTotalDuration() + mActiveRecordingTime;
		// With nothing recorded the whole view is filled with the background colour, which also
		// keeps the divisions below from dividing by zero.
		if (totalTime <= 0) {
			mPaint.setColor(Color.parseColor("#17151A" //clip_background color
			));
			canvas.drawRect(0, 0, widthD, heightD, mPaint);
			return;
		}
		// The recording clip, if any, is drawn after the saved ones in the next color.
		float left = 0;
		// The loop runs one step past the last saved clip, to draw the recording segment. Example:
		// clips of 1000 and 3000, no recording, width 400 gives 0–100 and 100–400, then a
		// zero-width segment.
		for (int i = 0; i <= mClips.size(); i++) {
			long duration = i < mClips.size() ? mClips.get(i).getDuration() : mActiveRecordingTime;
			float right = left + (float) duration / (float) totalTime * (float) widthD;
			// Colours cycle through CLIP_COLORS, so the sixth segment reuses the first colour.
			mPaint.setColor(Constants.CLIP_COLORS[i % Constants.CLIP_COLORS.length]);
			canvas.drawRect(left, 0, right, heightD, mPaint);
			left = right;
		}

		if (mIfShowIndicator) {
			// Everything right of the played fraction is dimmed.
			float indicatorLeft = (float) mPlayingTime / (float) totalTime * (float) widthD;
			mPaint.setColor(Color.BLACK);
			// Alpha is set after the colour, because setColor would otherwise reset the alpha to
			// opaque.
			mPaint.setAlpha(75);
			canvas.drawRect(indicatorLeft, 0, widthD, heightD, mPaint);
		}
	}

	/**
	 * Shows a stored clip as a ClipItem; the duration is read from the clip on each call.
	 */
	public static class ClipItemAdapter implements ClipItem {
		private Clip mClip;

		public ClipItemAdapter(Clip clip) {
			mClip = clip;
		}

		@Override
		public Long getDuration() {
			return mClip.getDuration();
		}
	}
}
