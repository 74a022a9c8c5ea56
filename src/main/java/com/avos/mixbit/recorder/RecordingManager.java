/*
 * Drives video capture for the camera screen through one shared instance. getInstance binds it to
 * the current activity, and onResume adds a SurfaceView and opens the camera. The preview starts
 * from whichever of openCamera and surfaceCreated runs second, once both a camera and a holder
 * exist. startRecording lends the unlocked camera to a fresh MediaRecorder that writes a dangling
 * clip file, posts a 25 ms ticker to the time listener and freezes orientation updates.
 * stopRecording, reached from the user, onPause or the 16 s limit, undoes all of that and passes a
 * kept file to a background task that fills in the clip and then adds it to the project. mClip
 * doubles as the recording flag, and all three listeners must be set before the camera opens,
 * since these paths call them directly.
 */
package com.avos.mixbit.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.avos.mixbit.ActivityCamera;
import com.avos.mixbit.ActivitySettings.VIDEO_SIZE;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera, its preview in the camera screen's preview frame, and the MediaRecorder that
 * records one clip of the current project per press. All calls come on the UI thread.
 */
public class RecordingManager {
	// ActivityPublish rejects clips longer than 16 s.
	private static final int MAX_CLIP_DURATION_IN_MILLISEC = 16000;
	/**
	 * Delay in milliseconds between recording-time updates, so the timer refreshes about 40 times
	 * a second.
	 */
	private static final int UPDATE_RECORDING_TIME_INTERVAL = 25;

	/**
	 * Gets onStopRecording after every stopRecording call, whether or not anything was kept. Gets
	 * onError with the exception message when opening the camera, starting the preview, starting a
	 * recording or processing a clip fails.
	 */
	public interface OnStopListener {
		void onStopRecording();
		void onError(String message);
	}

	/**
	 * Called on the main thread every UPDATE_RECORDING_TIME_INTERVAL ms while recording, with the
	 * milliseconds since start; the value suits TimedTextView.setRecordingTime.
	 */
	public interface OnRecordingTimeListener {
		void onUpdateRecordingTime(long timeMilliSecond);
	}

	/**
	 * onStartProcessing and onStopProcessing bracket each ProcessClipTask on the main thread, so
	 * two quick clips can open two brackets before either closes. onCameraOpened fires after every
	 * successful open, including the reopen in switchCamera.
	 */
	public interface VideoProcessingListener {
		void onStartProcessing();
		void onStopProcessing();
		void onCameraOpened();
	}

	/**
	 * Created once and kept across activities, so the chosen camera id survives a new camera
	 * screen.
	 */
	private static RecordingManager mInstance = null;

	private ActivityCamera mActivity;
	private Camera mCamera;
	/**
	 * Index in 0..getNumberOfCameras()-1, kept across pause and resume so the last chosen camera
	 * is reopened.
	 */
	private int mCameraId;
	private SurfaceView mPreview;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; null means there is no surface to
	 * preview or record onto yet.
	 */
	private SurfaceHolder mHolder;
	private MediaRecorder mMediaRecorder;
	// Both are set only while recording.
	private Project mProject;
	/**
	 * Doubles as the recording flag: startRecording refuses a second start while it is set, and
	 * onPause stops a recording only when it is set.
	 */
	private Clip mClip;
	/**
	 * elapsedRealtime at start, which keeps counting through sleep and ignores wall-clock changes.
	 */
	private long mStartTime;
	/**
	 * Device angle in degrees from setOrientation; it is read only by getOrientationHint when a
	 * recording starts.
	 */
	private int mOrientation = 0;
	private OrientationEventListener mOrientationEventListener;
	private OnStopListener mOnStopListener;
	private OnRecordingTimeListener mOnRecordingTimeListener;
	private VideoProcessingListener mVideoProcessingListener;
	/**
	 * Bound to the main looper, so the time ticks run on the UI thread along with every other
	 * call.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns null on a device without a camera. Starts on the back camera when there is one.
	 */
	public static synchronized RecordingManager getInstance(ActivityCamera activity) {
		// Checked on every call, so a device without a camera never gets an instance.
		if (Camera.getNumberOfCameras() == 0) {
			return null;
		}
		if (mInstance == null) {
			mInstance = new RecordingManager();
			// findCamera gives -1 when no camera faces back; max turns that into camera 0,
			// whichever way it faces.
			mInstance.mCameraId = Math.max(findCamera(CameraInfo.CAMERA_FACING_BACK), 0);
		}
		// Rebinding on each call lets a new ActivityCamera take over the shared instance from the
		// previous one.
		mInstance.mActivity = activity;
		return mInstance;
	}

