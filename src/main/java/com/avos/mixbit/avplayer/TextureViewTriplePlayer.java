/*
 * Plays a looping list of clips using three MediaPlayer/TextureView pairs in one frame. One pair
 * is active, one holds the following clip and one holds the preceding clip, so a step only rotates
 * references and fades the new active view in. init() must run before start() or any stepping,
 * because it creates the handler, the runnables, the views and the players. Surface-available
 * callbacks and a background task prepare each player at the clip index its role implies, and
 * onPrepared starts the active one and arms a timer for its duration. Autoplay, next(), prev() and
 * the fade all share mPlayIndex, mPaused and the role fields.
 */
package com.avos.mixbit.avplayer;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.avos.mixbit.database.Clip;

import java.util.List;

public class TextureViewTriplePlayer extends TextureViewPlayer {

    private final static String TAG = TextureViewTriplePlayer.class.getSimpleName();

    private FrameLayout mPlayerFrame;
    /**
     * Until release() nulls them, these six fields name the same three views and three players;
     * stepping only rotates which field points to which, and views and players rotate the same
     * way, so each player stays paired with its view.
     */
    private TextureView mActiveTextureView = null;
    private TextureView mNextTextureView = null;
    private TextureView mPrevTextureView = null;
    private MediaPlayer mActiveMediaPlayer = null;
    private MediaPlayer mNextMediaPlayer = null;
    private MediaPlayer mPrevMediaPlayer = null;
    /**
     * True until the first onPrepared of the active player starts it; nothing shown sets it back,
     * so later preparations of the active player only display a first frame.
     */
    private boolean mShouldPlayActivePlayer = true;
    /**
     * Autoplay timer built in init(); it must be removed before any manual step so two swaps don't
     * run.
     */
    private Runnable mPlayNextMediaPlayer = null;
    /**
     * Keeps the latest fade so release() can cancel it before the views are nulled.
     */
    private ValueAnimator mFadeInAnimator = null;

    // TripleMediaPlayerCallback and TripleSurfaceTextureCallback are
    // inherited from MediaPlayerCallback and SurfaceTextureCallback in TextureViewPlayer.
    private class TripleMediaPlayerCallback extends MediaPlayerCallback {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Do nothing
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(TAG, String.format("onVideoSizeChanged. width=%d height=%d", width, height));
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared.");
            // The player is matched by identity to its current role; null means it holds no role,
            // as after release() nulls the fields.
            TextureView tv = textureViewOfMediaPlayer(mp);
            if (tv == null) {
                Log.w(TAG, "Cannot find the media player.");
                return;
            }

