/*
 * Uploads projects' video clips, either straight to S3 with session credentials or through the
 * API's upload call, and then publishes them through the API. onHandleIntent either cancels a
 * project, queues one, or re-queues projects stored locally as uploading; uploadImpl then drains
 * the queue and calls uploadProjectSync once per project. That method is a polling loop: each pass
 * takes one step (register for credentials, cancel, create the project on the server, send one
 * chunk or one small clip, or publish the finished project) and then sleeps. Async API callbacks
 * report back only through fields such as finished, pauseCreateMediaUpload and
 * consecutiveFailures, which the next pass reads. The static REACHABLE, RUNNING and
 * CANCEL_PROJECT_IDS are shared with other components through the static methods at the end.
 */
package com.avos.mixbit.serverconnection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.avos.mixbit.ActivityPublish;
import com.avos.mixbit.AvosBaseActivity;
import com.avos.mixbit.Statics;
import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.ApiResponse.ResultCode;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.DeviceRegistrationInfo;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.DateUtils;
import com.avos.mixbit.utils.LogUtils;
import com.avos.mixbit.utils.StreamUtils;
import com.avos.mixbit.utils.Utils;
import com.loopj.android.http.Contexter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs on the single IntentService worker thread; most instance fields are per-project progress
 * state that uploadProjectSync resets before each project.
 */
public class UploadService extends IntentService {

	private static final String TAG = UploadService.class.getSimpleName();

	/**
	 * Changed only through setReachability. It starts false, so both loops do nothing until some
	 * caller reports connectivity; clearing it ends the polling loop after the current pass.
	 */
	private static boolean REACHABLE = false;
	/**
	 * True only while uploadImpl is running. isUploading exposes it, and onHandleIntent uses it to
	 * decide whether a cancel goes to the running loop or is done at once.
	 */
	private static boolean RUNNING = false;

	/**
	 * A concurrent set, so cancelProject may add ids from any thread while the polling loop reads
	 * and clears it.
	 */
	private static Set<String> CANCEL_PROJECT_IDS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	private ProjectManager mProjectManager;

	/**
	 * The project at the head of the queue. The progress listener and every API callback read and
	 * write it.
	 */
	private Project currentProject;
	private String deviceId;
	/**
	 * Sum of the local file sizes of all clips in the project. It is computed on the first pass
	 * and stays 0 until then, and that zero is what marks the first pass.
	 */
	private long currentProjectTotalBytesToUpload;
	/**
	 * Bytes counted as sent so far. Previously uploaded clips and chunks are credited first, then
	 * the progress listener adds each transfer.
	 */
	private long currentProjectCumulativeUploadedBytes;
	private long currentProjectUploadTimeStart;
	private long currentProjectUploadCumulativeTime;
	/**
	 * When set, the loop's next pass asks the server to cancel this project and then finishes it.
	 */
	private boolean cancelCurrentProject = false;

	/**
	 * Incremented on failed registrations and API calls, and reset by each successful callback; at
	 * 5 the loop pauses publishing.
	 */
	private long consecutiveFailures;
	/**
	 * Becomes true once the server has accepted the initial project creation, so that call is made
	 * at most once per project.
	 */
	private boolean initializedProject;
	/**
	 * Set only by callbacks (final publish, cancel, missing project) to end the current project's
	 * polling loop.
	 */
	private boolean finished;

	private int currentProjectTotalClipsToUpload;
	private Clip currentClipToBeUploaded;
	/**
	 * Counts clips already done. The progress text shows it plus one as the clip in flight.
	 */
	private int currentProjectUploadedClips;

	private LocalBroadcastManager broadcastManager;

	private ConnectivityManager connectivityManager;

	private MixbitApi serviceMixBitApi;

	/**
	 * Null means the loop must register the device before uploading. Several failure paths reset
	 * it to null, which forces a fresh registration on the next pass.
	 */
	private BasicSessionCredentials mSessionCredentials = null;

	/**
	 * The head is the project being worked on. It is peeked rather than polled, so a project
	 * interrupted by lost connectivity stays first in line.
	 */
	private final ConcurrentLinkedQueue<String> projectUploadQueue = new ConcurrentLinkedQueue<String>();
	private ProgressListener progressListener;

	/**
	 * Stops both loops. It is set after too many failures or on authentication errors, and cleared
	 * at the start of each project.
	 */
	private boolean pausePublishing;
	/**
	 * True while an async API call is outstanding. Passes then only sleep 3 s, so no second
	 * request is sent before the callback clears it.
	 */
	private boolean pauseCreateMediaUpload = false;

	public UploadService() {
		super("UploadService");
	}

