/*
 * Shows the recent public stream, or search results, in a child ListFragmentRecentProjects. A
 * query set before the list exists waits in mQuery and is copied into the list just before it is
 * attached, so its first load already searches. Later queries go straight to the list's setQuery,
 * which reloads it.
 */
package com.avos.mixbit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts ListFragmentRecentProjects in its container, as the list's target fragment, and passes
 * a submitted search on to it.
 */
public class FragmentRecentProjects extends Fragment {
	private ListFragmentRecentProjects mListFragment;
	/**
	 * Holds a search only until the list is created; afterwards the list keeps its own copy.
	 */
	private String mQuery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stream_projects, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListFragment = new ListFragmentRecentProjects();
		// Assigned before the commit so the first page loaded is for the pending query, not the
		// plain stream.
		mListFragment.mQuery = mQuery;
		mListFragment.setTargetFragment(this, 0);
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_projects, mListFragment).commit();
	}

	public void setQuery(String query) {
		if (mListFragment == null) {
			// not shown yet: the list starts with this search
			mQuery = query;
			return;
		}
		mListFragment.setQuery(query);
	}
}
