/*
 * Exercises publishing end to end. ffmpeg renders clips into real video files, the project passes
 * through the review and publish screens, and UploadService is run by hand against the
 * BackendServer in SERVER; the backend is then read back through the app's API. setUp gives every
 * test a new device id and clears the Statics markers, because the server keeps its state across
 * tests. The helpers chain together: queued leaves a project as the publish screen would,
 * uploading launches the app, upload runs the service on the chosen intent, and waitFor and Reply
 * poll until the asynchronous results arrive.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.FoursquareVenue;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.serverconnection.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** Publishing: the publish and location screens, the upload service against the stand-in backend, the local rows. */
@Config(shadows = ClipJobsTest.Probe.class)
public class PublishJobsTest extends AppTest {

	/**
	 * One backend for the whole class, started when the class loads and shared by every test.
	 */
	static final BackendServer SERVER = BackendServer.start();
	/**
	 * Given as the -vf filter of clip(); every other call passes "null", ffmpeg's pass-through
	 * filter.
	 */
	static final String NOISE = "noise=alls=100:allf=t"; // hardly compresses: 3 s are over one 0.5 MB chunk
	final Context app = RuntimeEnvironment.getApplication();
	final ProjectManager pm = ProjectManager.getInstance(app);
	/**
	 * The project each test works on, created anew by setUp.
	 */
	Project p;

	@Before
	public void setUp() {
		// a device of its own: the stand-in backend, and what it knows of devices, outlives each test
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
		// Clears both markers, so each wait on INITIALIZATION_COMPLETE becoming non-null sees only
		// this test's launch.
		Statics.DEVICE_STATUS = null;
		Statics.INITIALIZATION_COMPLETE = null;
		p = pm.addNewLocalVideo();
	}

	@Test
	public void publishScreenChecksTheProjectThenAsks() throws Exception {
		// Four clips: 1 s, 6 s (then marked as a photo), 17 s and 0.5 s, so each publish check
		// below has something to reject.
		clip(1, "null");
		Clip photo = clip(6, "null");
		photo.setOrigin("PHOTO");
		clip(17, "null");
		clip(0.5, "null");
		ActivityPublish pub = publishScreen();
		assertEquals(View.VISIBLE, pub.findViewById(R.id.anonymous_identity_icon).getVisibility()); // publish as: no account
		// Turning on unlisted with no account must be refused; the second click undoes it before
		// the clip checks.
		pub.findViewById(R.id.mark_unlisted_switch).performClick();
		assertEquals(pub.getString(R.string.publish_error_limited_without_registration), alert(pub));
		pub.findViewById(R.id.mark_unlisted_switch).performClick();
		List<Clip> clips = p.getClips();
		// 4 clips plus 254 copies make 258, two over 256, hence "remove 2 clips".
		clips.addAll(Collections.nCopies(254, photo));
		assertEquals("There are more than 256 clips, please remove 2 clips.", alert(pub));
		// Back to the four original clips: clip 3 (17 s) is over 16 s and clip 4 (0.5 s) is under
		// 0.7 s, and both appear in one message.
		clips.subList(4, clips.size()).clear();
		assertEquals("Clips can be at most 16 seconds long. Too long: Clip 3\n"
				+ "Clips must be at least 0.7 seconds long. Too short: Clip 4", alert(pub));
		// Leaves the 1 s video and the photo, one video to one picture, so one more video is
		// needed to reach two to one.
		clips.subList(2, 4).clear();
		assertEquals("You must have twice as many videos as pictures to upload your project. Please add 1 more video.", alert(pub));
		// Adding the first clip again gives two videos to one picture, so the ratio check passes
		// and the device status decides the last dialog: "V" asks to sign in again, "U" asks to
		// publish.
		clips.add(clips.get(0));
		Statics.DEVICE_STATUS = "V";
		assertEquals(pub.getString(R.string.require_reauth), alert(pub));
		Statics.DEVICE_STATUS = "U";
		assertEquals(pub.getString(R.string.publish_your_project), alert(pub));
	}

