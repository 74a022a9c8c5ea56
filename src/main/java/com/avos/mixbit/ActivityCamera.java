/*
 * Runs a press-and-hold video camera screen that records clips into the current local project.
 * onCreate wires the views, gets the RecordingManager singleton and registers this activity for
 * its stop, recording-time and processing callbacks. A touch-down claims CameraState and schedules
 * the recorder start after a short delay. A release cancels that start or stops the recording, and
 * the manager's callbacks then restore the controls, mark the state idle and refresh the clip
 * graph. An orientation listener snaps the device angle to quarter turns and moves the controls
 * between the portrait overlays and a rotated landscape overlay.
 */
package com.avos.mixbit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.recorder.RecordingManager;
import com.avos.mixbit.recorder.TimedTextView;
import com.avos.mixbit.utils.ViewUtils;

public class ActivityCamera extends AvosBaseActivity implements
        RecordingManager.OnStopListener,
        RecordingManager.OnRecordingTimeListener,
        RecordingManager.VideoProcessingListener{
    private static final String TAG = ActivityCamera.class.getSimpleName();
    /**
     * Delay in milliseconds between touch-down and the recorder actually starting; a release
     * before it elapses removes the pending start in stopRecording.
     */
    private static int LONG_PRESS_TIME = 100;

    private ImageView mRecordImage;
    private ImageView mSwitchCameraBtn;
    private ImageView mRecordingTorch;

    private TimedTextView mRecordingTimeTextView;
    private RecordingDot mRecordingDot;

    public static final int PUBLISH_ACTIVITY_REQUEST_CODE = 1001;
    public static final int CLIP_PLAY_ACTIVITY_REQUEST_CODE = 1002;

    private RecordingManager mRecordingManager;
    private CameraState mCameraState;

    private ImageView mToReviewBtn;
    private ImageView mBackToProjectsBtn;
    private ImageView mTipIcon;
    private ImageView mInfoBtn;
    private ImageView mInfoImage;
    private ClipItemsGraph mClipGraph;
    private FrameLayout mClipGraphFrame;
    private LinearLayout mRecordingTimeViewGroup;
    private LinearLayout mCameraControlViewGroup;
    private FrameLayout mPreviewFrame;
    private FrameLayout mLandscapeOverlayFrameLayout;
    private RelativeLayout mActionBottomBar;

    private View mPortraitTopOverlay;
    private View mBottomOverlay;
    private FrameLayout mTopOverlayFrameLayout;
    private FrameLayout mBottomOverlayFrameLayout;
    private View mCameraProgressBar;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Last adjusted device angle in degrees, stored unsnapped; its initial 0 makes the first
     * layout decision treat the screen as portrait.
     */
    private int mOrientation = 0;

    private Project mProject;
    private ProjectManager mProjectManager;
    public static final String PROJECT_UUID_BUNDLE_KEY = "com.avos.mixbit.ProjectUUIDBundleKey";

    /**
     * Shared by the record button and, only while in landscape, the whole preview frame, so in
     * landscape a hold anywhere on the preview records.
     */
    private View.OnTouchListener onTouchListener;

    /**
     * Created with the activity, so _longPressed runs on the thread that built it.
     */
    final Handler _handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mCameraState = new CameraState();
        mProjectManager = ProjectManager.getInstance(this);
        mProject = mProjectManager.getLocalCurrentProject();

        // With no current local project, a new one is created so mProject is non-null for the clip
        // graph and the clip-count checks below.
        if(mProject == null){
            mProject = mProjectManager.addNewLocalVideo();
        }

        mPortraitTopOverlay = findViewById(R.id.camera_preview_top_overlay);
        mTopOverlayFrameLayout = (FrameLayout) findViewById(R.id.camera_preview_top_overlay_framelayout);
        mBottomOverlayFrameLayout = (FrameLayout) findViewById(R.id.camera_preview_bottom_overlay_framelayout);
        mBottomOverlay = findViewById(R.id.camera_preview_bottom_overlay);
        mLandscapeOverlayFrameLayout = (FrameLayout) findViewById(R.id.camera_landscape_overlay);

        mPreviewFrame = (FrameLayout) findViewById(R.id.camera_preview_frame);

        mClipGraphFrame = (FrameLayout) findViewById(R.id.camera_clip_graph_framelayout);

        mClipGraph = (ClipItemsGraph) findViewById(R.id.camera_clip_graph);
        //load the clips from the current project
        mClipGraph.setClips(ClipItemsGraph.convert(mProject.getClips()));

        mActionBottomBar = (RelativeLayout) findViewById(R.id.camera_action_bottom_bar);

        mRecordingTimeViewGroup = (LinearLayout) findViewById(R.id.camera_recording_time_viewgroup);
        mRecordingTimeTextView = (TimedTextView) findViewById(R.id.camera_recording_time);
        mRecordingDot = (RecordingDot) findViewById(R.id.camera_recording_dot);

        mCameraControlViewGroup = (LinearLayout) findViewById(R.id.camera_control_group);

        mRecordingTorch = (ImageView) findViewById(R.id.flash_light_btn);
        mRecordingTorch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click listeners are attached before the manager is obtained further down, so a
                // click must tolerate a null manager.
                if (mRecordingManager != null) {
                    mRecordingManager.toggleFlashTorch();
                }
            }
        });

        mSwitchCameraBtn = (ImageView) findViewById(R.id.switch_camera_btn);
        mSwitchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecordingManager != null) {
                    mRecordingManager.switchCamera();
                }
            }
        });

        // Must run after mClipGraph and mActionBottomBar are looked up, because it reads their
        // layout heights.
        changePreviewOverlayHeight();

        mToReviewBtn = (ImageView) findViewById(R.id.to_review_btn);
        mToReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openPublishIntent = new Intent(ActivityCamera.this, ActivityEditVideo.class);
                // CLEAR_TOP removes any activities stacked above an existing ActivityEditVideo
                // instead of adding a second copy.
                openPublishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(openPublishIntent);
            }
        });
        mToReviewBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                final int action = MotionEventCompat.getActionMasked(motionEvent);
                if (action == MotionEvent.ACTION_DOWN) {
                    mToReviewBtn.setImageResource(R.drawable.to_review_btn_press);
                } else if (action == MotionEvent.ACTION_UP) {
                    mToReviewBtn.setImageResource(R.drawable.to_review_btn);
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires after the pressed image is swapped back.
                return false;
            }
        });

        // State only returns to idle in onStopRecording, so once a hold has started, further
        // presses are ignored until the manager reports the stop.
        onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                final int action = MotionEventCompat.getActionMasked(motionEvent);
                switch (action) {
                    case (MotionEvent.ACTION_DOWN):
                        Log.d(TAG, "Action was DOWN");
                        // The test-and-set makes sure only one touch-down starts a recording, even
                        // though two views share this listener.
                        if (mCameraState.setNotIdleIfIdle()) {
                            ActivityCamera.this.startRecording();
                        }
                        // Consuming the down event keeps the rest of the gesture, including the
                        // UP, coming to this listener.
                        return true;

                    case (MotionEvent.ACTION_UP):
                    case (MotionEvent.ACTION_CANCEL):
                        Log.d(TAG, "Action was UP or CANCEL");
                        // An UP or CANCEL while idle, such as a stray release, is ignored instead
                        // of calling stopRecording.
                        if (!mCameraState.isIdle()) {
                            ActivityCamera.this.stopRecording();
                        }
                        return true;

                    case (MotionEvent.ACTION_MOVE):
                    case (MotionEvent.ACTION_OUTSIDE):
                        // Consumed so the gesture stays with this view until it ends.
                        return true;

                    default:
                        return false;
                }
            }
        };

        mRecordImage = (ImageView) findViewById(R.id.record_btn);
        mRecordImage.setOnTouchListener(onTouchListener);

        mBackToProjectsBtn = (ImageView) findViewById(R.id.back_to_projects_btn);

        mBackToProjectsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if the project is empty, delete it
                if(mProject.getClips().size() <= 0) {
                    mProjectManager.deleteLocalProject(mProject);
                }

                Intent openProjectsFragmentIntent = new Intent(ActivityCamera.this, MainActivity.class);
                openProjectsFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tells MainActivity which fragment to show when it comes back to the top.
                openProjectsFragmentIntent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT");
                startActivity(openProjectsFragmentIntent);
            }
        });

        mTipIcon = (ImageView) findViewById(R.id.tip_icon);
        mInfoImage = (ImageView) findViewById(R.id.info_container);
        mInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoImage.setVisibility(View.GONE);
            }
        });
        mInfoBtn = (ImageView) findViewById(R.id.info_btn);
        mInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoImage.setVisibility(View.VISIBLE);
            }
        });

        // getInstance may return null; finishing and returning skips the orientation listener and
        // the callback registration below.
        mRecordingManager = RecordingManager.getInstance(this);
        if (mRecordingManager == null) {
            Log.w(TAG, "Cannot initialize RecordingManager, exit.");
            finish();
            return;
        }

        //handle the fact we might not have the back facing camera
        if(!mRecordingManager.hasFrontAndBackFacingCameras()){
            mSwitchCameraBtn.setVisibility(View.INVISIBLE);
        }

        mCameraProgressBar = findViewById(R.id.camera_progressbar);
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown readings (device lying flat) are dropped, so neither the manager nor the
                // layout sees them.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Raw sensor angle shifted by the activity's adjustment; it may exceed 359, which
                // the modulo below folds back.
                final int adjustOrientation = orientation + getOrientationAdjustment();

                // Cache the orientation here.
                mRecordingManager.setOrientation(adjustOrientation);

                // Adjust orientation only if orientation changes among one of four modes: 0, 90, 180, 270
                if (mOrientation == ORIENTATION_UNKNOWN) {
                    mOrientation = adjustOrientation;
                }

                // Snaps to the nearest quarter turn: 44 gives (89 % 360) / 90 * 90 = 0, 46 gives
                // 91 / 90 * 90 = 90, and 350 gives 395 % 360 = 35, so 0. Angles from 315 to 359
                // therefore wrap to 0.
                final int prevAdjustedOrientation = (mOrientation + 45) % 360 / 90 * 90;
                final int currentAdjustedOrientation = (adjustOrientation + 45) % 360 / 90 * 90;

                // The layout is rebuilt only when the snapped angle crosses a quarter-turn
                // boundary, not on every small sensor change.
                if (currentAdjustedOrientation != prevAdjustedOrientation) {
                    rotateRecordingHint(prevAdjustedOrientation, currentAdjustedOrientation);
                }
                mOrientation = adjustOrientation;
            }
        };
        // Registered last, so callbacks only arrive once every view and the orientation listener
        // exist.
        mRecordingManager.setOnStopListener(this);
        mRecordingManager.setOnRecordingTimeListener(this);
        mRecordingManager.setVideoProcessingListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");

        super.onResume();

        // Re-read on each resume, so the clip-count check and later graph refreshes use the
        // manager's current project.
        mProject = mProjectManager.getLocalCurrentProject();

        if (mRecordingManager != null) {
            mRecordingManager.onResume();
            //handle the fact we might not have the back facing camera

            if(mRecordingManager.hasFrontAndBackFacingCameras()){
                mSwitchCameraBtn.setVisibility(View.VISIBLE);
            }else{
                mSwitchCameraBtn.setVisibility(View.INVISIBLE);
            }

            mRecordingManager.setOrientationEventListener(mOrientationEventListener);
        }

        // The review button is shown only when the project has at least one clip.
        hidePlayButton();
        if(mProject.getClips().size()>0) {
            showPlayButton();
        }

        // Enabled here and disabled in onPause, so orientation callbacks only arrive while the
        // screen is in the foreground.
        mOrientationEventListener.enable();

    }

    @Override
    protected void onPause()
    {
        Log.v(TAG, "onPause");
        if (mRecordingManager != null) {
            mRecordingManager.onPause();
        }
        mOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Same rule as the back button: a project left with no clips is deleted when the screen
        // goes away.
        if(mProject.getClips().size() <= 0) {
            mProjectManager.deleteLocalProject(mProject);
        }
    }

    /**
     * Returns the adjusted angle in degrees, not the snapped quarter turn.
     */
    public int getOrientation() {
        return mOrientation;
    }

    public void showPlayButton(){
        mToReviewBtn.setVisibility(View.VISIBLE);
    }

    public void hidePlayButton(){
        mToReviewBtn.setVisibility(View.INVISIBLE);
    }

    public FrameLayout getPreviewFrame() {
        return mPreviewFrame;
    }

    public Project getCurrentProject(){
        return mProject;
    }

    /**
     * Sizes the overlays around a centered 16:9 preview. With a 1080x1920 window, 1080 / 1.777...
     * = 607.5, so the top overlay is (1920 - 607.5) / 2 + 0.5 = 656.75, truncated to 656. The
     * bottom overlay gets that minus the clip graph and bottom bar heights, for example 656 - 100
     * - 150 = 406. Those heights come from layout params, so the result only holds when both views
     * declare fixed pixel heights.
     */
    private void changePreviewOverlayHeight(){
        int windowWidth = getWindowWidth();
        int windowHeight = getWindowHeight();

        int clipGraphHeight = mClipGraph.getLayoutParams().height;
        int bottomBarHeight = mActionBottomBar.getLayoutParams().height;

        // 16:9 preview area, overlays share the remaining height
        int topOverlayHeight = (int) ((windowHeight - windowWidth / 1.7777777777777777) / 2 + 0.5);
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) mPortraitTopOverlay.getLayoutParams();
        topParams.height = topOverlayHeight;
        mPortraitTopOverlay.setLayoutParams(topParams);

        FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) mBottomOverlay.getLayoutParams();
        bottomParams.height = topOverlayHeight - clipGraphHeight - bottomBarHeight;
        mBottomOverlay.setLayoutParams(bottomParams);
    }

    /**
     * Does nothing when the view is already at the target alpha. Otherwise it fades from the
     * current alpha to the target over 400 ms, setting the alpha on every animation frame, or it
     * sets the alpha at once when not animated.
     */
    private void setOverlayAlpha(final View view, float alpha, boolean isAnimatied) {
        final float startAlpha = view.getAlpha();
        if (alpha != startAlpha) {
            if (isAnimatied) {
                ValueAnimator animation = ValueAnimator.ofFloat(startAlpha, alpha);
                animation.setDuration(400);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) animation.getAnimatedValue();
                        view.setAlpha(alpha);
                    }
                });
                animation.start();
            } else {
                view.setAlpha(alpha);
            }
        }
    }

    // Rotates views around the center of the View
    private void rotateRecordingHint(int prevOrientation, int orientation) {
        // Only exact quarter turns are accepted; the caller already snaps, so this guards direct
        // calls.
        if (orientation % 90 != 0) {
            // We should only change the layout when the orientation is integer of 90
            Log.w(TAG, "rotateRecordingStats. orientation=" + orientation + " is not valid.");
            return;
        }
        // Portrait covers 0 and 180. The views are moved back only when coming from landscape,
        // because switching between 0 and 180 needs no change.
        if (orientation % 180 == 0) {
            // change the hint layout to portrait
            if (prevOrientation % 180 != 0) {
                // In portrait only the record button starts recording.
                mPreviewFrame.setOnTouchListener(null);

                // A view can have only one parent, and addView throws if it still has one. Each
                // remove here must therefore pair with an add in the other branch, and the removes
                // must come before the adds.
                mLandscapeOverlayFrameLayout.removeView(mRecordingTimeViewGroup);
                mLandscapeOverlayFrameLayout.removeView(mClipGraph);
                mLandscapeOverlayFrameLayout.removeView(mCameraControlViewGroup);
                mTopOverlayFrameLayout.addView(mRecordingTimeViewGroup);
                // The back, tip and info buttons are re-attached only in portrait; in landscape
                // they stay detached from the hierarchy.
                mTopOverlayFrameLayout.addView(mBackToProjectsBtn);
                mTopOverlayFrameLayout.addView(mTipIcon);
                mTopOverlayFrameLayout.addView(mInfoBtn);
                mBottomOverlayFrameLayout.addView(mCameraControlViewGroup);
                mClipGraphFrame.addView(mClipGraph);

                mActionBottomBar.setVisibility(View.VISIBLE);

                ViewUtils.setFrameLayoutViewGravity(mRecordingTimeViewGroup, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                ViewUtils.setFrameLayoutViewGravity(mClipGraph, Gravity.CENTER);

                // The landscape overlay is shrunk to 1x1 while hidden, so it takes no space.
                ViewUtils.setFrameLayoutViewSize(mLandscapeOverlayFrameLayout, 1, 1);

                ViewUtils.setFrameLayoutViewGravity(mCameraControlViewGroup, Gravity.CENTER_VERTICAL);
                ViewUtils.setFrameLayoutViewMargin(mCameraControlViewGroup, 0);

                mRecordingTimeViewGroup.setBackgroundColor(Color.TRANSPARENT);

                mLandscapeOverlayFrameLayout.setVisibility(View.INVISIBLE);

                // In portrait the areas outside the 16:9 preview are dimmed to 0.75; landscape
                // fades them to 0.
                setOverlayAlpha(mPortraitTopOverlay, 0.75f, true);
                setOverlayAlpha(mBottomOverlay, 0.75f, true);
            }
        } else {
            // change the hint layout to landscape.
            if (prevOrientation % 180 == 0) {
                // In landscape the whole preview frame accepts the press-and-hold.
                mPreviewFrame.setOnTouchListener(onTouchListener);

                mTopOverlayFrameLayout.removeView(mRecordingTimeViewGroup);
                mTopOverlayFrameLayout.removeView(mBackToProjectsBtn);
                mTopOverlayFrameLayout.removeView(mTipIcon);
                mTopOverlayFrameLayout.removeView(mInfoBtn);
                mBottomOverlayFrameLayout.removeView(mCameraControlViewGroup);
                mClipGraphFrame.removeView(mClipGraph);

                mActionBottomBar.setVisibility(View.INVISIBLE);

                mLandscapeOverlayFrameLayout.addView(mRecordingTimeViewGroup);
                mLandscapeOverlayFrameLayout.addView(mClipGraph);
                mLandscapeOverlayFrameLayout.addView(mCameraControlViewGroup);

                // Width and height are swapped, so after a 90 or 270 degree rotation the overlay
                // fills the screen.
                ViewUtils.setFrameLayoutViewSize(mLandscapeOverlayFrameLayout, getWindowHeight(), getWindowWidth());

                ViewUtils.setFrameLayoutViewGravity(mRecordingTimeViewGroup, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                ViewUtils.setFrameLayoutViewGravity(mClipGraph, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                ViewUtils.setFrameLayoutViewGravity(mCameraControlViewGroup, Gravity.TOP);
                ViewUtils.setFrameLayoutViewMargin(mCameraControlViewGroup, 20);

                mRecordingTimeViewGroup.setBackgroundColor(Color.TRANSPARENT);

                mLandscapeOverlayFrameLayout.setVisibility(View.VISIBLE);

                setOverlayAlpha(mPortraitTopOverlay, 0f, true);
                setOverlayAlpha(mBottomOverlay, 0f, true);
            }
            // Applied on every landscape change, including 90 to 270, which skips the rebuild. A
            // reading of 90 rotates the overlay by -90 and 270 by -270, counter-rotating it to
            // stay upright for the user.
            mLandscapeOverlayFrameLayout.setRotation(-orientation);
        }
    }

    /**
     * Posted by startRecording with LONG_PRESS_TIME delay; a quick tap is cancelled by
     * removeCallbacks before it ever reaches the recorder.
     */
    Runnable _longPressed = new Runnable() {
        public void run() {
            mRecordingManager.startRecording();
        }
    };

    /**
     * Prepares the UI for a take before the recorder starts: it clears the in-progress segment on
     * the graph, reloads the saved clips, shows the pressed image, and hides navigation and camera
     * controls.
     */
    private void startRecording() {
        mClipGraph.setActiveRecordingTime(0);
        mClipGraph.setClips(ClipItemsGraph.convert(mProject.getClips()));

        mRecordImage.setImageResource(R.drawable.record_btn_press);

        mBackToProjectsBtn.setVisibility(View.GONE);
        mInfoBtn.setVisibility(View.GONE);
        mTipIcon.setVisibility(View.GONE);
        mRecordingTorch.setVisibility(View.GONE);
        mSwitchCameraBtn.setVisibility(View.GONE);
        mRecordingTimeViewGroup.setVisibility(View.VISIBLE);

        _handler.postDelayed(_longPressed, LONG_PRESS_TIME);

    }

    private void stopRecording() {
        // Cancels a start still pending from a tap shorter than LONG_PRESS_TIME, before asking the
        // manager to stop.
        _handler.removeCallbacks(_longPressed);
        boolean success = mRecordingManager.stopRecording();
        // A false result from the manager shows the hold-to-record hint.
        if (!success) {
            Toast.makeText(ActivityCamera.this,
                    "Press and hold to record", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers GPS when that provider is enabled and otherwise falls back to network. It returns
     * only a cached last-known fix, without requesting updates, so it is null when neither
     * provider is enabled or no fix is cached.
     */
    public Location getCurrentBestLocation() {
        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location location = null;
        if (isGPSEnabled) {
            location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (isNetworkEnabled) {
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Drives the recording pulse; it is never reset, so the pulse phase carries over between
     * takes.
     */
    private long alphaCount = 0;
    @Override
    public void onStopRecording() {
        // Undoes what startRecording changed: time text, button image, pulse alpha and hidden
        // controls.
        mRecordingTimeTextView.setRecordingTime(0);
        mRecordImage.setImageResource(R.drawable.record_btn);
        mRecordingDot.setAlpha(1.0f);
        mClipGraph.setAlpha(1.0f);

        mBackToProjectsBtn.setVisibility(View.VISIBLE);
        mInfoBtn.setVisibility(View.VISIBLE);
        mTipIcon.setVisibility(View.VISIBLE);
        // The torch and camera-switch buttons are shown only where the device supports them.
        if(mRecordingManager.supportTorchMode()){
            mRecordingTorch.setVisibility(View.VISIBLE);
        }else{
            mRecordingTorch.setVisibility(View.INVISIBLE);
        }
        if(mRecordingManager.hasFrontAndBackFacingCameras()){
            mSwitchCameraBtn.setVisibility(View.VISIBLE);
        }else{
            mSwitchCameraBtn.setVisibility(View.INVISIBLE);
        }

        mRecordingTimeViewGroup.setVisibility(View.GONE);

        showPlayButton();
        // Set idle last, so a new press can only start once the UI has been restored.
        mCameraState.setIdle();
    }

    @Override
    public void onUpdateRecordingTime(long timeMilliSecond) {
        // Negative times from the manager are clamped to 0.
        long currentRecordingTime = Math.max(0, timeMilliSecond);

        mClipGraph.setActiveRecordingTime(currentRecordingTime);

        // pulse the recording indicators between 0.4 and 1.0 alpha
        alphaCount += 25;
        // Triangle wave over 40 callbacks: alphaCount 0 gives |0 - 1| = 1, so alpha 1.0; 250 gives
        // |0.5 - 1| = 0.5, so 0.4 + 0.3 = 0.7; 500 gives 0, so 0.4.
        float alpha = Math.abs((1.0f * (alphaCount % 1000) / 1000) * 2 - 1);
        mRecordingDot.setAlpha(0.4f + alpha * 0.6f);
        mClipGraph.setAlpha(0.4f + alpha * 0.6f);

        mRecordingTimeTextView.setRecordingTime(currentRecordingTime);
    }

    @Override
    public void onError(String message) {

    }

    /**
     * Guards the idle flag with a private lock, so reads and the test-and-set are consistent
     * across threads.
     */
    private static class CameraState {
        private Object mLock = new Object();
        private boolean mIsIdle = true;

        public boolean isIdle() {
            synchronized (mLock) {
                return mIsIdle;
            }
        }

        /**
         * The check and the claim happen under one lock, so exactly one caller gets true per idle
         * period.
         */
        public boolean setNotIdleIfIdle() {
            synchronized (mLock) {
                if (mIsIdle) {
                    mIsIdle = false;
                    return true;
                }
                return false;
            }
        }

        public void setIdle() {
            synchronized (mLock) {
                mIsIdle = true;
            }
        }
    }

    @Override
    public void onStartProcessing() {
        // Shown while the manager processes a finished recording.
        mCameraProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopProcessing() {
        mCameraProgressBar.setVisibility(View.GONE);
        // Clears the in-progress segment and redraws the graph from the project's saved clips once
        // processing ends.
        mClipGraph.setActiveRecordingTime(0);
        mClipGraph.setClips(ClipItemsGraph.convert(mProject.getClips()));
    }

    @Override
    public void onCameraOpened() {
        // Torch visibility follows the camera that was just opened.
        if(mRecordingManager.supportTorchMode()){
            mRecordingTorch.setVisibility(View.VISIBLE);
        }else{
            mRecordingTorch.setVisibility(View.INVISIBLE);
        }
    }
}