            changeTextureViewSizeAndRotation(mp, tv, 0, false);
            // Only the first preparation of the active player starts playback and hides the two
            // neighbour views; every other preparation takes the else branch.
            if (mShouldPlayActivePlayer && mp == mActiveMediaPlayer) {
                mActiveTextureView.setAlpha(1.0f);
                mPrevTextureView.setAlpha(0.0f);
                mNextTextureView.setAlpha(0.0f);
                // The timer below uses the full duration, so for a 5000 ms clip the next clip
                // swaps in about 5000 ms after this start.
                mp.start();
                mShouldPlayActivePlayer = false;

                if (mPlayerCallback != null) {
                    mPlayerCallback.onPlay(mPlayIndex);
                }

                // Trigger to play the next media player.
                mHandler.postDelayed(mPlayNextMediaPlayer, mActiveMediaPlayer.getDuration());
            } else {
                // Remark: it only plays the first frame of the video and then it pauses.
                mp.start();
                mp.pause();
                // Rewinding after the first frame makes a later start() on this player begin at
                // the top of the clip.
                mp.seekTo(0);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onInfo. what=" + what + " extra=" + extra);
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "onCompletion.");
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onError. what=" + what + " extra=" + extra);
            // Returning false reports the error as unhandled, so MediaPlayer then calls
            // onCompletion, which here only logs.
            return false;
        }
    };

    private class TripleSurfaceTextureCallback extends SurfaceTextureCallback {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable");
            int idx;
            MediaPlayer mp;
            // Surfaces are compared by identity to find which role's view became available, and
            // that role picks the player and clip index.
            if (surface == mActiveTextureView.getSurfaceTexture()) {
                idx = mPlayIndex;
                mp = mActiveMediaPlayer;
            } else if (surface == mNextTextureView.getSurfaceTexture()) {
                idx = (mPlayIndex + 1) % mClips.size();
                mp = mNextMediaPlayer;
            } else if (surface == mPrevTextureView.getSurfaceTexture()) {
                // Adding the size before the modulo keeps the result non-negative; with 4 clips
                // and mPlayIndex 0 this gives (0-1+4)%4 = 3, while the next branch gives 1.
                idx = (mPlayIndex - 1 + mClips.size()) % mClips.size();
                mp = mPrevMediaPlayer;
            } else {
                Log.d(TAG, "SurfaceTexture is not found.");
                return;
            }

            // Preparation runs as soon as a view gets its surface, so all three players start
            // loading once the views are laid out.
            prepareMediaPlayerAtIndex(mp, surface, idx, true);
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
    };

    /**
     * Each player passed in is matched against the role fields as they stand when the task runs,
     * which picks its view and clip index; a player matching no role is skipped.
     */
    private class PrepareMediaPlayerTask extends AsyncTask<MediaPlayer, Void, Void> {
        @Override
        protected Void doInBackground(MediaPlayer... mediaplayers) {
            for(MediaPlayer mediaplayer: mediaplayers) {
                if (mediaplayer == mActiveMediaPlayer) {
                    prepareMediaPlayerAtIndex(mediaplayer, mActiveTextureView, mPlayIndex, true);
                } else if (mediaplayer == mNextMediaPlayer) {
                    prepareMediaPlayerAtIndex(mNextMediaPlayer, mNextTextureView, (mPlayIndex + 1) % mClips.size(), true);
                } else if (mediaplayer == mPrevMediaPlayer) {
                    prepareMediaPlayerAtIndex(mPrevMediaPlayer, mPrevTextureView, (mPlayIndex - 1 + mClips.size()) % mClips.size(), true);
                }
            }

            return null;
        }
    }

    /**
     * Only stores the frame here; views and players are created in init(), and release() clears
     * the frame.
     */
    public TextureViewTriplePlayer(Activity activity, List<Clip> clips,
            FrameLayout playerFrame, int windowWidth, int windowHeight)
    {
        super(activity, clips, playerFrame, windowWidth, windowHeight);
        mPlayerFrame = playerFrame;
    }

    @Override
    public void init() {
        // The no-argument Handler binds to the calling thread's Looper, so both runnables below
        // run on that thread.
        mHandler = new Handler();

        mPlayNextMediaPlayer = new Runnable() {
            @Override
            public void run() {
                playNextMediaPlayer();
                // The timer reposts itself with the duration of the player that just became
                // active, so autoplay keeps chaining until pause(), a step or release() removes it.
                mHandler.postDelayed(mPlayNextMediaPlayer, mActiveMediaPlayer.getDuration());
            }
        };

        // Reports the active player's position every UPDATE_PLAYING_TIME_INTERVAL and reposts
        // itself until release() removes it.
        mUpdatePlayingTimeTask = new Runnable() {
            @Override
            public void run() {
                if (mPlayerCallback != null) {
                    mPlayerCallback.onUpdatePlayingTime(mPlayIndex, mActiveMediaPlayer.getCurrentPosition());
                }
                mHandler.postDelayed(mUpdatePlayingTimeTask, UPDATE_PLAYING_TIME_INTERVAL);
            }
        };


        mActiveTextureView = attachTextureView(mPlayerFrame);
        mPrevTextureView = attachTextureView(mPlayerFrame);
        mNextTextureView = attachTextureView(mPlayerFrame);

        mActiveMediaPlayer = new MediaPlayer();
        mPrevMediaPlayer = new MediaPlayer();
        mNextMediaPlayer = new MediaPlayer();

        // One callback object serves all three players, and one listener serves all three views;
        // they tell roles apart by identity, which is why the role fields must point at distinct
        // objects.
        mMediaPlayerCallback = new TripleMediaPlayerCallback();
        setMediaPlayerCallback(mActiveMediaPlayer, mMediaPlayerCallback);
        setMediaPlayerCallback(mPrevMediaPlayer, mMediaPlayerCallback);
        setMediaPlayerCallback(mNextMediaPlayer, mMediaPlayerCallback);

        mSurfaceTextureCallback = new TripleSurfaceTextureCallback();
        mActiveTextureView.setSurfaceTextureListener(mSurfaceTextureCallback);
        mPrevTextureView.setSurfaceTextureListener(mSurfaceTextureCallback);
        mNextTextureView.setSurfaceTextureListener(mSurfaceTextureCallback);
    }

    @Override
    public void start() {
        // No player is started here; playback begins in onPrepared, and this only starts time
        // reporting and shows the views.
        mPaused = false;
        mHandler.post(mUpdatePlayingTimeTask);

        mActiveTextureView.setVisibility(View.VISIBLE);
        mPrevTextureView.setVisibility(View.VISIBLE);
        mNextTextureView.setVisibility(View.VISIBLE);
    }

    @Override
    public void pause() {
        mPaused = true;
        mActiveMediaPlayer.pause();

        // Pause autoplay
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
    }

    @Override
    public void play() {
        mPaused = false;
        // The timer is posted for the remaining time: with a duration of 8000 ms and a position of
        // 3000 ms, the swap comes 5000 ms later; removing first keeps only one timer pending.
        mActiveMediaPlayer.start();

        // Trigger to play the next media player.
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
        mHandler.postDelayed(mPlayNextMediaPlayer,
                            mActiveMediaPlayer.getDuration() - mActiveMediaPlayer.getCurrentPosition());

        if (mPlayerCallback != null) {
            mPlayerCallback.onPlay(mPlayIndex);
        }
    }

    @Override
    public void next() {
        // Setting mPaused first makes playActiveMediaPlayer show only the new clip's first frame,
        // so a manual step leaves playback paused and autoplay off.
        mPaused = true;
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
        playNextMediaPlayer();
    }

    @Override
    public void prev() {
        mPaused = true;
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
        playPrevMediaPlayer();
    }

    @Override
    public void navigate(int index) {
        mPaused = true;
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
        // The index changes before the task runs, so all three players are re-prepared around the
        // new clip; onPlay below fires at once, before any preparation finishes.
        mPlayIndex = index;

        // Asynchronously (re)prepare the media players.
        PrepareMediaPlayerTask prepareTask = new PrepareMediaPlayerTask();
        prepareTask.execute(mActiveMediaPlayer, mPrevMediaPlayer, mNextMediaPlayer);

        if (mPlayerCallback != null) {
            mPlayerCallback.onPlay(mPlayIndex);
        }
    }

    @Override
    public void setPlayIndex(int index) {
        navigate(index);
    }

    @Override
    public void release() {

        // Both timers are stopped first so neither runnable touches a player after it is released
        // and nulled.
        mHandler.removeCallbacks(mPlayNextMediaPlayer);
        mHandler.removeCallbacks(mUpdatePlayingTimeTask);

        mPaused = true;

        if (mFadeInAnimator != null) {
            // The fade's listener writes mActiveTextureView, so it is cancelled before that field
            // is set to null.
            mFadeInAnimator.cancel();
            mFadeInAnimator = null;
        }

        if (mActiveMediaPlayer != null) {
            mActiveMediaPlayer.release();
            mActiveMediaPlayer = null;
        }

        if (mPrevMediaPlayer != null) {
            mPrevMediaPlayer.release();
            mPrevMediaPlayer = null;
        }

        if (mNextMediaPlayer != null) {
            mNextMediaPlayer.release();
            mNextMediaPlayer = null;
        }

        // This removes every child of the frame, not only the three views this class added.
        mPlayerFrame.removeAllViews();
        mActiveTextureView = null;
        mPrevTextureView = null;
        mNextTextureView = null;
    }

    @Override
    public void setRotation(int degree) {
        // The same degree is applied to each player with a non-null pair, but only the active pair
        // gets true for the last argument.
        if (mActiveMediaPlayer != null && mActiveTextureView != null) {
            changeTextureViewSizeAndRotation(mActiveMediaPlayer, mActiveTextureView, degree, true);
        }

        if (mNextMediaPlayer != null && mNextTextureView != null) {
            changeTextureViewSizeAndRotation(mNextMediaPlayer, mNextTextureView, degree, false);
        }

        if (mPrevMediaPlayer != null && mNextTextureView != null) {
            changeTextureViewSizeAndRotation(mPrevMediaPlayer, mPrevTextureView, degree, false);
        }
    }

    /**
     * Returns null for a player that holds no role.
     */
    private TextureView textureViewOfMediaPlayer(MediaPlayer mp) {
        TextureView tv = null;
        if (mp == mActiveMediaPlayer) {
            tv = mActiveTextureView;
        } else if (mp == mPrevMediaPlayer) {
            tv = mPrevTextureView;
        } else if (mp == mNextMediaPlayer) {
            tv = mNextTextureView;
        }
        return tv;
    }

    /**
     * Roles rotate with active→next, next→prev and prev→active. With 5 clips and index 0, the
     * index becomes 4, the old active player (clip 0) is already the right next clip, and the old
     * next player is re-prepared as prev with clip (4-1+5)%5 = 3.
     */
    private void playPrevMediaPlayer() {
        // Stop current active player
        mActiveMediaPlayer.pause();
        mActiveMediaPlayer.seekTo(0);

        // Swap media player
        MediaPlayer tempMp = mActiveMediaPlayer;
        mActiveMediaPlayer = mPrevMediaPlayer;
        mPrevMediaPlayer = mNextMediaPlayer;
        mNextMediaPlayer = tempMp;

        // Swap texture view
        TextureView tempTv = mActiveTextureView;
        mActiveTextureView = mPrevTextureView;
        mPrevTextureView = mNextTextureView;
        mNextTextureView = tempTv;

        // Update play index
        mPlayIndex = (mPlayIndex - 1 + mClips.size()) % mClips.size();

        // Play the active player
        playActiveMediaPlayer();

        // Prepare the player
        prepareMediaPlayerAtIndex(mPrevMediaPlayer, mPrevTextureView,
                                  (mPlayIndex - 1 + mClips.size()) % mClips.size(),
                                  true);
    }

    /**
     * Roles rotate with active→prev, prev→next and next→active. With 5 clips and index 4, the
     * index becomes 0, the old active player (clip 4) is already the right prev clip, and the old
     * prev player is re-prepared as next with clip (0+1)%5 = 1.
     */
    private void playNextMediaPlayer() {
        // Stop current active player
        mActiveMediaPlayer.pause();
        mActiveMediaPlayer.seekTo(0);

        // Swap media player
        MediaPlayer tempMp = mActiveMediaPlayer;
        mActiveMediaPlayer = mNextMediaPlayer;
        mNextMediaPlayer = mPrevMediaPlayer;
        mPrevMediaPlayer = tempMp;

        // Swap texture view
        TextureView tempTv = mActiveTextureView;
        mActiveTextureView = mNextTextureView;
        mNextTextureView = mPrevTextureView;
        mPrevTextureView = tempTv;

        // Update play index
        mPlayIndex = (mPlayIndex + 1) % mClips.size();

        // Play the active player
        playActiveMediaPlayer();

        // Prepare the player
        prepareMediaPlayerAtIndex(mNextMediaPlayer, mNextTextureView,
                                  (mPlayIndex + 1) % mClips.size(),
                                  true);
    }

    private void playActiveMediaPlayer() {
        // Play media
        try {
            // start, pause and seekTo throw IllegalStateException on a player that is not
            // prepared; catching it still lets onPlay and the fade run.
            if (!mPaused) {
                mActiveMediaPlayer.start();
            } else {
                mActiveMediaPlayer.start();
                mActiveMediaPlayer.pause();
                mActiveMediaPlayer.seekTo(0);
            }
        } catch (Exception e) {
        }
        if (mPlayerCallback != null) {
            mPlayerCallback.onPlay(mPlayIndex);
        }

        // Make some transition effect
        mFadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mFadeInAnimator.setDuration(250);
        mFadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float overlayAlpha = (float) a.getAnimatedValue();
                mActiveTextureView.setAlpha(overlayAlpha);
            }
        });
        mFadeInAnimator.start();

        mNextTextureView.setAlpha(0.0f);
        mPrevTextureView.setAlpha(0.0f);

        try {
            // getDuration can throw for the same reason as above, so only this log line is
            // guarded.
            Log.i(TAG, String.format("playPreparedMediaPlayer duration:%d", mActiveMediaPlayer.getDuration()));
        } catch (Exception e) {
            // The active player is still not prepared, do nothing
        }
    }
}
