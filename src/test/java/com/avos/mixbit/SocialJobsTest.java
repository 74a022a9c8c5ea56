/*
 * Drives sign-in with the four networks, the publish screen's share toggles and the share screen,
 * against the BackendServer in SERVER. Screens are chained by hand: next() waits for a matching
 * started intent and show() builds that activity, pausing the one before, so top holds the screen
 * in front. Where a network signs in through a browser, browse() fetches the page the app opened
 * without following redirects, and hands the Location back to MainActivity as a VIEW intent.
 * fresh() runs before and after every test, clearing static state and detaching every network user
 * on the backend.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** Social sign-in (J25, J27, J28), the publish screen's share toggles (J17) and the share screen (J22), against the stand-ins. */
@Config(shadows = ClipJobsTest.Probe.class)
public class SocialJobsTest extends AppTest {

	/**
	 * One backend shared by every test in the class.
	 */
	static final BackendServer SERVER = BackendServer.start();
	// by network: Twitter, Facebook, Google+, Tumblr
	static final String[] NAMES = { "Twitter", "Facebook", "Google+", "Tumblr" };
	/**
	 * SWITCHES, ICONS, LOGINS and TOGGLES follow NAMES by index n: 0 Twitter, 1 Facebook, 2
	 * Google+, 3 Tumblr.
	 */
	static final int[] SWITCHES = { R.id.using_twitter_switch, R.id.using_facebook_switch, R.id.using_google_plus_switch, R.id.using_tumblr_switch };
	static final int[] ICONS = { R.id.twitter_identity_icon, R.id.facebook_identity_icon, R.id.googleplus_identity_icon, R.id.tumblr_identity_icon };
	static final int[] LOGINS = { R.id.login_twitter_login_btn, R.id.login_facebook_login_btn, R.id.login_google_plus_login_btn, R.id.login_tumblr_login_btn };
	/**
	 * The 0 at Google+'s index is no view id; the tests tap TOGGLES only at 0, 1 and 3.
	 */
	static final int[] TOGGLES = { R.id.twitter_icon, R.id.facebook_icon, 0, R.id.tumblr_icon };
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the screen shown last; show() pauses it when the next screen comes.
	 */
	ActivityController<? extends Activity> top;