	/**
	 * Picks one of three cases from the extras: cancel a project, queue a single project, or (when
	 * no id is given) re-queue every project stored locally as uploading.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String projectId = null;

		if (extras != null) {
			// With no extras, or no id, projectId stays null and the recovery branch runs.
			projectId = extras.getString("com.avos.mixbit.ProjectUUID");
		}

		boolean isCancel = false;

		if (extras != null) {
			isCancel = extras.getBoolean("com.avos.mixbit.projectCancel", false);
		}

		// A cancel intent with an empty id fails both checks and falls through to the recovery
		// branch.
		if (isCancel && !Utils.isNullOrEmptyString(projectId)) {

			// Cancelling the project being uploaded only raises the flag that the polling loop
			// acts on. Any other project, or one whose loop has returned, is cancelled right away,
			// so the managers it needs are created here, because init() may not have run yet.
			if (RUNNING && currentProject != null && currentProject.getProjectId().compareTo(projectId) == 0) {
				cancelCurrentProject = true;
			} else {
				if (mProjectManager == null)
					mProjectManager = ProjectManager.getInstance(this);

				if (broadcastManager == null) {
					broadcastManager = LocalBroadcastManager.getInstance(this);
				}

				cancelSynchronouslyImpl(projectId);
			}

		} else if (!Utils.isNullOrEmptyString(projectId)) {
			// init must come before startUpload, because the loop needs the project manager,
			// broadcast manager and progress listener that init creates.
			projectUploadQueue.add(projectId);
			init();
			startUpload();
		} else {
			// no new projects were specified for upload, recover
			// any locally stored ones
			if (mProjectManager == null)
				mProjectManager = ProjectManager.getInstance(this);

			// If there are no recovered ids, nothing is queued and no upload starts.
			List<String> recoveredProjects = mProjectManager.getLocalUploadingProjectIds();
			if (!Utils.isNullOrEmptyList(recoveredProjects)) {
				projectUploadQueue.addAll(recoveredProjects);
				init();
				startUpload();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	/**
	 * Creates the helpers lazily, so calling it again is harmless. The progress listener is built
	 * in the same block as the broadcast manager, so it is created together with it only once.
	 */
	private void init() {
		if (deviceId == null) {
			deviceId = Utils.getAndroidUDID(this);
		}

		if (connectivityManager == null)
			connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (mProjectManager == null) {
			mProjectManager = ProjectManager.getInstance();
		}

		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(this);

			// Called by S3 transfers, by the proxy upload and with zero-byte events. It adds the
			// bytes, rebuilds the clip text and percentage, and writes and broadcasts only when
			// something changed enough.
			progressListener = new ProgressListener() {
				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					currentProjectCumulativeUploadedBytes += progressEvent.getBytesTransfered();
					String uploadProgressText = "";
					boolean updateNeeded = false;

					if (cancelCurrentProject) {
						uploadProgressText = String.format(Locale.US, "Cancelling upload; please wait...");
					} else if (currentProjectTotalClipsToUpload > 0) {
						// Clip numbers are one-based: with 2 of 5 clips done it reads "Uploading
						// 3/5 clips".
						uploadProgressText = String.format(Locale.US, "Uploading %d/%d clips", currentProjectUploadedClips + 1,
								currentProjectTotalClipsToUpload);
					} else {
						// Reached only when the total is 0, so it always reads "0 clips to
						// upload".
						uploadProgressText = String.format(Locale.US, "%d clips to upload", currentProjectTotalClipsToUpload);
					}

					// The text is replaced only when the stored text is non-null and differs, so a
					// null stored text is never updated here.
					if (currentProject.getUploadProgressClips() != null && !currentProject.getUploadProgressClips().equals(uploadProgressText)) {
						currentProject.setUploadProgressClips(uploadProgressText);
						updateNeeded = true;
					}

					if (currentProjectTotalBytesToUpload > 0) {
						// Float division avoids integer truncation to 0, and the cast truncates
						// the result: 7 MB of 20 MB gives 35.
						int newUploadProgressPercent = (int) (((float) currentProjectCumulativeUploadedBytes / (float) currentProjectTotalBytesToUpload) * 100.0);

						// A change of more than 5 points is needed before saving. With 32 stored,
						// a new 35 differs by 3 and is skipped, while 38 would be saved.
						if (Math.abs(newUploadProgressPercent - currentProject.getUploadProgressPercent()) > 5) {
							currentProject.setUploadProgressPercent(newUploadProgressPercent);
							Log.d(TAG, String.format("uploaded %d%%", newUploadProgressPercent));
							updateNeeded = true;
						}
					}

					// At or past the total the update is forced. With a total of 0 this holds on
					// every event.
					if (currentProjectCumulativeUploadedBytes >= currentProjectTotalBytesToUpload) {
						// this is the final one: always write it to the local data store
						updateNeeded = true;
					}

					if (updateNeeded) {
						mProjectManager.updateLocalProject(currentProject);

						Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");
						progressIntent.putExtra("com.avos.mixbit.UPLOAD_IN_PROGESS_KEY", true);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			};

		}
	}

	private void startUpload() {
		uploadImpl();
	}

