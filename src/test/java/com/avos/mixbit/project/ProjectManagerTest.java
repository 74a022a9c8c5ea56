/*
 * Exercises ProjectManager's clip editing on a new local video project, using real files and the
 * database. The first test moves, duplicates and deletes clips, then reloads the project through a
 * separate DAO session. It checks clip order, positions and file contents, and that the deleted
 * clip's file is gone. The second test makes a duplicate fail because the clip has no snapshot
 * file. It then checks that no clip is added, that no stray file remains, and that the registered
 * listener still hears later events.
 */
package com.avos.mixbit.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.avos.mixbit.AppTest;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.database.dao.DaoMaster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProjectManagerTest extends AppTest {

	@Test
	public void clipEditsKeepOrderAndFilesAfterReopen() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ProjectManager pm = ProjectManager.getInstance(ctx);
		Project p = pm.addNewLocalVideo();
		assertSame(p, pm.getLocalCurrentProject());
		for (String s : new String[] { "a", "b", "c" }) {
			Thread.sleep(2); // clip file names carry the capture millisecond
			Clip c = pm.createClip(p);
			// Each clip's video and snapshot files hold its letter, so the final order can be read
			// back from the file contents.
			Files.write(new File(pm.getAbsoluteFilename(p, c)).toPath(), s.getBytes());
			Files.write(new File(pm.getSnapshotAbsoluteFilename(p, c)).toPath(), s.getBytes());
		}
		pm.moveClipAtIndex(p, 2, 0); // c a b
		Thread.sleep(2);
		// The copy goes right after its source, so duplicating position 1 returns 2.
		assertEquals(2, pm.duplicateClipAtPosition(p, 1)); // c a a b
		// The first clip's file is taken before the delete, so the test can check afterwards that
		// the file was also removed from disk.
		File deleted = new File(pm.getAbsoluteFilename(p, p.getClips().get(0)));
		pm.deleteClipAtPosition(p, 0); // a a b

		// A new session on the same database file loads the project again, so the checks cover
		// what was saved and not only the in-memory Project.
		List<Clip> clips = new DaoMaster(new DaoMaster.DevOpenHelper(ctx, "mixbit-db", null)
				.getWritableDatabase()).newSession().getProjectDao().load(p.getId()).getClips();
		String content = "";
		for (int i = 0; i < clips.size(); i++) {
			// After the move, duplicate and delete, positions must be renumbered 0, 1, 2, with no
			// gap left by the deleted clip.
			assertEquals(Integer.valueOf(i), clips.get(i).getPosition());
			content += new String(Files.readAllBytes(new File(pm.getAbsoluteFilename(clips.get(i))).toPath()));
		}
		assertEquals("aab", content);
		// The duplicate has its own file rather than sharing its source's; the sleep before
		// duplicating puts it in a different millisecond.
		assertNotEquals(clips.get(0).getFilename(), clips.get(1).getFilename());
		assertFalse(deleted.exists());
	}

	@Test
	public void failedClipDuplicateLeavesNoClipAndKeepsTheListener() throws Exception {
		ProjectManager pm = ProjectManager.getInstance(RuntimeEnvironment.getApplication());
		Project p = pm.addNewLocalVideo();
		Clip c = pm.createClip(p); // its snapshot could not be made
		Files.write(new File(pm.getAbsoluteFilename(p, c)).toPath(), "a".getBytes());
		List<String> events = new ArrayList<String>();
		pm.registerOnClipChangeListener(new ProjectManager.OnClipChangeListener() {
			public void onAfterClipAdded(Project project, Clip clip, int position) { events.add("added " + position); }
			public void onAfterClipDeleted(Project project, Clip clip, int position) { events.add("deleted " + position); }
			public void onAfterClipDuplicated(Project project, Clip srcClip, int srcPosition) { events.add("duplicated"); }
			public void onAfterClipMoved(Project project, int oldPosition, int newPosition) { events.add("moved"); }
		});
		try {
			pm.duplicateClipAtPosition(p, 0);
			fail();
		} catch (IOException e) {
		}
		assertEquals(1, p.getClips().size());
		// Only the clip's own file is in the project directory, so the failed copy left nothing
		// behind.
		assertEquals(1, new File(pm.getDirectory(p)).list().length);
		pm.deleteClipAtPosition(p, 0);
		// The failed duplicate fired no event, and the listener still hears the later delete.
		assertEquals("[deleted 0]", events.toString());
	}
}
