/*
 * Runs the camera, editor, import, gallery-save and trim flows end to end on tiny videos that
 * ffmpeg writes into the cache directory. The Probe shadow and the media player's info provider
 * both get width, height and length from ffprobe, so the app sees real metadata for every file it
 * opens. Helpers build a project from recorded clips, open the editor through the main list's
 * review button, and feed in touch, drag, picker and dialog input, draining the main looper after
 * each step. Assertions check the database as read afresh by stored, the files on disk, and what
 * ffprobe reports about the results.
 */
package com.avos.mixbit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.avplayer.TextureViewTriplePlayer;
import com.avos.mixbit.avplayer.VideoPlayerManager;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.database.dao.DaoMaster;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.recorder.RecordingManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Making clips (J12-J16) on small media made with ffmpeg; VideoEngine runs ffmpeg itself. */
@Config(shadows = ClipJobsTest.Probe.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo import writes a real JPEG for ffmpeg
public class ClipJobsTest extends AppTest {
	/**
	 * Static so that media and the Probe shadow can reach it; it is set before each test to the
	 * app's cache directory.
	 */
	static File dir;

	@Before
	public void media() {
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		// For each source the player opens, the duration in ms comes from probing the path in the
		// source's private dataSource field, with no prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
				(int) probe(ReflectionHelpers.getField(ds, "dataSource"))[2], 0));
	}

	@Test
	public void recordOnCamera() throws Exception {
		// Camera info and profiles must exist before the camera screen opens.
		cameras();
		MainActivity main = launch();
		main.findViewById(R.id.flyin_action_bar_right).performClick();
		ActivityCamera cam = next(main, ActivityCamera.class);
		Project p = cam.getCurrentProject();
		View rec = cam.findViewById(R.id.record_btn);
		touch(rec, MotionEvent.ACTION_DOWN, 10);
		touch(rec, MotionEvent.ACTION_UP, 10);
		// A quick tap only shows the hold hint and writes nothing into the project's folder.
		assertEquals("Press and hold to record", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(ProjectManager.getInstance().getDirectory(p)).list().length);
		cam.findViewById(R.id.info_btn).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.info_container).getVisibility());
		cam.findViewById(R.id.info_container).performClick();
		assertEquals(View.GONE, cam.findViewById(R.id.info_container).getVisibility());
		cam.findViewById(R.id.switch_camera_btn).performClick();
		// Switching opens camera 1, the front-facing one that cameras registered.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = ReflectionHelpers.getField(RecordingManager.getInstance(cam), "mCamera");
		// torch is added to the current camera's supported modes so the flash button has it to
		// choose.
		shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
		cam.findViewById(R.id.flash_light_btn).performClick();
		assertEquals("torch", camera.getParameters().getFlashMode());
		cam.findViewById(R.id.back_to_projects_btn).performClick();
		// Leaving the camera without a clip removes the empty project.
		assertNull(ProjectManager.getInstance().getLocalProject(p.getId()));
		assertEquals(MainActivity.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.flyin_action_bar_right).performClick();
		cam = next(main, ActivityCamera.class);
		Project p2 = cam.getCurrentProject();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.1);
		// The last known GPS fix, at latitude 48.1, is what the recorded clip must store.
		shadowOf((LocationManager) cam.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(here.getProvider(), here);
		rec = cam.findViewById(R.id.record_btn);
		touch(rec, MotionEvent.ACTION_DOWN, 10);
		// 500 ms of looper time held down lets the recorder start before its settings are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MediaRecorder recorder = ReflectionHelpers.getField(RecordingManager.getInstance(cam), "mMediaRecorder");
		assertEquals(480, shadowOf(recorder).getVideoHeight()); // the quick size, the default
		File file = new File(shadowOf(recorder).getOutputPath());
		Files.copy(media(3).toPath(), file.toPath()); // what the camera recorded
		touch(rec, MotionEvent.ACTION_UP, 10);
		// After the release the clip is added. Its stored row gives the recorder's path, 3000 ms
		// from the metadata, the CAMERA origin and the latitude.
		until(() -> p2.getClips().size() == 1);
		Clip c = stored(p2).get(0);
		assertEquals(file.getPath(), ProjectManager.getInstance().getAbsoluteFilename(c));
		assertEquals("3000 CAMERA 48.1", c.getDuration() + " " + c.getOrigin() + " " + c.getLatitude());
		assertTrue(new File(ProjectManager.getInstance().getSnapshotAbsoluteFilename(c)).exists());
	}

	@Test
	public void reviewAndEdit() throws Exception {
		// Clips of 1, 2 and 3 s make the 6 s the duration label shows.
		Project p = project(1, 2, 3);
		ActivityEditVideo ed = review();
		FilmStrip fs = (FilmStrip) ed.findViewById(R.id.playback_filmstrip);
		TextureView tv = (TextureView) ((ViewGroup) ed.getPlayerFrame()).getChildAt(0);
		SurfaceTexture st = new SurfaceTexture(0);
		// No real window makes a surface, so one is set by hand and the listener is told, letting
		// playback start.
		tv.setSurfaceTexture(st);
		tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 320, 180);
		String order = centered(fs);
		for (int i = 0; i < 2; i++) {
			// Reads are taken at 0, 1.2 s and 3.4 s; the clips change at 1 s and 3 s, giving "1",
			// "2", "3".
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200 + 1000 * i));
			order += centered(fs);
		}
		assertEquals("123", order);
		assertEquals("00:06", ((TextView) ed.findViewById(R.id.project_duration)).getText().toString());
		ed.findViewById(R.id.pause_btn).performClick();
		fs.getThumbnail(0).performClick();
		assertEquals("1", centered(fs));
		// A leftward drag from x 250 to 50 on the player moves to the next clip.
		touch(ed.getPlayerFrame(), MotionEvent.ACTION_DOWN, 250, MotionEvent.ACTION_MOVE, 150, MotionEvent.ACTION_UP, 50);
		assertEquals("2", centered(fs));
		// A long click starts a drag from thumbnail 0, and the drop on thumbnail 2 moves the 1 s
		// clip to the end: 2000, 3000, 1000, with the moved clip centered as 3.
		fs.getThumbnail(0).performLongClick();
		for (int a : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP })
			fs.getThumbnail(2).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(a)
					.setClipDescription(new ClipDescription("", new String[] { "text/plain" })).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[2000, 3000, 1000] 3", durations(stored(p)) + " " + centered(fs));
		// Duplicate adds a copy of the centered 1 s clip and centers it as 4.
		confirm(ed, R.id.playback_duplicate_btn);
		assertEquals("[2000, 3000, 1000, 1000] 4", durations(stored(p)) + " " + centered(fs));
		// Each round deletes the centered clip, the last one: its file goes and the stored count
		// drops to n. After a tap on the first thumbnail, only one thumbnail is enlarged. A tap on
		// n - 1 then centers the new last clip for the next round.
		for (int n = 3; n > 0; n--) {
			File f = new File(ProjectManager.getInstance().getAbsoluteFilename(p.getClips().get(n)));
			confirm(ed, R.id.playback_delete_btn);
			assertFalse(f.exists());
			assertEquals(n, stored(p).size());
			fs.getThumbnail(0).performClick();
			assertEquals(1, enlarged(fs));
			fs.getThumbnail(n - 1).performClick();
		}
		// Deleting the only clip left removes the project and finishes the editor; main, resumed
		// with the editor's intent, shows the last-clip message.
		confirm(ed, R.id.playback_delete_btn);
		assertNull(ProjectManager.getInstance().getLocalProject(p.getId()));
		assertTrue(ed.isFinishing());
		backToMain(mainScreen, shadowOf(ed).getNextStartedActivity());
		assertEquals(ed.getString(R.string.deleted_last_clip_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The editor's player fetched again for the same screen replaces the one before, released. */
	@Test
	public void editorPlayerFetchedAgain() throws Exception {
		project(1);
		ActivityEditVideo ed = review();
		ViewGroup frame = (ViewGroup) ed.getPlayerFrame();
		assertEquals(1, frame.getChildCount());
		// getInstance puts a player view in the frame; still one child after a second call means
		// the first was taken out.
		VideoPlayerManager.getInstance(ed);
		assertEquals(1, frame.getChildCount());
	}

	/** The three-player form on the editor: a second play keeps one autoplay timer; a step or navigate stops it. */
	@Test
	public void tripleAutoplayTimer() throws Exception {
		Project p = project(1, 2, 3);
		ActivityEditVideo ed = review();
		ed.findViewById(R.id.pause_btn).performClick();
		FrameLayout frame = new FrameLayout(ed);
		// The player gets its own frame at 320x180, and after init and start it has three texture
		// views there, which the loop gives surfaces.
		TextureViewTriplePlayer tp = new TextureViewTriplePlayer(ed, p.getClips(), frame, 320, 180);
		tp.init();
		tp.start();
		for (int i = 0; i < 3; i++) {
			TextureView tv = (TextureView) frame.getChildAt(i);
			SurfaceTexture st = new SurfaceTexture(0);
			tv.setSurfaceTexture(st);
			tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 320, 180);
		}
		shadowOf(Looper.getMainLooper()).idle();
		tp.play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// 1.1 s passes the 1 s first clip, so index 1 plays.
		assertEquals(1, tp.getPlayIndex());
		tp.next();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(2, tp.getPlayIndex());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // navigate's prepare runs in place
		// play and then navigate(0): 3.1 s later index 0 still plays although clip 0 lasts 1 s, so
		// navigate cancelled the timer that play set.
		tp.play();
		tp.navigate(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(0, tp.getPlayIndex());
		tp.release();
	}

	@Test
	public void importVideoAndPhoto() throws Exception {
		Project p = project(1);
		ActivityEditVideo ed = review();
		pick(ed, R.id.import_clip, media(2));
		// The 2 s video comes back from the picker and becomes the second clip.
		until(() -> p.getClips().size() == 2);
		File jpeg = new File(dir, "photo.jpg");
		// ffmpeg writes one 320x240 test frame as the JPEG, a size unlike the 640x360 clip the
		// photo becomes.
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", jpeg.getPath());
		pick(ed, R.id.import_photo, jpeg);
		until(() -> p.getClips().size() == 3);
		assertEquals("[1000, 2000, 6000]", durations(stored(p)));
		Clip photo = p.getClips().get(2);
		// The photo becomes a 640x360, 6000 ms video, as ffprobe reads from the written file.
		assertArrayEquals(new long[] { 640, 360, 6000 }, probe(ProjectManager.getInstance().getAbsoluteFilename(photo)));
		assertEquals("PHOTO", photo.getOrigin());
	}

	@Test
	public void saveToGallery() throws Exception {
		Project p = project(1);
		ActivityEditVideo ed = review();
		File dcim = dcim(), clip = new File(ProjectManager.getInstance().getAbsoluteFilename(p.getClips().get(0)));
		// Saving twice gives the second copy a -1 suffix instead of overwriting the first, and
		// each has the clip's exact byte length.
		for (String name : new String[] { clip.getName(), clip.getName().replace(".mp4", "-1.mp4") }) {
			confirm(ed, R.id.playback_save_btn);
			until(() -> new File(dcim, name).exists());
			assertEquals(clip.length(), new File(dcim, name).length());
		}
	}

	@Test
	public void trim() throws Exception {
		Project p = project(3, 3);
		// the camera folder is on another filesystem (a tmpfs) than the app's files
		dcim().getParentFile().mkdirs();
		// The symlink to a temporary folder under /dev/shm places the camera folder on that other
		// filesystem.
		Files.createSymbolicLink(dcim().toPath(), Files.createTempDirectory(Paths.get("/dev/shm"), "camera"));
		ActivityEditVideo ed = review();
		ed.findViewById(R.id.pause_btn).performClick();
		for (int i = 0; i < 2; i++) {
			((FilmStrip) ed.findViewById(R.id.playback_filmstrip)).getThumbnail(i).performClick();
			// Each round centers clip i and opens the trim screen with the intent the editor
			// started.
			ed.findViewById(R.id.playback_trim_btn).performClick();
			Intent open = shadowOf(ed).getNextStartedActivity();
			ActivityTrimVideo trim = Robolectric.buildActivity(ActivityTrimVideo.class, open).setup().get();
			ClipEditGraph g = trim.getClipEditGraph();
			// The graph is drawn once on a bitmap canvas before its bound positions are read.
			g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
			int left = g.getLeftBoundPosition();
			// Dragging the right bound to 40 px past the left leaves too short a span, so saving
			// shows the too-short alert.
			touch(g, MotionEvent.ACTION_DOWN, g.getRightBoundPosition(), MotionEvent.ACTION_MOVE, left + 40, MotionEvent.ACTION_UP, 0);
			trim.findViewById(R.id.trim_video_save_btn).performClick();
			assertEquals(trim.getString(R.string.trim_video_too_short),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Dragging that bound from left + 40 out to half the width selects about half of the 3
			// s clip, checked below as 1500 to 1699 ms.
			touch(g, MotionEvent.ACTION_DOWN, left + 40, MotionEvent.ACTION_MOVE, left + g.getWidth() / 2, MotionEvent.ACTION_UP, 0);
			trim.findViewById(R.id.trim_video_save_btn).performClick();
			// Clip 0 takes the positive button and clip 1 the neutral one; only clip 1's full 3 s
			// file is left in the camera folder, as checked after the loop.
			ShadowAlertDialog.getLatestAlertDialog().getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
			until(trim::isFinishing);
			// The trim screen's result is handed to the editor the way Android would deliver it on
			// return.
			shadowOf(ed).receiveResult(open, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
			Clip c = p.getClips().get(i);
			long ms = probe(ProjectManager.getInstance().getAbsoluteFilename(c))[2];
			// The length of the trimmed file and the stored duration must be the same number.
			assertTrue(ms + " ms", ms >= 1500 && ms < 1700 && ms == c.getDuration());
		}
		String[] kept = dcim().list();
		assertEquals(1, kept.length);
		assertEquals(p.getClips().get(1).getFilename(), kept[0]);
		assertEquals(3000, probe(new File(dcim(), kept[0]).getPath())[2]);
	}

	static File dcim() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	/** A back and a front camera, each with the 480p, 720p and highest (1080p) recording profiles. */
	static void cameras() {
		// Bit rate is width × height × 3, e.g. 720 × 480 × 3 = 1036800. Cameras 0 and 1 get facing
		// 0 and 1, back and front.
		int[][] profiles = { { CamcorderProfile.QUALITY_480P, 720, 480 }, { CamcorderProfile.QUALITY_720P, 1280, 720 },
				{ CamcorderProfile.QUALITY_HIGH, 1920, 1080 } };
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
			for (int[] p : profiles)
				ShadowCamcorderProfile.addProfile(i, p[0], ShadowCamcorderProfile.createProfile(0, p[0], MediaRecorder.OutputFormat.MPEG_4,
						MediaRecorder.VideoEncoder.H264, p[1] * p[2] * 3, 30, p[1], p[2], MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		}
	}

	/** Starts, as Android would, the screen of that class that the activity asked for. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i;
		while (!(i = shadowOf(from).getNextStartedActivity()).getComponent().getClassName().equals(c.getName()));
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** A project with clips of the seconds given, as recorded. */
	static Project project(int... seconds) throws Exception {
		ProjectManager pm = ProjectManager.getInstance(RuntimeEnvironment.getApplication());
		Project p = pm.addNewLocalVideo();
		for (int s : seconds) {
			// Each clip goes the recording way: a dangling clip is made, the file is copied to its
			// path, then it is updated and attached; the short sleep spaces successive clips in
			// time.
			Clip c = pm.createDanglingClip(p);
			Files.copy(media(s).toPath(), new File(pm.getAbsoluteFilename(p, c)).toPath());
			pm.updateNewRecordedClip(p, c);
			pm.addDanglingClip(p, c);
			Thread.sleep(2);
		}
		return p;
	}

	/** Opens the editor with the review button of the project's row in the list. */
	static ActivityEditVideo review() {
		MainActivity main = launch();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// populateItems lays out the rows, so row 0 and its review button exist as views.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.to_review_btn).performClick();
		return next(main, ActivityEditVideo.class);
	}

	/** Picks an item of the import menu and hands the file back as the picker would. */
	static void pick(ActivityEditVideo ed, int item, File f) {
		ed.findViewById(R.id.playback_import_btn).performClick();
		// The popup item is invoked by id, as a tap on it would be.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		Intent get = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		// RESULT_OK with a file URI is what the picker would hand back.
		shadowOf(ed).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Presses a button and says yes to its dialog. */
	static void confirm(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touch events at x, given as action, x pairs 10 ms apart. */
	static void touch(View v, int... events) {
		for (int i = 0; i < events.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 5, events[i], events[i + 1], 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		idleUntil(done);
		// idleUntil gives up quietly, so the condition is asserted once more to fail on timeout.
		assertTrue(done.getAsBoolean());
	}

	static String centered(FilmStrip fs) {
		// The strip's private index text holds the centered clip's number, counting from 1.
		return ((TextView) ReflectionHelpers.getField(fs, "mIndexTextView")).getText().toString();
	}

	/** How many thumbnails are shown as large as the centered one. */
	static int enlarged(FilmStrip fs) {
		int n = 0;
		// The loop stops at the first thumbnail that is not a ViewGroup, null included.
		for (int i = 0; fs.getThumbnail(i) instanceof ViewGroup; i++)
			if (((ViewGroup) fs.getThumbnail(i)).getChildAt(0).getLayoutParams().width == (int) ReflectionHelpers.getField(fs, "mCenterImageWidth"))
				n++;
		return n;
	}

	/** The project's clips as stored, in POSITION order. */
	static List<Clip> stored(Project p) {
		// A new DaoMaster session on the app's database file loads the project again, so what is
		// checked is what was written, not the Project in memory.
		return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "mixbit-db", null)
				.getWritableDatabase()).newSession().getProjectDao().load(p.getId()).getClips();
	}

	static String durations(List<Clip> clips) {
		List<Long> d = new ArrayList<>();
		for (Clip c : clips)
			d.add(c.getDuration());
		return d.toString();
	}

	static String run(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// stderr is merged into the output, and the output is the failure message, so a
			// failing ffmpeg shows its own error text.
			String out = new String(p.getInputStream().readAllBytes()).trim();
			assertEquals(out, 0, p.waitFor());
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A 160x90 video of the seconds given. */
	static File media(int seconds) {
		File f = new File(dir, seconds + ".mp4");
		// lavfi's testsrc at 10 fps makes a 160x90 video of exactly the asked length with no input
		// file; -y overwrites the file a previous call left.
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x90:rate=10",
				"-pix_fmt", "yuv420p", f.getPath());
		return f;
	}

	/** Width, height and milliseconds of a video, from ffprobe. */
	static long[] probe(String path) {
		String[] v = run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
				"stream=width,height:format=duration", "-of", "csv=p=0", path).split("[,\\s]+");
		// Seconds become rounded milliseconds, e.g. 3.000000 → 3000.
		return new long[] { Long.parseLong(v[0]), Long.parseLong(v[1]), Math.round(Double.parseDouble(v[2]) * 1000) };
	}

	/**
	 * What a video holds, from ffprobe, for the shadows of the retriever and the player when the
	 * app opens it; frames are blank bitmaps of the asked size.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class Probe extends ShadowMediaMetadataRetriever {
		@Implementation
		protected void setDataSource(String path) {
			// An empty file, such as a recorder output not written yet, gets no metadata or frame.
			if (new File(path).length() > 0) {
				long[] v = probe(path);
				int[] keys = { MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
						MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_DURATION };
				for (int k = 0; k < 3; k++)
					addMetadata(path, keys[k], "" + v[k]);
				// One frame is registered halfway through: ms × 500 is half the length in
				// microseconds, e.g. 3000 ms → 1500000 µs.
				addFrame(path, v[2] * 500, Bitmap.createBitmap((int) v[0], (int) v[1], Bitmap.Config.ARGB_8888));
			}
			super.setDataSource(path);
		}

		@Implementation
		protected Bitmap getScaledFrameAtTime(long t, int o, int w, int h, MediaMetadataRetriever.BitmapParams p) {
			// Scaled frames are blank bitmaps of the asked size, whatever time is asked.
			return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
	}
}