	/**
	 * RUNNING brackets the whole drain; the finally block clears it even if an upload throws.
	 */
	private void uploadImpl() {

		try {
			RUNNING = true;
			while (projectUploadQueue.size() > 0 && REACHABLE && !pausePublishing) {
				// Peek keeps the id in the queue while it uploads; it is removed below only after
				// uploadProjectSync returns.
				currentProject = mProjectManager.getProjectByProjectId(projectUploadQueue.peek());
				Log.d(TAG, String.format("Start upload project: %s|%s", currentProject.getProjectTitle(), currentProject.getProjectId()));
				uploadProjectSync();

				// Removed only while reachable. If connectivity dropped mid-project, the id stays
				// and the next start resumes it, while a pause while reachable drops it from the
				// queue.
				if (REACHABLE)
					projectUploadQueue.remove();
			}

		} finally {
			RUNNING = false;
			// Reached when the drain stopped with work left because the network was lost rather
			// than paused. The "waiting" text is set on the project object and listeners are told
			// to refresh.
			if (projectUploadQueue.size() > 0 && !REACHABLE && !pausePublishing) {
				// then the service is probably suspended because we lost network connectivity; update UX accordingly

				String uploadProgressText = String.format(Locale.US, "waiting for network connection");

				if (currentProject == null)
					currentProject = mProjectManager.getProjectByProjectId(projectUploadQueue.peek());

				currentProject.setUploadProgressClips(uploadProgressText);

				Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");
				progressIntent.putExtra("com.avos.mixbit.UPLOAD_IN_PROGESS_KEY", true);
				broadcastManager.sendBroadcast(progressIntent);
			}
		}
	}

	
	/**
	 * Runs one project to completion as a state machine. Each pass checks the branches in priority
	 * order and takes exactly one: wait for a callback, pause after failures, register, cancel,
	 * process the cancel set, or move the upload forward.
	 */
	private void uploadProjectSync() {

		// Per-project state is reset before each project, including the failure count, both
		// pause flags and the clip being uploaded.
		currentClipToBeUploaded = null;
		currentProjectTotalBytesToUpload = 0;
		currentProjectTotalClipsToUpload = 0;
		currentProjectCumulativeUploadedBytes = 0;
		currentProjectUploadTimeStart = DateUtils.nowAsTicks();
		currentProjectUploadedClips = 0;
		initializedProject = false;
		finished = false;
		pausePublishing = false;
		consecutiveFailures = 0;
		cancelCurrentProject = false;

		// Stops when a callback sets finished, when reachability is lost, or when publishing is
		// paused.
		while (!finished && REACHABLE && !pausePublishing) {
			long sleepIntervalSeconds = 1;

			if (pauseCreateMediaUpload) {
				// an API call is already underway: back off the polling loop so that we don't
				// make multiple requests while waiting for the results of the previous
				// request
				sleepIntervalSeconds = 3;
			} else if (consecutiveFailures >= 5) {
				// After 5 consecutive failures this pause also ends uploadImpl's drain, since that
				// loop checks the same flag.
				pausePublishing = true;
				Log.e(TAG, "publishing paused due to too many consecutive server API call failures");

				if (AvosBaseActivity.getCurrentActivity() != null) {
					AvosBaseActivity
							.getCurrentActivity()
							.showAlert(
									"Upload Error",
									"MixBit has temporarily halted uploads due to an error.  We are sorry for the inconvenience.  Please try again later.");
				}

			} else if (mSessionCredentials == null) {
				// we do not have authorization yet; get it
				if (!registerAndroidDevice(false)) {
					// Only failures while reachable count, so being offline does not use up the
					// 5-failure budget.
					if (REACHABLE) {
						// back off before trying again
						sleepIntervalSeconds = 5;
						++consecutiveFailures;
					}
				}
			} else if (cancelCurrentProject) {
				// Blocks further passes until either callback runs. Both callbacks end the project
				// and reset its local state the same way, whether or not the server agreed.
				pauseCreateMediaUpload = true;

				Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");
				progressIntent.putExtra("com.avos.mixbit.UPLOAD_IN_PROGESS_KEY", true);
				broadcastManager.sendBroadcast(progressIntent);

				getMixbitApi().cancelPublishProjectAsync(currentProject.getProjectId(), new AsyncApiResponseHandler<VideoProject>() {
					@Override
					public void onSuccess(VideoProject videoProject) {
						finished = true;
						onCancelPublish(currentProject);
						pauseCreateMediaUpload = false;
					}

					@Override
					public void onFail(ApiResponse api, String message) {
						finished = true;
						onCancelPublish(currentProject);
						pauseCreateMediaUpload = false;
					}
				});
			} else if (CANCEL_PROJECT_IDS.size() > 0) {

                // If the current project is among the flagged ids, only it is handled, by
                // switching to the cancel branch on the next pass. Otherwise every flagged project
                // is cancelled synchronously here.
                if (!CANCEL_PROJECT_IDS.contains(currentProject.getProjectId())) {
				    // cancel any other project (excluding the current project, which is handled by the block above) that's
                    // flagged for cancellation
                    for (String projIdToCancel : new HashSet<String>(CANCEL_PROJECT_IDS)) {
                        cancelSynchronouslyImpl(projIdToCancel);
                    }
                    CANCEL_PROJECT_IDS.clear();
                } else {
                    // this project is flagged for cancellation: remove it from the list and then cancel it
                    CANCEL_PROJECT_IDS.remove(currentProject.getProjectId());
                    cancelCurrentProject = true;
                }

			} else {
				// First pass for this project: one scan sums every clip's size, credits clips
				// already uploaded, and picks the first clip not yet uploaded.
				if (currentProjectTotalBytesToUpload == 0) {
					for (int i = 0; i < currentProject.getClips().size(); ++i) {
						Clip clip = currentProject.getClips().get(i);
						// File.length returns 0 for a missing file, so such a clip adds nothing to
						// the totals.
						Long size = (new File(mProjectManager.getAbsoluteFilename(clip))).length();

						if (!clip.getUploaded()) {
							if (currentClipToBeUploaded == null) {
								currentClipToBeUploaded = clip;
								// Set to the index of the first pending clip; later clips already
								// uploaded in the same scan still add to it.
								currentProjectUploadedClips = i;

								long chunkSizeBytes = chunkSize(size); 

								// the clip's chunk is null if this clip has not been started
								if (size > chunkSizeBytes && clip.getChunk() != null) {
									// some of this clip has been uploaded -- add it to the total
									// that has already been sent
									currentProjectCumulativeUploadedBytes += clip.getChunk() * chunkSizeBytes;
								}
							}
						} else {
							// this one has already been uploaded: count its size as already sent
							++currentProjectUploadedClips;
							currentProjectCumulativeUploadedBytes += size;
						}
						currentProjectTotalBytesToUpload += size;
						++currentProjectTotalClipsToUpload;
					}
					// A zero-byte event makes the listener compute and store the starting text and
					// percentage before any transfer.
					ProgressEvent pe = new ProgressEvent(0);
					pe.setBytesTransfered(0);
					progressListener.progressChanged(pe);
				} else {
					// Later passes only rescan for the first clip not yet uploaded; null here
					// means every clip is done.
					currentClipToBeUploaded = null;
					for (int i = 0; i < currentProject.getClips().size(); ++i) {
						Clip clip = currentProject.getClips().get(i);

						if (!clip.getUploaded()) {
							currentClipToBeUploaded = clip;
							break;
						}
					}
				}

				if (currentClipToBeUploaded != null) {
					// The project is created on the server only before any clip has finished or
					// started chunking, and only once thanks to initializedProject.
					if (currentProjectUploadedClips == 0 && 
							(currentClipToBeUploaded.getChunk() == null || currentClipToBeUploaded.getChunk() == 0) &&
							!initializedProject) {
						pauseCreateMediaUpload = true;
						final boolean isPublicProject = ActivityPublish.PUBLISH_STATE.isLimited(currentProject.getPublishState());
						final String[] serializedClips = mProjectManager.getSerializedClips(currentProject);
						// The fourth argument is false here and true in the final publish below.
						// The snapshot comes from the clip about to be uploaded, and the thumbnail
						// is picked from the serialized clips by the project's thumbnail index.
						getMixbitApi().publishProjectAsync(currentProject.getProjectTitle(), 
								currentProject.getProjectId(), isPublicProject, false, serializedClips, 
								serializedClips[currentProject.getThumbnailIndex()], deviceId, 7L, 
								new File(mProjectManager.getSnapshotAbsoluteFilename(currentClipToBeUploaded)), 
								null,
								null,
								null,
								null,
								null, // socialNetworkPosts, 
								null, // socialIdentities,
								new AsyncApiResponseHandler<VideoProject>() {

							@Override
							public void onSuccess(VideoProject videoProject) {
								String publishUrl = videoProject.getViewingUrl();

								if (publishUrl.startsWith("//")) {
									// then this is scheme-relative: move to http
									publishUrl = "http:" + publishUrl;
								}

								currentProject.setPublishedUrl(publishUrl);
								mProjectManager.updateLocalProject(currentProject);
								initializedProject = true;
								consecutiveFailures = 0;
								pauseCreateMediaUpload = false;
							}

							@Override
							public void onFail(ApiResponse api, String message) {
								pauseCreateMediaUpload = false;
								// Session or permission errors pause the loop and alert the user
								// instead of counting as failures, so retries stop right away.
								if (api.getStatus() == ResultCode.invalid_credentials ||
										api.getStatus() == ResultCode.invalid_password ||
										api.getStatus() == ResultCode.expired_session ||
										api.getStatus() == ResultCode.invalid_permissions) {

									pausePublishingDueToNoAuthentication();
								} else {
									++consecutiveFailures;
								}

								Log.d(TAG, message);
							} 
						});
					} else {
						File uploadableFile = new File(mProjectManager.getAbsoluteFilename(currentClipToBeUploaded));

						// the s3 key is <first two characters of deviceId>/deviceId/projectId/filename
						String fileName = String.format("%s/%s/%s/%s",
								deviceId.substring(0, 2),
								deviceId, 
								currentProject.getProjectId().toLowerCase(Locale.US), 
								uploadableFile.getName());

						// files larger than one chunk are uploaded one chunk per pass of the loop
						long chunkSizeInBytes = chunkSize(uploadableFile.length());
						// Because of chunkSize, any file larger than 524,288 bytes takes the
						// chunked path. A 3,000,000-byte file, for example, is sent as 6 pieces of
						// 0.5 MB.
						if (uploadableFile.length() > chunkSizeInBytes) {
							long numberOfRequiredChunks = numberOfRequiredChunks(uploadableFile.length(), chunkSizeInBytes);

							int whichChunk = 0;
							if (currentClipToBeUploaded.getChunk() != null) {
								whichChunk = currentClipToBeUploaded.getChunk().intValue();
							}

							// Sends only the piece at the clip's stored chunk index, so each pass
							// moves one chunk forward.
							if (uploadMultipartFileToS3InDiscretePiecesSync("avos-video-in", 
									fileName, 
									uploadableFile, 
									numberOfRequiredChunks,
									chunkSizeInBytes,
									whichChunk, 
									Statics.PROXY_UPLOADS,
									progressListener)) {

								// The next chunk index is saved on the clip before anything else,
								// so a restart resumes after the last piece that was sent.
								currentClipToBeUploaded.setChunk(whichChunk + 1L);
								mProjectManager.updateClip(currentClipToBeUploaded);

								// Once the index reaches the chunk count, the server is told the
								// clip is complete.
								if (currentClipToBeUploaded.getChunk() >= numberOfRequiredChunks) {
									// if that was the last chunk then publish the clip

									pauseCreateMediaUpload = true;
									getMixbitApi().publishClipAsync(
											currentProject.getProjectId(), 
											7L, 
											new String[] {ProjectManager.serializeClip(currentClipToBeUploaded) }, 
											deviceId, 
											new File(mProjectManager.getSnapshotAbsoluteFilename(currentClipToBeUploaded)),
											new AsyncApiResponseHandler<VideoProject>() {

										@Override
										public void onSuccess(VideoProject videoProject) {
											++currentProjectUploadedClips;
											currentClipToBeUploaded.setUploaded(true);
											// The chunk index goes back to 0 once the clip is
											// marked uploaded, and the uploaded flag keeps it from
											// being picked again.
											currentClipToBeUploaded.setChunk((long) 0);
											mProjectManager.updateClip(currentClipToBeUploaded);
											consecutiveFailures = 0;
											pauseCreateMediaUpload = false;
										}

										@Override
										public void onFail(ApiResponse api, String message) {
											pauseCreateMediaUpload = false;
											if (api.getStatus() == ResultCode.invalid_credentials ||
													api.getStatus() == ResultCode.invalid_password ||
													api.getStatus() == ResultCode.expired_session ||
													api.getStatus() == ResultCode.invalid_permissions) {

												pausePublishingDueToNoAuthentication();
											} else if (api.getStatus() == ResultCode.validation_failed) {
												// validation error: restart this clip from its first chunk
												currentProjectCumulativeUploadedBytes -= uploadableFile.length();
												currentClipToBeUploaded.setChunk((long) 0);                             			
												mProjectManager.updateClip(currentClipToBeUploaded);
											} else if (api.getStatus() == ResultCode.not_found) {
												cancelUploadDueToMissingProject();
											} else {
												++consecutiveFailures;
											}
										} 
									});
								}
							} else if (REACHABLE) {
								// failed uploads get backed off
								sleepIntervalSeconds = 10;
							} 
						} else {
							// this file is not large enough for a multi-part upload
							if (uploadSingleDataToS3Sync("avos-video-in",
									fileName, 
									uploadableFile,
									Statics.PROXY_UPLOADS,
									progressListener)) {

								pauseCreateMediaUpload = true;
								getMixbitApi().publishClipAsync(
										currentProject.getProjectId(), 
										7L, 
										new String[] {ProjectManager.serializeClip(currentClipToBeUploaded) }, 
										deviceId, 
										new File(mProjectManager.getSnapshotAbsoluteFilename(currentClipToBeUploaded)),
										new AsyncApiResponseHandler<VideoProject>() {

									@Override
									public void onSuccess(VideoProject videoProject) {
										++currentProjectUploadedClips;
										// No chunk index is involved on this path; only the
										// uploaded flag is saved.
										currentClipToBeUploaded.setUploaded(true);
										mProjectManager.updateClip(currentClipToBeUploaded);
										consecutiveFailures = 0;
										pauseCreateMediaUpload = false;
									}

									@Override
									public void onFail(ApiResponse api, String message) {
										pauseCreateMediaUpload = false;
										if (api.getStatus() == ResultCode.invalid_credentials ||
												api.getStatus() == ResultCode.invalid_password ||
												api.getStatus() == ResultCode.expired_session ||
												api.getStatus() == ResultCode.invalid_permissions) {

											pausePublishingDueToNoAuthentication();
										} else if (api.getStatus() == ResultCode.validation_failed) {
											// validation error: take this clip's bytes back out of the progress
											currentProjectCumulativeUploadedBytes -= uploadableFile.length();
										} else if (api.getStatus() == ResultCode.not_found) {
											cancelUploadDueToMissingProject();
										} else {
											++consecutiveFailures;
										}
									} 
								});
							} else if (REACHABLE) {
								// failed uploads get backed off
								sleepIntervalSeconds = 10;
							}
						}
					}
				} else {

					// Every clip is uploaded: the project is published, with the last clip's
					// snapshot as the frame, the venue, and the parsed social targets and
					// identities.
					final String[] serializedClips = mProjectManager.getSerializedClips(currentProject);
					final File videoFrameFile = new File(mProjectManager.getSnapshotAbsoluteFilename(currentProject.getClips().get(currentProject.getClips().size() - 1)));

					pauseCreateMediaUpload = true;
					List<SocialType> socialNetworkPosts = SocialType.parseStringList(currentProject.getSocialState());
					final boolean isPublicProject = ActivityPublish.PUBLISH_STATE.isLimited(currentProject.getPublishState());
					List<SocialType> socialIdentities = SocialType.parseStringList(currentProject.getIdentities());

					getMixbitApi().publishProjectAsync(currentProject.getProjectTitle(), 
							currentProject.getProjectId(), isPublicProject, true, serializedClips, 
							serializedClips[currentProject.getThumbnailIndex()], deviceId, 7L, 
							videoFrameFile, 
							currentProject.getVenueId(),
							currentProject.getVenueTitle(),
							null,
							null,
							socialNetworkPosts, 
							socialIdentities,
							new AsyncApiResponseHandler<VideoProject>() {

						@Override
						public void onSuccess(VideoProject videoProject) {
							// Success stamps the publish time, clears uploading, flags the manager
							// for cleanup and ends the loop.
							currentProject.setTimePublished(new Date());
							currentProject.setUploading(false);
							mProjectManager.updateLocalProject(currentProject);
							mProjectManager.setNeedsCleanup(true);
							finished = true;
							consecutiveFailures = 0;
							pauseCreateMediaUpload = false;

							Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");

							progressIntent.putExtra("com.avos.mixbit.UPLOAD_COMPLETED_SUCCESSFULLY_KEY", true);
							broadcastManager.sendBroadcast(progressIntent);
						}

						@Override
						public void onFail(ApiResponse api, String message) {
							// Failure clears the publish time and uploading flag and tells
							// listeners. finished stays false, so the next pass publishes again
							// until a pause happens.
							currentProject.setTimePublished(null);
							currentProject.setUploading(false);
							mProjectManager.updateLocalProject(currentProject);

							Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");
							progressIntent.putExtra("com.avos.mixbit.UPLOAD_COMPLETED_UNSUCCESSFULLY_KEY", true);
							broadcastManager.sendBroadcast(progressIntent);

							if (api.getStatus() == ResultCode.invalid_credentials ||
									api.getStatus() == ResultCode.invalid_password ||
									api.getStatus() == ResultCode.expired_session ||
									api.getStatus() == ResultCode.invalid_permissions) {

								pausePublishingDueToNoAuthentication();
							} else {
								++consecutiveFailures;
							}

							pauseCreateMediaUpload = false;
							Log.d(TAG, message);
						} 
					});
				}
			}

			try {
				// The interval chosen by this pass: 1 s normally, 3 s while a callback is pending,
				// 5 s after a failed registration and 10 s after a failed upload.
				Thread.sleep(sleepIntervalSeconds * 1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * The async path always returns true, and credentials show up later through the callback. The
	 * sync path returns false when the server gives no registration. Both store PROXY_UPLOADS,
	 * which chooses between the proxy and direct S3 uploads.
	 */
	private boolean registerAndroidDevice(boolean isAsync) {
		Boolean isRegistered = true;

		if (isAsync) {
			// The stored messaging registration id is sent when present, and null otherwise.
			getMixbitApi().registerAndroidDeviceAsync(getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).getString(
					"gcm_registration_id", null), deviceId, this, new AsyncApiResponseHandler<DeviceRegistrationInfo>() {

				@Override
				public void onFail(ApiResponse api, String message) {
					mSessionCredentials = null;
				}

				@Override
				public void onSuccess(DeviceRegistrationInfo reg) {
					Statics.DEVICE_STATUS = reg.getStatus();
					Statics.PROXY_UPLOADS = reg.getProxyUploads();

					mSessionCredentials = 
							new BasicSessionCredentials(reg.getAwsAccessKey(), 
									reg.getAwsSecretKey(), 
									reg.getSessionToken());
				}
			});
		} else {
			DeviceRegistrationInfo reg = getMixbitApi().registerAndroidDeviceSync(getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).getString(
					"gcm_registration_id", null), deviceId, this);

			if (reg != null) {
				Statics.DEVICE_STATUS = reg.getStatus();
				Statics.PROXY_UPLOADS = reg.getProxyUploads();
				mSessionCredentials = new BasicSessionCredentials(reg.getAwsAccessKey(), 
						reg.getAwsSecretKey(), 
						reg.getSessionToken());
			}
			else {
				isRegistered = false;
			}
		}
		return isRegistered;
	}

	/**
	 * Loads the whole file into memory, then uses the byte-array overload. A read error returns
	 * false.
	 */
	private boolean uploadSingleDataToS3Sync(String bucketName, 
			String filename, 
			File dataFile, 
			boolean proxyUploads,
			ProgressListener progressListener) {

		boolean ret = false;

		try {			
			FileInputStream fis = new FileInputStream(dataFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) dataFile.length());

			StreamUtils.writeStreamToStream(fis, bos, dataFile.length());
			fis.close();

			ret = uploadSingleDataToS3Sync(bucketName, filename, bos.toByteArray(), proxyUploads, progressListener);
		} catch (Exception e) {
			if (!proxyUploads)
			mSessionCredentials = null;
			Log.e(TAG, e.getMessage());			
		}

		return ret;
	}

	/**
	 * The proxy path succeeds only when the API returns the success code's string, and then
	 * reports the full length once as progress. The direct path reports progress through the SDK
	 * listener and returns true once putObject returns.
	 */
	private boolean uploadSingleDataToS3Sync(String bucketName, 
			String filename, 
			byte[] uploadData, 
			boolean proxyUploads,
			ProgressListener progressListener) {

		boolean ret = false;

		if (proxyUploads) {
			try {

				String uploadResult = getMixbitApi().uploadClipSync(deviceId, filename, new ByteArrayInputStream(uploadData));

				ret = (!Utils.isNullOrEmptyString(uploadResult) && (uploadResult.compareTo(ResultCode.success.toString()) == 0));

				if (ret) {
					ProgressEvent pe = new ProgressEvent(0);
					pe.setBytesTransfered(uploadData.length);

					progressListener.progressChanged(pe);
				}
			} catch (Exception e) {
				Log.e(TAG, LogUtils.getStackTrace(e));				
			}
		} else {
			try {
				// A new client is built on every call from the current session credentials.
				AmazonS3Client s3Client = new AmazonS3Client(mSessionCredentials);			

				ByteArrayInputStream bis = new ByteArrayInputStream(uploadData);
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(uploadData.length);

				PutObjectRequest partRequest = new PutObjectRequest(bucketName,
						filename,
						bis,
						metadata)
				.withProgressListener(progressListener);

				s3Client.putObject(partRequest);							
				Log.d(TAG, String.format("S3PutObjectRequest: uploading %d bytes to s3://%s/%s", uploadData.length, bucketName, filename));
				ret = true;
			} catch (Exception e) {
				if (!proxyUploads) {
					// Clearing the credentials makes the next loop pass register again before the
					// next upload.
					mSessionCredentials = null;
				}
				Log.e(TAG, e.getMessage());
			}	 
		}
		return ret;     		
	}

	/**
	 * Chunk size by file size: under 5 MB gives 0.5 MB (524,288 B), under 10 MB gives 1 MB
	 * (1,048,576 B), and anything larger gives 5 MB (5,242,880 B). A 7 MB file therefore uses 1 MB
	 * chunks.
	 */
	private static long chunkSize(long actualSizeInBytes) {

		long chunkSizeInBytes = 5 * 1024 * 1024;
		double chunkSizeInMegabytes = 5;
		
		if (actualSizeInBytes < 5 * 1024 * 1024) {
			chunkSizeInMegabytes = 0.5;
			chunkSizeInBytes = (long) (chunkSizeInMegabytes * 1024 * 1024);
		} else if (actualSizeInBytes < 10 * 1024 * 1024) {
			chunkSizeInMegabytes = 1;
			chunkSizeInBytes = (long) (chunkSizeInMegabytes * 1024 * 1024);
		}

		String log = String.format(Locale.US, "raw size %d B using %3.1f MB chunkSize for a total of %3.1f chunks", 
				actualSizeInBytes, 
				(double) chunkSizeInBytes / 1024.0 / 1024.0,
				(float) actualSizeInBytes / chunkSizeInBytes
				);
		Log.d(TAG, log);

		return chunkSizeInBytes;
	}

	/**
	 * Rounds up: 3,000,000 / 524,288 ≈ 5.72, which gives 6, and an exact multiple stays as it is.
	 */
	private long numberOfRequiredChunks(long fileSize, long chunkSizeInBytes) {

		float f = (float) fileSize / chunkSizeInBytes;
		long numberOfRequiredChunks = (long) f;

		if ((f - numberOfRequiredChunks) > 0) {
			++numberOfRequiredChunks;
		}
		return numberOfRequiredChunks;
	}

	/**
	 * Sends one chunk as its own S3 object, keyed as the filename followed by ".N", instead of as
	 * an S3 multipart part. Any failure returns false.
	 */
	private boolean uploadMultipartFileToS3InDiscretePiecesSync(String bucketName, 
			String filename, 
			File uploadableFile,
			long numberOfChunks,
			long chunkSizeInBytes,
			int whichChunk,
			boolean proxyUploads,
			ProgressListener progressListener) {

		long rawByteCount = uploadableFile.length();
		boolean ret = false;

		// An index at or past the count means nothing is left to send, and it counts as success.
		if (whichChunk >= numberOfChunks) {
			// this file was completely uploaded in the past
			ret = true;
		} else {
			try {

				AmazonS3Client s3Client = new AmazonS3Client(mSessionCredentials);							

				// The last chunk is cut short: for a 3,000,000-byte file with 524,288-byte chunks,
				// chunk 5 starts at 2,621,440 and sends 378,560 bytes.
				long startOffset = whichChunk * chunkSizeInBytes;
				long byteCount = chunkSizeInBytes;

				if (startOffset + byteCount > rawByteCount) {
					byteCount = rawByteCount - startOffset;
				}

				Log.d(TAG, String.format("Starting upload chunk %d of %d (%d B, %3.2f MB): sending %d bytes from [%d,%d) for %s", 
						whichChunk+1,
						numberOfChunks, rawByteCount, 
						(double) rawByteCount / 1024.0 / 1024.0,
						byteCount,
						startOffset, startOffset + byteCount,
						filename
						));

				String iterativeKey = String.format(Locale.ENGLISH, "%s.%d", filename, whichChunk);
				FileInputStream fis = new FileInputStream(uploadableFile);

				// A short skip is only logged, and reading then continues from wherever the stream
				// is.
				long actuallySkipped = fis.skip(startOffset);                            		

				if (actuallySkipped != startOffset) {
					Log.e(TAG, 
							String.format("FileInputStream.skip for file '%s':  wanted to skip %d bytes, but skipped %d instead", 
									uploadableFile.getName(),  startOffset,  actuallySkipped));
				}


				ByteArrayOutputStream bos = new ByteArrayOutputStream((int) byteCount);

				StreamUtils.writeStreamToStream(fis, bos, byteCount);
				fis.close();

				ret = uploadSingleDataToS3Sync(bucketName, 
						iterativeKey, 
						bos.toByteArray(), 
						proxyUploads,
						progressListener);

			} catch (Exception e) {
				// Any exception here clears the credentials, even when uploads go through the
				// proxy.
				mSessionCredentials = null;
				Log.e(TAG, e.getMessage());
			}
		}

		return ret;
	} 

	/**
	 * A standard S3 multipart upload: start it, send each part from its file offset with 1-based
	 * part numbers, collect the ETags, then complete. If a part fails, the upload is aborted.
	 * Exceptions from start or completion are not caught here.
	 */
	private boolean uploadMultipartFileToS3Sync(String bucketName, 
			String filename, 
			File uploadableFile,
			ProgressListener progressListener) {
		boolean ret = false;
		long rawByteCount = uploadableFile.length();
		boolean uploadPartFailure = false;

		AmazonS3Client s3Client = new AmazonS3Client(mSessionCredentials);
		List<PartETag> partETags = new ArrayList<PartETag>();

		InitiateMultipartUploadRequest initRequest = 
				new InitiateMultipartUploadRequest(bucketName, filename);

		InitiateMultipartUploadResult initResponse = 
				s3Client.initiateMultipartUpload(initRequest);

		long chunkSizeInBytes = chunkSize(rawByteCount);

		//  calculate the number of required iterations:
		long numberOfRequiredChunks = numberOfRequiredChunks(rawByteCount, chunkSizeInBytes);

		for (int i = 0; i < numberOfRequiredChunks; ++i) {
			long offset = i * chunkSizeInBytes;
			long byteCount = chunkSizeInBytes;

			if (offset + byteCount > rawByteCount) {
				byteCount = rawByteCount - offset;
			}

			Log.d(TAG, String.format("Starting upload chunk %d of %d (%d B, %3.2f MB): sending %d bytes from [%d,%d) for %s", 
					i + 1,
					numberOfRequiredChunks, rawByteCount, 
					(double) rawByteCount / 1024.0 / 1024.0,
					byteCount,
					offset, offset + byteCount,
					filename
					));

			boolean partSucceeded = false;

			try {
				UploadPartRequest uploadRequest = new UploadPartRequest()
				.withBucketName(bucketName)
				.withKey(filename)
				.withUploadId(initResponse.getUploadId())
				.withPartNumber(i + 1) 
				.withFileOffset(offset)
				.withFile(uploadableFile)
				.withPartSize(byteCount)
				.withProgressListener(progressListener);

				partETags.add(s3Client.uploadPart(uploadRequest).getPartETag());

				partSucceeded = true;
			} catch (Exception e) {
				mSessionCredentials = null;
				Log.e(TAG, e.getMessage());                        
			} finally {
				// A failed part stops the loop at once, and the abort below then runs.
				if (!partSucceeded) {
					uploadPartFailure = true;
					break;
				}
			}
		}

		// all parts were uploaded: complete the multipart upload
		if (!uploadPartFailure) {
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
					bucketName, 
					filename,
					initResponse.getUploadId(), 
					partETags);

			s3Client.completeMultipartUpload(compRequest);
			ret = true;
		}

		// Aborting releases the parts already stored for this upload id; abort errors are logged
		// and also clear the credentials.
		if (!ret && s3Client != null && initResponse != null) {
			try {
				s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(
						bucketName, filename, initResponse.getUploadId()));
			} catch (Exception e) {
				mSessionCredentials = null;
				Log.e(TAG, e.getMessage());
			}
		}