	@Test
	public void publishedProjectReachesTheBackendWithItsClipsAndChoices() throws Exception {
		clip(1, "null");
		// The 3 s noise clip must be over 512 * 1024 bytes, so it takes more than one chunk.
		assertTrue(new File(pm.getAbsoluteFilename(clip(3, NOISE))).length() > 512 * 1024); // sent in chunks
		p.setVenueId("v2");
		p.setVenueTitle("Exploratorium");
		pm.updateLocalProject(p);
		ActivityPublish pub = publishScreen();
		((TextView) pub.findViewById(R.id.playback_project_title_edit_text)).setText("Harbour #walk");
		((FilmStrip) pub.findViewById(R.id.coverstrip)).getThumbnail(1).performClick();
		ClipJobsTest.confirm(pub, R.id.publish_btn);
		// The publish hands over to MainActivity, whose list rows show the upload.
		MainActivity main = ClipJobsTest.next(pub, MainActivity.class);
		upload();
		// Waits first for the row to report uploading, then for the project to stop.
		waitFor(() -> text(row(main), R.id.project_item_upload_progress_clips).startsWith("Uploading"));
		waitFor(() -> !p.getUploading());
		assertEquals(View.VISIBLE, row(main).findViewById(R.id.project_item_published_mask).getVisibility());
		String url = p.getPublishedUrl();
		// The id of the published video is the part of the URL after the last '/'.
		assertTrue(url, url.matches("http://api\\.\\w+\\.example/v/\\w+"));

		VideoProject v = video(main, url.substring(url.lastIndexOf('/') + 1));
		assertEquals("Harbour #walk", v.getTitle());
		assertEquals("Exploratorium", v.getVenueTitle());
		// Clip start times plus the end: 0, then 1000 after the 1 s clip, then 4000 = 1000 + 3000
		// after the 3 s clip.
		assertEquals(Arrays.asList(0L, 1000L, 4000L), v.getTimestamps());
		// Thumbnail 1 picked on the cover strip must become the video's thumbnail, the second
		// clip's.
		assertEquals(v.getClips().get(1).getThumbnailFile(), v.getThumbnailFile());
	}

