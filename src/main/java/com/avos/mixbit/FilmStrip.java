/*
 * A horizontally scrolling strip of clip thumbnails in which one thumbnail is "centered": it is
 * enlarged and labelled with its 1-based number. The inner LinearLayout holds a left spacer, one
 * FrameLayout per clip (ImageView as child 0, drop marker as child 1, and sometimes the index
 * label), then a right spacer, so clip index i is child i+1. A user scroll is detected by the
 * gesture detector, and a polling task then waits until getScrollX stops changing, picks the
 * nearest clip and reports it to the OnThumbnailScrollListener. Centering from code animates the
 * scroll to index times thumbnail width and moves the enlarged size and the label from the
 * previous frame to the new one.
 */
package com.avos.mixbit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.mixbit.database.Clip;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilmStrip extends HorizontalScrollView {
	private static final String TAG = FilmStrip.class.getSimpleName();
	
	/**
	 * Milliseconds between scroll-position polls; a scroll counts as stopped when two polls 30 ms
	 * apart read the same X.
	 */
	private static final long TIME_TO_CHECK_SCROLL_STOP = 30;
	private static final int IMAGE_WIDTH_DP = 64, CENTER_IMAGE_WIDTH_DP = 72;
			
	private Context mContext;
	private LinearLayout mLinearLayout;
	/**
	 * mEmptyBlockWidth is half the window minus half a thumbnail, so at scrollX 0 the first clip
	 * sits in the middle and scrollX = i * mImageWidth centers clip i.
	 */
	private int mEmptyBlockWidth, mImageWidth, mCenterImageWidth;
	private int mWindowWidth;
	
	private int mNumOfClips = 0;
	private List<Clip> mClips;

	private GestureDetector mGestureDetector;
	private TextView mIndexTextView;
	
	private Runnable mScrollerTask;
	private int mPrevPosition;
	/**
	 * True from the first onScroll gesture event until the polling task sees the position stop, so
	 * one drag starts only one poll loop.
	 */
	private boolean mScrolling = false;

	/**
	 * mCenterImageIndex is the clip slot to center; mPrevCenterImageIndex is the slot that
	 * currently holds the enlarged image and the label, or -1 for none.
	 */
	private int mCenterImageIndex, mPrevCenterImageIndex;
	private Handler mHandler;
	
	private OnThumbnailScrollListener mThumbnailOnScrollListener;
	private OnScrollStoppedListener mOnScrollStoppedListener;
	
	private View.OnClickListener mThumbnailOnClickListener;
	
	private View.OnDragListener mThumbnailOnDragListener;
	private View.OnLongClickListener mThumbnailOnLongClickListener;
	
	public FilmStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		init();
	}

	private void init() {
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		addView(mLinearLayout);

		mIndexTextView = new TextView(mContext);
		mIndexTextView.setTextColor(Color.WHITE);
		
		mImageWidth = ViewUtils.convertDipsToPixels(mContext, IMAGE_WIDTH_DP);
		mCenterImageWidth = ViewUtils.convertDipsToPixels(mContext, CENTER_IMAGE_WIDTH_DP);
		
		mWindowWidth = 0;
		mEmptyBlockWidth = 0;
		
		mClips = new ArrayList<Clip>();
		mNumOfClips = 0;
		
		mGestureDetector = new GestureDetector(mContext, new FilmStripGestureListener());
		
		mHandler = new Handler();

		// Polls the scroll position until it no longer changes.
		mScrollerTask = new Runnable() {

			@Override
			public void run() {
				int newPosition = getScrollX();
				// Equal readings end the poll; otherwise the new position is saved and the check
				// runs again after 30 ms, so a fling keeps polling until it settles.
				if (mPrevPosition - newPosition == 0) {
					if (mOnScrollStoppedListener != null)
						mOnScrollStoppedListener.onScrollStopped();
					mScrolling = false;
				} else {
					mPrevPosition = newPosition;
					mHandler.postDelayed(mScrollerTask, TIME_TO_CHECK_SCROLL_STOP);
				}
			}
		};

		mOnScrollStoppedListener = new OnScrollStoppedListener() {

			@Override
			public void onScrollStopped() {
				Log.v(TAG, "onScrollStopped.");
				
				mHandler.removeCallbacks(mScrollerTask);

				// Rounds to the nearest slot. For example, with mImageWidth 128 and scrollX 200,
				// (200 + 64) / 128 gives slot 2. Only the index is updated; the listener decides
				// whether to re-center.
				mCenterImageIndex = (getScrollX() + (mImageWidth / 2)) / mImageWidth;
				
				if (mThumbnailOnScrollListener != null)
					mThumbnailOnScrollListener.onScrollStopped(mCenterImageIndex);
			}
		};
		
		this.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Passes the detector's result back. Because the gesture listener returns false
	            // from onScroll, the scroll view's own touch handling still runs.
	            return mGestureDetector.onTouchEvent(event);
	        }
		});
		
		// With -1, the first scrollCenterLocked always sees a change and enlarges a thumbnail.
		mPrevCenterImageIndex = -1; 
		mCenterImageIndex = 0;
	}

	/**
	 * Sets a dark background and 30% opacity; hideOverlay restores only the opacity, and the
	 * background colour stays.
	 */
	public void showOverlay() {
		int color = Color.parseColor("#0F0F0F");
		setBackgroundColor(color);
		setAlpha(0.3f);
	}
	
	public void hideOverlay() {
		setAlpha(1.0f);
	}
	
	/**
	 * Rebuilds every child from scratch. The spacers read mEmptyBlockWidth at this moment, so
	 * setWindowWidth must come first, or the spacers are 0 px wide. The caller's list is kept by
	 * reference, not copied.
	 */
	public void setClips(List<Clip> clips) {
		this.mClips = clips;
		mNumOfClips = mClips.size();
		
		mLinearLayout.removeAllViews();
		
		// Get an empty block to place at the left of all clips.
		View emptyBlock = new View(mContext);
		// Spacer height equals the thumbnail width, and alpha 0 keeps it invisible.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.mEmptyBlockWidth, mImageWidth);
		emptyBlock.setLayoutParams(lp);
		emptyBlock.setAlpha(0);
		
		// Add the left empty block.
		mLinearLayout.addView(emptyBlock);
		
		// Add clip thumbnails
		for (int i = 0 ; i < mNumOfClips; ++i) {
			addThumbnailAtIndex(mClips.get(i), i);
		}

		// Get an empty block to place at the right of all clips.
		emptyBlock = new View(mContext);
		lp = new LinearLayout.LayoutParams(mEmptyBlockWidth, mImageWidth);
		emptyBlock.setLayoutParams(lp);
		emptyBlock.setAlpha(0);
		
		// Add the right empty block.
		mLinearLayout.addView(emptyBlock);
	}
	
	/**
	 * Inserts a clip frame at clip slot index, which is child index+1. Drag and long-click
	 * listeners are read now, so listeners set later do not reach thumbnails that already exist.
	 * mClips and mNumOfClips are not touched.
	 */
	public void addThumbnailAtIndex(Clip clip, int index) {
		
		FrameLayout frameLayout = new FrameLayout(mContext);
		
		frameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mThumbnailOnClickListener != null) {
					mThumbnailOnClickListener.onClick(v);
				}
				 
				// The slot is looked up when the click happens, so it stays correct after moves. A
				// result of 0 or -1 (spacer or not found) changes nothing.
				int index = mLinearLayout.indexOfChild(v) ;
				if (index > 0) {
					mCenterImageIndex = index-1;
					scrollCenterLocked();
				}
			};
		});
		
		if (mThumbnailOnDragListener != null)
			frameLayout.setOnDragListener(mThumbnailOnDragListener);
		
		if (mThumbnailOnLongClickListener != null)
			frameLayout.setOnLongClickListener(mThumbnailOnLongClickListener);
		
		// Setup View for displaying drop location.
		View insertLocation = new View(mContext);		
		// 8 px wide, not dp. It must be added after the ImageView, because the
		// drop-location methods look it up as child 1.
		FrameLayout.LayoutParams lpInsertLocation = new FrameLayout.LayoutParams(8, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		insertLocation.setLayoutParams(lpInsertLocation);
		insertLocation.setVisibility(View.INVISIBLE);
		insertLocation.setBackgroundColor(Color.WHITE);
		
		ImageView imgView = new ImageView(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mImageWidth, mImageWidth, Gravity.TOP);
		imgView.setLayoutParams(lp);
		
		// Falls back to the app icon when no snapshot file exists; otherwise the file is decoded
		// at full size.
		String absoluteFilename = ProjectManager.getInstance().getSnapshotAbsoluteFilename(clip);
		
		Bitmap bitmap = null;
		if ((new File(absoluteFilename)).exists())
			bitmap = BitmapFactory.decodeFile(absoluteFilename);
		else
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
		
		imgView.setImageBitmap(bitmap);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		frameLayout.addView(imgView);
		frameLayout.addView(insertLocation);
		// Lets the enlarged image and the drop marker draw outside the frame's bounds.
		frameLayout.setClipChildren(false);
		
		mLinearLayout.addView(frameLayout, index+1);
	}	
	
	/**
	 * An index equal to the clip count returns the right spacer, and an index outside the children
	 * returns null.
	 */
	public View getThumbnail(int clipIndex) {
		// The extra 1 is for the empty block to the left of the thumbnails.
		return mLinearLayout.getChildAt(clipIndex + 1);
	}
	
	/**
	 * After the remove, later children shift down, so inserting at hoverIndex+1 leaves the view in
	 * clip slot hoverIndex. For example, with drag 1 and hover 3, child 2 is removed and re-added
	 * as child 4, which is slot 3.
	 */
	public void moveThumbnails(int dragIndex, int hoverIndex) {
		if (dragIndex  == hoverIndex) {			
			return;
		}
		
		View viewToBeMoved = mLinearLayout.getChildAt(dragIndex + 1);
		
		mLinearLayout.removeViewAt(dragIndex + 1);
		mLinearLayout.addView(viewToBeMoved, hoverIndex + 1);
		
		// Update center image index and previous center image index
		if (mCenterImageIndex == dragIndex)
			mPrevCenterImageIndex = hoverIndex;
		else {
			// Only mPrevCenterImageIndex is remapped to follow the enlarged view. For example,
			// with center 2, drag 1 and hover 3, the view in slot 2 shifts to slot 1, so the index
			// is decremented.
			if (mCenterImageIndex > dragIndex && mCenterImageIndex <= hoverIndex)
				--mPrevCenterImageIndex;
			else if (mCenterImageIndex < dragIndex && mCenterImageIndex >= hoverIndex)
				++mPrevCenterImageIndex;
		}
	}
	
	public int indexOf(View view) {
		// Converts a child position to a clip slot; a view not in the strip gives -1.
		int index = mLinearLayout.indexOfChild(view);
		if (index > 0)
			--index;
		
		return index;
	}
	
	public void displayDropLocationToTheLeft(View v) {
		FrameLayout frameLayout = (FrameLayout) v;
		// v must be a thumbnail frame whose child 1 is the drop marker. Its gravity is changed in
		// place and the params are reapplied, so layout runs again.
		View insertLocation = frameLayout.getChildAt(1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) insertLocation.getLayoutParams();
		lp.gravity = Gravity.LEFT;
		insertLocation.setLayoutParams(lp);
		insertLocation.setVisibility(View.VISIBLE);
		v.invalidate();
	}

	public void displayDropLocationToTheRight(View v) {
		FrameLayout frameLayout = (FrameLayout) v;
		View insertLocation = frameLayout.getChildAt(1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) insertLocation.getLayoutParams();
		lp.gravity = Gravity.RIGHT;
		insertLocation.setLayoutParams(lp);
		insertLocation.setVisibility(View.VISIBLE);
		v.invalidate();
	}
	
	public void hideDropLocation(View v) {
		FrameLayout frameLayout = (FrameLayout) v;
		// Only hides the marker; its gravity stays as last set.
		View insertLocation = frameLayout.getChildAt(1);
		insertLocation.setVisibility(View.INVISIBLE);
		v.invalidate();
	}
	
	public void moveThumbnailForward(int index) {
		// Removing child index+1 shifts the next clip into that position, so re-adding at index+2
		// swaps the two clips. Center indices are not adjusted.
		View viewToBeMoved = mLinearLayout.getChildAt(index + 1);
		mLinearLayout.removeViewAt(index + 1);
		mLinearLayout.addView(viewToBeMoved, index + 2);
	}
	
	public void moveThumbnailBackward(int index) {
		// Re-adding at child index puts the view in slot index-1, so index must be at least 1;
		// with 0 the view would land before the left spacer.
		View viewToBeMoved = mLinearLayout.getChildAt(index + 1);
		mLinearLayout.removeViewAt(index + 1);
		mLinearLayout.addView(viewToBeMoved, index);
	}
	
	public void duplicateThumbnailAtIndex(Clip model, int index) {
		// The copy goes directly after the original, in slot index+1. Center indices are not
		// shifted.
		addThumbnailAtIndex(model, index + 1);
	}
	
	public void deleteThumbnail(int index) {
		mLinearLayout.removeViewAt(index + 1);
		// If the enlarged view was removed, nothing is left to shrink; views after the removed one
		// move down one slot.
		if (mPrevCenterImageIndex == index)
			mPrevCenterImageIndex = -1;
		else if (mPrevCenterImageIndex > index)
			--mPrevCenterImageIndex;
		// An equal index is not shifted here; that case is handled below.
		if (mCenterImageIndex > index)
			--mCenterImageIndex;
		
		// If the deleted thumbnail was centered, center the newly adjacent one
		// (the right one first, otherwise the left one) and refresh the UI.
		if (mCenterImageIndex == index) {
			// After the removal, child index+1 is the next clip or the right spacer, which is a
			// plain View, and child index is the previous clip or the left spacer. For example,
			// with three clips and centered slot 2 deleted, child 3 is the spacer, so slot 1 is
			// centered.
			if (mLinearLayout.getChildAt(index+1) instanceof FrameLayout)
				setCenterImageIndex(index, true);
			else if (mLinearLayout.getChildAt(index) instanceof FrameLayout)
				setCenterImageIndex(index-1, true);
		}
	}

	public void setWindowWidth(int windowWidth) {
		this.mWindowWidth = windowWidth;
		// For example, a window 1080 px wide with 128 px thumbnails gives 540 - 64 = 476 px. This
		// only affects spacers built by a later setClips.
		mEmptyBlockWidth = (mWindowWidth / 2) - (mImageWidth / 2);
	}
	
	public void updateNumOfClips() {
		// Recounts the list handed to setClips, so it reflects changes the caller made to that
		// list.
		mNumOfClips = mClips.size();
	}
	
	/**
	 * A true flag forces the label, the size and the scroll to refresh even when the index has not
	 * changed.
	 */
	public void setCenterImageIndex(int centerImageIndex, boolean mockDiffInCenterIndex) {
		mCenterImageIndex = centerImageIndex;		
		scrollCenterLocked(mockDiffInCenterIndex);
	}
	
	public void setCenterImageIndex(int centerImageIndex) {
		mCenterImageIndex = centerImageIndex;		
		scrollCenterLocked();
	}
	
	public void scrollCenterLocked() {
		scrollCenterLocked(false);
	}
		
	public void scrollCenterLocked(boolean mockDiffInCenterIndex) {
		// First, if the the index is valid, scroll to the center layout that
		// has the index number drawn on TOP.
		if (mockDiffInCenterIndex || (mPrevCenterImageIndex != mCenterImageIndex)) {
			// Since the first child is an EMPTY VIEW that is added as padding,
			// Always increase center image index by 1.
			FrameLayout centerFrameLayout = (FrameLayout) mLinearLayout.getChildAt(mCenterImageIndex + 1);
			// When mPrevCenterImageIndex is -1, child 0 is the left spacer, a plain View, so the
			// cast throws and prevFrameLayout stays null. An index past the end returns null
			// directly.
			FrameLayout prevFrameLayout = null;
			try {
				prevFrameLayout = (FrameLayout) mLinearLayout.getChildAt(mPrevCenterImageIndex + 1);
			} catch (Exception e) {
			}
			
			// A view can have only one parent, so the label is detached before it moves to the new
			// center frame.
			if (mIndexTextView.getParent() != null) {
				((ViewGroup) mIndexTextView.getParent()).removeView(mIndexTextView);
			}
			mIndexTextView = updateIndexTextView(mIndexTextView);
			centerFrameLayout.addView(mIndexTextView);
						
			final int scroll = getScrollX();
			// The target is measured from the left spacer. For example, slot 3 with 128 px
			// thumbnails scrolls to 384.
			final int scrollDest = mCenterImageIndex * mImageWidth;			
			
			// Resize image views
			ImageView previousImageView = prevFrameLayout != null ? (ImageView) prevFrameLayout.getChildAt(0) : null;
			
			ImageView imgView = (ImageView) centerFrameLayout.getChildAt(0);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgView.getLayoutParams();
			lp.width = mCenterImageWidth;
			lp.height = lp.width;
			imgView.setLayoutParams(lp);
			
			if (previousImageView != null) {
				// Make this image view smaller if the index is changed for real (not mock). 
				if (!mockDiffInCenterIndex || (mPrevCenterImageIndex != mCenterImageIndex)) {
					lp = (FrameLayout.LayoutParams) previousImageView.getLayoutParams();
					lp.width = mImageWidth;
					lp.height = lp.width;
					previousImageView.setLayoutParams(lp);
				}
			}
			
			// Runs over 250 ms; each frame scrolls a fraction of the distance from the starting X.
			// These scrolls start no poll, because polling begins only from touch gestures.
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {			
					float val = (Float) animation.getAnimatedValue();
					
					int curDiff = (int)((scrollDest-scroll) * val);
					
					scrollTo(scroll + curDiff, 0);
				}
			});
			animator.setDuration(250);
			animator.start();			

			// Records which slot is now enlarged, so an unchanged index skips the next call.
			mPrevCenterImageIndex = mCenterImageIndex;
		}
	}
	
	private TextView updateIndexTextView(TextView tv) {
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		tv.setLayoutParams(lp);
		// Shows the 1-based number, so slot 0 is labelled "1". The text size is in sp.
		tv.setText(String.format("%d", mCenterImageIndex+1));
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(28);

		return tv;
	}
	
	// Deliberately empty; the base implementation is not invoked.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	public void setThumbnailOnScrollListener(OnThumbnailScrollListener scrollChangeListener) {
		this.mThumbnailOnScrollListener = scrollChangeListener;
	}

	///////////////////////////////////////////////////
	/// Interface for OnScrollStopListener
	///////////////////////////////////////////////////
	
	private interface OnScrollStoppedListener {
		void onScrollStopped();
	}
	
	/**
	 * The first onScroll of a gesture notifies the listener and starts the poll. Later onScroll
	 * events are ignored until the poll clears mScrolling. removeCallbacks keeps a second poll
	 * loop from running.
	 */
	private class FilmStripGestureListener  extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
			
			// Only react to the first scroll event until the scroll has stopped.
			if (!mScrolling) {				
				mScrolling = true;
				
				// On user-touch initiated scroll started, call listener's onScrollStarted().
				if (mThumbnailOnScrollListener != null)
					mThumbnailOnScrollListener.onScrollStarted();
				
				Log.v(TAG, "onScroll");
				mHandler.removeCallbacks(mScrollerTask);
				mHandler.postDelayed(mScrollerTask, TIME_TO_CHECK_SCROLL_STOP);
			}
			
			return false;
		}
	}
	
	//////////////////////////////////////////////////////////
	// Public Interface for listening to OnThumbnailScroll events.
	//////////////////////////////////////////////////////////

	public interface OnThumbnailScrollListener {
		void onScrollStopped(int centerImageIndex);
		void onScrollStarted();
	}

	//////////////////////////////////////////////////////////
	// Public Set OnTouch Listeners
	//////////////////////////////////////////////////////////
	
	public void setThumbnailOnClickListener(OnClickListener thumbnailOnClickListener) {
		this.mThumbnailOnClickListener = thumbnailOnClickListener;
	}
	
	public void setThumbnailDragAndDropListerners(View.OnLongClickListener thumbnailOnLongCilckListener,
			View.OnDragListener thumbnailOnDragListener) {
		this.mThumbnailOnLongClickListener = thumbnailOnLongCilckListener;
		this.mThumbnailOnDragListener = thumbnailOnDragListener;
		
	}
	
}
