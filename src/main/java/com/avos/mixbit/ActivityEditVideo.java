/*
 * Presents a project's clips for playback and editing through a video player, a film strip of
 * thumbnails, a clip graph and clip-count, duration and playback-time counters. The state shared
 * across methods is mProject, mCurrentClipIndex (set by the player's onPlay callback) and
 * mPlayerManager, which exists only between onResume and onPause. Pausing playback switches to
 * edit mode, where delete, duplicate, trim, import and save are enabled for unpublished projects.
 * Playing locks those buttons and lets device rotation switch the player to full screen. Edits go
 * through ProjectManager, after which updateUIForProjectClips redraws the graph and counters, and
 * imports and exports run in AsyncTasks that show the progress bar while they work.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.mixbit.avplayer.TextureViewPlayer;
import com.avos.mixbit.avplayer.VideoPlayerManager;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.ImageUtils;
import com.avos.mixbit.utils.Utils;
import com.avos.mixbit.utils.VideoEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Serves as the player's callback target (onPlay, onUpdatePlayingTime, onPrepared) and as the
 * listener for the import popup menu, so player progress and menu choices both land in this
 * activity.
 */
public class ActivityEditVideo extends AvosBaseActivity implements PopupMenu.OnMenuItemClickListener, TextureViewPlayer.PlayerCallback {

	private static final String TAG = ActivityEditVideo.class.getSimpleName();
	private static final String JPG_SUFFIX = ".jpg";
	public static final int PROJECT_UPLOAD_RESULT_CODE = 2001;

    public static final int LOCATION_REQUEST_CODE = 2002;

    /**
     * Request codes handed to startActivityForResult and matched again in onActivityResult to tell
     * a picked video, a finished trim and a picked image apart.
     */
    protected static final int RESULT_LOAD_VIDEO_CODE = 2003;
    protected static final int RESULT_TRIM_VIDEO_CODE = 2204;
    protected static final int RESULT_LOAD_IMAGE_CODE = 2005;

    /**
     * Created while the activity is constructed, so it posts to the main thread;
     * refreshUIForClipChange uses it to run mUpdateUIForProjectClips after the current event
     * returns.
     */
    private final Handler mHandler = new Handler();
    private Runnable mUpdateUIForProjectClips = new Runnable() {
        @Override
        public void run() {
            updateUIForProjectClips();
        }
    };

    private Project mProject = null;

	private ProjectManager mProjectManager;
	private VideoPlayerManager mPlayerManager = null;
	/**
	 * Index of the clip the player last reported through onPlay; delete, duplicate and save act on
	 * this clip, while the confirmation messages read the index from the player itself.
	 */
	private int mCurrentClipIndex;

	private FrameLayout mClippingViewGroup = null;
	private ImageView mPauseButton;
	private FrameLayout mPlayerFrame = null;
	private ImageView mPlaybackIndicator = null;
	private TextView mPlaybackTimeText;

	private LinearLayout mLinearViewGroup = null;
	private ClipItemsGraph mClipGraph = null;

	private FilmStrip mFilmStrip = null;

	private TextView mTitleTextView;
	private LinearLayout mEditViewGroup = null;
	private ImageView mDeleteButton;
	private ImageView mDuplicateButton;
	private ImageView mTrimButton;
	private ImageView mImportButton;
	private ImageView mSaveButton;
	private ImageView mToPublishBtn;
	
	private ImageView mToRecordBtn;

    /**
     * Set on long-click to the dragged thumbnail's position; mMoveToIndex starts equal to it and
     * becomes the drop target's index on ACTION_DROP, so a drag that ends without a drop leaves
     * both equal.
     */
    private int mSelectedIndex;
    private int mMoveToIndex;

    private TextView mClipCountText;
	private TextView mDurationText;

	private ProgressBar mVideoProcessingProgressBar;

	private FrameLayout mTopBar;
	private ImageView mCloseImgBtn;
	private RelativeLayout mBottomBar;

