/*
 * Shows the user's published videos in a child ListFragmentPublishedProjects. Activity results are
 * handed down to the list, so a video deleted in ActivityPlayPublishedVideo can be handled by it.
 * The list exists only after onActivityCreated.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts ListFragmentPublishedProjects in its container, as the list's target fragment, and passes
 * the player's result on to it.
 */
public class FragmentPublishedProjects extends Fragment {
	/**
	 * Set in onActivityCreated; onActivityResult relies on it being non-null.
	 */
	private ListFragmentPublishedProjects mListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_published_projects, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListFragment = new ListFragmentPublishedProjects();
		mListFragment.setTargetFragment(this, 0);
		// The child manager ties the list to this fragment, and replace leaves one list in the
		// container.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_projects, mListFragment).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Carries the player's RESULT_OK and its "deleted" extra down to the list.
		mListFragment.onActivityResult(requestCode, resultCode, data);
	}
}
