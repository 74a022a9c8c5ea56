/*
 * Plays a list of clips one after another in a single TextureView, wrapping from the last clip
 * back to the first, and reports progress through PlayerCallback. The constructor only stores the
 * clips, the frame and the window size. init must run next: it creates the Handler, the
 * self-repeating time-update task, a hidden TextureView added to the frame, and a MediaPlayer with
 * MediaPlayerCallback wired to all its events. When the surface texture appears, the clip at
 * mPlayIndex is resolved to a file through ProjectManager and prepared asynchronously. onPrepared
 * then sizes the view and starts playback unless mPaused is set, and onCompletion moves to the
 * next clip. mPaused, mPlayIndex and mNumOfClips are shared between the public controls and these
 * callbacks.
 */
package com.avos.mixbit.avplayer;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.avos.mixbit.database.Clip;
import com.avos.mixbit.project.ProjectManager;

import java.util.List;

public class TextureViewPlayer {
  private final static String TAG = TextureViewPlayer.class.getSimpleName();
  protected final static int UPDATE_PLAYING_TIME_INTERVAL = 30;		// msec
  private final static int ROTATE_ANIMATION_TIME = 400;		// msec

  protected class MediaPlayerCallback implements OnErrorListener, OnCompletionListener, OnInfoListener, OnPreparedListener, OnVideoSizeChangedListener, OnSeekCompleteListener{
    public void onPrepared(MediaPlayer mp) {
      Log.d(TAG, "onPrepared.");

      // Video dimensions are known only after preparing, so each clip is sized here without
      // animation, using the last rotation given to setRotation.
      changeTextureViewSizeAndRotation(mp, mTextureView, mRotation, false);
      // Makes the view visible again; onCompletion set alpha to 0 to hide the switch between
      // clips.
      mTextureView.setAlpha(1.0f);

      // When not paused, playback starts at once and the callback gets onPlay and then onPrepared.
      if (!mPaused) {
        mp.start();
        if (mPlayerCallback != null) {
          mPlayerCallback.onPlay(mPlayIndex);
          mPlayerCallback.onPrepared();
        }
      } else {
        // When paused, the clip is started, paused and rewound. This leaves the player in a paused
        // state at position 0, so a later play() starts the clip from the beginning.
        mp.start();
        mp.pause();
        mp.seekTo(0);
      }
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
      Log.d(TAG, String.format("onInfo. what=%d extra=%d", what, extra));
      // Info events are only logged, and returning true marks them as handled.
      return true;
    }

    /**
     * 再生終了時のコールバック
     */
    public void onCompletion(MediaPlayer mp) {
      Log.d(TAG, "onCompletion.");
      mTextureView.setAlpha(0.0f);
      // Wraps to the first clip after the last one: with 3 clips, index 2 becomes 0. mNumOfClips
      // must be positive, or the modulo throws ArithmeticException.
      mPlayIndex = (mPlayIndex + 1) % mNumOfClips;
      // The next clip is prepared asynchronously, and its onPrepared call resumes playback unless
      // mPaused is set.
      prepareMediaPlayerAtIndex(mp, mTextureView , mPlayIndex, true);
    }

    /**
     * 
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e(TAG, String.format("onError. what=%d extra=%d", what, extra));

      switch (what) {
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
          Log.e(TAG, "Media_Error_Server_Died");
          break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
          Log.e(TAG, "Media_Error_Unknown");
          break;
        default:
          Log.e(TAG, "Media_Error_Default");
      }
      // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
      // afterwards and the playlist does not advance.
      return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      Log.d(TAG, String.format("onVideoSizeChanged. width=%d height=%d", width, height));
    }
  }

  protected class SurfaceTextureCallback implements TextureView.SurfaceTextureListener
  {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      Log.d(TAG, "onSurfaceTextureAvailable");
      // The first clip is prepared only here, because a surface is needed. start() makes the view
      // visible, which lets it be drawn and receive its texture.
      prepareMediaPlayerAtIndex(mMediaPlayer, mTextureView , mPlayIndex, true);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      Log.d(TAG, "onSurfaceTextureDestroyed.");
      // Returning true lets the TextureView release the SurfaceTexture.
      return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      Log.d(TAG, String.format("onSurfaceTextureSizeChanged. width=%d height=%d", width, height));
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
      Log.v(TAG, "onSurfaceTextureUpdated.");
    }
  }

	public interface PlayerCallback {
		public void onPlay(int index);
		public void onUpdatePlayingTime(int index, long time);
		public void onPrepared();
	}

  private TextureView mTextureView;    
  
  protected PlayerCallback mPlayerCallback = null;
  /**
   * Cached size of mClips, used for wrapping the index. It does not follow changes to the list
   * until updateNumOfClips is called.
   */
  protected int mNumOfClips = 0;
  /**
   * The constructor stores the caller's list itself, so later additions or removals show up here.
   */
  protected List<Clip> mClips;
  protected int mPlayIndex = 0;
  /**
   * Starts as true, so a clip prepared before start() is left paused at position 0.
   */
  protected boolean mPaused = true;

