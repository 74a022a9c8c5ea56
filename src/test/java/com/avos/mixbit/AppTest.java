/*
 * Base for the app's Robolectric tests. Before each test a fixed ANDROID_ID is stored, and after
 * it the ProjectManager singleton is cleared, so every test starts like a fresh process. The
 * static helpers drive screens the way a user or Android would, then drain the main looper,
 * because the app posts its answers there. launch keeps its controller in mainScreen so that
 * backToMain can resume that same screen later. idleUntil is the shared polling loop that
 * alertAfter and recycledRowKeepsItsThumbnail build on to wait for work finished on background
 * threads.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.mixbit.cache.BitmapCache;
import com.avos.mixbit.project.ProjectManager;

import java.util.concurrent.ThreadPoolExecutor;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app's tests: each test runs as a new process of the app on a device with an id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void device() {
		// The id is written into secure settings before any screen is built, so anything that
		// reads it while starting finds a value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
	}

	/** ProjectManager's singleton holds this test's database: drop it, as a new process would. */
	@After
	public void newProcess() {
		// ReflectionHelpers looks the field up by name at run time, so renaming ProjectManager's
		// static breaks this only when the test runs, not when it compiles.
		ReflectionHelpers.setStaticField(ProjectManager.class, "mInstance", null);
	}

	/** The main screen that launch() started; it keeps running under the screens it opens. */
	static ActivityController<MainActivity> mainScreen;

	/** The app's start, as the launcher does it. */
	public static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and visible in order; the idle that
		// follows runs what those callbacks posted before the activity is handed back.
		mainScreen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return mainScreen.get();
	}

	/** As Android does for the singleTop main screen: stopped under another screen, it comes back with that intent. */
	public static MainActivity backToMain(ActivityController<MainActivity> main, Intent intent) {
		// Fails fast if the other screen started anything but the main screen, instead of resuming
		// main with a foreign intent.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The order pause, stop, restart, newIntent, resume matches a stopped singleTop activity
		// getting an intent, so onNewIntent runs before onResume.
		main.pause().stop().restart().newIntent(intent).resume();
		shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}

	/** Selects the first row of a multi-select list, in its action mode, and picks the item. */
	public static void choose(ListView list, int itemId) {
		// Checking row 0 of a modal multi-choice list starts its action mode, which must exist
		// before its menu is read below.
		list.setItemChecked(0, true);
		// The list keeps the mode and its callback in private fields; the app's own listener is
		// the callback's mWrapped, so calling it acts like a tap on the menu item.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(
				ReflectionHelpers.getField(list, "mMultiChoiceModeCallback"), "mWrapped");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button and returns the message of the alert it leads to. */
	public static String alertAfter(Activity a, int button) throws InterruptedException {
		// The alert that is already showing is remembered, so it is not mistaken for the one the
		// click brings up.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(button).performClick();
		return alertAfter(before);
	}

	/** The message of the first alert (progress dialogs aside) shown after that one. */
	public static String alertAfter(AlertDialog before) throws InterruptedException {
		// ProgressDialog extends AlertDialog, so it is skipped explicitly. If the limit passes
		// first, the message of whatever dialog is latest is returned.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** A row recycled for item 1, whose thumbnail is cached under url, while item 0's still downloads, shows item 1's once all downloads end. */
	public static void recycledRowKeepsItsThumbnail(AdapterView<?> list, String url, int image) throws InterruptedException {
		Bitmap thumb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// The 1x1 bitmap cached under url is what the row must end up showing; assertSame at the
		// end checks for this very object.
		BitmapCache.getInstance().addBitmapToMemoryCache(url, thumb);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The completed count taken now lets the wait below tell that a download started after
		// this point has ended.
		long done = pool.getCompletedTaskCount();
		// getView(0) builds a row and starts item 0's thumbnail load. That row is then passed back
		// as convertView for position 1, which is the recycling case under test.
		ImageView row = (ImageView) list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).findViewById(image);
		// Waits for one more finished task and none running, so item 0's late reply has had its
		// chance to overwrite the image.
		idleUntil(() -> pool.getCompletedTaskCount() > done && pool.getActiveCount() == 0);
		// Delivers the results that the tasks posted to the main thread before the drawable is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(thumb, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}

	/** Runs the main looper until done holds (replies come from other threads), 5 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 10 ms sleep make the 5 s limit. The loop returns quietly when time runs
		// out, so callers that depend on the condition must check it again.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
