/*
 * Checks how ClipItemsGraph maps a playing time to a clip index, using clip items built from a
 * VideoProject that Gson parses with cumulative timestamps.
 */
package com.avos.mixbit;

import static org.junit.Assert.assertEquals;

import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.project.PublishedProjectArrayAdapter;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipItemsGraphTest {

	@Test
	public void playingTimeOfJoinedVideoMapsToClip() {
		// 3 clips of 4000, 6500 and 1500 ms; the extra clip has no end timestamp and is dropped.
		VideoProject p = new Gson().fromJson(
				"{\"clips\":[{},{},{},{}],\"timestamps\":[0,4000,10500,12000]}", VideoProject.class);
		ClipItemsGraph graph = new ClipItemsGraph(RuntimeEnvironment.getApplication(), null);
		// With no clips set yet, the answer is -1.
		assertEquals(-1, graph.getClipIndexFromPlayingTime(0, 0));
		graph.setClips(PublishedProjectArrayAdapter.clipItemsFromVideoProject(p));
		// The total is the last timestamp, 12000 ms.
		assertEquals(12000, graph.getTotalDuration());
		// Boundaries are half-open: 3999 ms is still clip 0, and 4000 ms is already clip 1.
		assertEquals(0, graph.getClipIndexFromPlayingTime(0, 3999));
		assertEquals(1, graph.getClipIndexFromPlayingTime(0, 4000));
		assertEquals(2, graph.getClipIndexFromPlayingTime(0, 10500));
		// A time past the end stays on the last clip, 2.
		assertEquals(2, graph.getClipIndexFromPlayingTime(0, 60000));
		// 6500 ms counted from clip 1, which starts at 4000, reaches 10500, where clip 2 begins.
		assertEquals(2, graph.getClipIndexFromPlayingTime(1, 6500));
	}
}