  private MediaPlayer mMediaPlayer = null;    
  protected MediaPlayerCallback mMediaPlayerCallback;
  protected SurfaceTextureCallback mSurfaceTextureCallback;
  
  /**
   * Created in init, so the time task runs on the thread that called init.
   */
  protected Handler mHandler;               // UI操作用
  protected Runnable mUpdatePlayingTimeTask;   // 再生中の時間を更新
  
  protected Activity mActivity;
  private ProjectManager mProjectManager = null;
  
  private FrameLayout mPlayerFrame;
  private int mWindowWidth;
  private int mWindowHeight;
  
  /**
   * Last rotation in degrees. Only 0, 90, 180 and 270 have any effect in
   * changeTextureViewSizeAndRotation.
   */
  private int mRotation = 0;

  /**
   * clips must not be null. No view or player exists until init is called.
   */
  public TextureViewPlayer(Activity activity, List<Clip> clips, FrameLayout playerFrame, int windowWidth, int windowHeight) {
	mActivity = activity;
	mProjectManager = ProjectManager.getInstance(mActivity);
    mClips = clips;
    mNumOfClips = clips.size();

    mPlayerFrame = playerFrame;
    mWindowWidth = windowWidth;
    mWindowHeight = windowHeight;
  }
  
  /**
   * numOfClipsを更新する
   */
  public void updateNumOfClips() {
	mNumOfClips = mClips.size();
  }
  
  public void init() {
    mHandler = new Handler();
    // Reports the current clip index and position, then reposts itself every 30 ms until release
    // removes it from the handler.
    mUpdatePlayingTimeTask = new Runnable() {
      @Override
      public void run() {
        if (mPlayerCallback != null){
          mPlayerCallback.onUpdatePlayingTime(mPlayIndex, mMediaPlayer.getCurrentPosition());
        }
        mHandler.postDelayed(mUpdatePlayingTimeTask, UPDATE_PLAYING_TIME_INTERVAL);
      }
    };

    // Attach TextureView to activity
    mTextureView = attachTextureView(mPlayerFrame);

    // Create MediaPlayer
    mMediaPlayer = new MediaPlayer();
    mMediaPlayerCallback = new MediaPlayerCallback();
    setMediaPlayerCallback(mMediaPlayer, mMediaPlayerCallback);

    // Create SurfaceTextureListener
    mSurfaceTextureCallback = new SurfaceTextureCallback();
    mTextureView.setSurfaceTextureListener(mSurfaceTextureCallback);
  }

  /**
   * Does not start the media itself. It clears mPaused, shows the view so its surface can be
   * created, and starts the time updates; actual playback begins in onPrepared.
   */
  public void start() {
    mPaused = false;
    mTextureView.setVisibility(View.VISIBLE);
    mHandler.post(mUpdatePlayingTimeTask);
  }

  /**
   * Besides pausing now, setting mPaused stops a clip that is still preparing from starting in
   * onPrepared.
   */
  public void pause() {
    mPaused = true;
    if (mMediaPlayer != null) {
        mMediaPlayer.pause();
    }
  }    

