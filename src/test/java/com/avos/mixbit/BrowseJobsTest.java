/*
 * Exercises the browse, featured and my-videos lists against one BackendServer kept for the whole
 * class, plus the Options and Settings screens. Each test instance has its own marker w from
 * System.nanoTime, and seed puts titles containing it on the server, so a test finds its own rows
 * among the others' data. launch, open and list build screens and wait for rows to arrive.
 * scrollDown and pull drive paging and refresh through real view calls, and titles reads what the
 * adapter holds. The tests then assert on row order, started intents and stored preferences.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.recorder.RecordingManager;
import com.avos.mixbit.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/** Browse, featured and my videos against the stand-in backend; Options and Settings. */
public class BrowseJobsTest extends AppTest {

	/**
	 * Static, so every test in the class talks to the same server; nothing here removes videos,
	 * which is why each title carries w.
	 */
	private static final BackendServer SERVER = BackendServer.start();
	/**
	 * An instance field, so each test gets a new value, and its titles and tags never match
	 * another test's searches.
	 */
	private final String w = "w" + System.nanoTime();

	/** The app started as the launcher does (its first-run tour dropped), showing the list of that fly-in button. */
	private static ActivityController<MainActivity> launch(int button) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the first-run intent off the queue means later getNextStartedActivity calls
		// return only what the test caused.
		shadowOf(c.get()).getNextStartedActivity();
		// With 0 no button is clicked, and the screen the app opens first stays; the tests treat
		// it as My projects.
		if (button != 0) {
			c.get().findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return c;
	}

