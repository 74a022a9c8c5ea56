/*
 * Shows the device's local projects by putting a ListFragmentLocalProjects inside its container.
 * Calls from outside, a refresh or an activity result, go straight to that list. mListFragment is
 * set only in onActivityCreated, so both calls need that step to have run first.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts ListFragmentLocalProjects in its container, as the list's target fragment, and passes
 * MainActivity's calls on to it.
 */
public class FragmentLocalProjects extends Fragment {
	/**
	 * Null until onActivityCreated; refresh and onActivityResult dereference it without a check.
	 */
	private ListFragmentLocalProjects mListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_projects, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListFragment = new ListFragmentLocalProjects();
		mListFragment.setTargetFragment(this, 0);
		// The list is created anew each time the activity is created, so the field always points
		// at the one in the container.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_projects, mListFragment).commit();
	}

	public void refresh() {
		mListFragment.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from activities that the list started arrive here first, so they are passed on
		// for the list to handle.
		mListFragment.onActivityResult(requestCode, resultCode, data);
	}
}