  /**
   * Resumes the current clip directly. The player must already be prepared or paused.
   */
  public void play() {
    mMediaPlayer.start();
    if (mPlayerCallback != null) {
      mPlayerCallback.onPlay(mPlayIndex);
    }
    mPaused = false;
  }

  /**
   * onPlay fires here right away, before the clip is ready, and fires again from onPrepared if not
   * paused.
   */
  public void next() {
    mMediaPlayer.reset();
    mPlayIndex = (mPlayIndex + 1) % mNumOfClips;
    prepareMediaPlayerAtIndex(mMediaPlayer, mTextureView, mPlayIndex, true);
    if (mPlayerCallback != null) {
      mPlayerCallback.onPlay(mPlayIndex);
    }
  }

  public void prev() {
    mMediaPlayer.reset();
    // Steps back with wraparound: with 4 clips, index 0 becomes 3.
    mPlayIndex = ((mPlayIndex - 1) < 0) ? (mNumOfClips - 1) : (mPlayIndex - 1);
    prepareMediaPlayerAtIndex(mMediaPlayer, mTextureView, mPlayIndex, true);
    if (mPlayerCallback != null) {
      mPlayerCallback.onPlay(mPlayIndex);
    }
  }
  
  /**
   * The index is not checked. An out-of-range value makes mClips.get throw
   * IndexOutOfBoundsException, outside the try in prepareMediaPlayerAtIndex.
   */
  public void navigate(int index) {
	mMediaPlayer.reset();
	mPlayIndex = index;
	prepareMediaPlayerAtIndex(mMediaPlayer, mTextureView, mPlayIndex, true);
	if (mPlayerCallback != null) {
	  mPlayerCallback.onPlay(mPlayIndex);
	}
  }

  public void release() {
    // Stops the time task first, so it cannot run against the player nulled below.
    mHandler.removeCallbacks(mUpdatePlayingTimeTask);
    mPaused = true;
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    if (mTextureView != null) {
      // removeAllViews clears every child of the frame, not only this player's TextureView.
      mPlayerFrame.removeAllViews();
      mTextureView = null;
    }
  }

  public void setPlayerCallback(PlayerCallback cb) {
    mPlayerCallback = cb;
  }
  
  /**
   * Like navigate but without its own reset. prepareMediaPlayerAtIndex resets the player anyway.
   */
  public void setPlayIndex(int index) {
    mPlayIndex = index;
    prepareMediaPlayerAtIndex(mMediaPlayer, mTextureView, mPlayIndex, true);
    if (mPlayerCallback != null) {
      mPlayerCallback.onPlay(mPlayIndex);
    }
  }
  
  public int getPlayIndex() {
	return mPlayIndex;
  }

  /**
   * Stores the angle so later onPrepared calls reuse it, and animates the view to it now using the
   * current clip's size.
   */
  public void setRotation(int rotation) {
    mRotation = rotation;
    changeTextureViewSizeAndRotation(mMediaPlayer, mTextureView, rotation, true);
  }

  public void seekTo(int msec) {
    mMediaPlayer.seekTo(msec);
  } 

  /**
   * One callback object receives all six kinds of player event.
   */
  protected void setMediaPlayerCallback(MediaPlayer mp, MediaPlayerCallback callback) {
    mp.setOnPreparedListener(callback);
    mp.setOnCompletionListener(callback);
    mp.setOnErrorListener(callback);
    mp.setOnInfoListener(callback);
    mp.setOnVideoSizeChangedListener(callback);
    mp.setOnSeekCompleteListener(callback);
  }

  protected TextureView attachTextureView(FrameLayout frame) {
    // Added to the frame as GONE and centred, at wrap-content size until a clip is prepared.
    TextureView tv = new TextureView(mActivity);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    tv.setLayoutParams(params);
    tv.setVisibility(View.GONE);
    frame.addView(tv);

    return tv;
  }

  protected void prepareMediaPlayerAtIndex(MediaPlayer mp, TextureView tv, int index, boolean isAsync) {
    // The texture is null until onSurfaceTextureAvailable has fired.
    SurfaceTexture surfaceTexture = tv.getSurfaceTexture();
    prepareMediaPlayerAtIndex(mp, surfaceTexture, index, isAsync);
  }