	/**
	 * Returns the first camera index with the given facing, or -1 when no camera faces that way.
	 */
	private static int findCamera(int facing) {
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	private static CameraInfo getCameraInfo(int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	/**
	 * switchCamera does nothing unless both facings exist.
	 */
	public boolean hasFrontAndBackFacingCameras() {
		return findCamera(CameraInfo.CAMERA_FACING_FRONT) >= 0
				&& findCamera(CameraInfo.CAMERA_FACING_BACK) >= 0;
	}

	/**
	 * Returns false until a camera is open. A null list of flash modes means the camera has no
	 * flash, so it also gives false.
	 */
	public boolean supportTorchMode() {
		if (mCamera == null) {
			return false;
		}
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	/**
	 * Flips between torch and off; any other current mode, such as auto, becomes torch.
	 */
	public void toggleFlashTorch() {
		if (supportTorchMode()) {
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
					? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(params);
		}
	}

	/**
	 * Releases the current camera before opening the first one facing the other way. The reopen
	 * restarts the preview when a surface exists and fires onCameraOpened.
	 */
	public void switchCamera() {
		if (hasFrontAndBackFacingCameras()) {
			releaseCamera();
			mCameraId = findCamera(getCameraInfo(mCameraId).facing == CameraInfo.CAMERA_FACING_BACK
					? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK);
			openCamera();
		}
	}

	/**
	 * Stored for getOrientationHint only, so a change during a recording does not affect that
	 * clip.
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	// The listener is held off while recording, so the screen layout stays as the clip started.
	public void setOrientationEventListener(OrientationEventListener listener) {
		mOrientationEventListener = listener;
	}

	public void setOnStopListener(OnStopListener listener) {
		mOnStopListener = listener;
	}

	public void setOnRecordingTimeListener(OnRecordingTimeListener listener) {
		mOnRecordingTimeListener = listener;
	}

	public void setVideoProcessingListener(VideoProcessingListener listener) {
		mVideoProcessingListener = listener;
	}

	/**
	 * Each resume makes a new SurfaceView. The camera may open before its surface is created, and
	 * then surfaceCreated starts the preview.
	 */
	public void onResume() {
		mPreview = new SurfaceView(mActivity);
		mPreview.getHolder().addCallback(mSurfaceCallback);
		mActivity.getPreviewFrame().addView(mPreview);
		openCamera();
	}

	/**
	 * The stop has to come before releaseCamera, because releaseRecorder locks mCamera back and
	 * needs it still open.
	 */
	public void onPause() {
		if (mClip != null) {
			stopRecording();
		}
		releaseCamera();
		// Taking the view out of the window destroys its surface, which clears mHolder through the
		// callback.
		mActivity.getPreviewFrame().removeView(mPreview);
		mPreview = null;
	}

	private void openCamera() {
		try {
			// On failure mCamera keeps its previous value, which is null after releaseCamera or
			// before the first open, so later calls see no camera.
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			mOnStopListener.onError(e.getMessage());
			return;
		}
		CameraInfo info = getCameraInfo(mCameraId);
		// getRotation returns 0 to 3 for ROTATION_0 to ROTATION_270, so multiplying by 90 gives
		// degrees.
		int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		// The front camera's preview is mirrored, so its rotation runs the other way.
		mCamera.setDisplayOrientation(info.facing == CameraInfo.CAMERA_FACING_FRONT
				? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360);
		// Without a holder yet, surfaceCreated starts the preview later.
		if (mHolder != null) {
			startPreview();
		}
		mVideoProcessingListener.onCameraOpened();
	}

	/**
	 * Needs both mCamera and mHolder, so it is only called from whichever of openCamera and
	 * surfaceCreated runs last.
	 */
	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			mOnStopListener.onError(e.getMessage());
		}
	}

	/**
	 * Does nothing when no camera is open, so onPause still goes on after a failed open.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			if (mCamera != null) {
				startPreview();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Later recordings then skip the preview surface until a new one is created.
			mHolder = null;
		}
	};

	/**
	 * Records into a new clip file of the current project. The clip joins the project only once
	 * stopRecording has processed it.
	 */
	public void startRecording() {
		// With no camera, or with a recording already running, the press is ignored.
		if (mCamera == null || mClip != null) {
			return;
		}
		ProjectManager projectManager = ProjectManager.getInstance();
		mProject = mActivity.getCurrentProject();
		mClip = projectManager.createDanglingClip(mProject);
		mMediaRecorder = new MediaRecorder();
		try {
			// Unlocking lends the camera to MediaRecorder; releaseRecorder locks it back on both
			// the failure path and the stop path.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
			// MediaRecorder wants the sources set before the output format and the format before
			// the encoders, which is the order here.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Size, frame rate and bit rate come from the profile, while the container and codecs
			// stay fixed above as MP4 with H.264 and AAC.
			CamcorderProfile profile = getProfile();
			mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
			mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
			// Only tags the file with a rotation for players to apply; it does not turn the
			// recorded frames.
			mMediaRecorder.setOrientationHint(getOrientationHint());
			mMediaRecorder.setMaxDuration(MAX_CLIP_DURATION_IN_MILLISEC);
			mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Reaching the 16 s cap goes through the normal stop, so the clip is kept and
					// onStopRecording fires.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			mMediaRecorder.setOutputFile(projectManager.getAbsoluteFilename(mProject, mClip));
			if (mHolder != null) {
				mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
			}
			// prepare must follow every setter, and start must follow prepare.
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			releaseRecorder();
			projectManager.deleteDanglingClip(mProject, mClip);
			mClip = null;
			mOnStopListener.onError(e.getMessage());
			return;
		}
		// Orientation updates are disabled only after a successful start; stopRecording enables
		// them again.
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		mStartTime = SystemClock.elapsedRealtime();
		// The first tick runs at once with about 0 ms, and each tick reposts itself until
		// stopRecording removes it.
		mHandler.post(mUpdateRecordingTimeTask);
	}

	/**
	 * The size chosen in the settings (ActivitySettings' "video_size"): quick 480p, high quality
	 * 720p, raw the camera's highest. A camera without that size has a smaller highest one.
	 */
	private CamcorderProfile getProfile() {
		String size = mActivity.getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).getString("video_size", null);
		int quality = VIDEO_SIZE.isRaw(size) ? CamcorderProfile.QUALITY_HIGH
				: VIDEO_SIZE.isHighQuality(size) ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_480P;
		// hasProfile guards CamcorderProfile.get, which fails for a quality the camera lacks.
		// QUALITY_HIGH is always defined, so it serves as the fallback.
		return CamcorderProfile.get(mCameraId, CamcorderProfile.hasProfile(mCameraId, quality) ? quality : CamcorderProfile.QUALITY_HIGH);
	}

