/*
 * Custom view that draws a clip's trim strip: a solid bar between two trim-bar bitmaps. When the
 * indicator is on, it also draws the two bound handles and a translucent black overlay from the
 * playback position to the right edge. Bound positions are kept in view pixels: the left bound
 * starts at the bar bitmap's width, and the right bound stays -1 until setClip or the first draw
 * puts it at the right edge. The seek-to getters map these pixels back into the clip's duration
 * units.
 */
package com.avos.mixbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ClipEditGraph extends View{
	
	private final static String TAG = ClipEditGraph.class.getSimpleName();
	private Paint mPaint;
	private Bitmap mLeftBound;
	private Bitmap mRightBound;
	private boolean mIfShowIndicator = false;
	private float mIndicatorLeft = 0;
	
	private long mClipPlayingTime = 0;
	private long mDuration = 0;
	private ClipItem mClip;
	private long mLeftBoundPosition = 0;
	/**
	 * -1 means not placed yet; onDraw fills it in.
	 */
	private long mRightBoundPosition = -1;
	
	public ClipEditGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mLeftBound = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.clip_trim_bar)).getBitmap();
		mLeftBoundPosition = mLeftBound.getWidth();
		mRightBound = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.clip_trim_bar)).getBitmap();
		
	}
	
	public int getLeftBoundPosition(){
		return (int)mLeftBoundPosition;
	}
	
	public void setLeftBoundPosition(int left){
		// Clamped to [left bar width, view width - right bar width] and never past the right
		// bound, but never below the left bar width while the right bound is still unknown. With
		// width 500 and 20 px bars, 5 becomes 20 and 490 becomes 480.
		mLeftBoundPosition = Math.max(mLeftBound.getWidth(), Math.min(mRightBoundPosition, Math.min(left, getWidth() - mRightBound.getWidth())));
		invalidate();
	}
	
	public int getRightBoundPosition(){
		return (int)mRightBoundPosition;
	}
	
	public void setRightBoundPosition(int right){
		// Clamped to [left bar width, width minus right bar width] and never left of the left
		// bound. With width 500, 20 px bars and the left bound at 100, 50 becomes 100 and 600
		// becomes 480.
		mRightBoundPosition = Math.max(mLeftBoundPosition, Math.min(Math.max(right, mLeftBound.getWidth()), getWidth() - mRightBound.getWidth()));
		invalidate();
	}
	
	public void setClip(ClipItem clip){
		mClip = clip;
		mDuration = mClip.getDuration();
		// getWidth is 0 before layout, which gives a negative bound that onDraw then recomputes.
		mRightBoundPosition = getWidth() - mRightBound.getWidth();
		invalidate();
	}
	
	public void setIfShowIndicator(boolean ifShow){
		mIfShowIndicator = ifShow;
		invalidate();	
	}
	
	public void setPlayingTime(long time){
		if(time != mClipPlayingTime){
			mClipPlayingTime = time;	
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int widthD = canvas.getWidth();
		final int heightD = canvas.getHeight();
		if(mClip == null) {
			mPaint.setColor(Color.parseColor("#17151A" //clip_background color
			));
			canvas.drawRect(mLeftBound.getWidth(), 0, widthD - mRightBound.getWidth(), heightD, mPaint);
		}
		else{
			if(mRightBoundPosition < 0){
				mRightBoundPosition = getWidth() - mRightBound.getWidth();
			}
			long totalTime = mClip.getDuration();
			int index = 0;
			// index stays 0, so the first CLIP_COLORS entry is used.
			int colorIndex = (index) % Constants.CLIP_COLORS.length;
				int color = Constants.CLIP_COLORS[colorIndex];
				mPaint.setColor(color);
				canvas.drawRect(mLeftBound.getWidth(), 0, widthD - mRightBound.getWidth(), heightD, mPaint);
			
			
			
			if(mIfShowIndicator){
				long playedTime = mClipPlayingTime;
				// Fraction played times canvas width: 2500 of 10000 on a 400 px canvas puts the
				// indicator at 100 px.
				mIndicatorLeft = (float)playedTime / (float)totalTime * (float)widthD;
				
				// The left handle ends at the left bound and the right handle starts at the right
				// bound.
				canvas.drawBitmap(mLeftBound, getLeftBoundPosition() - mLeftBound.getWidth(), 0, mPaint);
				canvas.drawBitmap(mRightBound, getRightBoundPosition(), 0, mPaint);
				mPaint.setColor(Color.BLACK);
				mPaint.setAlpha(75);
				canvas.drawRect(mIndicatorLeft, 0 , widthD, heightD, mPaint);
			}
		
		}
	}
	
	public int getLeftBoundSeekToPosition(){
		// Maps the left bound from the track between the bars to clip time. With width 500, 20 px
		// bars, bound 240 and duration 9200: (220/460)*9200 = 4400.
		return (int)((mLeftBoundPosition - mLeftBound.getWidth())*1.0f/(getWidth()-mLeftBound.getWidth()-mRightBound.getWidth())*mDuration);
	}
	
	public long getRightBoundSeekToPosition(){
		// Same mapping for the right bound; the result is cast to int before it widens to long.
		return (int)((mRightBoundPosition - mLeftBound.getWidth())*1.0f/(getWidth()-mLeftBound.getWidth()-mRightBound.getWidth())*mDuration);
	}
}