	private static Activity open(Activity from, int button) {
		from.findViewById(button).performClick();
		// The started intent names the class; it is loaded by name and built with that same
		// intent, so the new screen sees the extras Android would pass.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as a test failure rather than an error.
			throw new AssertionError(e);
		}
	}

	private static List<String> titles(ListView list) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to VideoProject, so the list may hold nothing else.
			t.add(((VideoProject) list.getAdapter().getItem(i)).getTitle());
		}
		return t;
	}

	private static ListView list(Activity main, int atLeast) throws InterruptedException {
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		// The page comes from a background request. After 5 s whatever is there is returned, and
		// the caller's assertions decide.
		idleUntil(() -> list.getAdapter().getCount() >= atLeast);
		return list;
	}

	/** Scrolls to the last row, which loads the next page. */
	private static void scrollDown(ListView list, int atLeast) throws InterruptedException {
		// Selecting the last row scrolls to the end, which asks for the next page; atLeast is the
		// total expected once it has arrived.
		list.setSelection(list.getCount() - 1);
		idleUntil(() -> list.getAdapter().getCount() >= atLeast);
	}

	/** A downward drag from the top of the list. */
	private static void pull(ListView list) {
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Down at y 10, then a move and an up at y 400, gives a 390-pixel downward drag from
			// the top.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
		}
	}

	/** Titles "<i> w" newest last; every second one also has "#t<w>". */
	private void seed(String email, int n, long views) {
		// With n = 12 the titles run "0 w #tw", "1 w" … "11 w". Only even indexes get the tag, so
		// 6 of 12 carry it. The last added is the newest, so it heads newest-first lists.
		for (int i = 0; i < n; i++) {
			SERVER.addVideo(email, i + " " + w + (i % 2 == 0 ? " #t" + w : ""), false, views);
		}
	}

	@Test
	public void browseListsRecentPublicVideosAndSearchesTextAndTags() throws Exception {
		seed("a@example.com", 12, 0);
		SERVER.addVideo("a@example.com", "hidden " + w, true, 0);
		ActivityController<MainActivity> c = launch(R.id.flyin_menu_browse_btn);
		// The first page holds 10 rows, newest first, so index 0 is "11 w".
		ListView list = list(c.get(), 10);
		assertEquals("11 " + w, titles(list).get(0));
		// The second page brings in the oldest, index 0 with its tag, as row 11.
		scrollDown(list, 12);
		assertEquals("0 " + w + " #t" + w, titles(list).get(11));

		// An ACTION_SEARCH intent reruns the query on the running screen. The tag matches the six
		// even indexes, and "10" is the newest of them.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#t" + w));
		idleUntil(() -> list.getAdapter().getCount() == 6);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("10 " + w + " #t" + w, titles(list).get(0));
		// w alone matches every seeded title, and only the first page of 10 loads.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, w));
		idleUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("11 " + w, titles(list).get(0));

		// Each of the two queries is saved as a recent suggestion; the provider, read through the
		// resolver, must hold exactly those 2.
		Uri saved = Uri.parse("content://" + VideoSearchRecentSuggestionProvider.AUTHORITY + "/suggestions");
		idleUntil(() -> count(c.get(), saved) == 2);
		assertEquals(2, count(c.get(), saved));

		// the search box shows on My projects too: a search there opens Browse with its results
		ActivityController<MainActivity> projects = launch(0);
		projects.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#t" + w));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, list(projects.get(), 6).getAdapter().getCount());
	}

	private static int count(Context context, Uri uri) {
		// try-with-resources closes the cursor once the count is read.
		try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void featuredPagesRefreshesAndOpensThePlayer() throws Exception {
		seed("f@example.com", 12, 5);
		// the oldest is updated (not edited) after all the others were published
		for (Object v : ((Map<?, ?>) ReflectionHelpers.getField(SERVER, "videos")).values()) {
			if (("0 " + w + " #t" + w).equals(ReflectionHelpers.getField(v, "title"))) {
				ReflectionHelpers.setField(v, "timeUpdated", System.currentTimeMillis() + 60000);
			}
		}
		MainActivity main = launch(R.id.flyin_menu_featured_projects_btn).get();
		ListView list = list(main, 10);
		// Before the refresh, the newest seeded video leads.
		assertEquals("11 " + w, titles(list).get(0));
		SERVER.addVideo("f@example.com", "new " + w, false, 1);
		pull(list);
		// The video added after the first load appears only once the pull has refreshed the list.
		idleUntil(() -> titles(list).get(0).equals("new " + w));
		assertEquals("new " + w, titles(list).get(0));
		// 13 = 12 seeded + the new one; index 12 is still video 0.
		scrollDown(list, 13);
		assertEquals("0 " + w + " #t" + w, titles(list).get(12));
		// scrolling on at the end of the list loads nothing again
		int all = list.getAdapter().getCount();
		// MainScreenTest.content supplies the fragment whose child manager holds the featured
		// list.
		ListFragmentFeaturedProjects f = (ListFragmentFeaturedProjects) MainScreenTest.content(main).getChildFragmentManager()
				.findFragmentById(R.id.fragment_container_projects);
		// loadingVideos tells when a triggered load is over, so two more trips to the end must
		// leave the count at all.
		for (int i = 0; i < 2; i++) {
			list.setSelection(all - 1);
			shadowOf(Looper.getMainLooper()).idle();
			idleUntil(() -> !f.loadingVideos);
		}
		assertEquals(all, list.getAdapter().getCount());

		// a row recycled for the cached video 2 while video 1's thumbnail still loads keeps video 2's
		VideoProject second = (VideoProject) list.getAdapter().getItem(1);
		// The key built from the thumbnail URL, 640x360 and the update time must equal the
		// adapter's key for item 1, or the identity check inside recycledRowKeepsItsThumbnail
		// fails.
		recycledRowKeepsItsThumbnail(list, Utils.getCachedUrl(second.getThumbnailUrl(), 640, 360, second.getTimeUpdated()), R.id.project_item_bg_image);

		// A click on row 0 starts the featured player, with the serialized project under
		// "project"; after the refresh that row is the video added last.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityPlayFeaturedVideo.class.getName(), player.getComponent().getClassName());
		assertEquals("new " + w, ((VideoProject) player.getSerializableExtra("project")).getTitle());
	}

	@Test
	public void myVideosPageRefreshOpenDeleteAndShare() throws Exception {
		// The email carries w, so the account and its videos belong to this test alone.
		String email = w + "@example.com";
		Activity register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		((TextView) register.findViewById(R.id.register_username_edittext)).setText(email);
		((TextView) register.findViewById(R.id.register_password_edittext)).setText("password1");
		((TextView) register.findViewById(R.id.register_password_type_again_edittext)).setText("password1");
		register.findViewById(R.id.register_register_btn).performClick();
		// Registration finishes off the main thread; the wait ends once AccountManager holds an
		// account of the app's type.
		idleUntil(() -> AccountManager.get(register).getAccountsByType("com.avos.mixbit").length > 0);
		// 11 own videos fill one page of 10 headed by "10". The video from another email must
		// never show in My videos.
		seed(email, 11, 0);
		SERVER.addVideo("o@example.com", "other " + w, false, 0);

		MainActivity main = launch(R.id.flyin_menu_my_videos_btn).get();
		ListView list = list(main, 10);
		assertEquals("10 " + w + " #t" + w, titles(list).get(0));
		SERVER.addVideo(email, "new " + w, false, 0);
		pull(list);
		// After the pull the new video heads the list, so "10" moves to index 1, which is what the
		// wait watches.
		idleUntil(() -> titles(list).get(1).startsWith("10 "));
		// 12 = 11 seeded + the new one, all from this user.
		scrollDown(list, 12);
		assertEquals(12, list.getAdapter().getCount());

		// A tap on one of the user's own rows opens the published-video player, not the featured
		// one.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityPlayPublishedVideo.class.getName(), player.getComponent().getClassName());

		// The share item opens a chooser that wraps a text/plain send intent whose text is the
		// viewing URL followed by a newline.
		choose(list, R.id.project_item_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		VideoProject first = (VideoProject) list.getAdapter().getItem(0);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain " + first.getViewingUrl() + "\n", send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));

		// Delete asks first; after the positive button the adapter drops from 12 rows to 11.
		choose(list, R.id.project_item_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 11);
		// The deleted row was the new video, so a freshly loaded My videos list again starts with
		// "10".
		main.findViewById(R.id.flyin_menu_my_videos_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView again = list(main, 10);
		assertFalse(titles(again).contains(first.getTitle()));
		assertEquals("10 " + w + " #t" + w, titles(again).get(0));
	}

	@Test
	public void optionsOpenAccountSettingsTourAndTheWebSite() {
		ActivityController<MainActivity> c = launch(R.id.flyin_menu_featured_projects_btn);
		MainActivity main = c.get();
		Activity options = open(main, R.id.flyin_menu_options_btn);
		// Button ids paired with their targets: a class name where the intent names a component,
		// otherwise the intent's data string for web pages.
		Object[] opens = { R.id.flyin_menu_account_btn, ActivityAccount.class.getName(), R.id.flyin_menu_settings_btn,
				ActivitySettings.class.getName(), R.id.flyin_menu_quick_tour_btn, ActivityQuickTour.class.getName(),
				R.id.flyin_menu_visit_mixbit_btn, "https://mixbit.com", R.id.flyin_menu_terms_btn, "https://mixbit.com/terms" };
		for (int i = 0; i < opens.length; i += 2) {
			options.findViewById((Integer) opens[i]).performClick();
			Intent next = shadowOf(options).getNextStartedActivity();
			assertEquals(opens[i + 1], next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
		}
		options.findViewById(R.id.back_to_projects).performClick();
		Intent back = shadowOf(options).getNextStartedActivity();
		// Back to projects starts the main screen, and backToMain resumes the launched controller
		// with that intent; the content container then holds FragmentLocalProjects.
		backToMain(c, back);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flyin_content_container) instanceof FragmentLocalProjects);
	}

	@Test
	public void settingsStoreVideoSizeAndWifiOnly() {
		MainActivity main = launch(0).get();
		// open chains Options and then Settings, each built from the intent the screen before it
		// started.
		Activity settings = open(open(main, R.id.flyin_menu_options_btn), R.id.flyin_menu_settings_btn);
		TextView info = (TextView) settings.findViewById(R.id.video_size_info);
		// With nothing stored yet, the quick size's explanation shows.
		assertEquals(settings.getString(R.string.video_size_quick_explanation), info.getText().toString());
		settings.findViewById(R.id.video_size_high_quality_tab).performClick();
		settings.findViewById(R.id.wifi_only_switch).performClick();
		// Both choices live in the private preferences file named after MainActivity: the tab
		// stores "HIGH_QUALITY" and the switch stores true.
		SharedPreferences prefs = settings.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		assertEquals("HIGH_QUALITY", prefs.getString("video_size", null));
		assertTrue(prefs.getBoolean("wifi_upload", false));

		// A second Settings screen reads the stored values back, with the high-quality text and a
		// checked switch.
		Activity reopened = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		assertEquals(settings.getString(R.string.video_size_high_quality_explanation),
				((TextView) reopened.findViewById(R.id.video_size_info)).getText().toString());
		CheckBox wifi = (CheckBox) reopened.findViewById(R.id.wifi_only_switch);
		assertTrue(wifi.isChecked());
		wifi.performClick();
		// Turning Wi-Fi only off removes the key rather than writing false.
		assertFalse(prefs.contains("wifi_upload"));

		// the camera records the size chosen: raw, the camera's highest
		reopened.findViewById(R.id.video_size_raw_tab).performClick();
		// Profiles must be registered before the camera screen opens; holding record for 500 ms
		// starts the recorder, and 1080 is the QUALITY_HIGH profile's height.
		ClipJobsTest.cameras();
		Activity cam = open(main, R.id.flyin_action_bar_right);
		ClipJobsTest.touch(cam.findViewById(R.id.record_btn), MotionEvent.ACTION_DOWN, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MediaRecorder recorder = ReflectionHelpers.getField(RecordingManager.getInstance((ActivityCamera) cam), "mMediaRecorder");
		assertEquals(1080, shadowOf(recorder).getVideoHeight());
		ClipJobsTest.touch(cam.findViewById(R.id.record_btn), MotionEvent.ACTION_UP, 10);
	}
}