	private OrientationEventListener mOrientationEventListener;
	/**
	 * Last adjusted sensor angle; each new reading is bucketed against it to detect a switch
	 * between portrait and landscape, and then it is overwritten.
	 */
	private int mOrientation = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);

		mProjectManager = ProjectManager.getInstance(this);
		// The project is read once here from ProjectManager's current local project; every later
		// edit and UI refresh works on this same object.
		mProject = mProjectManager.getLocalCurrentProject();
		
		// PAUSE BUTTON Sel.
		mPauseButton = (ImageView)findViewById(R.id.pause_btn);
		mPauseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button toggles: when the player reports it is paused it resumes, otherwise
				// it pauses, and playPlayer or pausePlayer swaps the icon.
				if (mPlayerManager.isPaused()){
					playPlayer();
				}
				else{
					pausePlayer();					
				}
			}
		});

        // video processing progress bar
        mVideoProcessingProgressBar = (ProgressBar) findViewById(R.id.video_processing_progress_bar);

        // clipping view group
        mClippingViewGroup = (FrameLayout)findViewById(R.id.playback_clipping_view_group);
        mPlayerFrame = (FrameLayout)findViewById(R.id.playback_player_frame);
        mPlaybackIndicator = getPlaybackIndicator();

		// linear view group
        mLinearViewGroup = (LinearLayout)findViewById(R.id.playback_linear_view_group);

		mFilmStrip = (FilmStrip) findViewById(R.id.playback_filmstrip);
        mFilmStrip.setWindowWidth(getWindowWidth());
		mFilmStrip.showOverlay();

		// Long-pressing a thumbnail starts the reorder drag. The clip index is packed into the
		// ClipData as plain text so the drag listener's MIME check accepts it; the drop itself
		// reads mSelectedIndex instead.
		View.OnLongClickListener thumbnailOnLongClickListener =  new View.OnLongClickListener() {
			// Defines the one method for the interface, which is called
			// when the View is long-clicked
			public boolean onLongClick(View v) {
				// Pause the player
				ActivityEditVideo.this.pausePlayer();

				// Data you want to send
				ClipData.Item item = new ClipData.Item(String.format("%d", mFilmStrip.indexOf(v)));

				// Create a new ClipData.
				ClipData dragData = new ClipData(
						"clip index",
						new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
						item);

				// Instantiate the drag shadow builder.
				View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

				// Start the drag
				v.startDrag(dragData,   // the data to be dragged
						myShadow,   // the drag shadow builder
						null,       // no need to use
						0           // flags (not currently used, set to 0)
				);

                // Start shake Animation
                Animation shake = AnimationUtils.loadAnimation(ActivityEditVideo.this, R.anim.shake);
                // The shake stays on the dragged thumbnail until the delayed clearAnimation runs
                // after ACTION_DRAG_ENDED.
                v.startAnimation(shake);

                mFilmStrip.displayDropLocationToTheRight(v);

                // Both indices start at the source position; if the drag ends with no drop,
                // clearAnimation later clears the thumbnail at this same index.
                mSelectedIndex = mFilmStrip.indexOf(v);
                mMoveToIndex = mSelectedIndex;

				// Report the long-click as not consumed
				return false;
			}
		};

		// Create a drag event listener
		View.OnDragListener thumbnailOnDragListener = new View.OnDragListener() {
			final Handler handler = new Handler();
            // Clears the animation on the thumbnail at mMoveToIndex because after a drop the
            // dragged clip sits at its new index, e.g. moving clip 1 to position 3 leaves the
            // shaking thumbnail at 3.
            private Runnable clearAnimation = new Runnable() {
                public void run() {
                    View selectedView = mFilmStrip.getThumbnail(mMoveToIndex);
                    selectedView.clearAnimation();
                }
            };

			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Define a variable to store the action type for the incoming event
				final int action = event.getAction();

				// Handles each of the expected events  
				switch (action) {
					// Accepting plain-text clip data keeps this view receiving the rest of the
					// drag's events; returning false opts it out until ACTION_DRAG_ENDED.
					case DragEvent.ACTION_DRAG_STARTED: {
						// Determines if this View can accept the dragged data
						if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
							return true;
						}
						// Returns false. During the current drag and drop operation, this View will
						// not receive events again until ACTION_DRAG_ENDED is sent.
						return false;
					}

					// The marker shows where the clip would land: dragging right (source 1, target
					// 3) marks the right side of target 3, dragging left (source 3, target 1)
					// marks its left side, and in both cases the marker shown on the source at
					// drag start is hidden. Hovering over the source itself keeps its right-side
					// marker.
					case DragEvent.ACTION_DRAG_ENTERED: {
                        int newDestIndex = mFilmStrip.indexOf(v);
                        if (mSelectedIndex == newDestIndex) {
                            mFilmStrip.displayDropLocationToTheRight(v);
                        }
                        else if (mSelectedIndex < newDestIndex) {
                            mFilmStrip.displayDropLocationToTheRight(v);
                            View selectedView = mFilmStrip.getThumbnail(mSelectedIndex);
                            mFilmStrip.hideDropLocation(selectedView);
                        }
                        else {
                            mFilmStrip.displayDropLocationToTheLeft(v);
                            View selectedView = mFilmStrip.getThumbnail(mSelectedIndex);
                            mFilmStrip.hideDropLocation(selectedView);
                        }
						break;
					}

					case DragEvent.ACTION_DRAG_EXITED: {
                        mFilmStrip.hideDropLocation(v);
						break;
					}

					// Reordering happens in ProjectManager; refreshUIForClipChange then posts the
					// graph and counter update instead of running it inside the drag callback.
					case DragEvent.ACTION_DROP: {
																
						// Move the dragged clip to the drop target's position
                        mMoveToIndex = mFilmStrip.indexOf(v);
                        mProjectManager.moveClipAtIndex(mProject, mSelectedIndex, mMoveToIndex);

                        refreshUIForClipChange();

						// Returns true. DragEvent.getResult() will return true.
						return true;
					}

					case DragEvent.ACTION_DRAG_ENDED: {
                        mFilmStrip.hideDropLocation(v);
                        // Clearing is delayed by 1000 ms so the shake is still visible briefly
                        // after the drag ends.
                        handler.postDelayed(clearAnimation, 1000);
						break;
					}

					case DragEvent.ACTION_DRAG_LOCATION: {
						break;
					}

					default:
						// An unknown action type was received.
						return false;
				}

				// Entered, exited, ended and location events all report true; only unknown actions
				// return false.
				return true;
			}
		};

		// The film strip attaches these two listeners to its thumbnails, so every thumbnail can
		// both start a drag and act as a drop target.
		mFilmStrip.setThumbnailDragAndDropListerners(thumbnailOnLongClickListener, thumbnailOnDragListener);

		// view group for clip graph
        mClipGraph = (ClipItemsGraph) findViewById(R.id.playback_clip_graph);
        mClipGraph.setIfShowIndicator(true);

        mClipCountText = (TextView)findViewById(R.id.project_clip_count);
		mDurationText = (TextView)findViewById(R.id.project_duration);
		
		mPlaybackTimeText = (TextView)findViewById(R.id.project_playback_time);

		// view group for editing buttons (delete, trim, etc.)
		mEditViewGroup = (LinearLayout)findViewById(R.id.playback_edit_view_group);
		// Published or uploading projects cannot be edited, so their edit buttons are hidden
		// outright; the publish button below is hidden by the same check.
		if(ProjectManager.isPublishedOrUploading(mProject)) mEditViewGroup.setVisibility(View.INVISIBLE);

		// delete button
		mDeleteButton = (ImageView)findViewById(R.id.playback_delete_btn);
		mDeleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pausePlayer();
				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityEditVideo.this);
				// The confirmation shows a 1-based clip number, e.g. player index 0 is displayed
				// as clip 1.
				builder.setMessage(String.format(getString(R.string.delete_clip_confirm),
						mPlayerManager.getCurrentClipIndex()+1));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// onPause releases the player and sets this field to null, so a
						// confirmation reached while paused does nothing.
						if (null == mPlayerManager) {
							return;
						}
						try{
							mVideoProcessingProgressBar.setVisibility(View.VISIBLE);

							mProjectManager.deleteClipAtPosition(mProject, mCurrentClipIndex);

							// Deleting the last clip also deletes the project and returns to the
							// project list with a deleted-project marker, finishing this activity
							// because nothing is left to edit.
							if (mProject.getClips().size() <= 0){
								mProjectManager.deleteLocalProject(mProject);
								Intent intent = new Intent(ActivityEditVideo.this, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT_DELETED");
								startActivity(intent);
								finish();
							}
						}
						catch(Exception e){
							// A null exception message is replaced with an empty string so the
							// alert text does not read "null".
							String msg = String.format("Failed to delete clip: %s", e.getMessage() == null? "" : e.getMessage());
							showAlert("Error", msg);
						}
						finally{
							mVideoProcessingProgressBar.setVisibility(View.GONE);
							// Runs after success, failure and even after finish();
							// updateUIForProjectClips touches the views only when clips remain.
							updateUIForProjectClips();
						}
					} 
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){    
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				});

				AlertDialog dialog=builder.create();
				dialog.show();
			}
		});

		// trim button
		mTrimButton = (ImageView)findViewById(R.id.playback_trim_btn);
		mTrimButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pausePlayer();
				Intent editIntent = new Intent(ActivityEditVideo.this, ActivityTrimVideo.class);
				// The trim screen receives the player's current clip index and sends it back as
				// clip_index in its result, which onActivityResult uses to refresh that clip.
				editIntent.putExtra("clip_index", mPlayerManager.getCurrentClipIndex());
				startActivityForResult(editIntent, RESULT_TRIM_VIDEO_CODE);
			}
		});

		// duplicate button
		mDuplicateButton = (ImageView)findViewById(R.id.playback_duplicate_btn);
		mDuplicateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pausePlayer();

				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityEditVideo.this);
				builder.setMessage(String.format(getString(R.string.duplicate_clip_confirm),
                        mPlayerManager.getCurrentClipIndex() + 1));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (null == mPlayerManager) {
							return;
						}

						try{
							mVideoProcessingProgressBar.setVisibility(View.VISIBLE);

							// Only IOException is caught here; the progress bar is hidden and the
							// UI refreshed on every path through finally.
							mProjectManager.duplicateClipAtPosition(mProject, mCurrentClipIndex);

						} catch(IOException e) {
							String msg = String.format("Failed to duplicate clip: %s", e.getMessage() == null? "" : e.getMessage());
							showAlert("Error", msg);
						} finally{
							mVideoProcessingProgressBar.setVisibility(View.GONE);
							updateUIForProjectClips();
						}
					} 
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){    
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// import button
		mImportButton = (ImageView)findViewById(R.id.playback_import_btn);
		mImportButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pausePlayer();
				showPopup(v);
			}
		});

		// save button
		mSaveButton = (ImageView)findViewById(R.id.playback_save_btn);
		mSaveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pausePlayer();

				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityEditVideo.this);
				builder.setMessage(String.format(getString(R.string.save_clip_confirm),
                        mPlayerManager.getCurrentClipIndex() + 1));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Export runs off the main thread in SaveClipTask, which shows the
						// progress bar while it works.
						SaveClipTask task = new SaveClipTask();
						task.execute();
					} 
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){    
					@Override
					public void onClick(DialogInterface dialog, int which) {	}
				});

				AlertDialog dialog=builder.create();
				dialog.show();
			}
		});
		
		// to publish button
		mToPublishBtn = (ImageView)findViewById(R.id.to_publish_btn);		
		mToPublishBtn.setOnClickListener( new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				Intent publishIntent = new Intent(ActivityEditVideo.this, ActivityPublish.class);
				startActivity(publishIntent);				
			}
		});
		// Swaps to the pressed image on down and back on up; returning false leaves the event
		// unconsumed so the click listener still opens the publish screen.
		mToPublishBtn.setOnTouchListener( new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View view, MotionEvent event) {		
				int action = MotionEventCompat.getActionMasked(event);

				if(action == MotionEvent.ACTION_DOWN){
					mToPublishBtn.setImageResource(R.drawable.to_publish_btn_press);
				}
				else if(action == MotionEvent.ACTION_UP){
					mToPublishBtn.setImageResource(R.drawable.to_publish_btn);
				}
				return false;
			}	  
		});
		
		if(ProjectManager.isPublishedOrUploading(mProject)) mToPublishBtn.setVisibility(View.INVISIBLE);

		// Sensor readings drive a full-screen switch during playback: the listener is enabled by
		// onPrepared and onPlay and disabled on pause, so rotation changes the layout only while a
		// clip plays.
		mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) return;

                orientation = orientation + getOrientationAdjustment();
				if (mOrientation == ORIENTATION_UNKNOWN) {
					mOrientation = orientation;
				}

				// Angles are folded into two buckets: ((angle + 45) % 180) / 90 * 90 gives 0 for
				// angles near 0 or 180 and 90 for angles near 90 or 270, e.g. 80 gives 125 / 90 *
				// 90 = 90 while 350 gives 35 / 90 * 90 = 0. Adding 45 before the modulo centres
				// each bucket on its angle.
				int preOrientation = ((mOrientation + 45) % 180) / 90 * 90;
				int curOrientation = ((orientation + 45) % 180) / 90 * 90;
				// transition:  portrait -> landscape
				if (curOrientation == 90 && preOrientation == 0 ) {
					mLinearViewGroup.setAlpha(0);
					mEditViewGroup.setAlpha(0);
					mTopBar.setVisibility(View.GONE);
					mBottomBar.setVisibility(View.GONE);

					// The player may already have been released in onPause, so the rotation is
					// forwarded only when it exists.
					if (mPlayerManager != null)
						mPlayerManager.setRotation(orientation);
					adjustVideoPlayerView(curOrientation);

				} else if (curOrientation == 0 && preOrientation == 90) {
					mLinearViewGroup.setAlpha(1f);
					mEditViewGroup.setAlpha(0.3f);
					mTopBar.setVisibility(View.VISIBLE);
					mBottomBar.setVisibility(View.VISIBLE);

					if (mPlayerManager != null)
						mPlayerManager.setRotation(orientation);
					adjustVideoPlayerView(curOrientation);
				}
				mOrientation = orientation;
			}
		};

		mTopBar = (FrameLayout)findViewById(R.id.edit_video_action_bar);
		mCloseImgBtn = (ImageView)findViewById(R.id.edit_video_close_img);
		// Close returns to the local project list; FLAG_ACTIVITY_CLEAR_TOP clears the activities
		// above an existing MainActivity in the task instead of stacking a new one.
		mCloseImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityEditVideo.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT");
				startActivity(intent);
			}
		});
		mTitleTextView = (TextView)findViewById(R.id.edit_video_title_textview);
        mBottomBar = (RelativeLayout)findViewById(R.id.review_action_bottom_bar);
		mToRecordBtn = (ImageView)findViewById(R.id.to_record_btn);
		mToRecordBtn.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = MotionEventCompat.getActionMasked(event);

				if(action == MotionEvent.ACTION_DOWN){
					mToRecordBtn.setImageResource(R.drawable.to_record_btn_press);
				}
				else if(action == MotionEvent.ACTION_UP){
					mToRecordBtn.setImageResource(R.drawable.to_record_btn);
				}
				return false;
			}
		});
		// Recording more clips is offered only for unpublished projects; the project is made
		// current again so the camera screen adds to it.
		if (ProjectManager.isUnpublished(mProject)) {
			mToRecordBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mProjectManager.setCurrentLocalProject(mProject);
					Intent intent = new Intent(ActivityEditVideo.this, ActivityCamera.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}else{
            mToRecordBtn.setVisibility(View.INVISIBLE);
		}

		// Sizes the player for portrait before any sensor reading arrives.
		adjustVideoPlayerView(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The UI is refreshed before the player is fetched, so the graph and counters are current
		// even if the activity then finishes because no player is available.
		updateUIForProjectClips();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mPlayerManager = VideoPlayerManager.getInstance(this);
		if (null == mPlayerManager) {
			// No player available
			this.finish();
			return;
		}
		// Edit buttons start disabled; the paused listener enables them once the player pauses on
		// an unpublished project.
		setEditable(false);
		mPauseButton.setImageResource(R.drawable.pause_btn);

		setMediaPlayerListeners();
		// Registering the player lets ProjectManager notify it of clip changes; onPause
		// unregisters it, pairing with this call.
		mProjectManager.registerOnClipChangeListener(mPlayerManager);
		adjustVideoPlayerView(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mPlayerManager) pausePlayer();

		// The player is paused and then released; clearing the field makes pending dialog
		// confirmations skip their work until onResume fetches a new player.
		if(null != mPlayerManager) {
			mPlayerManager.release();
			mPlayerManager = null;		
		}

		mProjectManager.unregisterOnClipChangeListener();
		mOrientationEventListener.disable();
	}

	/**
	 * Streams the content at src into dst in 1 KB chunks until read returns no more bytes; both
	 * streams are closed even when a read or write throws, and the IOException propagates to the
	 * caller.
	 */
	public void copy(Uri src, File dst) throws IOException {
		InputStream in = getContentResolver().openInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Opens the import menu anchored at the tapped button; the choice arrives in onMenuItemClick.
	 */
	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.popup_menu_import_export_clip);
		popup.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled picker, are ignored for all three
		// requests.
		if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_VIDEO_CODE) {
			Uri selectedVideoUri = data.getData();
			new ImportClipTask().execute(selectedVideoUri);
		}
		else if (resultCode == RESULT_OK && requestCode == RESULT_TRIM_VIDEO_CODE) {
			// A missing clip_index yields -1 and skips the update; otherwise the trimmed clip's
			// record is refreshed and the graph rebuilt from the clip list.
			int clipIndex = data.getIntExtra("clip_index", -1);
			if (clipIndex >= 0) {
				Clip clip = mProject.getClips().get(clipIndex);
				mProjectManager.updateNewRecordedClip(mProject, clip);
				mClipGraph.setClips(ClipItemsGraph.convert(mProject.getClips()));
			}
		}
		else if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_IMAGE_CODE) {
			Uri selectedImageUri = data.getData();
			new ImportPhotoTask().execute(selectedImageUri);
		}
	}

	/**
	 * Both helpers call mPlayerManager directly, so they work only between onResume and onPause;
	 * the icon shows the action the button will take next.
	 */
	private void pausePlayer() {
		mPlayerManager.doPauseMediaPlayer();
		mPauseButton.setImageResource(R.drawable.play_btn);
	}

	private void playPlayer() {
		mPlayerManager.doPlayMediaPlayer();
		mPauseButton.setImageResource(R.drawable.pause_btn);
	}

	private void setMediaPlayerListeners() {
		mPlayerManager.setOnMediaPlayerPausedListener(
				new VideoPlayerManager.OnMediaPlayerPausedListener() {	
					@Override
					public void onPause() {
                        // Pausing ends keep-screen-on, switches the title to edit mode, enables
                        // editing only for unpublished projects and stops orientation updates so
                        // rotation does not change the layout while editing.
                        ActivityEditVideo.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						mPauseButton.setImageResource(R.drawable.play_btn);
						mTitleTextView.setText(R.string.edit);
						if (ProjectManager.isUnpublished(mProject))
							setEditable(true);
						else
							setEditable(false);
						mFilmStrip.hideOverlay();
						mOrientationEventListener.disable();
					}
				}
		);

		mPlayerManager.setOnMediaPlayerPlayedListener(
				new VideoPlayerManager.OnMediaPlayerPlayedListener() {
					@Override
					public void onPlay() {
                        // Playing restores keep-screen-on, locks editing and turns orientation
                        // tracking back on.
                        ActivityEditVideo.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						mPauseButton.setImageResource(R.drawable.pause_btn);
						mTitleTextView.setText(R.string.review);
						mEditViewGroup.setAlpha(0.3f);
						setEditable(false);
						mFilmStrip.showOverlay();
						mOrientationEventListener.enable();
					}
				}
				);
	}	

	/**
	 * The five edit buttons are enabled or disabled together, and the group's alpha (1 or 0.3)
	 * shows which state they are in.
	 */
	private void setEditable(boolean editable){
		mDeleteButton.setEnabled(editable);
		mDuplicateButton.setEnabled(editable);
		mTrimButton.setEnabled(editable);
		mImportButton.setEnabled(editable);
		mSaveButton.setEnabled(editable);

		if (editable)
			mEditViewGroup.setAlpha(1f);
		else
			mEditViewGroup.setAlpha(0.3f);
	}
	
	/**
	 * Returns the cached view, looking it up by id only while the field is still null; the
	 * following getters follow the same pattern.
	 */
	public FrameLayout getPlayerFrame() {
		if (null == mPlayerFrame) {
			mPlayerFrame = (FrameLayout)findViewById(R.id.playback_player_frame);
		}
		return mPlayerFrame;
	}
	
	public ImageView getPlaybackIndicator() {
		if (null == mPlaybackIndicator) {
			mPlaybackIndicator = (ImageView)findViewById(R.id.playback_indicator);
		}
		return mPlaybackIndicator;
	}

	/**
	 * Falls back to the project manager's current local project only when no project has been
	 * loaded yet.
	 */
	public Project getCurrentProject() {
		if (null == mProject) {
			mProject = mProjectManager.getLocalCurrentProject();
		}
		return mProject;
	}

	public FilmStrip getFilmStrip() {
		if (null == mFilmStrip) { 
			mFilmStrip = (FilmStrip) findViewById(R.id.playback_filmstrip); 
		}
		return mFilmStrip;
	}
	
	public ClipItemsGraph getClipGraph() {
		if (null == mClipGraph) {
			mClipGraph = (ClipItemsGraph) findViewById(R.id.playback_clip_graph);
		}
		return mClipGraph;
	}

	/**
	 * Portrait sets the player's height from the window width at 16:9, e.g. a width of 1080 gives
	 * (int)(1080 / 1.777...) = 607; at 90 degrees the player takes the full window height. Width
	 * is left to the layout, and other angles only reapply the current params.
	 */
	private void adjustVideoPlayerView(int orientation) {
        int width = getWindowWidth();
        int height = getWindowHeight();
		Log.i(TAG, String.format("Window: width=%d height=%d", width, height));
		LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams) mClippingViewGroup.getLayoutParams();
		if (orientation == 0) {
			// 16:9 aspect ratio
			height = (int)(width / 1.7777777777777777);
			Log.i(TAG, String.format("VideoPlayer: width=%d height=%d",width, height));
			params.height = height;
		} else if (orientation == 90) {
			params.height = height;
		}
		mClippingViewGroup.setLayoutParams(params);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Both entries launch the system content picker filtered to video or image types; the
		// request code decides which import task onActivityResult starts.
		switch (item.getItemId()) {
			case R.id.import_clip:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, RESULT_LOAD_VIDEO_CODE);
				return true;

			case R.id.import_photo:
				Intent gintent = new Intent(Intent.ACTION_GET_CONTENT);
				gintent.setType("image/*");
				startActivityForResult(gintent, RESULT_LOAD_IMAGE_CODE);
				return true;

			default:
				return false;
		}
	}
	
	/**
	 * Posting instead of calling directly defers the refresh until the current event, such as a
	 * drop, has finished.
	 */
	public void refreshUIForClipChange() {
		mHandler.post(mUpdateUIForProjectClips);
	}

	private void updateUIForProjectClips() {
		// With no clips nothing is updated, so the counters keep their previous values.
		if(mProject.getClips().size() > 0) {
			mClipGraph.setClips(ClipItemsGraph.convert(mProject.getClips()));

			List<Clip> clips = mProject.getClips();
			mClipCountText.setText(String.format("%d", clips==null? 0 : clips.size()));
			long duration = mClipGraph.getTotalDuration();
			// The total is in milliseconds and rounded to whole seconds: 125400 ms becomes 125 s
			// and shows as 02:05, while 3725 s shows as 1:02:05, since hours appear only from one
			// hour up.
			duration = Math.round(duration / 1000f);

			if (duration / 3600 == 0) {
				mDurationText.setText(String.format("%02d:%02d", (duration % 3600) / 60, (duration % 60)));
			} else {
				mDurationText.setText(String.format("%d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60)));
			}
		} 
	}

	@Override
	public void finish() {
		super.finish();
	}

	public TextView getPlaybackTimeText() {
		return mPlaybackTimeText;
	}

	@Override
	public void onPlay(int index) {
		// The player calls this when a clip starts; the stored index is what delete, duplicate and
		// save act on, and the film strip centres that clip's thumbnail.
		mCurrentClipIndex = index;
		if (null != mFilmStrip) {
			mFilmStrip.setCenterImageIndex(index);
		}
	}

	@Override
	public void onUpdatePlayingTime(int clipIndex, long time) {
		mClipGraph.setPlayingTimeFromClip(clipIndex, time);
		// The project-wide position adds the durations of every clip before clipIndex to the time
		// within the current clip, then truncates to seconds: with earlier clips of 4000 and 6500
		// ms and time 1200 at index 2, 11700 ms shows as 00:11. Unlike the total duration, this
		// value is truncated, not rounded.
		long playTime = 0;
		List<Clip> clips = mProject.getClips();
		for (int i = 0; i < clipIndex; i++) {
			playTime += clips.get(i).getDuration();
		}

		playTime += time;
		playTime /= 1000;
		if (playTime / 3600 == 0) {
			mPlaybackTimeText.setText(String.format("%02d:%02d", (playTime % 3600) / 60, (playTime % 60)));
		} else {
			mPlaybackTimeText.setText(String.format("%d:%02d:%02d", playTime / 3600,
					(playTime % 3600) / 60, (playTime % 60)));
		}
	}

    @Override
    public void onPrepared() {
		// Orientation tracking starts once the player is prepared; the null check covers a
		// callback arriving before onCreate built the listener.
		if (null != mOrientationEventListener) {
			mOrientationEventListener.enable();
		}
    }

    enum Orientation {
		PORTRAIT,
		LANDSCAPE;
	}

	/**
	 * Imports a picked video as a new clip. A dangling clip is created to get a destination path,
	 * the content is copied there and the clip's record updated, and only then is the clip added
	 * to the project. Any failure deletes the dangling clip instead, so a failed import is not
	 * added.
	 */
	private class ImportClipTask extends AsyncTask<Uri, Void, Void> {
		@Override
		protected Void doInBackground(Uri... uris) {
			Uri selectedVideoUri = uris[0];
			Clip clip = mProjectManager.createDanglingClip(mProject);
			try{
				String dest = mProjectManager.getAbsoluteFilename(mProject, clip);
				copy(selectedVideoUri, new File(dest));
				mProjectManager.updateNewRecordedClip(mProject, clip);
			} catch(Exception e) {
				mProjectManager.deleteDanglingClip(mProject, clip);
				showAlert("Error", String.format("Failed to import video.\n%s", e.getMessage() == null?"":e.getMessage()));
				return null;
			}
			mProjectManager.addDanglingClip(mProject, clip);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread, so the progress bar is shown before the copy starts and
			// hidden in onPostExecute after it ends, whether it succeeded or not.
			mVideoProcessingProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			mVideoProcessingProgressBar.setVisibility(View.GONE);
		}
	}

	private class ImportPhotoTask extends AsyncTask<Uri, Void, Void> {
		@Override
		protected Void doInBackground(Uri... uris){
			Uri selectedImageUri = uris[0];
			// The random UUID keeps each import's temporary names distinct; the image is stored
			// beside the video path with ".jpg" appended, as in temp_<uuid>.mp4.jpg.
			String tempClipFileName = "temp_" + UUID.randomUUID().toString() + ".mp4";
			String directory = mProjectManager.getDirectory(mProject);
			String tempClipFilePath = directory + "/" + tempClipFileName;
			String destImage = tempClipFilePath + JPG_SUFFIX;
			Clip clip = null;

			try {
				copy(selectedImageUri, new File(destImage));

				Bitmap srcImage = BitmapFactory.decodeFile(destImage);
				int rotation = ImageUtils.getPhotoRotation(destImage);
				// For a rotation of 90 or 270 degrees cropBitmapTo is told to swap width and
				// height when cropping to 640x360, and the Matrix rotation then turns the crop by
				// that same angle.
				boolean swapHeightAndWidth = (rotation == 90 || rotation == 270);

				Bitmap croppedImage = ImageUtils.cropBitmapTo(srcImage,
						swapHeightAndWidth,
						640, 360);
				Bitmap targetImage;
				if (rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					targetImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(),
							croppedImage.getHeight(), matrix, true);
				} else {
					targetImage = croppedImage;
				}

				// The processed image overwrites the copied file at JPEG quality 100 and becomes
				// the source image for the video.
				FileOutputStream out = new FileOutputStream(destImage);
				targetImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

				VideoEngine videoEngine = new VideoEngine();
				// Only a zero result from create leads to a clip; the frame size passed matches
				// the 640x360 crop. Any other result adds nothing, and the finally block removes
				// the temporary files.
				if (videoEngine.create(destImage,
						tempClipFilePath,
						"640x360",
						"6") == 0) {
					try {
						clip = mProjectManager.createDanglingClip(mProject);
						File tempClip = new File(tempClipFilePath);
						File newPhotoClip = new File(mProjectManager.getAbsoluteFilename(mProject, clip));
						// Renaming moves the rendered video to the clip's own filename, so the
						// finally block then finds no temporary video to delete.
						tempClip.renameTo(newPhotoClip);
						clip.setOrigin(ProjectManager.ClipOrigin.PHOTO.name());
						mProjectManager.updateNewRecordedClip(mProject, clip);
					} catch (Exception e) {
						mProjectManager.deleteDanglingClip(mProject, clip);
						showAlert("Error", String.format("Failed to import photo.\n%s", e.getMessage() == null?"":e.getMessage()));
						return null;
					}
					mProjectManager.addDanglingClip(mProject, clip);
				}
			} catch (Throwable e) {
				if (e instanceof OutOfMemoryError) {
					showAlert("Error", "Can't import photo.\nOut of Memory.");
				} else {
					showAlert("Error", String.format("Can't import photo.\n%s", e.getMessage() == null?"":e.getMessage()));
				}
			} finally {
				// The temporary image and video are removed on every path, success or failure.
				File image = new File(destImage);
				if (image.exists()) {
					image.delete();
				}
				File tempFile = new File(tempClipFilePath);
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			mVideoProcessingProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			mVideoProcessingProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Exports one clip file to external storage through Utils.saveClipFilesExternally, passing the
	 * source path and the name to save it under as parallel one-element arrays; a failure becomes
	 * an alert with the export-failed text and the exception message.
	 */
	private class SaveClipTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... p) {
			// Exports the clip last reported through onPlay, as delete and duplicate do, under the
			// clip's own filename; the player may be released by a pause meanwhile.
			Clip clip = mProject.getClips().get(mCurrentClipIndex);
			String inputFilePath = mProjectManager.getAbsoluteFilename(clip);
			String fileName = clip.getFilename();

			try {
				Utils.saveClipFilesExternally(ActivityEditVideo.this, 
						new String[] {inputFilePath},
						new String[] {fileName});
			} catch (Exception e) {
				showAlert("Error", String.format("%s\n%s",
						getString(R.string.failed_to_export_clip),
						e.getMessage() == null ? "" : e.getMessage()));
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			mVideoProcessingProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			mVideoProcessingProgressBar.setVisibility(View.GONE);		
		}
	}
}