	// Same rule as Camera.Parameters.setRotation, with the device angle snapped to 0/90/180/270.
	private int getOrientationHint() {
		// Rounds to the nearest quarter turn. Example: 44 gives 0, 46 gives 90, and 350 gives
		// (395%360)/90*90 = 0. An unknown angle of -1 gives 0.
		int orientation = (mOrientation + 45) % 360 / 90 * 90;
		CameraInfo info = getCameraInfo(mCameraId);
		// Example: a back camera at 90 with the device at 90 gives (90+90)%360 = 180. A front
		// camera at 270 with the device at 90 gives (270-90+360)%360 = 180.
		return info.facing == CameraInfo.CAMERA_FACING_FRONT
				? (info.orientation - orientation + 360) % 360
				: (info.orientation + orientation) % 360;
	}

	private Runnable mUpdateRecordingTimeTask = new Runnable() {
		@Override
		public void run() {
			// The next run is scheduled after this one finishes, so the updates come slightly
			// later than every 25 ms.
			mOnRecordingTimeListener.onUpdateRecordingTime(SystemClock.elapsedRealtime() - mStartTime);
			mHandler.postDelayed(this, UPDATE_RECORDING_TIME_INTERVAL);
		}
	};

	/**
	 * reset before release returns the recorder to idle. lock then takes the camera back from it,
	 * so the preview and its parameters work again; mCamera must still be open.
	 */
	private void releaseRecorder() {
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		mCamera.lock();
	}