	@Test
	public void locationListsNearbyVenuesAndStoresThePickedOne() throws Exception {
		clip(1, "null");
		ActivityPublish pub = publishScreen();
		pub.findViewById(R.id.name_the_location_btn).performClick();
		ActivityLocation at = ClipJobsTest.next(pub, ActivityLocation.class);
		LocationManager lm = (LocationManager) at.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the location button is pressed, then a fix at these coordinates is
		// fed to the LocationManager.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		at.findViewById(R.id.location_btn).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7955);
		here.setLongitude(-122.3937);
		shadowOf(lm).simulateLocation(here);
		ListView list = ((ListFragmentVenues) at.getSupportFragmentManager().findFragmentById(R.id.location_venue_listfragment)).getListView();
		// Six venues come back for this fix; the first child of the map fragment's view must name
		// the coordinates.
		idleUntil(() -> list.getCount() == 6);
		assertEquals("Ferry Building Marketplace", ((FoursquareVenue) list.getItemAtPosition(0)).getName());
		assertEquals("Exploratorium", ((FoursquareVenue) list.getItemAtPosition(1)).getName());
		View map = ((ViewGroup) at.getSupportFragmentManager().findFragmentById(R.id.location_mapfragment).getView()).getChildAt(0);
		assertTrue(text(map, View.NO_ID).startsWith("Map at 37.7955,-122.3937"));

		((TextView) at.findViewById(R.id.search_box)).setText("co");
		// Typing "co" narrows the list to one venue. Clicking it stores its id "v3" on the project
		// and finishes the location screen.
		idleUntil(() -> list.getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("1 Telegraph Hill Blvd, San Francisco", text(list.getChildAt(0), R.id.venue_location_info));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("v3", p.getVenueId());
		assertTrue(at.isFinishing());
		// The location screen returns RESULT_CANCELED with no data, yet the publish screen must
		// show the venue picked, so the name has to come from what was stored on the project.
		shadowOf(pub).receiveResult(new Intent(pub, ActivityLocation.class), Activity.RESULT_CANCELED, null);
		assertEquals("Coit Tower", text(pub.findViewById(R.id.venue_name), View.NO_ID));
	}

	@Test
	public void cancelledUploadLeavesTheNextProjectItsOwnClipsAndPublishesAgain() throws Exception {
		clip(1, "null");
		// The first project is queued behind the newer one and is held in next.
		Project next = p;
		queued(next);
		p = pm.addNewLocalVideo(); // the newest: first in the queue and in the list
		Clip c = clip(3, NOISE);
		MainActivity main = uploading();
		// A chunk counter above 0 means part of the 3 s noise clip is already on the backend, so
		// the cancel lands mid-upload.
		waitFor(() -> c.getChunk() != null && c.getChunk() > 0); // its first chunk went up
		row(main).findViewById(R.id.project_item_cancel_upload).performClick();
		waitFor(() -> !p.getUploading());
		// The cancelled project has no publish time, its progress is hidden and the backend has no
		// video for it.
		assertNull(p.getTimePublished());
		assertEquals(View.INVISIBLE, row(main).findViewById(R.id.project_item_upload_progress_viewing_group).getVisibility());
		assertNull(video(main, p.getProjectId()));
		// The queued project must still upload only its own 1 s clip, giving timestamps 0 and
		// 1000.
		waitFor(() -> !next.getUploading());
		assertEquals(Arrays.asList(0L, 1000L), video(main, next.getProjectId()).getTimestamps());

		// Publishing the cancelled project again sends its 3 s clip, giving 0 and 3000.
		ActivityPublish pub = publishScreen();
		ClipJobsTest.confirm(pub, R.id.publish_btn);
		upload();
		waitFor(() -> !p.getUploading());
		assertEquals(Arrays.asList(0L, 3000L), video(main, p.getProjectId()).getTimestamps());
	}

	@Test
	public void projectGoneFromTheBackendEndsItsUploadWithAnAlert() throws Exception {
		Clip c = clip(3, NOISE);
		p.setProjectTitle("Pier");
		MainActivity main = uploading();
		waitFor(() -> c.getChunk() != null && c.getChunk() > 0);
		// An anonymous subclass, so Reply's type argument is kept for parsing.
		Reply<VideoProject> gone = new Reply<VideoProject>() {};
		main.getMixbitApi().cancelPublishProjectAsync(p.getProjectId(), gone); // as another of the user's devices would
		// The backend answers the cancel with the project. The service then stops uploading and
		// shows the deleted alert, which names the title "Pier".
		assertEquals(p.getProjectId(), gone.get().getProjectId());
		waitFor(() -> !p.getUploading());
		assertEquals("The project \"Pier\" has been deleted.  If you would like to continue publishing, please duplicate this project, delete the original, and try again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void cancelSentWhileTheServiceWasBusyCancelsOnceItsTurnComes() throws Exception {
		clip(1, "null");
		queued(p);
		MainActivity main = launch();
		// Registration must finish before the service is started.
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		Intent publish = new Intent(app, UploadService.class).putExtra("com.avos.mixbit.ProjectUUID", p.getProjectId());
		// the row's cancel, tapped before the upload began, is queued behind the publish's intent
		Robolectric.buildService(UploadService.class, publish).create().startCommand(0, 1)
				.withIntent(new Intent(publish).putExtra("com.avos.mixbit.projectCancel", true)).startCommand(0, 2);
		// Both commands, startIds 1 and 2, are delivered before the service runs. The project must
		// end up neither uploading nor published, and absent from the backend.
		waitFor(() -> !p.getUploading() && p.getTimePublished() == null);
		assertNull(video(main, p.getProjectId()));
	}

	@Test
	public void wifiOnlySettingHoldsUploadsBack() throws Exception {
		// Sets wifi_upload in the main preferences file before anything is queued.
		app.getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).edit().putBoolean("wifi_upload", true).commit();
		clip(1, "null");
		MainActivity main = uploading();
		// The row must show the waiting text while nothing reaches the backend.
		idleUntil(() -> text(row(main), R.id.project_item_upload_progress_clips).equals("waiting for network connection"));
		assertEquals("waiting for network connection", text(row(main), R.id.project_item_upload_progress_clips));
		assertNull(video(main, p.getProjectId()));
	}

	@Test
	public void fiveBackendFailuresPauseUploadsWithAnAlert() throws Exception {
		Clip c = clip(1, "null");
		Files.write(new File(pm.getAbsoluteFilename(c)).toPath(), new byte[1000]); // the backend cannot read it
		uploading();
		// Waits until any alert dialog appears, then checks that it is the halt message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("MixBit has temporarily halted uploads due to an error.  We are sorry for the inconvenience.  Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void savedProjectClipsGoToTheGallery() throws Exception {
		Clip[] clips = { clip(1, "null"), clip(2, "null") };
		ListView list = (ListView) launch().findViewById(android.R.id.list);
		list.setItemChecked(0, true);
		// The action mode and the wrapped MultiChoiceModeListener are read from AbsListView's
		// private fields, so the save item can be clicked on them directly.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(
				ReflectionHelpers.getField(list, "mMultiChoiceModeCallback"), "mWrapped");
		actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.project_item_save));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each clip must be copied into DCIM/Camera under its own file name; the check compares
		// file lengths.
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		for (Clip c : clips) {
			assertEquals(new File(pm.getAbsoluteFilename(c)).length(), new File(dcim, c.getFilename()).length());
		}
	}

	/** Adds a clip of the seconds given, made with ffmpeg through the video filter, as the camera would. */
	Clip clip(double seconds, String filter) throws Exception {
		// createDanglingClip gives the clip its path. ffmpeg writes a 160x90, 25 fps test pattern
		// of the given length there, before updateNewRecordedClip and addDanglingClip are called,
		// as after a recording.
		Clip c = pm.createDanglingClip(p);
		ClipJobsTest.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=" + seconds,
				"-vf", filter, "-pix_fmt", "yuv420p", pm.getAbsoluteFilename(p, c));
		pm.updateNewRecordedClip(p, c);
		pm.addDanglingClip(p, c);
		Thread.sleep(2); // clip file names carry the capture millisecond
		return c;
	}

	/** From the app's start through the project's review screen to its publish screen. */
	static ActivityPublish publishScreen() {
		ActivityEditVideo ed = ClipJobsTest.review();
		ed.findViewById(R.id.to_publish_btn).performClick();
		return ClipJobsTest.next(ed, ActivityPublish.class);
	}

	/** Presses publish and returns the message of the dialog that it opens. */
	static String alert(ActivityPublish pub) {
		pub.findViewById(R.id.publish_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The project as the publish screen leaves it. */
	void queued(Project q) {
		// Thumbnail 0, a publish time of now and the uploading flag, saved so the next launch
		// finds a project to upload.
		q.setThumbnailIndex(0);
		q.setTimePublished(new Date());
		q.setUploading(true);
		pm.updateLocalProject(q);
	}

	/** The project queued, then the app's start, which hands it to the upload service. */
	MainActivity uploading() throws Exception {
		queued(p);
		MainActivity main = launch();
		upload();
		return main;
	}

	/** Once the device is registered, runs the upload service on the intent last started for it (the publish's if any). */
	static void upload() throws InterruptedException {
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		// Drains every started service intent. The first one is kept unless a later one carries
		// ProjectUUID, which replaces it; with A (no uuid), B (uuid), C (no uuid), started goes A,
		// B, B.
		Intent started = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			started = started == null || i.hasExtra("com.avos.mixbit.ProjectUUID") ? i : started;
		}
		// Creates the service and delivers the chosen intent with flags 0 and startId 1.
		Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
	}

	/** idleUntil for up to 30 s: the upload service waits a second or more between its steps. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most six idleUntil rounds, stopping early once done holds; the final assert fails the
		// test if it never held.
		for (int i = 0; i < 6 && !done.getAsBoolean(); i++) {
			idleUntil(done);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first row of the local projects list, as laid out now. */
	static View row(MainActivity main) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list.getChildAt(0);
	}

	static String text(View v, int id) {
		// With View.NO_ID, v itself is the TextView that is read.
		return ((TextView) (id == View.NO_ID ? v : v.findViewById(id))).getText().toString();
	}

	/** video/{id} through the app's API; null when the backend has none. */
	static VideoProject video(AvosBaseActivity a, String id) throws InterruptedException {
		// Returns null when the API call fails, because only onSuccess sets the value.
		Reply<VideoProject> r = new Reply<VideoProject>() {};
		a.getMixbitApi().getVideoProjectAsync(id, r);
		return r.get();
	}

	/** Keeps an API reply; subclassed with the type so the handler knows what to parse. */
	abstract static class Reply<T> extends AsyncApiResponseHandler<T> {
		/**
		 * Stays null after a failure.
		 */
		T value;
		/**
		 * Set by both callbacks, so get() also returns after a failed call.
		 */
		boolean done;

		public void onSuccess(T t) {
			value = t;
			done = true;
		}

		public void onFail(ApiResponse resp, String error) {
			done = true;
		}

		/**
		 * Idles until either callback has run, then returns the value, or null after onFail.
		 */
		T get() throws InterruptedException {
			idleUntil(() -> done);
			return value;
		}
	}
}
