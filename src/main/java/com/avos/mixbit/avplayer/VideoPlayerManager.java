/*
 * Drives video playback for the edit and trim screens through one shared instance that wraps a
 * TextureViewPlayer over a project's clips. Both getInstance overloads call init, which picks the
 * clip list (the whole project, or a single clip for trimming), sets up the film strip or
 * clip-edit graph, and replaces the player. Touches on the player frame go through a
 * GestureDetector: a tap toggles play and pause and flashes an indicator icon, and a fling moves
 * to the next or previous clip. Film strip taps and scrolls pause, jump to the chosen clip, then
 * resume only if playback had been running. Clip-change callbacks refresh the edit screen at once
 * and post the player and film strip updates to a Handler.
 */
package com.avos.mixbit.avplayer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avos.mixbit.ActivityEditVideo;
import com.avos.mixbit.ActivityTrimVideo;
import com.avos.mixbit.ClipEditGraph;
import com.avos.mixbit.ClipItemsGraph;
import com.avos.mixbit.FilmStrip;
import com.avos.mixbit.R;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerManager implements ProjectManager.OnClipChangeListener {
	private final static String TAG = VideoPlayerManager.class.getSimpleName();

	/**
	 * Shared by both screens; the getInstance overloads replace it whenever a different activity
	 * asks for it.
	 */
	private static VideoPlayerManager mInstance = null;

	public static interface OnMediaPlayerPausedListener {
		void onPause();
	}

	public static interface OnMediaPlayerPlayedListener {
		void onPlay();
	}

	private Activity mActivity = null;

	private Project mProject = null;
	private List<Clip> mClips = null;

	private TextureViewPlayer mTextureViewPlayer;

	/**
	 * Mirrors the player's state: init and doPlayMediaPlayer set it false, and doPauseMediaPlayer
	 * sets it true. Gesture and thumbnail handlers read it to decide whether to resume after
	 * navigating.
	 */
	private boolean mPaused = false;

	private int mRotation; // 0, 90, 180, 270

	// OnMediaPlayerPausedListener and OnMediaPlayerPlayedListener dispatcher
	private OnMediaPlayerPausedListener mOnPausedListener;
	private OnMediaPlayerPlayedListener mOnPlayedListener;

	// Gesture
	private GestureDetector mGestureDetector = null;

	private int mWindowWidth, mWindowHeight;

	private ImageView mPlaybackIndicator;
	private ClipEditGraph mClipEditGraph;
	private FilmStrip mFilmStrip;
	private FrameLayout mPlayerFrame;

	// Guards against handling a clip deletion again while one is in progress.
	private boolean mDeleting = false;

	// animation
	private ValueAnimator mPlaybackIndicatorAnimation = null;

	private VideoPlayerManager(Activity activity, Project project,
			ImageView playbackIndicator, ClipEditGraph clipEditGraph,
			FilmStrip filmStrip, FrameLayout playerFrame, int windowWidth,
			int windowHeight) {
		mActivity = activity;
		mProject = project;
		mPlaybackIndicator = playbackIndicator;
		mClipEditGraph = clipEditGraph;
		mFilmStrip = filmStrip;
		mPlayerFrame = playerFrame;

		mWindowWidth = windowWidth;
		mWindowHeight = windowHeight;
	}

	public static VideoPlayerManager getInstance(ActivityEditVideo activity) {
		// One shared instance; a new one is built only when the activity changes. init() still
		// runs on every call and builds a fresh player and gesture detector each time, releasing
		// the previous player.
		if (mInstance == null || mInstance.mActivity != activity) {
			// The edit screen gets a film strip but no clip-edit graph.
			mInstance = new VideoPlayerManager(activity,
					activity.getCurrentProject(),
					activity.getPlaybackIndicator(), null,
					activity.getFilmStrip(), activity.getPlayerFrame(),
					activity.getWindowWidth(), activity.getWindowHeight());
		}

		mInstance.init(-1);
		// The instance stays stored even when null is returned because the project has no clips;
		// its player is released then, as no caller can.
		if (Utils.isNullOrEmptyList(mInstance.mClips)) {
			mInstance.release();
			return null;
		}
		return mInstance;
	}

	public static VideoPlayerManager getInstance(ActivityTrimVideo activity) {
		if (mInstance == null || mInstance.mActivity != activity) {
			// The trim screen gets a clip-edit graph but no film strip, and plays only the clip at
			// its index.
			mInstance = new VideoPlayerManager(activity,
					activity.getCurrentProject(),
					activity.getPlaybackIndicator(),
					activity.getClipEditGraph(), null,
					activity.getPlayerFrame(), activity.getWindowWidth(),
					activity.getWindowHeight());
		}

		mInstance.init(activity.getClipIndex());
		return Utils.isNullOrEmptyList(mInstance.mClips) ? null : mInstance;
	}

	/**
	 * A negative clipIndex means the edit screen and plays every project clip; otherwise only that
	 * one clip is played. An index outside the project's clip list makes List.get throw before the
	 * null check is reached.
	 */
	private void init(int clipIndex) {
		if (clipIndex < 0) {
			mClips = mProject.getClips();
		} else {
			mClips = new ArrayList<Clip>();
			Clip clip = mProject.getClips().get(clipIndex);
			if (clip == null)
				throw new RuntimeException(
						String.format(
								"No clip to play. Clip index: %d",
								clipIndex));
			else
				mClips.add(clip);

		}

		if (mClipEditGraph != null) {
			// get(0) is always present on this path, because only the trim screen passes a
			// clip-edit graph and its list holds exactly one clip.
			mClipEditGraph .setClip(new ClipItemsGraph.ClipItemAdapter(mClips.get(0)));
			mClipEditGraph .setIfShowIndicator(true);
		}

		if (mFilmStrip != null) {
			Log.i(TAG, String.format("Num of clips: %d", mClips.size()));
			mFilmStrip.setClips(mClips);
			mFilmStrip.setCenterImageIndex(0, true);
			mFilmStrip.setThumbnailOnClickListener(thumbnailOnClickListener);
			mFilmStrip
					.setThumbnailOnScrollListener(thumbnailOnScrollListener);
		}

		mRotation = 0;
		mGestureDetector = new GestureDetector(mActivity,
				new VideoPlayerGestureListener());
		mOnPausedListener = null;
		mOnPlayedListener = null;

		if (mTextureViewPlayer != null) {
			mTextureViewPlayer.release();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// For SDK 16+, use TextureViewPlayer
			mTextureViewPlayer = new TextureViewPlayer(mActivity, mClips,
					mPlayerFrame, mWindowWidth, mWindowHeight);

		} else {
			mTextureViewPlayer = new TextureViewPlayer(mActivity, mClips,
					mPlayerFrame, mWindowWidth, mWindowHeight);
		}

		mTextureViewPlayer.init();
		if (clipIndex < 0) {
			// The cast depends on the mode matching the caller: a negative index comes only from
			// the ActivityEditVideo overload, and any other index from the ActivityTrimVideo
			// overload.
			mTextureViewPlayer.setPlayerCallback((ActivityEditVideo) mActivity);
		} else {
			mTextureViewPlayer.setPlayerCallback((ActivityTrimVideo) mActivity);
		}

		mTextureViewPlayer.start();
		mPaused = false;

		// The listener is attached again on every init, so taps and flings reach the current
		// gesture detector.
		mPlayerFrame.setOnTouchListener(mVideoViewOnTouchListener);
	}

	public void seekTo(int msec) {
		mTextureViewPlayer.seekTo(msec);
	}

	public int getCurrentClipIndex() {
		// Index of the clip the player is on within mClips.
		return mTextureViewPlayer.getPlayIndex();
	}

	private View.OnTouchListener mVideoViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}

	};

	public void navigateNextMediaPlayer() {
		assert mPaused; // navigation is only expected while paused
		mTextureViewPlayer.next();
	}

	public void navigatePrevMediaPlayer() {
		assert mPaused;
		mTextureViewPlayer.prev();
	}

	public void release() {
		Log.v(TAG, "release");
		mTextureViewPlayer.release();
	}

	public void setRotation(int rotation) {
		// round to the nearest multiple of 90 degrees
		mRotation = ((rotation + 45) % 360) / 90 * 90;
		Log.d(TAG,
				String.format("rotation:%d mRotation:%d", rotation, mRotation));
		mTextureViewPlayer.setRotation(mRotation);
	}

	/**
	 * The pause listener runs before mPaused becomes true, so isPaused() still reports false
	 * inside that callback.
	 */
	public void doPauseMediaPlayer() {
		if (mTextureViewPlayer != null) {
			mTextureViewPlayer.pause();
		}

		if (mOnPausedListener != null) {
			mOnPausedListener.onPause();
		}

		mPaused = true;
	}

	/**
	 * Unlike pausing, the flag is cleared before the player and listener run, so the play listener
	 * already sees isPaused() as false.
	 */
	public void doPlayMediaPlayer() {
		mPaused = false;

		mTextureViewPlayer.play();

		if (mOnPlayedListener != null) {
			mOnPlayedListener.onPlay();
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	private enum PlayBackIcon {
		PLAY, PAUSE
	};

	/**
	 * Fades the icon in from alpha 0 to 1 over 250 ms. When that ends, hidePlaybackIndicator fades
	 * it back out, so each tap produces one short flash.
	 */
	private void showPLaybackIndicator(PlayBackIcon icon) {
		int drawable = 0;
		switch (icon) {
		case PLAY:
			drawable = R.drawable.playback_control_play;
			break;

		case PAUSE:
			drawable = R.drawable.playback_control_pause;
			break;

		default:
			return;
		}

		mPlaybackIndicator.setImageDrawable(mActivity.getResources()
				.getDrawable(drawable));
		// Turning the icon by the negative player rotation keeps it upright on screen. For
		// example, mRotation 90 turns it by -90.
		mPlaybackIndicator.setRotation(-mRotation); // rotate the playback
													// indicator against the
													// the player rotation
		mPlaybackIndicatorAnimation = ValueAnimator.ofFloat(0f, 1f);
		mPlaybackIndicatorAnimation.setDuration(250);
		mPlaybackIndicatorAnimation
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float alpha = (float) animation.getAnimatedValue();
						mPlaybackIndicator.setAlpha(alpha);
					}

				});

		mPlaybackIndicatorAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				mPlaybackIndicator.setVisibility(ImageView.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				hidePlaybackIndicator();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		mPlaybackIndicatorAnimation.start();
	}

	/**
	 * Called when the fade-in ends. It detaches that animation's listeners before replacing the
	 * field with a 400 ms fade from 1 to 0, which ends by making the icon invisible.
	 */
	private void hidePlaybackIndicator() {
		if (mPlaybackIndicatorAnimation != null) {
			mPlaybackIndicatorAnimation.removeAllListeners();
			mPlaybackIndicatorAnimation.removeAllUpdateListeners();
		}

		mPlaybackIndicatorAnimation = ValueAnimator.ofFloat(1f, 0f);
		mPlaybackIndicatorAnimation.setDuration(400);
		mPlaybackIndicatorAnimation
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float alpha = (float) animation.getAnimatedValue();
						mPlaybackIndicator.setAlpha(alpha);
					}

				});

		mPlaybackIndicatorAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mPlaybackIndicator.setVisibility(ImageView.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		mPlaybackIndicatorAnimation.start();
	}

	private class VideoPlayerGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		public VideoPlayerGestureListener() {
			super();
		}

		/**
		 * Returning true consumes ACTION_DOWN, which the touch listener passes back to the frame.
		 * Without this the frame would not receive the rest of the gesture, so taps and flings
		 * would never be detected.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			Log.v(TAG, "onDown");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.v(TAG, "onSingleTapConfirmed");
			if (!mPaused) {
				doPauseMediaPlayer();
				showPLaybackIndicator(PlayBackIcon.PAUSE);
			} else {
				doPlayMediaPlayer();
				showPLaybackIndicator(PlayBackIcon.PLAY);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A negative horizontal velocity (a swipe to the left) goes to the next clip, and a
			// positive one goes to the previous clip. A purely vertical fling is left unhandled.
			// Both navigation calls expect a paused player, so the fling pauses first and restores
			// playback afterwards.
			Log.v(TAG, "onFling");
			boolean doHandle = true;
			if (velocityX < 0) {
				boolean wasPaused = mPaused;
				doPauseMediaPlayer();

				navigateNextMediaPlayer();

				if (!wasPaused) {
					doPlayMediaPlayer();
				}

			} else if (velocityX > 0) {
				boolean wasPaused = mPaused;
				doPauseMediaPlayer();

				navigatePrevMediaPlayer();

				if (!wasPaused) {
					doPlayMediaPlayer();
				}
			} else {
				doHandle = false;
			}

			return doHandle;
		}

	}

	/**
	 * Remembers whether playback was running before the tap, so it can resume on the new clip.
	 */
	private View.OnClickListener thumbnailOnClickListener = new View.OnClickListener() {
		private boolean wasPaused = true;

		@Override
		public void onClick(View v) {
			wasPaused = mPaused;
			if (!mPaused)
				doPauseMediaPlayer();

			int selectedIndex = mFilmStrip.indexOf(v);
			// Tapping the clip that is already playing leaves it paused. For example, tapping
			// thumbnail 2 while clip 2 plays only pauses, while tapping thumbnail 3 pauses, jumps
			// to clip 3 and resumes.
			if (mTextureViewPlayer.getPlayIndex() == selectedIndex) {
				// Clip not changed
				wasPaused = true;
			}
			mTextureViewPlayer.navigate(selectedIndex);
			mFilmStrip.setCenterImageIndex(selectedIndex);
			if (!wasPaused) {
				doPlayMediaPlayer();
				// Resetting to true means a later stray call will not resume playback unless the
				// state was recorded again.
				wasPaused = true;
			}
		}
	};

	/**
	 * onScrollStarted records the play state and pauses; onScrollStopped jumps to the centred
	 * thumbnail and resumes if playback had been running. The flag starts true, so a stop without
	 * a matching start never resumes.
	 */
	private FilmStrip.OnThumbnailScrollListener thumbnailOnScrollListener = new FilmStrip.OnThumbnailScrollListener() {
		private boolean wasPaused = true;

		@Override
		public void onScrollStopped(int selectedIndex) {
			mTextureViewPlayer.navigate(selectedIndex);
			mFilmStrip.setCenterImageIndex(selectedIndex);
			if (!wasPaused) {
				doPlayMediaPlayer();
				wasPaused = true;
			}
		}

		@Override
		public void onScrollStarted() {
			wasPaused = mPaused;
			if (!mPaused)
				doPauseMediaPlayer();
		}

	};

	public void setOnMediaPlayerPausedListener(
			OnMediaPlayerPausedListener onPausedListener) {
		mOnPausedListener = onPausedListener;
	}

	public void setOnMediaPlayerPlayedListener(
			OnMediaPlayerPlayedListener onPlayedListener) {
		mOnPlayedListener = onPlayedListener;
	}

	/**
	 * Created with the instance, so posted runnables run on the Looper of the thread that built
	 * it.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onAfterClipDeleted(Project project, Clip clip, int index) {
		// Only ActivityEditVideo needs its UI refreshed on clip changes
		if (mActivity instanceof ActivityEditVideo) {
			((ActivityEditVideo) mActivity).refreshUIForClipChange();
		}

		// The player and film strip update is posted rather than run inline, so it happens after
		// this callback returns. The screen refresh above runs first.
		mHandler.post(new RunAfterClipDeleted(project, clip, index));
	}

	@Override
	public void onAfterClipAdded(Project project, Clip clip, int index) {
		// Only ActivityEditVideo needs its UI refreshed on clip changes
		if (mActivity instanceof ActivityEditVideo) {
			((ActivityEditVideo) mActivity).refreshUIForClipChange();
		}

		mHandler.post(new RunAfterClipAdded(project, clip, index));
	}

	@Override
	public void onAfterClipMoved(Project project, int fromIndex, int toIndex) {
		// A move leaves the clip count unchanged, so no screen refresh is requested here.
		mHandler.post(new RunAfterClipMoved(project, fromIndex, toIndex));
	}

	@Override
	public void onAfterClipDuplicated(Project project, Clip clip, int index) {
		// Only ActivityEditVideo needs its UI refreshed on clip changes
		if (mActivity instanceof ActivityEditVideo) {
			((ActivityEditVideo) mActivity).refreshUIForClipChange();
		}

		mHandler.post(new RunAfterClipDuplicated(project, clip, index));
	}

	// Updates the player and film strip after a clip has been deleted.
	private class RunAfterClipDeleted implements Runnable {
		private Clip clip;
		private int index;

		public RunAfterClipDeleted(Project project, Clip clip, int index) {
			this.index = index;
			this.clip = clip;
		}

		@Override
		public void run() {
			assert mPaused;

			if (mDeleting == false) {
				mDeleting = true;
			} else {
				return;
			}

			mTextureViewPlayer.updateNumOfClips();
			// An empty list skips the index update. Otherwise the index is clamped to the last
			// clip: if mClips now holds 2 clips and index was 2, playback moves to clip 1.
			if (mClips.size() > 0)
				mTextureViewPlayer.setPlayIndex(Math.min(index,
						mClips.size() - 1));

			if (mFilmStrip != null) {
				mFilmStrip.deleteThumbnail(index);
				mFilmStrip.updateNumOfClips();
			}

			mDeleting = false;
		}
	}

	/**
	 * Expects mFilmStrip to be set, which holds only on the edit screen. It inserts the thumbnail
	 * first, then moves both the player and the strip's centre to the new clip.
	 */
	private class RunAfterClipAdded implements Runnable {
		private Clip clip;
		private int index;

		public RunAfterClipAdded(Project project, Clip clip, int index) {
			this.index = index;
			this.clip = clip;
		}

		@Override
		public void run() {
			assert mPaused;

			mFilmStrip.addThumbnailAtIndex(clip, index);
			mFilmStrip.updateNumOfClips();

			mTextureViewPlayer.updateNumOfClips();
			mTextureViewPlayer.setPlayIndex(index);
			mFilmStrip.setCenterImageIndex(index, true);
		}
	}

	private class RunAfterClipMoved implements Runnable {
		private int fromIndex, toIndex;

		public RunAfterClipMoved(Project project, int fromIndex, int toIndex) {
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}

		@Override
		public void run() {
			assert mPaused;
			// Moving a clip onto its own position changes nothing, so the thumbnails are left as
			// they are.
			if (fromIndex == toIndex)
				return;

			mFilmStrip.moveThumbnails(fromIndex, toIndex);
			// The selection follows the moved clip to its new position.
			mTextureViewPlayer.setPlayIndex(toIndex);
			mFilmStrip.setCenterImageIndex(toIndex, true);

		}
	}

	/**
	 * The copy sits right after the original. For example, duplicating clip 1 puts the copy at 2,
	 * which then becomes the played and centred clip.
	 */
	private class RunAfterClipDuplicated implements Runnable {
		private Clip clip;
		private int index;

		public RunAfterClipDuplicated(Project project, Clip clip, int index) {
			this.index = index;
			this.clip = clip;
		}

		@Override
		public void run() {
			assert mPaused;

			mFilmStrip.duplicateThumbnailAtIndex(clip, index);
			mTextureViewPlayer.updateNumOfClips();
			mTextureViewPlayer.setPlayIndex(index + 1);

			mFilmStrip.updateNumOfClips();
			mFilmStrip.setCenterImageIndex(index + 1, true);
		}
	}
}
