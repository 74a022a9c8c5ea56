/*
 * Drives the main screen under Robolectric: each test starts MainActivity, acts on its views, then
 * checks which fragment fills the fly-in content container, which activity was started next, or
 * what the local projects list shows. Project data is created through the ProjectManager singleton
 * before the launch, so the list finds it when the screen is built. content() is the shared way to
 * read the fragment currently shown.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.cache.BitmapCache;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainScreenTest extends AppTest {

	/**
	 * Returns the fragment attached to flyin_content_container, or null if none is attached there
	 * yet.
	 */
	static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.flyin_content_container);
	}

	@Test
	public void firstStartShowsLocalProjectsAndOpensTheTourOnce() {
		MainActivity main = launch();
		assertTrue(content(main) instanceof FragmentLocalProjects);
		assertEquals(ActivityQuickTour.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A second launch in the same test must start no activity, so whatever marks the tour as
		// seen has to survive the first launch.
		assertNull(shadowOf(launch()).getNextStartedActivity());
	}

	@Test
	public void flyinMenuButtonsShowTheirListsAndIcons() {
		MainActivity main = launch();
		View menu = main.findViewById(R.id.flyin_menu);
		// The first click shows the menu and the second hides it, so the icon is checked as a
		// toggle in both directions.
		main.findViewById(R.id.flyin_source_list_img).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.findViewById(R.id.flyin_source_list_img).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		// Each row pairs a menu button id with the drawable the source icon must show after that
		// button; lists holds the expected fragment class at the same index, so the two arrays
		// must keep the same length and order.
		int[][] buttons = {
				{ R.id.flyin_menu_my_videos_btn, R.drawable.quick_jump_published },
				{ R.id.flyin_menu_featured_projects_btn, R.drawable.quick_jump_mixbit_m },
				{ R.id.flyin_menu_browse_btn, R.drawable.quick_jump_browse },
				{ R.id.flyin_menu_my_projects_btn, R.drawable.quick_jump_projects } };
		Class<?>[] lists = { FragmentPublishedProjects.class, FragmentFeaturedProjects.class,
				FragmentRecentProjects.class, FragmentLocalProjects.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i][0]).performClick();
			// Idles the main looper so work posted by the click, such as a pending fragment
			// transaction, has run before content() is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(lists[i], content(main).getClass());
			ImageView icon = (ImageView) main.findViewById(R.id.flyin_source_list_img);
			assertEquals(buttons[i][1], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tourStartButtonCreatesAProjectAndOpensTheCamera() {
		ActivityQuickTour tour = Robolectric.buildActivity(ActivityQuickTour.class).setup().get();
		int before = ProjectManager.getInstance(tour).getLocalProjects().size();
		tour.findViewById(R.id.quick_tour_start_btn).performClick();
		assertEquals(before + 1, ProjectManager.getInstance(tour).getLocalProjects().size());
		assertEquals(ActivityCamera.class.getName(),
				shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tour.isFinishing());
	}

	@Test
	public void localProjectRowsShowClipCountsAndMultiSelectDeletesAndDuplicates() throws Exception {
		ProjectManager pm = ProjectManager.getInstance(RuntimeEnvironment.getApplication());
		Project p = pm.addNewLocalVideo();
		// Two clips, each with a video file and a snapshot file on disk; they produce the "2"
		// asserted on the row below.
		for (int i = 0; i < 2; i++) {
			Clip clip = pm.createClip(p);
			new File(pm.getAbsoluteFilename(p, clip)).createNewFile();
			new File(pm.getSnapshotAbsoluteFilename(p, clip)).createNewFile();
			Thread.sleep(2); // clip file names carry the capture millisecond
		}
		MainActivity main = launch();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Lays out the list's children so getChildAt returns real rows.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.project_clip_count)).getText().toString());

		// a new selection starts before the duplicate task runs
		List<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTasks now hand their work to queued instead of running it. The row is checked and
		// unchecked while the duplicate is still pending, then the queued work runs, and the list
		// must still grow to two projects.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		chooseFromSelection(list, R.id.project_item_duplicate);
		list.setItemChecked(0, true);
		list.setItemChecked(0, false);
		queued.forEach(Runnable::run);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());

		// Deleting through the same selection path takes the count back to one.
		chooseFromSelection(list, R.id.project_item_delete);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void recycledRowShowsOnlyItsOwnProject() throws Exception {
		ProjectManager pm = ProjectManager.getInstance(RuntimeEnvironment.getApplication());
		Project recorded = pm.addNewLocalVideo();
		// Clips of 2000 and 3000 ms give the recorded project 5000 ms in total, shown as "00:05".
		// Each clip's snapshot is put into BitmapCache under its snapshot file name, so the row
		// has a bitmap to show.
		for (long ms : new long[] { 2000, 3000 }) {
			Clip clip = pm.createClip(recorded);
			clip.setDuration(ms);
			pm.updateClip(clip);
			BitmapCache.getInstance().addBitmapToMemoryCache(ProjectManager.getProjectSnapshotFileName(clip),
					Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			Thread.sleep(2);
		}
		pm.addNewLocalVideo(); // no clips yet, listed first
		MainActivity main = launch();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// The clipless project is listed first, so the recorded project is row 1.
		View row = list.getChildAt(1);
		assertEquals("00:05", ((TextView) row.findViewById(R.id.project_duration)).getText().toString());
		// Row 1 is passed as convertView for position 0, so the same view must be rebound to the
		// clipless project. Its duration turns to "00:00" and its first background image holds no
		// bitmap, so nothing of the recorded project remains.
		assertSame(row, list.getAdapter().getView(0, row, list));
		assertEquals("00:00", ((TextView) row.findViewById(R.id.project_duration)).getText().toString());
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.project_item_bg_image_1)).getDrawable()).getBitmap());
	}

	/** Selects the first row in the list's action mode, picks the item and confirms. */
	private static void chooseFromSelection(ListView list, int itemId) {
		choose(list, itemId);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted, so the caller reads the list after the action is
		// done.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
