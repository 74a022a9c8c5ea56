/*
 * Shows the featured stream. The inflated layout only provides a container, and once the activity
 * exists a new ListFragmentFeaturedProjects is placed in it with this fragment as its target.
 */
package com.avos.mixbit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts ListFragmentFeaturedProjects in its container, as the list's target fragment.
 */
public class FragmentFeaturedProjects extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stream_projects, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListFragmentFeaturedProjects listFragment = new ListFragmentFeaturedProjects();
		// Request code 0 is unused here; the link is what lets the list reach its host through
		// getTargetFragment().
		listFragment.setTargetFragment(this, 0);
		// A child transaction, so the list's lifecycle follows this fragment's; replace keeps only
		// one list in the container.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_projects, listFragment).commit();
	}
}