	/** A new process of the app; the stand-in users belong to no account (an owner left by any test signs in and disconnects them). */
	@Before
	@After
	public void fresh() throws Exception {
		// Clears the Statics markers, then the cached static fields by name: those starting with
		// "TW" live on ActivitySocialNetworkBase, the rest on AvosBaseActivity.
		Statics.DEVICE_STATUS = null;
		Statics.INITIALIZATION_COMPLETE = Statics.POST_PUBLISH_POST_TO_WALL = Statics.POST_PUBLISH_TWEET = Statics.POST_PUBLISH_TUMBLR = null;
		for (String f : new String[] { "SOCIAL_IDENTITIES", "TUMBLR_OAUTH_CONSUMER", "TUMBLR_OAUTH_PROVIDER", "TWITTER", "TWITTER_REQUEST_TOKEN" }) {
			ReflectionHelpers.setStaticField(f.startsWith("TW") ? ActivitySocialNetworkBase.class : AvosBaseActivity.class, f, null);
		}
		Session.setActiveSession(null);
		// For network n (social_network n + 1), logs in as that network's user, then posts
		// deregistersn with the login's session cookie.
		String[] ids = { "2900000001", "100000000000001", "110000000000000000001", "standin-tumblr" };
		for (int n = 0; n < 4; n++) {
			String form = "social_network=" + (n + 1) + "&service_user_id=" + ids[n], cookie = null;
			for (String path : new String[] { "loginservice/x/" + ids[n], "deregistersn" }) {
				HttpURLConnection c = (HttpURLConnection) new URL("https://api.clipservice.example/api/v1/msee/account/" + path).openConnection();
				c.setRequestProperty("X-AVOS-MSEE-ID1", "test");
				// Sends only the part of the cookie before the first ';'. On the first request
				// cookie is null, so String.valueOf sends "null".
				c.setRequestProperty("Cookie", String.valueOf(cookie).split(";")[0]);
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes("UTF-8"));
				// Reading the header completes the request; its Set-Cookie carries the session
				// into the deregister call.
				cookie = c.getHeaderField("Set-Cookie");
			}
		}
	}

	@Test
	public void accountScreenConnectsAndDisconnectsEachNetwork() throws Exception {
		ActivityOptions options = options();
		// Before any sign-up, the connect layout is hidden.
		assertEquals(View.GONE, account(options).findViewById(R.id.connect_layout).getVisibility());
		signUp(account(options));
		ActivityAccount a = account(options);
		// Connects the four networks in turn; each one's identity icon must then show, and the
		// anonymous icon must hide.
		for (int n = 0; n < 4; n++) {
			a = connect(a, n);
			assertEquals(View.VISIBLE, a.findViewById(ICONS[n]).getVisibility());
		}
		assertEquals(View.GONE, a.findViewById(R.id.anonymous_identity_icon).getVisibility());
		// Turning Twitter off asks first. After yes, Twitter's identity and login are gone while
		// Tumblr stays logged in.
		assertEquals("Are you sure you want to disconnect Twitter from your Mixbit account?", alertAfter(a, SWITCHES[0]));
		yes();
		CheckBox twitter = (CheckBox) a.findViewById(SWITCHES[0]);
		idleUntil(() -> !twitter.isChecked());
		assertEquals(View.GONE, a.findViewById(ICONS[0]).getVisibility());
		assertTrue(a.getSocialIdentity(SocialType.Twitter) == null && !a.isTwitterLoggedInAlready() && a.isTumblrLoggedInAlready());

		// J26: after a logout, the next account starts with no identity
		a.findViewById(R.id.flyin_menu_profile_btn).performClick();
		// Logs out from the profile menu and waits until AccountManager holds no account of the
		// app's type; a new sign-up must then start with no identities.
		alertAfter(next(ActivityLogout.class), R.id.logout_logout_btn);
		yes();
		idleUntil(() -> AccountManager.get(app).getAccountsByType("com.avos.mixbit").length == 0);
		signUp(account(options));
		assertTrue(account(options).getSocialIdentities().isEmpty());
	}

	@Test
	public void logInWithEachNetwork() throws Exception {
		ActivityOptions options = options();
		for (int n = 0; n < 4; n++) {
			// Before any account exists, each network's login must report that it is not linked.
			String message = logIn(options, n);
			assertTrue(message, message.startsWith("Your " + NAMES[n] + " account is not associated with Mixbit."));
		}
		String email = signUp(account(options));
		ActivityAccount a = account(options);
		for (int n = 0; n < 4; n++) {
			a = connect(a, n);
		}
		AccountManager accounts = AccountManager.get(app);
		// With all four connected, every round removes the device account and logs in with one
		// network, which must bring back the same email account.
		for (int n = 0; n < 4; n++) {
			accounts.removeAccountExplicitly(accounts.getAccountsByType("com.avos.mixbit")[0]);
			assertEquals("Signed in.", logIn(options, n));
			assertEquals(email, accounts.getAccountsByType("com.avos.mixbit")[0].name);
		}
	}

	@Test
	public void identitiesScreenChoosesWhoPublishes() throws Exception {
		Project p = project();
		ActivityOptions options = options();
		signUp(account(options));
		// Connects Facebook (1) and Google+ (2), then opens the identities screen.
		connect(connect(account(options), 1), 2).findViewById(R.id.display_identities_btn).performClick();
		ActivityIdentity ids = next(ActivityIdentity.class);
		assertEquals("Stand-in User", ((TextView) ids.findViewById(R.id.googleplus_username)).getText().toString());
		// Both connected identities publish by default; anonymous does not.
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(checked(ids, R.id.facebook_checkbox), checked(ids, R.id.googleplus_checkbox),
				checked(ids, R.id.anonymous_checkbox)));
		ids.findViewById(R.id.googleplus_checkbox).performClick();
		assertEquals(false, ids.getSocialIdentity(SocialType.Google).getDefaultIdentity());

		ActivityPublish pub = publishScreen();
		// Visibility of the Facebook and Google+ icons: View.VISIBLE is 0 and View.GONE is 8, so
		// only Facebook shows after Google+ was unchecked.
		assertEquals("[0, 8]", shown(pub));
		PublishJobsTest.alert(pub);
		yes();
		PublishJobsTest.upload();
		PublishJobsTest.waitFor(() -> !p.getUploading());
		MainActivity main = launchRegistered();
		main.findViewById(R.id.flyin_menu_my_videos_btn).performClick();
		// A one-element array, so the lambda can assign the list it reads.
		ListView[] list = { null };
		idleUntil(() -> (list[0] = (ListView) main.findViewById(android.R.id.list)).getCount() > 0
				&& list[0].getItemAtPosition(0) instanceof VideoProject);
		list[0].performItemClick(null, 0, 0);
		// Every data source reports 1000 ms of media with no preparation delay, for the player
		// screen below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertEquals("[0, 8]", shown(next(ActivityPlayPublishedVideo.class)));

		// what create/identities sent comes back with the next start's device registration
		app.getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).edit().remove("social_identities").commit();
		ReflectionHelpers.setStaticField(AvosBaseActivity.class, "SOCIAL_IDENTITIES", null);
		Statics.DEVICE_STATUS = null;
		MainActivity restarted = launchRegistered();
		idleUntil(() -> restarted.getSocialIdentities().size() == 2);
		assertEquals(false, restarted.getSocialIdentity(SocialType.Google).getDefaultIdentity());
	}

	@Test
	public void failedSignInStepsTakeTheProgressDown() throws Exception {
		ActivityOptions options = options();
		signUp(account(options));
		ActivityAccount a = account(options);
		a.findViewById(SWITCHES[0]).performClick();
		// The Twitter switch opens a browser page; its intent is taken before the token is reset.
		Intent page = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		a.resetTwitter(); // the app's process ended while the browser was open: the verifier is for another request token
		// Passed to alertAfter as the dialog shown before this step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityAccount b = browse(ActivityAccount.class, page);
		assertEquals("Unable access Twitter.  Please try again later.", alertAfter(before));
		// The failed step must take the progress dialog down.
		assertFalse(b.connectionProgressDialog.isShowing());

		// Tumblr tokens the user has revoked since: the app asks Tumblr again
		b.getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).edit().putString("tumblr_oauth_token", "revoked")
				.putString("tumblr_oauth_token_secret", "revoked").putBoolean("tumblr_logged_in", true).commit();
		// Clicked directly rather than through tap(), which skips the browser when Tumblr counts
		// as logged in; the browser step is played anyway.
		b.findViewById(SWITCHES[3]).performClick();
		browse(ActivityAccount.class);
		assertFalse(b.connectionProgressDialog.isShowing());
	}

	@Test
	public void shareTogglesConnectTheNetworkAndMarkThePosts() throws Exception {
		Project p = project();
		signUp(account(options()));
		// Twitter's toggle, with a browser sign-in when needed, must set POST_PUBLISH_TWEET;
		// Tumblr's then sets POST_PUBLISH_TUMBLR.
		ActivityPublish pub = tap(publishScreen(), TOGGLES, 0);
		idleUntil(() -> Boolean.TRUE.equals(Statics.POST_PUBLISH_TWEET));
		pub = tap(pub, TOGGLES, 3);
		idleUntil(() -> Boolean.TRUE.equals(Statics.POST_PUBLISH_TUMBLR));
		pub.findViewById(TOGGLES[1]).performClick(); // asks for the publish permission first
		// Waits for the Facebook session to hold publish_stream before the second click sets the
		// wall-post flag.
		idleUntil(() -> Session.getActiveSession().getPermissions().contains("publish_stream"));
		pub.findViewById(TOGGLES[1]).performClick();
		idleUntil(() -> Boolean.TRUE.equals(Statics.POST_PUBLISH_POST_TO_WALL));
		ImageView tumblr = (ImageView) pub.findViewById(R.id.tumblr_icon);
		// A set Tumblr toggle shows its pressed drawable.
		assertEquals(R.drawable.tumblr_btn_press, shadowOf(tumblr.getDrawable()).getCreatedFromResId());
		PublishJobsTest.alert(pub);
		yes();
		PublishJobsTest.upload();
		PublishJobsTest.waitFor(() -> !p.getUploading());
		// The backend must hold the three posts, in the order Facebook, Twitter, Tumblr.
		assertEquals(Arrays.asList("Facebook", "Twitter", "Tumblr"), SERVER.posts(p.getProjectId()));
	}

	@Test
	public void shareScreenRelaunchedByTheTumblrReplyPostsTheVideo() throws Exception {
		// A video of the new account titled "Harbour" is put on the backend. The share screen
		// opened for it with Tumblr signs in through the browser, and the shared alert must
		// follow.
		String id = SERVER.addVideo(signUp(account(options())), "Harbour", false, 0, 1000);
		show(ActivityShareSocialNetwork.class, new Intent(app, ActivityShareSocialNetwork.class)
				.putExtra("com.avos.mixbit.ProjectId", id).putExtra("com.avos.mixbit.SocialType", "Tumblr"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		browse(ActivityShareSocialNetwork.class);
		assertEquals("\"Harbour\" is shared on Tumblr.", alertAfter(before));
	}

	@Test
	public void failedShareIsShownAndClosesTheScreen() throws Exception {
		signUp(account(options()));
		// the video was deleted since the chooser was built, so each network's post fails
		String[] networks = { "Twitter", "Facebook", "Google", "Tumblr" };
		String[] messages = { "Unable to tweet your Mixbit video.  Please try again later", "Unable to post to your Facebook wall.  Please try again later",
				"Unable to upload your video to YouTube.  Please try again later", "Unable to post to your Tumblr blog.  Please try again later" };
		for (int n = 0; n < 4; n++) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// Every network's share of the id "deleted" must fail with its own message; the
			// YouTube extra is set on all four intents.
			ActivityShareSocialNetwork s = show(ActivityShareSocialNetwork.class, share("deleted", networks[n]).putExtra("com.avos.mixbit.YouTube", true));
			if (n == 0 || n == 3) { // signs in through the browser first
				s = browse(ActivityShareSocialNetwork.class);
			}
			assertEquals(messages[n], alertAfter(before));
			assertFalse(s.connectionProgressDialog.isShowing());
			// The neutral button dismisses the failure alert and must finish the screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(s.isFinishing());
		}
	}

	@Test
	public void shareGoesOnAfterTheUserLeavesItsScreen() throws Exception {
		String id = SERVER.addVideo(signUp(account(options())), "Harbour", false, 0, 1000);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The share screen is built, shown and torn down at once. The shared alert must still
		// appear, so the share's work outlives the activity.
		Robolectric.buildActivity(ActivityShareSocialNetwork.class, share(id, "Facebook")).setup().pause().stop().destroy();
		assertEquals("\"Harbour\" is shared on Facebook.", alertAfter(before));
	}

	Intent share(String id, String network) {
		return new Intent(app, ActivityShareSocialNetwork.class).putExtra("com.avos.mixbit.ProjectId", id).putExtra("com.avos.mixbit.SocialType", network);
	}

	/** The app's start as the launcher does it, once the device is registered. */
	MainActivity launchRegistered() throws Exception {
		// The launcher's intent: MAIN with the LAUNCHER category.
		MainActivity main = show(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		idleUntil(() -> Statics.INITIALIZATION_COMPLETE != null);
		return main;
	}

	ActivityOptions options() throws Exception {
		launchRegistered().findViewById(R.id.flyin_menu_options_btn).performClick();
		return next(ActivityOptions.class);
	}

	ActivityAccount account(ActivityOptions options) throws Exception {
		options.findViewById(R.id.flyin_menu_account_btn).performClick();
		return next(ActivityAccount.class);
	}

	/** From the app's start through the current project's review screen to its publish screen. */
	ActivityPublish publishScreen() throws Exception {
		ListView list = (ListView) launchRegistered().findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.to_review_btn).performClick();
		next(ActivityEditVideo.class).findViewById(R.id.to_publish_btn).performClick();
		return next(ActivityPublish.class);
	}

	/** Registers a new email account from the account screen; returns the email. */
	String signUp(ActivityAccount a) throws Exception {
		// The email is made unique with System.nanoTime(). The username field gets it and both
		// password fields get "password1".
		a.findViewById(R.id.flyin_menu_register).performClick();
		ActivityRegister r = next(ActivityRegister.class);
		String email = "s" + System.nanoTime() + "@example.com";
		int[] fields = { R.id.register_username_edittext, R.id.register_password_edittext, R.id.register_password_type_again_edittext };
		for (int i = 0; i < 3; i++) {
			((TextView) r.findViewById(fields[i])).setText(i == 0 ? email : "password1");
		}
		alertAfter(r, R.id.register_register_btn);
		return email;
	}

	/** Turns the network's switch on; returns the account screen once it shows the network connected. */
	ActivityAccount connect(ActivityAccount a, int n) throws Exception {
		// The box is read from the screen tap() returns, because a browser sign-in relaunches the
		// account screen.
		CheckBox box = (CheckBox) tap(a, SWITCHES, n).findViewById(SWITCHES[n]);
		idleUntil(box::isChecked);
		assertTrue(NAMES[n], box.isChecked());
		// Returns the activity that owns the box, which may be the relaunched one.
		return (ActivityAccount) box.getContext();
	}

	/** Logs in with the network's button of a new login screen; returns the message the app shows. */
	String logIn(ActivityOptions options, int n) throws Exception {
		account(options).findViewById(R.id.flyin_menu_login).performClick();
		ActivityLogin login = next(ActivityLogin.class);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(login, LOGINS, n);
		return alertAfter(before);
	}

	/** Taps the network's view; where the app holds no token of it, plays the browser and returns the screen the reply relaunches. */
	@SuppressWarnings("unchecked")
	<T extends AvosBaseActivity> T tap(T a, int[] views, int n) throws Exception {
		// Only Twitter (0) and Tumblr (3) go through the browser, and only when no login is held;
		// for the others, the same screen is returned.
		boolean browser = n == 0 ? !a.isTwitterLoggedInAlready() : n == 3 && !a.isTumblrLoggedInAlready();
		a.findViewById(views[n]).performClick();
		return browser ? browse((Class<T>) a.getClass()) : a;
	}

	/** The browser's part: opens the page the app started and follows its redirect into the app (MainActivity's mixbit:// filter). */
	<T extends Activity> T browse(Class<T> screen) throws Exception {
		return browse(screen, started(i -> Intent.ACTION_VIEW.equals(i.getAction())));
	}

	<T extends Activity> T browse(Class<T> screen, Intent page) throws Exception {
		// Redirects are not followed, so the Location header can be read.
		HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
		c.setInstanceFollowRedirects(false);
		Intent reply = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		// The redirect, as a browsable VIEW intent, must resolve to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(reply, 0).activityInfo.name);
		show(MainActivity.class, reply);
		return next(screen);
	}

	<T extends Activity> T next(Class<T> c) throws Exception {
		// Matches on the component's class name; intents with no component are passed over.
		return show(c, started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())));
	}

	/** Shows the screen as the device does: the one shown before is paused. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T show(Class<T> c, Intent i) {
		// Pauses the screen in front, as the device does when another covers it.
		if (top != null) {
			top.pause();
		}
		// setup() takes the activity through create, start and resume.
		top = Robolectric.buildActivity(c, i).setup();
		return (T) top.get();
	}

	/** The next screen started (also off the main thread) that matches; others are passed over. */
	Intent started(Predicate<Intent> match) throws InterruptedException {
		Intent[] i = { null };
		// Takes started activities one by one and drops those that fail match; idleUntil keeps
		// polling, so starts made off the main thread are also seen.
		idleUntil(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && match.test(i[0]));
		return i[0];
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/** Visibility of the Facebook and Google+ identity icons. */
	static String shown(Activity a) {
		// Gives a string such as "[0, 8]", visible first and gone second.
		return Arrays.asList(a.findViewById(ICONS[1]).getVisibility(), a.findViewById(ICONS[2]).getVisibility()).toString();
	}

	/** The current project, with a clip of one second as the camera leaves it. */
	Project project() throws Exception {
		ProjectManager pm = ProjectManager.getInstance(app);
		Project p = pm.addNewLocalVideo();
		// As in PublishJobsTest.clip, but always 1 s, without a filter or a pause after the clip.
		Clip c = pm.createDanglingClip(p);
		ClipJobsTest.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=1", "-pix_fmt", "yuv420p",
				pm.getAbsoluteFilename(p, c));
		pm.updateNewRecordedClip(p, c);
		pm.addDanglingClip(p, c);
		return p;
	}
}