  protected void prepareMediaPlayerAtIndex(MediaPlayer mp, SurfaceTexture surfaceTexture, int index, boolean isAsync) {
	// The clip's path comes from ProjectManager and is parsed as a Uri. A bad index fails here,
	// before the try.
	final Uri clipUri = Uri.parse(mProjectManager.getAbsoluteFilename(mClips.get(index)));
    // reset makes setDataSource legal whatever state the player was in.
    mp.reset();
    try {
      mp.setDataSource(mActivity, clipUri);
      Surface surface = new Surface(surfaceTexture);
      mp.setSurface(surface);
      // The player keeps its own reference to the surface.
      surface.release();
      mp.setAudioStreamType(AudioManager.STREAM_MUSIC);                
      // Every call in this class passes true, so readiness always arrives through onPrepared.
      // Failures are printed and leave the player unprepared.
      if (isAsync) {
        mp.prepareAsync();
      } else {
        mp.prepare();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * Fits the view to the window width, or to the height when turned sideways. For a 1920x1080 clip
   * in a 1080x1920 window at rotation 90, the width is 1920 and the height is 1080/1920*1920 + 0.5
   * = 1080.5, truncated to 1080. Turned by -90, this fills the screen at 1080 wide and 1920 tall.
   */
  protected void changeTextureViewSizeAndRotation(MediaPlayer mp, TextureView tv, int rotation, boolean isAnimated) {
    int maxWindowWidth;
    if ((rotation == 90) || (rotation == 270)) {
        maxWindowWidth = mWindowHeight;
    } else if ((rotation == 0) || (rotation == 180)) {
        maxWindowWidth = mWindowWidth;
    } else {
        // Any angle other than 0, 90, 180 or 270 leaves the view untouched.
        return;
    }

    final int videoWidth = mp.getVideoWidth();
    final int videoHeight = mp.getVideoHeight();
    Log.i(TAG, String.format("videoWidth:%d videoHeight:%d", videoWidth, videoHeight));

    final int textureViewWidth = maxWindowWidth;
    final int textureViewHeight = (int)((float)videoHeight / (float)videoWidth * textureViewWidth + 0.5);
    Log.i(TAG, String.format("textureViewWidth:%d textureViewHeight:%d", textureViewWidth, textureViewHeight));

    if (isAnimated) {
        final TextureView finalTv = tv;
        final float origRotation = tv.getRotation();
        final float destRotation = (float)(-rotation);
        final int origWidth = tv.getWidth();
        final int origHeight = tv.getHeight();
        final int destWidth = textureViewWidth;
        final int destHeight = textureViewHeight;
        final LayoutParams params = new LayoutParams(origWidth, origHeight, Gravity.CENTER);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new AnimatorUpdateListener() {
          public void onAnimationUpdate(ValueAnimator animation) {
            float val = (float)animation.getAnimatedValue();
            // Takes the short way round. Going from -90 to -270, the difference -180 is not below
            // -180, so the view turns linearly through -180. Going from -270 to 0, it starts at 90
            // and turns down to 0.
            float rotation = destRotation - origRotation;
            if (rotation > 180.0f) {
              rotation = (destRotation - (origRotation + 360)) * val + (origRotation + 360);
            } else if (rotation < -180.0f) {
              rotation = (destRotation + 360 - origRotation) * val + origRotation;
            } else {
              rotation = rotation * val + origRotation;
            }
            finalTv.setRotation(rotation);
            // Size is interpolated from the view's current laid-out size into one reused
            // LayoutParams. If the view has not been laid out yet, this starts at 0.
            params.width = (int)((destWidth - origWidth) * val + origWidth);
            params.height = (int)((destHeight - origHeight) * val + origHeight);
            finalTv.setLayoutParams(params);
          }
        });
        animator.setDuration(ROTATE_ANIMATION_TIME);
        animator.start();
    } else {
        tv.setRotation(-rotation);
        FrameLayout.LayoutParams destParams = new FrameLayout.LayoutParams(textureViewWidth, textureViewHeight, Gravity.CENTER);
        tv.setLayoutParams(destParams);
    }
  }
}
