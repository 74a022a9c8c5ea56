/*
 * Exercises watching and sharing published videos against one shared BackendServer: each test adds
 * videos, launches the main screen, opens a fly-in list until it shows the video, taps its row and
 * builds the player from the intent that starts. play gives Robolectric's media player a duration
 * from the project's last timestamp and hands the player's TextureView a surface. Sign-in goes
 * through the register screen, and Twitter and Tumblr are connected by following their OAuth
 * redirects over HTTP to collect each verifier. Results are read from dialogs, started intents and
 * list adapters.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.api.domain.VideoClip;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** Watch and share published videos (J20-J22) against the stand-in backend. */
public class WatchShareTest extends AppTest {

	private static final BackendServer SERVER = BackendServer.start();

	@Test
	public void playFeaturedVideo() throws Exception {
		// After the title come a flag, a view count of 1000000 and clip timestamps 2000 and 3000
		// ms.
		String id = SERVER.addVideo("f@example.com", "Featured", false, 1000000, 2000, 3000);
		MainActivity main = launch();
		ActivityPlayFeaturedVideo p = play(main, R.id.flyin_menu_featured_projects_btn, id, ActivityPlayFeaturedVideo.class);
		assertTrue(p.mStreamVideoPlayer.isPlaying());
		// A tap on the player toggles playback; pausing shows the pause drawable in the indicator.
		tap(p);
		assertFalse(p.mStreamVideoPlayer.isPlaying());
		ImageView indicator = (ImageView) p.findViewById(R.id.playback_indicator);
		assertEquals(R.drawable.playback_control_pause, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		tap(p);
		assertTrue(p.mStreamVideoPlayer.isPlaying());

		((GridView) p.findViewById(R.id.clip_gridview)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("00:02", ((TextView) p.findViewById(R.id.project_playback_time)).getText().toString());
		// The clip graph's own playing time must also fall in clip 1.
		long graphTime = ReflectionHelpers.getField(p.getClipGraph(), "mPlayingTime");
		assertEquals(1, p.getClipGraph().getClipIndexFromPlayingTime(0, graphTime));

		// a cell recycled for the cached clip 2 while clip 1's thumbnail still loads keeps clip 2's
		GridView grid = (GridView) p.findViewById(R.id.clip_gridview);
		VideoClip second = p.getCurrentProject().getClips().get(1);
		// The cached URL is built from the thumbnail URL, a 150x150 size and the clip's update
		// time; it is the thumbnail the recycled cell must keep.
		recycledRowKeepsItsThumbnail(grid, Utils.getCachedUrl(
				second.getThumbnailUrl(p.getCurrentProject().getUrlBase()), 150, 150, second.getTimeUpdated()), R.id.clip_item_bg_image);

		// signed out, the chooser offers the viewing address as plain text
		p.findViewById(R.id.share_btn).performClick();
		// The share button starts a chooser; its wrapped send intent holds the viewing address,
		// ending in /v/ and the id.
		Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/v/" + id));
		p.findViewById(R.id.clip_play_back_arrow_img).performClick();
		assertTrue(p.isFinishing());

		// Reopening the list after the viewing shows the count one above the 1000000 given at
		// creation.
		ListView list = open(launch(), R.id.flyin_menu_featured_projects_btn, id);
		assertEquals(1000001L, (long) ((VideoProject) list.getAdapter().getItem(position(list, id))).getViewCount());
	}

	@Test
	public void playMyVideoAndDeleteIt() throws Exception {
		// The signed-in email becomes the owner, so the video is listed under My videos.
		String id = SERVER.addVideo(signIn(), "Mine", false, 0, 1000);
		MainActivity main = launch();
		ActivityPlayPublishedVideo p = play(main, R.id.flyin_menu_my_videos_btn, id, ActivityPlayPublishedVideo.class);
		p.findViewById(R.id.delete_btn).performClick();
		// Confirms the deletion; the request is asynchronous, so wait for the player to finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(p::isFinishing);
		assertTrue(shadowOf(p).getResultIntent().getBooleanExtra("deleted", false));
		// Feeds the player's result back to the main screen as onActivityResult would, which must
		// drop the deleted video's row.
		shadowOf(main).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(-1, position((ListView) main.findViewById(android.R.id.list), id));
	}

	@Test
	public void shareToSocialNetworks() throws Exception {
		signIn();
		String id = SERVER.addVideo("s@example.com", "Shared", false, 1, 1000);
		MainActivity main = launch();
		ActivityPlayFeaturedVideo p = play(main, R.id.flyin_menu_featured_projects_btn, id, ActivityPlayFeaturedVideo.class);
		connectTwitterAndTumblr();
		p.findViewById(R.id.share_btn).performClick();
		// The chooser's initial intents are the app's own labeled targets, in the order of labels.
		Parcelable[] own = shadowOf(p).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		shadowOf(p).clearNextStartedActivities();
		String[] labels = { "Facebook", "Twitter", "Google+", "YouTube", "Tumblr" };
		// Each entry names every network shared so far, so the list grows per target; null marks
		// Google+, which starts an outside share instead of showing a confirmation.
		String[] shared = { "Facebook", "Facebook, Twitter", null, "Facebook, Twitter, YouTube", "Facebook, Twitter, YouTube, Tumblr" };
		for (int i = 0; i < own.length; i++) {
			assertEquals(labels[i], String.valueOf(((LabeledIntent) own[i]).loadLabel(p.getPackageManager())));
			// The dialog shown before this target, so the wait can tell a new result dialog from
			// an old one.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			ActivityController<ActivityShareSocialNetwork> c = Robolectric.buildActivity(ActivityShareSocialNetwork.class, (Intent) own[i]).setup();
			ActivityShareSocialNetwork s = c.get();
			// Waits until a new dialog that is not a progress dialog appears, or the screen starts
			// an activity, whichever path the target takes.
			idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != before
					|| shadowOf(s).peekNextStartedActivity() != null);
			if (shared[i] != null) {
				assertEquals("\"Shared\" is shared on " + shared[i] + ".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			} else {
				Intent plus = shadowOf(s).getNextStartedActivity();
				assertEquals("Shared", plus.getStringExtra(Intent.EXTRA_TEXT));
				// Google+ receives the title as text and a deep link built from the project id.
				assertEquals("mixbit://v/" + p.getCurrentProject().getProjectId(), plus.getStringExtra("com.google.android.gms.plus.CONTENT_DEEP_LINK_ID"));
			}
			c.pause().stop().destroy();
		}
	}

	/** Twitter and Tumblr connected earlier, as the account screen does: the stand-in's OAuth, tokens in the app's preferences. */
	private static void connectTwitterAndTumblr() throws Exception {
		ActivityShareSocialNetwork a = Robolectric.buildActivity(ActivityShareSocialNetwork.class).create().get();
		a.resetTwitter(); // a request token cached by an earlier test is used up
		// Twitter: follows the authorize URL of a fresh request token and hands the verifier back
		// to the activity.
		a.setTwitterRequestToken(verifier(a.getTwitterRequestToken().getAuthenticationURL()));
		OAuthConsumer c = a.getTumblrOauthConsumer();
		// Tumblr: a request token with a callback URI, the verifier from its authorize page, then
		// the access token stored into the consumer.
		a.getTumblrOauthProvider().retrieveAccessToken(c, verifier(a.getTumblrOauthProvider().retrieveRequestToken(c, "mixbit://tumblr/x")));
		// Writes the Tumblr token and secret into the preferences named after MainActivity and
		// marks the account logged in; commit writes synchronously, before later screens read
		// them.
		a.getSharedPreferences("com.avos.mixbit.MainActivity", 0).edit().putString("tumblr_oauth_token", c.getToken())
				.putString("tumblr_oauth_token_secret", c.getTokenSecret()).putBoolean("tumblr_logged_in", true).commit();
	}

	/** Opens the authorize page as a browser and reads the verifier from its redirect. */
	private static String verifier(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Not following the redirect keeps the Location header, whose oauth_verifier query
		// parameter is the verifier.
		c.setInstanceFollowRedirects(false);
		return Uri.parse(c.getHeaderField("Location")).getQueryParameter("oauth_verifier");
	}

	/** Registers an account through its screen (signed in after); returns its email. */
	private static String signIn() throws InterruptedException {
		// nanoTime makes each email new, so repeated runs against the shared backend never reuse
		// an account.
		String email = "w" + System.nanoTime() + "@example.com";
		ActivityRegister r = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		((TextView) r.findViewById(R.id.register_username_edittext)).setText(email);
		((TextView) r.findViewById(R.id.register_password_edittext)).setText("password1");
		((TextView) r.findViewById(R.id.register_password_type_again_edittext)).setText("password1");
		r.findViewById(R.id.register_register_btn).performClick();
		// Registration ends in a dialog, so its appearance means the request completed.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return email;
	}

	/** Shows the fly-in list of that button until it holds the video. */
	private static ListView open(MainActivity main, int button, String id) throws InterruptedException {
		main.findViewById(button).performClick();
		// Runs the click's menu change before the list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The list loads from the backend asynchronously, so poll until the video's row exists.
		idleUntil(() -> position(list, id) >= 0);
		return list;
	}

	/**
	 * Linear search of the adapter by video id; -1 when absent, which tests use to show a row is
	 * gone.
	 */
	private static int position(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((VideoProject) list.getAdapter().getItem(i)).getVideoId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the video's row and runs the player it opens, with the video the stand-in says it holds. */
	private static <T extends ActivityPlayVideoBase> T play(MainActivity main, int button, String id, Class<T> c) throws InterruptedException {
		ListView list = open(main, button, id);
		list.performItemClick(null, position(list, id), 0);
		Intent i = shadowOf(main).getNextStartedActivity();
		List<Long> t = ((VideoProject) i.getSerializableExtra("project")).getTimestamps();
		// Robolectric's media player needs known media for the URL; its duration is the project's
		// last timestamp, e.g. 3000 ms for timestamps 2000 and 3000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(i.getStringExtra("video_url")), new ShadowMediaPlayer.MediaInfo(t.get(t.size() - 1).intValue(), 0));
		T p = Robolectric.buildActivity(c, i).setup().get();
		// The player's view gets a SurfaceTexture and its listener is told it is available, as
		// happens once the view is drawn; idling then runs what the player queues in response.
		TextureView tv = (TextureView) ((ViewGroup) p.findViewById(R.id.playback_player_frame)).getChildAt(0);
		SurfaceTexture st = new SurfaceTexture(0);
		tv.setSurfaceTexture(st);
		tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 320, 180);
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	private static void tap(ActivityPlayVideoBase p) {
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) with equal down and event times; the toggling checks
		// show the player acts on it without an ACTION_UP.
		p.findViewById(R.id.playback_player_frame).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
