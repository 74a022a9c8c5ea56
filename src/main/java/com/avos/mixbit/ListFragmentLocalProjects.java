/*
 * Shows the projects stored on the device in a list backed by a lazily loaded query, and lets the
 * user select several rows to delete, duplicate or save their clips externally. onActivityCreated
 * must run first: it obtains the ProjectManager, deletes published local projects when a cleanup
 * is pending, and builds the list through refresh. It also installs the multi-choice listener and
 * creates the upload receiver that onResume and onPause register and unregister. One selection set
 * is shared by the listener and the confirmation dialogs. Upload broadcasts either redraw the rows
 * or reload the whole list.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.LocalProjectLazyListAdapter;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.utils.Utils;

import de.greenrobot.dao.query.LazyList;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class ListFragmentLocalProjects extends ListFragment {
	private static final String TAG = ListFragmentLocalProjects.class.getSimpleName();

	public static final int EDIT_VIDEO_RESULT_CODE = 3301;

	private LazyList<Project> mProjects;

	private LocalProjectLazyListAdapter mProjectsAdapter;

	private ProjectUploadProgressReceiver mUploadProgressReceiver;

	private int mItemHeight;
	private MainActivity mActivity;

	private ListView mProjectsListView;
	private ProjectManager mProjectManager;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is taken from the target fragment, so a target fragment has to be set
		// before onCreate runs.
		mActivity = (MainActivity) getTargetFragment().getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listfragment_local_projects, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws the rows because broadcasts are not received while paused. The adapter and
		// receiver used here are created in onActivityCreated, which runs before onResume.
		mProjectsAdapter.notifyDataSetChanged();

		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mUploadProgressReceiver,
				new IntentFilter(ProjectUploadProgressReceiver.ACTION_UPDATE_UPLOAD_PROGRESS));
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUploadProgressReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mProjectManager = ProjectManager.getInstance(mActivity);

		// Published projects are removed from the device, then the flag is cleared so the pass is
		// not repeated until needsCleanup reports true again.
		if (mProjectManager.needsCleanup()) {
			List<Project> publishedProjects = mProjectManager.getLocalPublishedProjects();
			for (Project p : publishedProjects) {
				mProjectManager.deleteLocalProject(p);
			}

			mProjectManager.setNeedsCleanup(false);
		}

		mProgressBar = (ProgressBar) mActivity.findViewById(R.id.listfragment_progressbar);

		// Row height is 2.3/5.3 of the window width, truncated. For a width of 1080, 1080 / 5.3 =
		// 203.77, and times 2.3 gives 468.68, so the height is 468. It must be set before refresh,
		// which passes it to the adapter.
		mItemHeight = (int) ((mActivity.getWindowWidth() / 5.3) * 2.3);
		refresh();

		mProjectsListView = getListView();

		// onDestroyActionMode clears only the projects' checked flags, not this set. A dialog
		// confirmed after mode.finish() therefore still sees the selection. The set is emptied
		// only when the next action mode starts.
		final HashSet<Project> selectedProjects = new HashSet<Project>();

		mProjectsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mProjectsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The Project's checked flag and the set are updated together, and the title shows
				// the count, e.g. "3 Selected".
				mProjects.get(position).setChecked(checked);

				if (checked) {
					selectedProjects.add(mProjects.get(position));
				} else {
					selectedProjects.remove(mProjects.get(position));
				}

				mode.setTitle(String.format("%d Selected", selectedProjects.size()));

				mProjectsAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.project_item_delete:
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					// If any selected project is uploading, the whole delete is refused: only a
					// notice is shown and the action mode stays open.
					boolean hasUploadingProjects = false;
					for (Project p : selectedProjects) {
						if (p.getUploading()) {
							hasUploadingProjects = true;
						}
					}

					if (hasUploadingProjects) {
						builder.setMessage(R.string.not_allow_to_delete_uploading_projects);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(mActivity);
						// The format argument adds "s" to the message when more than one project
						// is selected.
						confirmDeleteBuilder.setMessage(
								String.format(getString(R.string.delete_local_project_confirm),
										selectedProjects.size() > 1 ? "s" : ""))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Upload state is checked again at confirmation time, so a
										// project whose upload began while the dialog was open is
										// kept.
										for (Project p : selectedProjects) {
											if (!p.getUploading()) {
												mProjectManager.deleteLocalProject(p);
											}
										}

										// Rebuilds the list and adapter so the deleted rows
										// disappear.
										refresh();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});

						AlertDialog confirmDeleteDialog = confirmDeleteBuilder.create();
						confirmDeleteDialog.show();

						mode.finish();
					}
					return true;
				case R.id.project_item_duplicate:
					AlertDialog.Builder confirmDuplicateBuilder = new AlertDialog.Builder(mActivity);
					confirmDuplicateBuilder.setMessage(String.format(getString(R.string.duplicate_local_project_confirm),
							selectedProjects.size() > 1 ? "s" : ""))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DuplicateProjectsTask task = new DuplicateProjectsTask(selectedProjects);
									// Duplication runs off the UI thread; the task shows the
									// progress bar first and reloads the list when done.
									task.execute();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

					AlertDialog confirmDuplicateDialog = confirmDuplicateBuilder.create();
					confirmDuplicateDialog.show();

					mode.finish();
					return true;
				case R.id.project_item_save:
					AlertDialog.Builder confirmSaveBuilder = new AlertDialog.Builder(mActivity);
					confirmSaveBuilder.setMessage(String.format(getString(R.string.save_local_project_confirm),
							selectedProjects.size() > 1 ? "s" : ""))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									for (Project p : selectedProjects) {
										// Parallel arrays of equal length. Index i pairs a clip's
										// absolute source path with the clip's own file name as
										// the requested destination name.
										final int numClips = p.getClips().size();
										final String[] srcFilePaths = new String[numClips];
										final String[] attemptedDestFileNames = new String[numClips];

										for (int i = 0; i < numClips; i++) {
											Clip clip = p.getClips().get(i);
											srcFilePaths[i] = mProjectManager.getAbsoluteFilename(p, clip);
											attemptedDestFileNames[i] = clip.getFilename();
										}

										// The first IOException shows a toast and returns.
										// Projects after the failing one are not saved, while
										// those saved before it stay saved.
										try {
											Utils.saveClipFilesExternally(mActivity, srcFilePaths, attemptedDestFileNames);
										} catch (IOException e) {
											String msg = String.format("Failed to save project: %s. %s. Aborted",
													p.getProjectTitle(), e.getMessage());
											Log.e(TAG, msg);
											Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();

											return;
										}
									}
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

					AlertDialog confirmSaveDialog = confirmSaveBuilder.create();
					confirmSaveDialog.show();

					mode.finish();
					return true;
				default:
					return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu_local_project_item, menu);

				// Starting a new action mode drops any earlier selection.
				selectedProjects.clear();

				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				for (Project project : selectedProjects) {
					project.setChecked(false);
				}
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}
		});

		mUploadProgressReceiver = new ProjectUploadProgressReceiver();
	}

	public void refresh() {
		// Each refresh builds a new list and a new adapter; the previous list's cursor is closed.
		if (mProjects != null) {
			mProjects.close();
		}
		// Replaces the closed list. The activity is then told whether the new list is empty before
		// the adapter is rebuilt over it.
		mProjects = mProjectManager.getLocalProjectsLazy();

		mActivity.onNoProjects(mProjects.size() > 0 ? false : true);

		mProjectsAdapter = new LocalProjectLazyListAdapter(mActivity, R.layout.list_item_local_project, mProjects,
				mItemHeight);
		setListAdapter(mProjectsAdapter);
		mProjectsAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds a copy of the shared selection set, so a new selection may clear the set while
	 * doInBackground iterates the copy.
	 */
	private class DuplicateProjectsTask extends AsyncTask<Void, Void, Void> {
		private HashSet<Project> mSelectedProjects;

		public DuplicateProjectsTask(HashSet<Project> selectedProjects) {
			mSelectedProjects = new HashSet<Project>(selectedProjects);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stops at the first project that fails to duplicate. Copies already made are kept and
			// appear after the reload in onPostExecute.
			for (Project p : mSelectedProjects) {
				if (!mProjectManager.duplicateLocalProject(p)) {
					String msg = String.format("Failed to duplicate project: %s. Aborted.", p.getProjectTitle());
					mActivity.showAlert("Error", msg);

					break;
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressBar.setVisibility(View.GONE);

			refresh();
		}

	}

	public class ProjectUploadProgressReceiver extends BroadcastReceiver {
		public static final String ACTION_UPDATE_UPLOAD_PROGRESS = "com.avos.mixbit.ACTION_UPDATE_UPLOAD_PROGRESS";
		public static final String UPLOAD_IN_PROGESS_KEY = "com.avos.mixbit.UPLOAD_IN_PROGESS_KEY";
		public static final String UPLOAD_COMPLETED_SUCCESSFULLY_KEY = "com.avos.mixbit.UPLOAD_COMPLETED_SUCCESSFULLY_KEY";
		public static final String UPLOAD_COMPLETED_UNSUCCESSFULLY_KEY = "com.avos.mixbit.UPLOAD_COMPLETED_UNSUCCESSFULLY_KEY";

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// For in-progress and failed uploads, the existing list is only redrawn. A successful
			// upload reloads the list through refresh, which queries ProjectManager again. If an
			// intent carries both kinds of flag, both steps run.
			if (bundle.getBoolean(UPLOAD_IN_PROGESS_KEY, false)
					|| bundle.getBoolean(UPLOAD_COMPLETED_UNSUCCESSFULLY_KEY, false)) {
				mProjectsAdapter.notifyDataSetChanged();
			}

			if (bundle.getBoolean(UPLOAD_COMPLETED_SUCCESSFULLY_KEY, false)) {
				refresh();
			}
		}
	}
}