	/**
	 * Returns false when nothing was recorded (not started, or too short for MediaRecorder to
	 * keep). Every call ends in onStopRecording.
	 */
	public boolean stopRecording() {
		boolean success = false;
		if (mClip != null) {
			// The ticker is stopped and orientation updates resume before the recorder stops, so a
			// failed stop leaves neither of them running.
			mHandler.removeCallbacks(mUpdateRecordingTimeTask);
			if (mOrientationEventListener != null) {
				mOrientationEventListener.enable();
			}
			Clip clip = mClip;
			// mClip is cleared before stop, so a second call arriving meanwhile, such as the
			// max-duration info, finds no clip and only notifies.
			mClip = null;
			try {
				mMediaRecorder.stop();
				success = true;
			} catch (RuntimeException e) {
				// stop() throws when no valid data was recorded.
			}
			// Runs whether or not stop succeeded.
			releaseRecorder();
			if (success) {
				// The task gets mProject and the local clip, so the next recording cannot change
				// what it processes.
				new ProcessClipTask(mProject, clip).execute();
			} else {
				ProjectManager.getInstance().deleteDanglingClip(mProject, clip);
			}
		}
		// Called even when no recording was running.
		mOnStopListener.onStopRecording();
		return success;
	}

	/**
	 * Reads the clip's duration, makes its snapshots and stamps where it was taken, then adds it
	 * to the project on the UI thread.
	 */
	private class ProcessClipTask extends AsyncTask<Void, Void, Exception> {
		private Project project;
		private Clip clip;
		private Location location;

		ProcessClipTask(Project project, Clip clip) {
			this.project = project;
			this.clip = clip;
		}

		@Override
		protected void onPreExecute() {
			mVideoProcessingListener.onStartProcessing();
			// The location is read on the UI thread before the background work; when it is null
			// the clip's coordinates stay unset.
			location = mActivity.getCurrentBestLocation();
		}

		@Override
		protected Exception doInBackground(Void... params) {
			// Runs off the UI thread. The clip's fields are set before updateNewRecordedClip so
			// that call sees them.
			clip.setOrigin(ProjectManager.ClipOrigin.CAMERA.name());
			if (location != null) {
				clip.setLatitude(location.getLatitude());
				clip.setLongitude(location.getLongitude());
				clip.setAltitude(location.getAltitude());
			}
			try {
				ProjectManager.getInstance().updateNewRecordedClip(project, clip);
			} catch (Exception e) {
				// On failure the clip is deleted as dangling and never added to the project.
				ProjectManager.getInstance().deleteDanglingClip(project, clip);
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (error == null) {
				// The clip joins the project on the UI thread, and only after processing
				// succeeded.
				ProjectManager.getInstance().addDanglingClip(project, clip);
			} else {
				mOnStopListener.onError(error.getMessage());
			}
			// Called for both outcomes, closing the bracket opened in onPreExecute.
			mVideoProcessingListener.onStopProcessing();
		}
	}
}
