/*
 * Plays a published video project and keeps a clip graph, a clip grid and a time label in step
 * with playback. continueOnCreate reads the project from the launching intent, finds the views and
 * wires their listeners, then prepares the StreamVideoPlayer asynchronously. Because it uses
 * findViewById, it must run after the layout is set, and before onResume, which reads mProject and
 * mAnonymousIcon. When the player is prepared, it starts playback, enables the orientation
 * listener and starts a self-reposting timer that feeds the player callback. A touch toggles play
 * and pause, a tilt switches between a portrait layout with its bars and a full-height landscape
 * view, and finish stops the timer and releases the player.
 */
package com.avos.mixbit;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.avplayer.StreamVideoPlayer;
import com.avos.mixbit.project.ClipGridViewArrayAdapter;
import com.avos.mixbit.project.PublishedProjectArrayAdapter;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;

import java.util.HashMap;
import java.util.List;

public abstract class ActivityPlayVideoBase extends AvosBaseActivity  implements OnScrollListener{
	protected final static String TAG = ActivityPlayVideoBase.class.getSimpleName();
	/**
	 * Delay in milliseconds between position updates, because Handler.postDelayed takes
	 * milliseconds; 10 ms gives about 100 updates per second while the timer runs.
	 */
	protected final static long UPDATE_PLAYING_TIME_INTERVAL = 10;
	protected VideoProject mProject;
	protected StreamVideoPlayer mStreamVideoPlayer;
	protected ClipGridViewArrayAdapter mClipGridViewArrayAdapter;
	protected FrameLayout mClippingViewGroup = null;
	protected FrameLayout mPlayerFrame = null;
	protected ImageView mPlaybackIndicator = null;
	protected ValueAnimator mPlaybackIndicatorAnimation = null;
	protected GridView mClipGridview;
	protected ClipItemsGraph mClipGraph = null;
	protected ProgressBar mBufferingProgressBar;
	private View mAnonymousIcon;
	protected TextView mPlaybackTimeText;
	protected OrientationEventListener mOrientationEventListener;
	/**
	 * Last orientation seen, in degrees after adjustment. It starts at 0, so the first reading is
	 * compared against portrait.
	 */
	protected int mOrientation = 0;
	protected StreamVideoPlayer.PlayerCallback mPlayerCallback;
	protected TextView mVideoTitle;
	protected Handler mHandler;
	protected FrameLayout mTopBar;
	protected ImageView mBackArrowImgBtn;
	protected ImageView mDeleteImgBtn;
	protected ImageView mShareImgBtn;
	/**
	 * Video rotation snapped to 0, 90, 180 or 270. The playback indicator is turned by its
	 * negative so it matches the video.
	 */
	protected int mRotation;
	/**
	 * Set only in onPrepared; clip-grid taps do not seek until it is true.
	 */
	protected boolean mStreamVideoPlayerPrepared=false;
	/**
	 * Repeating timer task: each run reports the position and reposts itself, until finish removes
	 * it.
	 */
	protected Runnable mUpdatePlayingTimeTask;
	public final static int PROJECT_UPLOAD_RESULT_CODE=2001;
	
	enum Orientation{
		PORTRAIT,LANDSCAPE
	}
	
	/**
	 * Every touch-down toggles playback. Returning true from onDown keeps the detector interested
	 * in the rest of the gesture.
	 */
	protected class VideoPlayerGestureListener extends SimpleOnGestureListener{

