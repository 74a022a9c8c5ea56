/*
 * Drives the app from launch through its background system jobs against one BackendServer for the
 * whole class: GCM registration and pushes that lead to the player or a not-found dialog, a shake
 * that offers the log by mail or snoozes, a log upload the backend asks for at registration, and
 * the upgrade from offer to download to install. Each test clears the shared Statics, launches,
 * then steps Robolectric's main looper with idleUntil or idle. Outcomes are read from shadows of
 * dialogs, notifications, started activities and the download manager. The two shadow classes are
 * installed only for the upgrade test.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.apksig.ApkSigner;
import com.avos.mixbit.api.domain.VideoProject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.BackendServer;

/** Push notifications, the shake report, the log upload and the upgrade, each from the app's start. */
public class SystemJobsTest extends AppTest {

	/**
	 * Shared by every test in the class, so its videos, registration ids, log-request set and
	 * builds folder persist between tests; each test adds its own data instead of expecting an
	 * empty server.
	 */
	private static final BackendServer SERVER = BackendServer.start();
	/**
	 * Device key the backend files registrations and log requests under; the tests expect the app
	 * to report this key for the Robolectric device.
	 */
	private static final String DEVICE = "a1b2c3d4e5f60789";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Statics survive between tests in one JVM; clearing both makes each launch run its
		// initialization afresh, and the push test waits for INITIALIZATION_COMPLETE to become
		// non-null again.
		Statics.DEVICE_STATUS = null;
		Statics.INITIALIZATION_COMPLETE = null;
	}

	/** Runs the app until it starts an activity whose class name or data holds what; returns its intent. */
	private Intent started(String what) throws InterruptedException {
		// One-element array so the lambda can keep the intent it polled, since a plain local would
		// have to be effectively final.
		Intent[] next = { null };
		// getNextStartedActivity removes each intent it returns, so activities started before the
		// match are consumed and skipped; matching on component plus data lets one string pick out
		// either an activity class or a URI such as mailto:.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& (next[0].getComponent() + " " + next[0].getData()).contains(what));
		return next[0];
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** GCM delivers a message; its notification, tapped while the main screen is on top, reaches it there; its dialog is returned. */
	private AlertDialog tapPush(String action, String projectId) {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Clearing earlier notifications lets get(0) below pick this push's notification.
		nm.cancelAll();
		// Sent as GCM delivers it, as an ordered broadcast; the extras are the fields the receiver
		// turns into the notification.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("alertAction", action).putExtra("alertBody", "Have a look").putExtra("projectId", projectId), null);
		// Runs the receiver and whatever it posts before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		assertTrue(tap.isImmutable());
		// Replays the tap on the main screen's controller: pause, onNewIntent, resume, the order
		// Android uses when a new intent reaches an activity already on top.
		mainScreen.pause().newIntent(shadowOf(tap).getSavedIntent()).resume();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The push's action becomes the dialog title, which ties the dialog to this push.
		assertEquals(action, shadowOf(d).getTitle());
		return d;
	}

	@Test
	public void pushShowsNotificationThenMainScreenOpensTheVideo() throws Exception {
		// The arguments after the title are a flag and a view count; the returned id is what the
		// push carries as projectId.
		String id = SERVER.addVideo("push@example.com", "Pushed video", false, 0);
		MainActivity main = launch();
		// Registration happens during initialization, so the id is checked only once it completes.
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		assertNotNull(main.getGoogleCloudMessagingRegistrationId());
		// The id the app holds equals the one the backend stored for DEVICE, showing the
		// registration was uploaded.
		assertEquals(main.getGoogleCloudMessagingRegistrationId(), SERVER.regId(DEVICE));

		AlertDialog pushed = tapPush("New video", id);
		pushed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button fetches the project by id and starts the player with it as the
		// serializable "project" extra.
		assertEquals("Pushed video", ((VideoProject) started("ActivityPlayPublishedVideo").getSerializableExtra("project")).getTitle());
		// Cycling the main screen replays onResume; a push still pending would show a new dialog,
		// so the latest dialog must still be the first one.
		mainScreen.pause().stop().restart().resume(); // back from the player: the push was handled
		assertSame(pushed, ShadowAlertDialog.getLatestAlertDialog());

		// An id the backend does not know makes the lookup fail, ending in a not-found message
		// instead of the player.
		tapPush("Gone", "nope").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The lookup is asynchronous, so poll until the latest dialog carries the message.
		idleUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("The video could not be found"));
		assertEquals("The video could not be found", message(ShadowAlertDialog.getLatestAlertDialog()));

		// a send error is plain text, not a message's JSON
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Carries only a message_type, no alertAction or projectId; the receiver must not parse it
		// as a message.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 because the notification from the "Gone" push is still listed first.
		assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(1)).getContentText().toString().startsWith("Send error: "));
	}

	@Test
	public void shakeOffersTheLogByMailOrSnoozes() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Added before launch so the app finds an accelerometer when it registers its listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		Runnable shake = () -> {
			// Three strong readings in a row; the x value of 30 far exceeds the 9.8 of gravity on
			// z.
			for (int i = 0; i < 3; i++) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] { 30, 0, 9.8f }).build());
			}
		};
		shake.run();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_send_log), message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending the log starts a mailto: intent with the log attached as EXTRA_STREAM, and the
		// attached file must exist on disk.
		Intent mail = started("mailto:");
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

		shake.run();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// Neutral snoozes: a shake right after must raise no new dialog, so the latest dialog is
		// still this one.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shake.run();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registrationAskingForTheLogUploadsIt() throws Exception {
		// Puts the device in the backend's set of devices whose log it wants, before the
		// registration at launch.
		SERVER.downloadLog.add(DEVICE);
		launch();
		// The backend drops the device from the set when the upload arrives, so waiting for its
		// removal waits for the upload.
		idleUntil(() -> !SERVER.downloadLog.contains(DEVICE));
		assertFalse(SERVER.downloadLog.contains(DEVICE));
	}

	/** The APK verifier maps the file through Android's own DirectByteBuffer, which the JVM lacks: read it instead. */
	@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
	public static class ShadowMappedFile {
		/**
		 * The shadowed instance; its private mFd and mFilePosition locate the mapped region in the
		 * file.
		 */
		@RealObject
		private Object file;

		@Implementation
		protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
			// Reads size bytes starting at mFilePosition + offset with a positional channel read,
			// e.g. offset 4096 from position 0 reads from byte 4096; flip sets the limit to the
			// bytes read so the digester consumes exactly them.
			ByteBuffer bytes = ByteBuffer.allocate(size);
			new FileInputStream((FileDescriptor) ReflectionHelpers.getField(file, "mFd")).getChannel()
					.read(bytes, (Long) ReflectionHelpers.getField(file, "mFilePosition") + offset);
			bytes.flip();
			// consume is called reflectively because DataDigester is a hidden platform type the
			// test cannot name.
			ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
		}
	}

	/** DownloadManager keeping the cursors that its queries hand out. */
	@Implements(DownloadManager.class)
	public static class ShadowQueries extends ShadowDownloadManager {
		/**
		 * Static, so every cursor stays reachable after the activity made its queries; entries
		 * persist for the JVM's life, so the upgrade test checks only closedness and differences
		 * in count.
		 */
		static final List<Cursor> opened = new ArrayList<Cursor>();

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Delegates to Robolectric's query and records the cursor before the app gets it, so
			// the test can check later that the app closed each one.
			Cursor c = super.query(query);
			opened.add(c);
			return c;
		}
	}

	@Test
	@Config(shadows = { ShadowMappedFile.class, ShadowQueries.class })
	public void newerBuildIsOfferedDownloadedAndInstalledWhenSignedAlike() throws Exception {
		// the build of a newer version: its manifest and its APK, signed with the stand-in key
		Path builds = Files.createDirectories(SERVER.root.resolve("builds"));
		// Copies the app's manifest with versionCode 2 and versionName 1.1 into the folder the
		// backend serves builds from, so a launch sees a version newer than its own 1.
		Files.writeString(builds.resolve("AndroidManifestVersion.xml"), Files.readString(Paths.get("src/main/AndroidManifest.xml"))
				.replace("android:versionCode=\"1\"", "android:versionCode=\"2\"").replace("android:versionName=\"1.0\"", "android:versionName=\"1.1\""));
		// The signing key and certificate come from the JVM's trust store, a PKCS12 file whose
		// path and password are system properties; the store holds both under one alias.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		X509Certificate cert = (X509Certificate) keys.getCertificate("standin");
		// Signs the resource package the build produced and writes it as app-latest.apk, so its
		// signature can later be matched against the installed app's.
		new ApkSigner.Builder(Arrays.asList(new ApkSigner.SignerConfig.Builder("standin",
				(PrivateKey) keys.getKey("standin", password), Arrays.asList(cert)).build()))
				.setInputApk(new File("target/mixbit-resources.ap_")).setOutputApk(builds.resolve("app-latest.apk").toFile())
				.build().sign();

		// Zeroing the last-check time makes an upgrade check due at this launch.
		ReflectionHelpers.setStaticField(MainActivity.class, "mLastTimeToCheckUpgrade", 0L);
		launch();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Removing the manifest once the offer is shown keeps launches in later tests from being
		// offered the upgrade.
		Files.delete(builds.resolve("AndroidManifestVersion.xml"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgrade_mixbit_message), message(offer));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Building ActivityUpgrade from the intent the offer started runs it with the same extras.
		ActivityController<ActivityUpgrade> screen = Robolectric.buildActivity(ActivityUpgrade.class, started("ActivityUpgrade")).setup();
		ActivityUpgrade upgrade = screen.get();

		// Back asks whether to quit the upgrade; the negative button declines, so the screen keeps
		// its download.
		upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.quit_upgrade), message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// the download completes as DownloadManager would complete it
		long id = ReflectionHelpers.getField(upgrade, "mDownloadId");
		ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
		File apk = new File(download.getDestination().getPath());
		// Fetches the APK from the request's own URI into its destination, then marks the request
		// finished at full size, the state DownloadManager would report.
		try (InputStream in = new URL(download.getUri().toString()).openStream()) {
			Files.copy(in, apk.toPath());
		}
		download.setTotalSize(apk.length());
		download.setBytesSoFar(apk.length());
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		// the user leaves the screen and comes back while the progress is polled
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screen.restart().resume();
		for (Cursor c : ShadowQueries.opened) {
			assertTrue(c.isClosed());
		}

		// the installed app signed with another key: no installer
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A one-byte signature differs from the certificate that signed the APK, so completion
		// must not start an installer and the screen stays open.
		installed.signatures = new Signature[] { new Signature("0a") };
		app.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(upgrade.isFinishing());

		// With the installed signature equal to the signing certificate, completion starts the
		// package installer on the downloaded file and finishes the screen.
		installed.signatures = new Signature[] { new Signature(cert.getEncoded()) };
		app.sendBroadcast(done);
		assertEquals("application/vnd.android.package-archive", started(apk.getName()).getType());
		assertTrue(upgrade.isFinishing());

		// a download removed before it completes is polled until the user leaves the screen
		ActivityController<ActivityUpgrade> gone = Robolectric.buildActivity(ActivityUpgrade.class).setup();
		app.getSystemService(DownloadManager.class).remove((Long) ReflectionHelpers.getField(gone.get(), "mDownloadId"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Going back to projects, confirming the quit and tearing the screen down must stop its
		// polling: no new query in the next two seconds.
		gone.get().findViewById(R.id.back_to_projects).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		gone.pause().stop().destroy();
		int polls = ShadowQueries.opened.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(polls, ShadowQueries.opened.size());
	}
}
