/*
 * Shows the user's published video projects in a list. Older projects are paged in as the user
 * scrolls to the bottom, and the newest page is reloaded when the user pulls down from the top.
 * Both fetches go through the activity's API. They share a time anchor and a loadingVideos flag,
 * and updateTime lets a stuck load be overridden after five seconds. A modal multi-choice action
 * mode deletes or shares the checked projects. Tapping a row opens the player for a result, and
 * the project is removed if the player reports it deleted.
 */
package com.avos.mixbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.api.domain.VideoProjectList;
import com.avos.mixbit.project.PublishedProjectArrayAdapter;
import com.avos.mixbit.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListFragmentPublishedProjects extends ListFragment implements  AbsListView.OnScrollListener, View.OnTouchListener
{
	private static final String TAG = ListFragmentPublishedProjects.class.getSimpleName();
    /**
     * Passed as the request code when the player is started, and matched against requestCode in
     * onActivityResult.
     */
    public static final int PLAY_VIDEO_RESULT_CODE = 3001;
    
    private MainActivity mActivity;
	/**
	 * Given to the adapter at creation. Rows are read from it by list position, and its size is
	 * checked after adapter add, remove and clear calls to drive the empty-state view.
	 */
	private List<VideoProject> mProjects;
	private PublishedProjectArrayAdapter mProjectsAdapter;	
	private ListView mProjectsListView;
	private View mPullToRefresh;
	private ProgressBar mInitLoadingProgressBar;
	/**
	 * Project most recently opened in the player, kept so onActivityResult knows which row to
	 * remove.
	 */
	private VideoProject projectToView;

	/**
	 * One less than the creation time of the oldest loaded project, used to request the next older
	 * page; null means nothing has been loaded yet.
	 */
	private Long currentAnchor = null;
	private boolean mIsInActionMode = false;
	private Object lockIsInActionMode = new Object();
	private Object lockCurrentAnchor = new Object();

	/**
	 * Y of an ACTION_DOWN taken while the first row was visible; -1 means no pull is being
	 * tracked.
	 */
	float previousY = -1;
	private Object lockLoadingVideos = new Object();
	/**
	 * True while a fetch is in flight; updateTime holds when it started, in milliseconds, or 0
	 * after a page was appended.
	 */
	private boolean loadingVideos = false;
	private long updateTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity comes from the target fragment, so a target must be set before onCreate or
		// this throws a NullPointerException.
		mActivity = (MainActivity)this.getTargetFragment().getActivity();
		mProjects = new ArrayList<VideoProject>();
		mProjectsAdapter = new PublishedProjectArrayAdapter(mActivity, R.layout.list_item_published_project, mProjects);
		setListAdapter(mProjectsAdapter);
		currentAnchor = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.listfragment_published_projects, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mProjectsListView = getListView();
		mPullToRefresh = getView().findViewById( R.id.pull_to_refresh_view);
		mInitLoadingProgressBar = (ProgressBar) getView().findViewById( R.id.init_loading_progressbar);
		getListView().setOnScrollListener(this);
		getListView().setOnTouchListener(this);
		// Shared by all the action-mode callbacks below. It is emptied only in
		// onPrepareActionMode, so it still holds the selection when the delete dialog is confirmed
		// after the mode has finished.
		final ArrayList<VideoProject> selectedProjects = new ArrayList<VideoProject>();
		mProjectsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mProjectsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() 
		{
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) 
			{
				VideoProject selectedProject = mProjects.get(position);
				selectedProject.setChecked(checked);
				if(checked) 
				{
					selectedProjects.add(selectedProject);
				}
				else 
				{
					// Removal is by equality, so it drops the same object that was added when the
					// row was checked.
					selectedProjects.remove(mProjects.get(position));
				}
				mode.setTitle(String.format("%d Selected", selectedProjects.size()));
				mProjectsAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
			{
				boolean res = false;
				switch(item.getItemId()) {
					case R.id.project_item_delete:
						AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(mActivity);
						// The extra argument fills the format string with "s" when more than one
						// project is selected.
						confirmDeleteBuilder.setMessage(String.format(getString(R.string.delete_project_confirm), (selectedProjects.size() > 1) ? "s" : ""))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) 
							{
								// Each project is deleted with its own async call. It is flagged
								// as deleting first so the adapter can redraw it in that state
								// while the request runs.
								for(final VideoProject p : selectedProjects) 
								{
									p.setIsDeleting(true);
									mProjectsAdapter.notifyDataSetChanged();
									((AvosBaseActivity)getActivity()).getMixbitApi().deleteVideoAsync(p.getVideoId(), new AsyncApiResponseHandler<VideoProject>() 
									{
										@Override
										public void onSuccess(VideoProject t) 
										{
											// On success the row is removed, the adapter's
											// position tracking is reset because positions have
											// shifted, and the empty-state view is updated.
											mProjectsAdapter.remove(p);
											mProjectsAdapter.clearHandledPositionsInNewView();
											mProjectsAdapter.notifyDataSetChanged();
											// update null holder view
											mActivity.onNoVideos(mProjects.size() <= 0);
										}

										@Override
										public void onFail(ApiResponse api,
												String rawResponse) 
										{
											// On failure the project is unchecked and unflagged so
											// it shows as a normal row again, and the user is
											// told.
											p.setChecked(false);
											p.setIsDeleting(false);
											mProjectsAdapter.notifyDataSetChanged();
											AlertDialog.Builder failedDeleteBuilder = new AlertDialog.Builder(mActivity);
											failedDeleteBuilder.setMessage(R.string.failed_to_delete_project)
											.setCancelable(false)
											.setPositiveButton(R.string.yes, null);
											AlertDialog failDeleteDialog = failedDeleteBuilder.create();
											failDeleteDialog.show();
										}
									});
								}
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Canceled.
							}
						});
		
						AlertDialog confirmDeleteDialog = confirmDeleteBuilder.create();
						confirmDeleteDialog.show();
						// The mode finishes right after the dialog is shown, so
						// onDestroyActionMode unchecks the rows before the user answers.
						mode.finish();
						res = true;
					break;
					case R.id.project_item_share:
						StringBuilder sb = new StringBuilder();
						for(VideoProject p : selectedProjects)
						{
							// One viewing URL per line, sent as a single plain-text share.
							sb.append(String.format("%s\n", p.getViewingUrl()));
						}
				
						Intent sharePostIntent = new Intent(Intent.ACTION_SEND);
						sharePostIntent.setType("text/plain");
						sharePostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						sharePostIntent.putExtra(Intent.EXTRA_TEXT, sb.toString()); 
						startActivity(Intent.createChooser(sharePostIntent, "How do you want to share?"));
						mode.finish(); // Action picked, so close the CAB
						res = true;
					break;
				}
				return res;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) 
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu_published_project_item, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) 
			{
				for(VideoProject p : selectedProjects) {
					p.setChecked(false);
				}
				synchronized (lockIsInActionMode) {
					mIsInActionMode = false;
				}
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
			{
				synchronized (lockIsInActionMode) {
					mIsInActionMode = true;
				}
				selectedProjects.clear();
				mode.setTitle(String.format("%d Selected", selectedProjects.size()));
				// Each time the mode is prepared, the selection is cleared and the title reset to
				// zero. Returning false reports that the menu was not changed.
				return false;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		if (resultCode == Activity.RESULT_OK) 
		{
			if ((data != null)&&(requestCode == PLAY_VIDEO_RESULT_CODE))
			{
				// The player signals a deletion through the boolean extra "deleted"; a missing
				// extra counts as not deleted.
				boolean deleted = data.getBooleanExtra("deleted", false);
				if (deleted && (projectToView != null))
				{
					mProjectsAdapter.remove(projectToView);
					mProjectsAdapter.notifyDataSetChanged();
				}
			}
        }
    }

	/**
	 * Requests a page of 10 projects using currentAnchor, which is null on the first load, and
	 * appends the page only if it moves the anchor further back.
	 */
	private void loadPreviousVideos() 
	{
		synchronized(lockCurrentAnchor) 
		{
			((AvosBaseActivity)getActivity()).getMixbitApi().getVideosByAccountAsync(currentAnchor, 
						   10L, 
						   Utils.getAndroidUDID(mActivity), 
						   new AsyncApiResponseHandler<VideoProjectList>() 
						   {
								
									@Override
									public void onSuccess(
											VideoProjectList t) 
									{
										VideoProject[] projectsLists = t.getItems();
										if((projectsLists != null)&&(projectsLists.length > 0))
										{	
											synchronized (lockCurrentAnchor)
											{
												// Example: with the anchor at 999, a page whose last
												// item was created at 1200 gives 1199, which is not
												// less than 999, so the page is dropped as stale or
												// duplicate.
												Long newAnchor = projectsLists[projectsLists.length - 1].getTimeCreated() - 1;
												if ((currentAnchor == null) || (newAnchor < currentAnchor))
												{
													addProjectLists(projectsLists);
													currentAnchor = newAnchor;
													// Resetting updateTime to 0 makes the five-second
													// override true at once for the next request.
													updateTime = 0;
												}
											}
										}

										// Both outcomes hide the initial spinner, refresh the
										// empty state and clear the loading flag, so a failure
										// does not block later loads.
										mInitLoadingProgressBar.setVisibility(View.GONE);
										mActivity.onNoVideos(mProjects.size() <= 0);
										
										synchronized (lockLoadingVideos) 
										{
											loadingVideos = false;
										}
									}
					
									@Override
									public void onFail(
											ApiResponse api,
											String rawResponse) 
									{
										mInitLoadingProgressBar.setVisibility(View.GONE);
										mActivity.onNoVideos(mProjects.size() <= 0);
										
										synchronized (lockLoadingVideos) 
										{
											loadingVideos = false;
										}		
									}
						  });
		}	
	}	
	
	/**
	 * Always requests the newest 10 projects by passing a null anchor. The result replaces the
	 * list only when it is newer than what is shown.
	 */
	private void loadLatestVideos() 
	{
		synchronized(lockCurrentAnchor) 
		{
			((AvosBaseActivity)getActivity()).getMixbitApi().getVideosByAccountAsync(null, 
						   10L, 
						   Utils.getAndroidUDID(mActivity), 
						   new AsyncApiResponseHandler<VideoProjectList>() 
						   {
								
									@Override
									public void onSuccess(
											VideoProjectList t) 
									{
										VideoProject[] projectsLists = t.getItems();
										if((projectsLists != null)&&(projectsLists.length > 0))
										{	
											synchronized (lockCurrentAnchor)
											{
												Long newAnchor = projectsLists[projectsLists.length - 1].getTimeCreated() - 1;
												Long firstAnchor = projectsLists[0].getTimeCreated();
												// && binds tighter than ||. The page replaces the
												// list if nothing is loaded yet, or if its newest
												// creation time is later than the first shown
												// project's edit time. Example: 5000 against 4000
												// replaces; the older pages are discarded and the
												// anchor restarts from the new page.
												if ((currentAnchor == null)||
														(mProjects.size() > 0)&&(firstAnchor > mProjects.get(0).getTimeEdited()))
												{
													mProjectsAdapter.clear();
													addProjectLists(projectsLists);
													currentAnchor = newAnchor;
												}
											}
										}

										mPullToRefresh.setVisibility(View.GONE);
										mActivity.onNoVideos(mProjects.size() <= 0);
										
										synchronized (lockLoadingVideos) 
										{
											loadingVideos = false;
										}
									}
					
									@Override
									public void onFail(
											ApiResponse api,
											String rawResponse) 
									{
										mPullToRefresh.setVisibility(View.GONE);
										mActivity.onNoVideos(mProjects.size() <= 0);
										
										synchronized (lockLoadingVideos) 
										{
											loadingVideos = false;
										}	
									}
						  });
		}	
	}
		
	/**
	 * Appends a fetched page to the adapter and redraws the list.
	 */
	public void addProjectLists(VideoProject[] projectsLists)
	{
		mProjectsAdapter.addAll(projectsLists);
		mProjectsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		projectToView = mProjects.get(position);
		// open activity for result, remove project if it was deleted
		Intent openPlayVideoIntent = new Intent(mActivity,
				ActivityPlayPublishedVideo.class);
		openPlayVideoIntent.putExtra("project", projectToView);
		openPlayVideoIntent.putExtra("video_url", projectToView.getVideoUrl());
		// Started through the activity, so the result is delivered to the activity's
		// onActivityResult.
		mActivity.startActivityForResult(openPlayVideoIntent, PLAY_VIDEO_RESULT_CODE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			// A pull is tracked only if the list is scrolled to its first row when the finger goes
			// down.
			if ( mProjectsListView.getFirstVisiblePosition() == 0) 
			{
				previousY = event.getY();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			// No start point was recorded, so this gesture was a scroll.
			if (previousY < 0)
			{
				// raising hand indicates scrolling, not pulling
				return false;
			}
			int delta = 0;
			// A start at exactly Y 0 fails this test and leaves delta at 0, so no refresh is
			// triggered.
			if (previousY > 0)
			{
				delta = (int)(event.getY() - previousY);
				previousY = event.getY();
			}
			
			// A downward drag of more than 100 pixels counts as a pull; for example, down at 50
			// and up at 180 gives 130.
			if (delta > 100)
			{
				// Pull-to-refresh is ignored while the selection action mode is open.
				synchronized (lockIsInActionMode) 
				{
					if (mIsInActionMode)
					{
						return false;
					}
				}	
				
				synchronized (lockLoadingVideos) 
				{
					long nowTime = new Date().getTime();
					// A refresh starts only if no load is running, or if the running one began
					// more than 5000 ms ago.
					if (!loadingVideos || ((nowTime - updateTime) > 5000))
					{
						loadingVideos = true;
						updateTime = nowTime;
						mPullToRefresh.setVisibility(View.VISIBLE);
						loadLatestVideos();
					}
				}				
			}
			else
			{
				mPullToRefresh.setVisibility(View.GONE);
			}
			// Clears the start point so the next gesture begins fresh.
			previousY = -1;
	    } 		
		
		// Returning false lets the list keep handling the touch for normal scrolling.
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// The adapter is told whenever the list is moving.
		mProjectsAdapter.setIsScrolling(scrollState == SCROLL_STATE_IDLE ? false : true);
		int firstVisible = view.getFirstVisiblePosition();
		int visibleCnt = view.getChildCount();
		// Positions are re-recorded when scrolling stops, or when the visible range runs past the
		// item count after deletions. For example, first row 8 plus 5 children is 13, which
		// exceeds 12 items.
		if ((scrollState == SCROLL_STATE_IDLE)|| (firstVisible + visibleCnt) > mProjectsAdapter.getCount())
		{
			// reset shown list data info from 
			// current first visible position
			// on idle or deleting happened
			mProjectsAdapter.keepHandledPositionsInNewView(firstVisible, visibleCnt);
			view.invalidateViews();
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
	{
		// True when the last visible row reaches the end. With an empty list, 0 + 0 >= 0 holds, so
		// the first page is also loaded here.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

	    if(loadMore) 
	    {
	    	synchronized (lockLoadingVideos) 
	    	{
	    		long nowTime = new Date().getTime();
				if (!loadingVideos || ((nowTime - updateTime) > 5000))
				{
					loadingVideos = true;
					updateTime = nowTime;
					// The full-screen spinner shows only while the list has no rows; later pages
					// load without it.
					if (mProjectsListView.getChildCount() <= 0)
					{
						mInitLoadingProgressBar.setVisibility(View.VISIBLE);
					}
					else
					{
						mInitLoadingProgressBar.setVisibility(View.GONE);
					}
					loadPreviousVideos();
				}
			}		
	    }			
	}
}