		public VideoPlayerGestureListener(){
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			Log.v(TAG, "onDown");
			// Pausing clears keep-screen-on and stops orientation tracking, so the layout does not
			// flip while paused. Resuming restores both.
			if(mStreamVideoPlayer != null){
				if(mStreamVideoPlayer.isPlaying()){
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mStreamVideoPlayer.pause();
					mOrientationEventListener.disable();
					showPLaybackIndicator(PlayBackIcon.PAUSE);
				}else{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mStreamVideoPlayer.start();
					mOrientationEventListener.enable();
					showPLaybackIndicator(PlayBackIcon.PLAY);
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.v(TAG, "onSingleTapConfirmed");
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.v(TAG, "onFling");
			return false;
		}
	}
	
	protected enum PlayBackIcon{
		PLAY,PAUSE
	}
	
	/**
	 * Fades the icon in over 250 ms, then its end callback calls hidePlaybackIndicator to fade it
	 * out over 400 ms, about 650 ms in all.
	 */
	protected void showPLaybackIndicator(PlayBackIcon iconType){
		Drawable iconDrawable;
		switch(iconType){
		case PLAY:
			iconDrawable = getResources().getDrawable(R.drawable.playback_control_play);
			break;
		case PAUSE:
			iconDrawable = getResources().getDrawable(R.drawable.playback_control_pause);
			break;
		default:
			return;
		}
		mPlaybackIndicator.setImageDrawable(iconDrawable);
		// Detaches the previous animator, which may still be fading, so only this one sets the
		// indicator's alpha and visibility.
		if(mPlaybackIndicatorAnimation != null){
			mPlaybackIndicatorAnimation.removeAllListeners();
			mPlaybackIndicatorAnimation.removeAllUpdateListeners();
		}
		// Counter-rotates the icon against the video rotation; for example, an mRotation of 90
		// gives -90.
		mPlaybackIndicator.setRotation(-mRotation);
		mPlaybackIndicatorAnimation = ValueAnimator.ofFloat(0, 1);
		mPlaybackIndicatorAnimation.setDuration(250);
		mPlaybackIndicatorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	         @Override
	         public void onAnimationUpdate(ValueAnimator arg0) {
	        	 // The animator was built with ofFloat, so its animated value is a Float in the 0
	        	 // to 1 range.
	        	 float alpha = (Float) arg0.getAnimatedValue();
	        	 mPlaybackIndicator.setAlpha(alpha);
	         }
	    });
		mPlaybackIndicatorAnimation.addListener(new AnimatorListener() {			
			@Override
			public void onAnimationStart(Animator arg0) {
				mPlaybackIndicator.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Chains the fade-out. hidePlaybackIndicator detaches this animator's listeners
				// before replacing it, so this callback does not fire twice.
				hidePlaybackIndicator();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		mPlaybackIndicatorAnimation.start();
	}

	/**
	 * Fades the icon from fully visible to transparent. Any running fade first loses its
	 * listeners, so it can no longer change alpha or visibility.
	 */
	protected void hidePlaybackIndicator(){
		if(mPlaybackIndicatorAnimation != null){
			mPlaybackIndicatorAnimation.removeAllListeners();
			mPlaybackIndicatorAnimation.removeAllUpdateListeners();
		}
		mPlaybackIndicatorAnimation = ValueAnimator.ofFloat(1, 0);
		mPlaybackIndicatorAnimation.setDuration(400);
		mPlaybackIndicatorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	         @Override
	         public void onAnimationUpdate(ValueAnimator arg0) {
	        	 float alpha = (Float) arg0.getAnimatedValue();
	        	 mPlaybackIndicator.setAlpha(alpha);
	         }
	    });
		mPlaybackIndicatorAnimation.addListener(new AnimatorListener() {			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// INVISIBLE rather than GONE keeps the indicator's layout space, so the player
				// frame does not shift.
				mPlaybackIndicator.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		mPlaybackIndicatorAnimation.start();
	}	
	
	protected class MediaPlayerOnCompletionListener implements OnCompletionListener{
		@Override
		public void onCompletion(MediaPlayer mp) {

		}		
	}
	
	protected class MediaPlayerOnBufferingUpdateListener implements OnBufferingUpdateListener{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	}
	
	protected class MediaPlayerOnSeekCompleteListener implements OnSeekCompleteListener{
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Hides the spinner that the clip-grid tap showed before seeking.
			if(mBufferingProgressBar != null){
				mBufferingProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected class MediaPlayerOnPreparedListener implements OnPreparedListener{
		@Override
		public void onPrepared(MediaPlayer arg0) {
			// Set before start so that clip taps can seek from now on.
			mStreamVideoPlayerPrepared=true;
			mStreamVideoPlayer.start();
			if(mOrientationEventListener != null){
				mOrientationEventListener.enable();
			}
			mBufferingProgressBar.setVisibility(ProgressBar.GONE);
			// Bumps the server-side view count once per prepare; both the success and failure
			// results are ignored.
			getMixbitApi().incrementVideoViewCountAsync(mProject.getVideoId(), new AsyncApiResponseHandler<VideoProject>(){
				@Override
				public void onSuccess(VideoProject updatedProject) {
				}
				@Override
				public void onFail(ApiResponse api, String rawResponse) {
				}					
			});
			// Posts the timer once; the runnable reposts itself every UPDATE_PLAYING_TIME_INTERVAL
			// ms.
			if(mUpdatePlayingTimeTask != null){
				mHandler.post(mUpdatePlayingTimeTask);
			}
		}
	}
	
	/**
	 * Builds the player and the screen from the intent's project. Must be called after the content
	 * view is set, because each view is looked up by id.
	 */
	protected void continueOnCreate(final Context context){
	
		// The "project" extra must hold a VideoProject. getVideoUrl on the next line reads
		// mProject, so this assignment has to come first.
		mProject = (VideoProject) getIntent().getSerializableExtra("project");
		mStreamVideoPlayer = new StreamVideoPlayer(ActivityPlayVideoBase.this,getVideoUrl());
		mStreamVideoPlayer.setMediaPlayerOnCompletionListener(new MediaPlayerOnCompletionListener());
		mStreamVideoPlayer.setMediaPlayerOnSeekCompleteListener(new MediaPlayerOnSeekCompleteListener());
		mStreamVideoPlayer .setOnBufferingUpdateListener(new MediaPlayerOnBufferingUpdateListener());
		mPlayerFrame = (FrameLayout)findViewById(R.id.playback_player_frame);
		mPlayerFrame.addView(mStreamVideoPlayer.getView());
		mPlayerFrame.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A new detector is built for each event, so each event is judged alone. An
				// ACTION_DOWN reaches onDown, which does the play/pause toggle.
				return new GestureDetector(context, new VideoPlayerGestureListener()).onTouchEvent(event);
			}
        });

		mClippingViewGroup = (FrameLayout)findViewById(R.id.playback_clipping_view_group);
		mPlaybackIndicator = getPlaybackIndicator();
		mBufferingProgressBar = (ProgressBar)findViewById(R.id.buffering_progress_bar);
		mClipGraph = (ClipItemsGraph) findViewById(R.id.playback_clip_graph);
		// The graph gets clips and its indicator only when the project yields at least one clip
		// item.
		List<ClipItem> clipItems = PublishedProjectArrayAdapter.clipItemsFromVideoProject(mProject);
		if(clipItems.size()>0){
			mClipGraph.setClips(clipItems);		
			mClipGraph.setIfShowIndicator(true);
		}
		mVideoTitle=(TextView)findViewById(R.id.project_title);
		mVideoTitle.setText(mProject.getTitle());
		mPlaybackTimeText = (TextView)findViewById(R.id.project_playback_time);
		// A callback set by a subclass before this call is kept; the default below is built only
		// when none exists.
		if(mPlayerCallback == null){
			mPlayerCallback = new StreamVideoPlayer.PlayerCallback() {
							
				@Override
				public void onUpdatePlayingTime(int playingTime) {
					mClipGraph.setPlayingTime(playingTime);
					// Maps the position to a clip index so the grid can highlight the clip now
					// playing.
					int clipIdx = mClipGraph.getClipIndexFromPlayingTime(0, playingTime);							
					mClipGridViewArrayAdapter.setPlayingClipIndex(clipIdx);
					// playingTime is in milliseconds, so this holds whole seconds. For example,
					// 75500 gives 75, shown as "01:15"; 3725000 gives 3725, shown as "1:02:05",
					// with the hour field only past 3600 s.
					long ms = playingTime/1000;
					if(ms /3600 ==0){
						mPlaybackTimeText.setText(String.format("%02d:%02d", (ms%3600)/60, ms%60));
					}else{
						mPlaybackTimeText.setText(String.format("%d:%02d:%02d", ms /3600, (ms%3600)/60, ms%60));
					}
				}
				
				@Override
				public void onStop() {
					
				}
				
				@Override
				public void onPause() {
					
				}
				
				@Override
				public void onPlay(int clipIdx) {
					
				}
			};				
		}
		if(mHandler == null){
			mHandler = new Handler();
		}
		// Built only once, so a task or handler supplied by a subclass is reused.
		if(mUpdatePlayingTimeTask == null){
			mUpdatePlayingTimeTask = new Runnable() {				
				@Override
				public void run() {
					if(mPlayerCallback != null){
						if(context != null && mStreamVideoPlayer != null){
							mPlayerCallback.onUpdatePlayingTime(mStreamVideoPlayer.getCurrentPosition());
						}
					}
					// Reposts even when nothing was reported, so the loop runs until finish
					// removes the callback.
					mHandler.postDelayed(mUpdatePlayingTimeTask, UPDATE_PLAYING_TIME_INTERVAL);						
				}
			};
		}
		mClipGridview = (GridView)findViewById(R.id.clip_gridview);
		mClipGridViewArrayAdapter = new ClipGridViewArrayAdapter(this, R.layout.clip_gridview_item,
				mProject  );
		// The grid gets its adapter and tap handling only when the project has a clip list.
		if(mProject.getClips()!=null){
			mClipGridview.setAdapter(mClipGridViewArrayAdapter);
			mClipGridview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					List <Long> timestamps =mProject.getTimestamps();
					// The grid position indexes the project's timestamps; taps outside that list
					// are ignored.
					if(timestamps != null && position >=0 && position < timestamps.size()){
						Long timestamp = timestamps.get(position);
						// The timestamp is narrowed to int because seekTo takes an int position.
						int ts = timestamp.intValue();
						if(mStreamVideoPlayerPrepared){
							// Both paths show the spinner and seek; onSeekComplete hides the
							// spinner again.
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
								if(mBufferingProgressBar != null){
									mBufferingProgressBar.setVisibility(View.VISIBLE);
								}
								mStreamVideoPlayer.seekTo(ts);
							}else{
								if(mBufferingProgressBar != null){
									mBufferingProgressBar.setVisibility(View.VISIBLE);
								}						
								mStreamVideoPlayer.seekTo(ts);
							}							    						    						
						}
					}
				}
			});
		}
		if(mProject.getClips() != null){
			mClipGridview.setOnScrollListener(this);
		}
		mOrientationEventListener = new OrientationEventListener(ActivityPlayVideoBase.this, SensorManager.SENSOR_DELAY_NORMAL){

			@Override
			public void onOrientationChanged(int orientation) {				
				if (orientation== OrientationEventListener.ORIENTATION_UNKNOWN){ 
					return;
				}else{									
					// The adjustment is added before bucketing, and the % 180 below folds any
					// value past 360 back into range.
					orientation=orientation+getOrientationAdjustment();
					if(mOrientation == OrientationEventListener.ORIENTATION_UNKNOWN){
						mOrientation = orientation;
					}
					// Buckets an angle to 0 (near 0 or 180) or 90 (near 90 or 270). For example,
					// 100 gives 145 % 180 / 90 * 90 = 90, and 200 gives 245 % 180 = 65, which
					// buckets to 0.
					int preRotation = ((mOrientation+ 45) % 180 / 90 )*90;
					int curRotation = ((orientation+45)%180/90)*90;										
					if(curRotation != preRotation){
						// Entering landscape hides the top bar, the graph and the time label. The
						// rotation is then snapped to the nearest quarter turn; for example, 280
						// gives 325 / 90 * 90 = 270.
						if(curRotation == 90 && preRotation == 0){
							mTopBar.setVisibility(View.GONE);
							mClipGraph.setVisibility(View.GONE);
							mPlaybackTimeText.setVisibility(View.GONE);
							if(mStreamVideoPlayer != null){
								orientation = ((orientation + 45) % 360 / 90 )*90;
								mRotation = orientation;
								mStreamVideoPlayer.changeRotationAndSize(mRotation,getWindowWidth(),getWindowHeight());
							}
							adjustVideoPlayerView(curRotation);
						}else if(curRotation == 0 && preRotation == 90){
							mTopBar.setVisibility(View.VISIBLE);
							mClipGraph.setVisibility(View.VISIBLE);
							mPlaybackTimeText.setVisibility(View.VISIBLE);
							if(mStreamVideoPlayer != null){
								orientation = ((orientation + 45) % 360 / 90 )*90;
								mRotation = orientation;
								mStreamVideoPlayer.changeRotationAndSize(mRotation, getWindowWidth(), getWindowHeight());
							}
							adjustVideoPlayerView(curRotation);
						}
					}  
					// Stored after any snapping, so the next comparison buckets the value that was
					// actually applied.
					mOrientation=orientation;
				}
			}			
		};
		
		mTopBar = (FrameLayout) findViewById(R.id.clip_play_action_bar);
		mBackArrowImgBtn = (ImageView) findViewById(R.id.clip_play_back_arrow_img);
		mBackArrowImgBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		mShareImgBtn = (ImageView)findViewById(R.id.share_btn);
		mShareImgBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A signed-in user gets the app's share chooser; otherwise the project's viewing
				// URL is shared as plain text through the system chooser.
				if(getAccount() != null){
					Intent shareIntent = ActivityShareSocialNetwork.createCustomChooser(ActivityPlayVideoBase.this,mProject);
					startActivity(shareIntent);
				}else{

	                Intent sendIntent = new Intent(Intent.ACTION_SEND);                
	                sendIntent.setType("text/plain");
	                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	                sendIntent.putExtra(Intent.EXTRA_TEXT, mProject.getViewingUrl());    
	                Intent chooserItent = Intent.createChooser(sendIntent, "How do you want to share?");
	                startActivity(chooserItent);
				}				
			}
			
		});
		mAnonymousIcon = findViewById(R.id.anonymous_identity_icon);
		// Starts in the portrait layout, with a 16:9 player height.
		adjustVideoPlayerView(0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Preparation is asynchronous; the spinner shown next stays up until onPrepared hides it.
		mStreamVideoPlayer.prepareAsync(new MediaPlayerOnPreparedListener());
        mBufferingProgressBar.setVisibility(ProgressBar.VISIBLE);
	}

	/**
	 * Tells the adapter whether the grid is scrolling. When scrolling stops, or the visible range
	 * runs past the item count, it keeps the handled positions and redraws the grid.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mClipGridViewArrayAdapter.setIsScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		
		/*we need to make sure we keep all positions from scrolled out view*/
		int firstPos = view.getFirstVisiblePosition();
		int curCount = view.getChildCount();
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || firstPos+curCount> mClipGridViewArrayAdapter.getCount()){	//end of scroll
			mClipGridViewArrayAdapter.keepHandledPositionsInNewView(firstPos,curCount);
			view.invalidateViews();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void finish() {
		super.finish();
		mOrientationEventListener.disable();
		if(mUpdatePlayingTimeTask != null){
			mHandler.removeCallbacks(mUpdatePlayingTimeTask);
		}
		if(mStreamVideoPlayer != null){
			mStreamVideoPlayer.release();
			mStreamVideoPlayer = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mOrientationEventListener.disable();
		if(mStreamVideoPlayer != null){
			if(mStreamVideoPlayer.isPlaying()){
				mStreamVideoPlayer.pause();
			}else{
				//not playing: close the activity instead of keeping it paused
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Identities are rebuilt on each resume, which needs mProject and mAnonymousIcon from
		// continueOnCreate.
		super.onResume();
		displayIdentities();
	}
	/**
	 * Looks the view up once and caches it; later calls return the cached view.
	 */
	public ImageView getPlaybackIndicator(){
		if(mPlaybackIndicator == null){
			mPlaybackIndicator = (ImageView)findViewById(R.id.playback_indicator);
		}
		return mPlaybackIndicator;
	}
	
	public VideoProject getCurrentProject(){
		return mProject;
	}
	
	public ClipItemsGraph getClipGraph(){
		if(mClipGraph == null){
			mClipGraph = (ClipItemsGraph) findViewById(R.id.playback_clip_graph);
		}
		return mClipGraph;
	}
	
	/**
	 * Only 0 and 90 change the height; other values reapply the existing params.
	 */
	protected void adjustVideoPlayerView(int orientation) {
        int width=getWindowWidth();
        int height=getWindowHeight();
        Log.i(TAG, String.format("Window: width=%d height=%d",width,height));
        // The cast requires the clipping group's parent to be a LinearLayout.
        ViewGroup.LayoutParams lp = (LinearLayout.LayoutParams) mClippingViewGroup.getLayoutParams();
        
        /*portrait: 16:9 player height from the window width*/
        if(orientation==0){
        	// The height comes from a 16:9 ratio; for example, a width of 1080 gives 607.
        	height=(int)(((double)width)/1.7777777777777777);
            Log.i(TAG, String.format("VideoPlayer: width=%d height=%d",width,height));
        	lp.height=height;
        }
        else if(orientation==90){
        	// Landscape gives the player the full window height.
        	lp.height=height;
        }
        mClippingViewGroup.setLayoutParams(lp);
	}

	/**
	 * Read while the player is built in continueOnCreate, so mProject must already be set.
	 */
	public String getVideoUrl() {
		return mProject.getVideoUrl();
	}
	
	private void hideIdentity(int socialViewId) {
		View view = findViewById(socialViewId);
		view.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the avatar from its URL on the thread-pool executor, or shows a placeholder when the
	 * URL is null or empty, then makes the icon visible.
	 */
	private void displayIdentity(SocialIdentity socialIdentity, int socialViewId) {
		final View view = findViewById(socialViewId);
		
		String profilePicUrl = socialIdentity.getProfileImageUrl();
		ImageView avatarIcon = (ImageView)view.findViewById(R.id.avatar_icon);
		if(!Utils.isNullOrEmptyString(profilePicUrl))
		{
			new DownloadImageTask(avatarIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profilePicUrl);
		}
		else
		{
			avatarIcon.setImageResource(R.drawable.avatar_loading);
		}
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts with every icon hidden. Shows the anonymous icon when the list is missing or empty or
	 * no identity is marked default; otherwise shows each known network whose identity is default.
	 */
	private void displayIdentities() {
		mAnonymousIcon.setVisibility(View.GONE);
		hideIdentity(R.id.twitter_identity_icon);
		hideIdentity(R.id.facebook_identity_icon);
		hideIdentity(R.id.googleplus_identity_icon);
		hideIdentity(R.id.tumblr_identity_icon);
		// loading identities
		List<SocialIdentity> socialIdentitiesList = mProject.getSocialIdentities();
		if (socialIdentitiesList == null || socialIdentitiesList.size() == 0) {
			mAnonymousIcon.setVisibility(View.VISIBLE);
			return;
		}
		
		HashMap<SocialType, SocialIdentity> socialIdentityMap = new HashMap<SocialType, SocialIdentity>();
		boolean allDefaultIdentitiesFalse = true;
		for(SocialIdentity ident : socialIdentitiesList) {
			// Keyed by social type, so when two identities share a type the later one replaces the
			// earlier one.
			socialIdentityMap.put(ident.getSocialType(), ident);
			if(ident.getDefaultIdentity())
			{
				allDefaultIdentitiesFalse = false;
			}
		}

		if (allDefaultIdentitiesFalse) {
			mAnonymousIcon.setVisibility(View.VISIBLE);
			return;
		}
		
		// Each of the four supported networks is checked the same way; identities of other types
		// are ignored.
		if (socialIdentityMap.containsKey(SocialType.Twitter)) {
			SocialIdentity twitterIdentity = socialIdentityMap.get(SocialType.Twitter);
			if(twitterIdentity.getDefaultIdentity()) {
				displayIdentity(twitterIdentity, R.id.twitter_identity_icon);
			} else {
				hideIdentity(R.id.twitter_identity_icon);
			}
		}
		if (socialIdentityMap.containsKey(SocialType.Facebook)) {
			SocialIdentity facebookEntity = socialIdentityMap.get(SocialType.Facebook);
			if(facebookEntity.getDefaultIdentity()) {
				displayIdentity(facebookEntity, R.id.facebook_identity_icon);
			} else {
				hideIdentity(R.id.facebook_identity_icon);
			}
		}
		if (socialIdentityMap.containsKey(SocialType.Google)) {
			SocialIdentity googleEntity = socialIdentityMap.get(SocialType.Google);
			if(googleEntity.getDefaultIdentity()) {
				displayIdentity(googleEntity, R.id.googleplus_identity_icon);
			} else {
				hideIdentity(R.id.googleplus_identity_icon);
			}

		}
		if (socialIdentityMap.containsKey(SocialType.Tumblr)) {
			SocialIdentity tumblrIdentity = socialIdentityMap.get(SocialType.Tumblr);
			if(tumblrIdentity.getDefaultIdentity()) {
				displayIdentity(tumblrIdentity, R.id.tumblr_identity_icon);
			} else {
				hideIdentity(R.id.tumblr_identity_icon);
			}
		}
		
	}
	

}
