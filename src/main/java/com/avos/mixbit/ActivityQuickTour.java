/*
 * Shows a six-screen swipeable tour inside a horizontal scroll view and, from its last screen,
 * starts recording a new local video. onCreate sizes every child of the image container to the
 * window so each screen is exactly one window wide, picks a high- or normal-resolution drawable
 * set, and routes all touches on the scroll view through a GestureDetector. The gesture listener
 * keeps mScreenIndex as the only record of position: a fling moves it by one, changes which
 * ImageView holds its tour drawable, and asks animateScroll to slide to index times window width.
 * The start button opens the camera screen and closes the tour.
 */
package com.avos.mixbit;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.mixbit.project.ProjectManager;

public class ActivityQuickTour extends AvosBaseActivity {
	private static final String TAG = ActivityQuickTour.class.getSimpleName();
	private ImageView mBackToProjects;
	private ProjectManager mProjectManager;
	/**
	 * Must equal the length of images and of both imageResourceIds arrays, because the fling code
	 * indexes all three with mScreenIndex in the range 0 to SCREEN_NUM - 1.
	 */
	private static final int SCREEN_NUM = 6;
	private int mScreenIndex = 0;
	private HorizontalScrollView mHorizontalScrollView;
	private ImageView[] images = new ImageView[SCREEN_NUM];
	private int[] imageResourceIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_tour);

		mBackToProjects = (ImageView)findViewById(R.id.back_to_projects);
		mBackToProjects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mProjectManager = ProjectManager.getInstance(ActivityQuickTour.this);

		LinearLayout container = (LinearLayout)findViewById(R.id.quick_tour_images_container);
		// Each child becomes one full window wide and high, which the fling target of index times
		// window width relies on; for example, screen 3 on a 1080-pixel-wide window sits at
		// scrollX 3240.
		for (int i = 0; i < container.getChildCount(); i ++) {
			View v = container.getChildAt(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.width = getWindowWidth();
			params.height = getWindowHeight();
			v.setLayoutParams(params);

			if (i == container.getChildCount() - 1) {
				// start button
				FrameLayout startBtnLayout = (FrameLayout)v;
				ImageView startBtn = (ImageView)startBtnLayout.getChildAt(0);
				Log.d(TAG, "height:" + startBtn.getHeight());
			}
		}

        images[0] = (ImageView) findViewById(R.id.quick_tour_01);
        images[1] = (ImageView) findViewById(R.id.quick_tour_02);
        images[2] = (ImageView) findViewById(R.id.quick_tour_03);
        images[3] = (ImageView) findViewById(R.id.quick_tour_04);
        images[4] = (ImageView) findViewById(R.id.quick_tour_05);
        images[5] = (ImageView) findViewById(R.id.quick_tour_start_btn);

        // Windows wider than 1400 pixels get the _h drawable set; both sets hold six entries in
        // screen order.
        if (getWindowWidth() > 1400) {
        	imageResourceIds = new int[] {R.drawable.android_tour_01_h, R.drawable.android_tour_02_h, R.drawable.android_tour_03_h, R.drawable.android_tour_04_h, R.drawable.android_tour_05_h, R.drawable.android_tour_06_h };
        } else {
        	imageResourceIds = new int[] {R.drawable.android_tour_01, R.drawable.android_tour_02, R.drawable.android_tour_03, R.drawable.android_tour_04, R.drawable.android_tour_05, R.drawable.android_tour_06 };
        }

		final GestureDetector gestureDetector = new GestureDetector(this, new QuickTourFragmentGestureListener());
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.quick_tour_horizontal_scroll_view);
		// Returning the detector's result marks handled moves as consumed, and onScroll always
		// returns true, so drags do not scroll the view directly; position changes only through
		// onFling and animateScroll.
		mHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		});

		final ImageView mStartBtn = (ImageView)findViewById(R.id.quick_tour_start_btn);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProjectManager.addNewLocalVideo();
				Intent intent = new Intent(ActivityQuickTour.this, ActivityCamera.class);
				startActivity(intent);
				finish();
			}
		});

	}

	private class QuickTourFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d(TAG, "onScroll");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(TAG, "onFling.");

			// Positive X velocity is a finger moving right, which steps back one screen; any other
			// value, including zero, steps forward. At the first or last screen the index stays
			// put, but the view is still animated to that screen's offset.
			if (velocityX > 0) {
				// swipe right
				if (mScreenIndex > 0) {
					if (mScreenIndex + 1 < SCREEN_NUM) {
						images[mScreenIndex + 1].setImageResource(R.drawable.app_icon);
					}
					mScreenIndex -= 1;
					images[mScreenIndex].setImageResource(imageResourceIds[mScreenIndex]);
				}
			} else {
				// swipe left
				if (mScreenIndex < SCREEN_NUM - 1) {
					// Example: a left fling at index 2 resets images[1] to the app icon, moves to
					// 3 and loads imageResourceIds[3] into images[3].
					if (mScreenIndex - 1 >= 0) {
						images[mScreenIndex - 1].setImageResource(R.drawable.app_icon);
					}
					mScreenIndex += 1;
					images[mScreenIndex].setImageResource(imageResourceIds[mScreenIndex]);
				}
			}

			Log.d(TAG, String.format("%d", mScreenIndex));
			animateScroll(mHorizontalScrollView.getScrollX(), mScreenIndex * getWindowWidth());
			return true;
		}
	}

	/**
	 * Interpolates scrollX in whole pixels from the current offset to the target over 400 ms; each
	 * call starts a new animator and leaves any running one alone.
	 */
	private void animateScroll(int from, int to) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(400);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mHorizontalScrollView.setScrollX((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

}