		return ret;
	}

	private void pausePublishingDueToNoAuthentication() {
		if (AvosBaseActivity.getCurrentActivity() != null) {
			AvosBaseActivity
			.getCurrentActivity()
			.showAlert(
					"Upload Error",
			"It appears that you logged out or your password changed.  Please log back in to continue uploading.");
		}

		// in order to prevent an endless loop of unauthenticated uploads, pause publishing
		pausePublishing = true;
	}
	
	/**
	 * Shows an alert, then ends the project's upload and resets its local publish state.
	 */
	private void cancelUploadDueToMissingProject() {
		if (AvosBaseActivity.getCurrentActivity() != null) {
			AvosBaseActivity
			.getCurrentActivity()
			.showAlert(
					"Upload Error",
					String.format("The project \"%s\" has been deleted.  If you would like to continue publishing, please duplicate this project, delete the original, and try again", currentProject.getProjectTitle()
					));
		}
		// Ending the loop keeps it from sending more requests for a project the server has
		// dropped.
		finished = true;
		onCancelPublish(currentProject);
	}
	
	/**
	 * Removes the project from the queue. The server is called, blocking this thread, and local
	 * state is reset only if the project was already uploading or published.
	 */
	private void cancelSynchronouslyImpl(String projIdToCancel) {
		final Project projToCancel = mProjectManager.getProjectByProjectId(projIdToCancel);
		projectUploadQueue.remove(projIdToCancel);
		
		// if it has not begun uploading then all that we need
		// to do is remove the project from the upload queue
		if (projToCancel.getUploading() || projToCancel.getTimePublished() != null) {
			String uploadProgressText = String.format(Locale.US, "Cancelling upload; please wait...");
			projToCancel.setUploadProgressClips(uploadProgressText);
			mProjectManager.updateLocalProject(projToCancel);

			Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");
			progressIntent.putExtra("com.avos.mixbit.UPLOAD_IN_PROGESS_KEY", true);
			broadcastManager.sendBroadcast(progressIntent);

			getMixbitApi().cancelPublishProjectSync(projToCancel.getProjectId());
			onCancelPublish(projToCancel);
		}
	}
	
	/**
	 * Resets the local publish state, its clips' included (the server drops the video). Listeners
	 * are told with the same success key used for a completed upload.
	 */
	private void onCancelPublish(Project cancelledProject) {
		cancelledProject.setUploadProgressClips("");
		cancelledProject.setTimePublished(null);
		cancelledProject.setUploading(false);
		cancelledProject.setPublishedUrl(null);
		// Every clip is marked not uploaded with no chunk index, so a later upload starts from
		// scratch.
		for (Clip clip : cancelledProject.getClips()) {
			clip.setUploaded(false);
			clip.setChunk(null);
			mProjectManager.updateClip(clip);
		}
		
		mProjectManager.updateLocalProject(cancelledProject);

		Intent progressIntent = new Intent("com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS");

		progressIntent.putExtra("com.avos.mixbit.UPLOAD_COMPLETED_SUCCESSFULLY_KEY", true);
		broadcastManager.sendBroadcast(progressIntent);
	}
	
	/**
	 * May be called from any thread. The id is only acted on by a running project loop, in its
	 * next pass that reaches the cancel-set branch.
	 */
	public static void cancelProject(String projectIdToCancel) {
	    CANCEL_PROJECT_IDS.add(projectIdToCancel);
	}
	

	public static boolean isUploading() {
		return RUNNING;
	}

	/**
	 * Returns the previous value so the caller can tell whether connectivity just came back. A
	 * null argument throws when it is unboxed.
	 */
	public static boolean setReachability(Boolean nowReachable) {
		boolean retVal = REACHABLE;
		REACHABLE = nowReachable;
		return retVal;
	}
	
	/**
	 * Uses the current activity's API object when an activity is showing. Otherwise it lazily
	 * creates one owned by the service, whose Contexter returns the service as its context.
	 */
	private MixbitApi getMixbitApi() {
		MixbitApi apiToReturn = null;
		
		if (AvosBaseActivity.getCurrentActivity() != null) {
			apiToReturn = AvosBaseActivity.getCurrentActivity().getMixbitApi();
		} else {
			if (serviceMixBitApi == null) {
				Contexter contexter = new Contexter() {
		            @Override
		            public Context getActiveContext() {
		                return UploadService.this;
		            }
		        };
		        serviceMixBitApi = new MixbitApi("https://api.videoservice.example", Utils.getUserAgent(this), true, contexter);
			}
			
			apiToReturn = serviceMixBitApi;
		}
		
		return apiToReturn;
	}
}
