/*
 * Plays one video URL on a loop inside a TextureView and can turn and resize that view to fit the
 * window. The constructor creates a hidden view and an idle MediaPlayer. prepareAsync only stores
 * the prepared listener and makes the view visible. Once the view's surface texture becomes
 * available, SurfaceTextureCallback resets the player, attaches the URL and the surface, and
 * starts asynchronous preparation, so the stored listener is the one notified. The play, pause and
 * seek methods forward straight to the shared MediaPlayer. After release that player is null, and
 * only getCurrentPosition and getDuration check for this.
 */
package com.avos.mixbit.avplayer;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

public class StreamVideoPlayer {
  private final static String TAG = StreamVideoPlayer.class.getSimpleName();
  private static final int ROTATE_ANIMATION_TIME = 400;	// msec

  public interface PlayerCallback {
    public void onPlay(int index);
    public void onPause();
    public void onStop();
    public void onUpdatePlayingTime(int time);
  }

  private TextureView mTextureView = null;
  private MediaPlayer mMediaPlayer = null;    
  private String mVideoUrl = null;
  private OnPreparedListener mPreparedListener;

  /**
   * Nothing is loaded here. The URL is kept until the surface exists, and the view stays GONE
   * until prepareAsync is called.
   */
  public StreamVideoPlayer(Context activity, String videoFile) {
    mTextureView = new TextureView(activity);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    mTextureView.setLayoutParams(params);

    mVideoUrl = videoFile;
    mMediaPlayer = new MediaPlayer();
    mTextureView.setSurfaceTextureListener(new SurfaceTextureCallback());
    mTextureView.setVisibility(View.GONE);
  }

  public TextureView getView() {
    return mTextureView;
  }

  public void seekTo(int msec) {
    mMediaPlayer.seekTo(msec);
  }

  /**
   * Call this before the surface appears. The listener is installed on the player only inside
   * onSurfaceTextureAvailable, and a null one is installed as is.
   */
  public void prepareAsync(OnPreparedListener preparedListener) {
    mPreparedListener = preparedListener;
    mTextureView.setVisibility(View.VISIBLE);
  }

  public boolean isPlaying() {
    return mMediaPlayer.isPlaying();
  }

  public void pause() {
    mMediaPlayer.pause();
  }

  /**
   * If the player is not yet prepared, MediaPlayer.start throws IllegalStateException. That
   * exception is printed here rather than passed to the caller.
   */
  public void start() {
    try {
      mMediaPlayer.start();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Hides the view first and then frees the native player. Nulling the field is what makes
   * getCurrentPosition and getDuration return 0 afterwards.
   */
  public void release() {
    mTextureView.setVisibility(View.GONE);
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  /**
   * The rotation is in degrees and must be exactly 0, 90, 180 or 270. Any other value returns
   * without changing anything. At 90 or 270 the view is turned sideways, so its width is taken
   * from the window height.
   */
  public void changeRotationAndSize(int rotation, int windowWidth, int windowHeight) {
    int maxWindowWidth;
    if ((rotation == 90) || (rotation == 270)) {
        maxWindowWidth = windowHeight;
    } else if ((rotation == 0) || (rotation == 180)) {
        maxWindowWidth = windowWidth;
    } else {
        return;
    }

    boolean isAnimated = true;
    
    final int videoWidth = mMediaPlayer.getVideoWidth();
    final int videoHeight = mMediaPlayer.getVideoHeight();
    Log.i(TAG, String.format("videoWidth:%d videoHeight:%d", videoWidth, videoHeight));

    final int textureViewWidth = maxWindowWidth;
    // Height keeps the video's aspect ratio at the chosen width, rounded by adding 0.5 before
    // truncating. For a 1280x720 video and a width of 1080: 720/1280*1080 = 607.5, plus 0.5 gives
    // 608.
    final int textureViewHeight = (int)((float)videoHeight / (float)videoWidth * textureViewWidth + 0.5);
    Log.i(TAG, String.format("textureViewWidth:%d textureViewHeight:%d", textureViewWidth, textureViewHeight));

    if (isAnimated) {
      final TextureView finalTv = mTextureView;
      final float origRotation = mTextureView.getRotation();
      // The view is rotated opposite to the given angle, so 90 becomes -90.
      final float destRotation = (float)(-rotation);
      final int origWidth = mTextureView.getWidth();
      final int origHeight = mTextureView.getHeight();
      final int destWidth = textureViewWidth;
      final int destHeight = textureViewHeight;
      // One LayoutParams object is reused and changed on every animation frame. It starts from the
      // view's current laid-out size.
      final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(origWidth, origHeight, Gravity.CENTER);
      ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
      animator.addUpdateListener(new AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animation) {
            float val = (float)animation.getAnimatedValue();
            // The difference is folded into the -180..180 range so the view turns the short way.
            // From -270 to 0 the difference is 270, so the turn runs from 90 down to 0. From 0 to
            // -270 the difference is -270, so the turn runs from 0 up to 90, which looks the same
            // as -270.
            float rotation = destRotation - origRotation;
            if (rotation > 180.0f) {
              rotation = (destRotation - (origRotation + 360)) * val + (origRotation + 360);
            } else if (rotation < -180.0f) {
              rotation = (destRotation + 360 - origRotation) * val + origRotation;
            } else {
              rotation = rotation * val + origRotation;
            }
            finalTv.setRotation(rotation);
            // Width and height move linearly from the current size to the target as val goes from
            // 0 to 1 over 400 ms.
            params.width = (int)((destWidth - origWidth) * val + origWidth);
            params.height = (int)((destHeight - origHeight) * val + origHeight);
            finalTv.setLayoutParams(params);
        }
      });
      animator.setDuration(ROTATE_ANIMATION_TIME);
      animator.start();
    } else {
      mTextureView.setRotation(-rotation);
      FrameLayout.LayoutParams destParams = new FrameLayout.LayoutParams(textureViewWidth, textureViewHeight, Gravity.CENTER);
      mTextureView.setLayoutParams(destParams);
    }
  }

  protected class SurfaceTextureCallback implements TextureView.SurfaceTextureListener
  {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      Log.d(TAG, "onSurfaceTextureAvailable");

      // reset returns the player to the idle state, so setDataSource is allowed even if a source
      // was set before.
      mMediaPlayer.reset();
      try {
        mMediaPlayer.setDataSource(mVideoUrl);

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        // The Surface wraps the view's own texture, taken from mTextureView rather than from the
        // callback argument.
        Surface videoSurface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(videoSurface);
        // The player keeps its own reference to the surface.
        videoSurface.release();
        
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // setLooping(true) makes the single video restart by itself, and prepareAsync reports
        // readiness to the listener stored by prepareAsync.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.prepareAsync();
        
      } catch (Exception e) {
        // Any failure is only printed. The player then stays unprepared and the listener is never
        // called.
        e.printStackTrace();
      } 
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      Log.d(TAG, "onSurfaceTextureDestroyed.");
      // Returning true lets the TextureView release the SurfaceTexture itself once it is
      // destroyed.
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

  public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
    mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
  }

  public void setMediaPlayerOnCompletionListener(OnCompletionListener onCompletionListener) {
    mMediaPlayer.setOnCompletionListener(onCompletionListener);
  }

  public void setMediaPlayerOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
    mMediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
  } 

  public int getCurrentPosition() {
    // Returns 0 once release has nulled the player, instead of throwing.
    return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
  }

  public int getDuration() {
    return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
  }
}
