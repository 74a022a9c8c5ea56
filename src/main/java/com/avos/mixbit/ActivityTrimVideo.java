/*
 * Lets the user pick a start and end point on a clip of the current project and cut the clip to
 * that range. A touch listener drags the left or right bound of the ClipEditGraph. The play button
 * seeks to the left bound, and playback pauses once the reported playing time reaches the right
 * bound. Saving runs TrimVideoTask, whose background step turns the bounds into start and duration
 * strings and calls VideoEngine.trim, writing beside the clip with a .trim.mp4 suffix. On success
 * handleEditVideoServiceFinished either replaces the clip file with the trimmed one, or first
 * moves the original into the public camera folder, and then returns RESULT_OK. The player is
 * obtained in onResume and released in onPause.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.avos.mixbit.avplayer.TextureViewPlayer;
import com.avos.mixbit.avplayer.VideoPlayerManager;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.Utils;
import com.avos.mixbit.utils.VideoEngine;
import com.avos.mixbit.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityTrimVideo extends AvosBaseActivity implements TextureViewPlayer.PlayerCallback {
    private static final String TAG = ActivityTrimVideo.class.getSimpleName();

    /**
     * Appended to the clip's absolute path to name the trimmed output; trimVideo and
     * getOutputFilePath build the same path from it.
     */
    private final String TRIMMED_VIDEO_SUFFIX = ".trim.mp4";

    private final int PROCESS_VIDEO_RESULT_CODE = 200;

    /**
     * Index into the project's clip list, read from the clip_index extra with -1 when absent;
     * every path lookup passes it to getClips().get.
     */
    private int mClipIndex;

    private Project mProject = null;
    private ProjectManager mProjectManager;
    private ProgressBar mProgressBar;

    private ImageView mPlayButton;
    private ImageView mSaveButton;

    private VideoPlayerManager mPlayerManager = null;

    private FrameLayout mClippingViewGroup = null;
    private ClipEditGraph mClipEditGraph = null;
    private FrameLayout mPlayerFrame = null;
    private ImageView mPlaybackIndicator = null;

    /**
     * Last rotation seen by the orientation listener, compared with each new reading to detect a
     * switch between upright and sideways.
     */
    private int mOrientation = 0;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Set by trimVideo on the background thread and read afterwards by
     * handleEditVideoServiceFinished, so that method relies on a trim having run first.
     */
    private String mInputFilePath;
    private String mOutputFilePath;

    private FrameLayout mTopBar;
    private ImageView mCloseImgBtn;

    private RelativeLayout mBottomBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim_video);

        this.mClipIndex = getIntent().getIntExtra("clip_index", -1);

        mProjectManager = ProjectManager.getInstance(this);
        mProject = mProjectManager.getLocalCurrentProject();

        mProgressBar = (ProgressBar) findViewById(R.id.trimming_progress_bar);

        mSaveButton = (ImageView) findViewById(R.id.trim_video_save_btn);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pauses only when playing, since pausePlayer also swaps the button icon back to
                // play.
                if (!mPlayerManager.isPaused()) {
                    pausePlayer();
                }

                // Bound positions are in milliseconds (trimVideo formats them as hours, minutes,
                // seconds and milliseconds), so a range under one second is refused; e.g. bounds
                // 2000 and 2800 give 800 and show the too-short alert.
                if ((mClipEditGraph.getRightBoundSeekToPosition() - mClipEditGraph.getLeftBoundSeekToPosition()) < 1000) {
                    showAlert(R.string.trim_video, R.string.trim_video_too_short);
                    return;
                }

                // Three choices: trim only replaces the clip file with the trimmed copy, export
                // and trim also keeps the original in the camera folder, and cancel does nothing;
                // both trim choices run the work off the UI thread in TrimVideoTask.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrimVideo.this);
                builder.setMessage(R.string.trim_video_warning);
                builder.setTitle(R.string.trim_video);
                builder.setPositiveButton(R.string.trim_only, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new TrimVideoTask(true).execute();
                    }
                });

                builder.setNeutralButton(R.string.export_and_trim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new TrimVideoTask(false).execute();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        this.mPlayButton = (ImageView) findViewById(R.id.trim_video_play_btn);
        this.mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting always restarts from the left bound, and onUpdatePlayingTime pauses at
                // the right bound, so each press plays the selected range once.
                if (mPlayerManager.isPaused()) {
                    mPlayerManager.seekTo(mClipEditGraph.getLeftBoundSeekToPosition());
                    playPlayer();
                } else {
                    pausePlayer();
                }
            }
        });

        mClippingViewGroup = (FrameLayout) findViewById(R.id.trim_video_view_group);
        mPlayerFrame = (FrameLayout) findViewById(R.id.trim_video_player_frame);
        mClipEditGraph = (ClipEditGraph) findViewById(R.id.trim_video_clip_trim_graph);

        mPlaybackIndicator = this.getPlaybackIndicator();

        View.OnTouchListener barOnTouchListener = new View.OnTouchListener() {

            // Which bound the current gesture drags; set on ACTION_DOWN and cleared on ACTION_UP
            // or ACTION_CANCEL.
            private boolean mLeftBoundSelected;
            private boolean mRightBoundSelected;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                // The masked action strips the pointer index bits, so the cases can compare
                // against the plain action constants.
                final int action = MotionEventCompat.getActionMasked(event);
                final int position_x = (int) event.getX();

                switch (action) {
               
                    case MotionEvent.ACTION_DOWN: {
                        // A bound is grabbed only if the touch lands within 30 pixels of it; when
                        // both qualify the nearer one wins and a tie goes to the left, e.g. bounds
                        // at 100 and 120 with a touch at 110 give distances 10 and 10 and select
                        // the left bound.
                        final int DISP_THRESHOLD = 30;

                        int dist_left = Math.abs(position_x - mClipEditGraph.getLeftBoundPosition());
                        int dist_right = Math.abs(position_x - mClipEditGraph.getRightBoundPosition());

                        if (dist_left <= DISP_THRESHOLD && dist_left <= dist_right) {
                            mLeftBoundSelected = true;
                            mRightBoundSelected = false;
                        } else if (dist_right <= DISP_THRESHOLD && dist_right <= dist_left) {
                            mLeftBoundSelected = false;
                            mRightBoundSelected = true;
                        } else {
                            mLeftBoundSelected = false;
                            mRightBoundSelected = false;
                        }

                        // Returning true for ACTION_DOWN keeps the following move and up events of
                        // this gesture coming to this listener; a touch away from both bounds is
                        // still consumed but moves nothing.
                        handled = true;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        // Moves the grabbed bound to the finger's x; ClipEditGraph gets the raw
                        // coordinate, with no clamping done here.
                        if (mLeftBoundSelected) {
                            mClipEditGraph.setLeftBoundPosition((int) event.getX());
                        } else if (mRightBoundSelected) {
                            mClipEditGraph.setRightBoundPosition((int) event.getX());
                        }
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mLeftBoundSelected = false;
                        mRightBoundSelected = false;
                        handled = true;
                        break;
                }

                return handled;
            }

        };

        mClipEditGraph.setOnTouchListener(barOnTouchListener);

        mOrientationEventListener = new OrientationEventListener(ActivityTrimVideo.this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return; // We can't tell what the orientation is.
                }

                // The raw sensor angle is offset by getOrientationAdjustment before it is
                // classified.
                int rotation = orientation + getOrientationAdjustment();
                if (mOrientation == ORIENTATION_UNKNOWN) {
                    mOrientation = rotation;
                }
                // Folds an angle into 0 (near upright or upside down) or 90 (near either side)
                // with a 45-degree margin, e.g. 100 gives 145 % 180 = 145, /90 = 1, so 90, while
                // 200 gives 245 % 180 = 65, so 0.
                int prevOrientation = ((mOrientation + 45) % 180) / 90 * 90;
                int curOrientation = ((rotation + 45) % 180) / 90 * 90;
                // Only a change between the two classes acts: going sideways hides both bars and
                // lets the player fill the window height, and coming back shows them and restores
                // the 16:9 height.
                if (curOrientation == 90 && prevOrientation == 0) {
                    mTopBar.setVisibility(View.GONE);
                    mBottomBar.setVisibility(View.GONE);

                    if (mPlayerManager != null) {
                        mPlayerManager.setRotation(rotation);
                    }
                    adjustVideoPlayerView(curOrientation);
                } else if (curOrientation == 0 && prevOrientation == 90) {
                    mTopBar.setVisibility(View.VISIBLE);
                    mBottomBar.setVisibility(View.VISIBLE);

                    if (mPlayerManager != null) {
                        mPlayerManager.setRotation(rotation);
                    }
                    adjustVideoPlayerView(curOrientation);
                }
                // Stored on every reading so the next call compares against the latest rotation.
                mOrientation = rotation;
            }
        };

        mTopBar = (FrameLayout) findViewById(R.id.trim_video_action_bar);
        mCloseImgBtn = (ImageView) findViewById(R.id.close_img);
        mCloseImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBottomBar = (RelativeLayout) findViewById(R.id.trim_video_action_bottom_bar);

        // Lays the player out once for the upright case at start.
        adjustVideoPlayerView(0);

        mOrientationEventListener.disable();
    }

    public int getClipIndex() {
        return this.mClipIndex;
    }

    private boolean trimVideo() {
        long seekTo = mClipEditGraph.getLeftBoundSeekToPosition();
        // Formats milliseconds as HH:MM:SS.mmm for VideoEngine.trim, e.g. 3725042 gives 1 hour, 62
        // % 60 = 2 minutes, 3725 % 60 = 5 seconds and 42 ms, so 01:02:05.042.
        String starTime = String.format("%02d:%02d:%02d.%03d", seekTo / (60 * 60 * 1000), seekTo
                / (60 * 1000) % 60, seekTo / 1000 % 60, seekTo % 1000);
        // The duration is the bound difference formatted the same way, so the output spans from
        // the left bound to the right bound.
        long trimTime = mClipEditGraph.getRightBoundSeekToPosition() - seekTo;
        String duration = String.format("%02d:%02d:%02d.%03d", trimTime / (60 * 60 * 1000),
                trimTime / (60 * 1000) % 60, trimTime / 1000 % 60, trimTime % 1000);

        mInputFilePath = mProjectManager.getAbsoluteFilename(mProject.getClips().get(
                mClipIndex));

        // The output sits beside the input with the suffix appended, e.g. a clip path ending in
        // clip.mp4 yields clip.mp4.trim.mp4.
        mOutputFilePath = mProjectManager.getAbsoluteFilename(mProject.getClips().get(mClipIndex))
                + TRIMMED_VIDEO_SUFFIX;

        VideoEngine engine = new VideoEngine();
        int ret = engine.trim(mInputFilePath, mOutputFilePath, starTime, duration);

        // A zero return from the engine counts as success; any other code makes the task report
        // failure.
        return (ret == 0);
    }

    /**
     * Streams the content behind a Uri into a file in 1024-byte chunks until read returns no more
     * data.
     */
    public void copy(Uri src, File dst) throws IOException {
        InputStream in = getContentResolver().openInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * pausePlayer and playPlayer keep the button icon in step with the player; the icon shows the
     * action the next press will take.
     */
    private void pausePlayer() {
        this.mPlayerManager.doPauseMediaPlayer();
        this.mPlayButton.setImageResource(R.drawable.play_btn);
    }

    private void playPlayer() {
        this.mPlayerManager.doPlayMediaPlayer();
        this.mPlayButton.setImageResource(R.drawable.pause_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The player manager is fetched anew on each resume because onPause releases and clears
        // it; a null instance ends the screen.
        mPlayerManager = VideoPlayerManager.getInstance(ActivityTrimVideo.this);
        if (mPlayerManager == null) {
            finish();
        } else {
            // The listeners that keep the screen on during playback and swap the button icon are
            // installed only for unpublished projects.
            if (ProjectManager.isUnpublished(mProject)) {
                mPlayerManager
                        .setOnMediaPlayerPausedListener(new VideoPlayerManager.OnMediaPlayerPausedListener() {

                            @Override
                            public void onPause() {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mPlayButton.setImageResource(R.drawable.play_btn);
                            }
                        });

                mPlayerManager
                        .setOnMediaPlayerPlayedListener(new VideoPlayerManager.OnMediaPlayerPlayedListener() {
                            @Override
                            public void onPlay() {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mPlayButton.setImageResource(R.drawable.pause_btn);
                            }
                        });
            }

            mOrientationEventListener.disable();
            // Each resume starts paused with the play icon shown.
            pausePlayer();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        mOrientationEventListener.disable();

        if (mPlayerManager != null) {
            // Released and nulled so the next onResume gets a fresh instance, and the orientation
            // listener's null check skips rotation meanwhile.
            mPlayerManager.release();
            mPlayerManager = null;
        }
    }

    /**
     * Looks up the frame only while the field is still null, then returns the cached view.
     */
    public FrameLayout getPlayerFrame() {
        if (mPlayerFrame == null) {
            mPlayerFrame = (FrameLayout) findViewById(R.id.trim_video_player_frame);
        }

        return mPlayerFrame;
    }

    /**
     * Lazily finds the indicator and gives it a solid rounded background whose 4 dp radius is
     * converted to pixels for the screen density; later calls return the cached view.
     */
    public ImageView getPlaybackIndicator() {
        if (mPlaybackIndicator == null) {
            mPlaybackIndicator = (ImageView) findViewById(R.id.trim_video_indicator);
            PaintDrawable paint = new PaintDrawable(Color.rgb(161, 194, 230));
            int cornerRadiusPixel = ViewUtils.convertDipsToPixels(ActivityTrimVideo.this, 4);
            paint.setCornerRadius(cornerRadiusPixel);
            mPlaybackIndicator.setBackgroundDrawable(paint);
        }

        return mPlaybackIndicator;
    }

    /**
     * Falls back to the project manager's local current project when none is held yet.
     */
    public Project getCurrentProject() {
        if (mProject == null) {
            mProject = mProjectManager.getLocalCurrentProject();
        }

        return mProject;
    }

    private void adjustVideoPlayerView(int orientation) {
        int width = this.getWindowWidth();
        int height = this.getWindowHeight();

        Log.i(TAG, String.format("Window: width=%d height=%d", width, height));

        // The cast requires the clipping view group to sit inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mClippingViewGroup.getLayoutParams();

        if (orientation == 0) {
            // Upright: the height follows a 16:9 ratio of the window width, e.g. 1080 wide gives
            // 1080 / 1.777... = 607 after truncation; sideways takes the full window height, and
            // any other value leaves the height as it was.
            int newHeight = (int) (width / (16.0 / 9));
            Log.i(TAG, String.format("VideoPlayer: width=%d height=%d", width, newHeight));

            layoutParams.height = newHeight;
        } else if (orientation == 90) {
            layoutParams.height = height;
        }

        mClippingViewGroup.setLayoutParams(layoutParams);
    }

    public ClipEditGraph getClipEditGraph() {
        return this.mClipEditGraph;
    }

    /**
     * Recomputes the same path trimVideo writes to, without needing the trim to have run.
     */
    public String getOutputFilePath() {
        return mProjectManager.getAbsoluteFilename(mProject.getClips().get(mClipIndex))
                + TRIMMED_VIDEO_SUFFIX;
    }

    /**
     * Runs trimVideo off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * show and hide the progress bar around it.
     */
    private class TrimVideoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Passed on to handleEditVideoServiceFinished to choose between replacing the clip
         * directly and exporting the original first.
         */
        private boolean mTrimOnly = false;

        public TrimVideoTask(boolean trimOnly) {
            mTrimOnly = trimOnly;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                // An exception leaves result false, so onPostExecute also shows the generic
                // failure alert after the exception's own message.
                result = trimVideo();
            } catch (Exception e) {
                showAlert(
                        "Error",
                        String.format("Failed to trim video.\n%s",
                                e.getMessage() == null ? "" : e.getMessage()));
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressBar.setVisibility(View.GONE);

            // Only a successful trim moves files; on failure no file is moved or deleted here.
            if (result) {
                handleEditVideoServiceFinished(mTrimOnly);
            } else {
                showAlert("Error", "Trim video operation returns false.");
            }
        }
    }

    public void handleEditVideoServiceFinished(boolean trimOnly) {
        if (!trimOnly) {
            // The export target is the Camera folder under the public DCIM directory.
            String baseDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getPath()
                    + "/Camera";
            String baseFilename = mProject.getClips().get(mClipIndex).getFilename();
            String filename = baseFilename;
            int counter = 1;
            // Picks a name not yet used there by numbering the clip's base name, e.g. if clip.mp4
            // exists it tries clip-1.mp4, then clip-2.mp4; the last four characters are stripped
            // as the extension, so the stored filename is expected to end in .mp4.
            while (new File(baseDirectory, filename).exists()) {
                filename = String.format("%s-%d.mp4", baseFilename.substring(0,
                        baseFilename.length() - ".mp4".length()), counter++);
            }

            File dst = new File(baseDirectory, filename);
            File dstDir = new File(baseDirectory);

            // Creates the folder if needed so the move or copy has a destination.
            dstDir.mkdirs();

            // Move the original file to the DCIM directory; renameTo fails across filesystems,
            // so the original is copied there instead.
            if (!new File(mInputFilePath).renameTo(dst)) {
                try {
                    Utils.copyFile(new File(mInputFilePath), dst);
                } catch (IOException e) {
                    showAlert("Error", String.format("Failed to export the original video.\n%s",
                            e.getMessage() == null ? "" : e.getMessage()));
                    return;
                }
            }
            // The trimmed output then takes over the original path, so the project's clip entry
            // keeps its filename and now points at the trimmed video.
            new File(mOutputFilePath).renameTo(new File(mInputFilePath));

            // Asks the media scanner to index the exported file so it shows up in gallery apps;
            // the callback only logs the path and its content Uri.
            MediaScannerConnection.scanFile(this, new String[] {
                dst.toString()
            }, null, new MediaScannerConnection.OnScanCompletedListener() {

                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        } else {
            // Trim only: the original is deleted and the trimmed file renamed into its place, so
            // no copy of the untrimmed video remains.
            new File(mInputFilePath).delete();
            new File(mOutputFilePath).renameTo(new File(mInputFilePath));
        }

        // Returns the launching intent with RESULT_OK so the caller can tell that the clip at
        // clip_index changed.
        setResult(RESULT_OK, getIntent());
        finish();

    }

    @Override
    public void onPlay(int clipIndex) {
    }

    @Override
    public void onUpdatePlayingTime(int clipIndex, long playingTime) {
        // Moves the graph's playhead to the reported time and stops playback once it reaches the
        // right bound.
        mClipEditGraph.setPlayingTime(playingTime);

        if (playingTime >= mClipEditGraph.getRightBoundSeekToPosition()) {
            pausePlayer();
        }
    }

    @Override
    public void onPrepared() {
    }
}
