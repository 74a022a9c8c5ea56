/*
 * Keeps one shared store of video projects and their ordered clips, backed by a greenDAO SQLite
 * session, one external-storage directory per project holding clip videos and JPEG snapshots, and
 * a SharedPreferences entry naming the current project. getInstance(Context) must run before
 * anything else: it opens the database, builds the reusable project queries and restores the
 * current project id, and until then the no-argument getInstance throws. Clip operations edit the
 * project's cached clip list, rewrite the position column of each clip whose index changed, delete
 * or copy the matching files, and then notify the single registered listener. Snapshots are made
 * lazily from the video with ThumbnailUtils, and the project thumbnails are cropped square.
 */
package com.avos.mixbit.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.database.dao.ClipDao;
import com.avos.mixbit.database.dao.DaoMaster;
import com.avos.mixbit.database.dao.DaoSession;
import com.avos.mixbit.database.dao.ProjectDao;
import com.avos.mixbit.database.dao.ProjectDao.Properties;
import com.avos.mixbit.utils.ImageUtils;
import com.avos.mixbit.utils.Utils;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class ProjectManager {
    
  private static final String TAG = ProjectManager.class.getSimpleName();

  /**
   * Caps how many leading clips getProjectSnapshots turns into thumbnails; a project with six
   * clips yields at most the thumbnails of positions 0 to 3.
   */
  public static final int MAX_NUM_OF_PROJECT_SNAPSHOTS = 4;
  
  private static final Locale DEFAULT_LOCALE = Locale.US;
  
  /**
   * The first %s is the project's upper-cased UUID and the second is the capture time formatted to
   * milliseconds in createDanglingClip, so names differ per project and per capture instant.
   */
  private static final String CLIP_FILENAME_FORMAT = "MixBitClip__%s__%s.mp4";
  /**
   * Both snapshot patterns append to the full clip filename, so "x.mp4" gives "x.mp4.jpeg" and
   * "x.mp4.mini.jpeg", and both files sit beside the video in the project directory.
   */
  private static final String CLIP_SNAPSHOT_FILENAME_EXT = "%s.jpeg";
  private static final String PROJECT_SNAPSHOT_FILENAME_EXT = "%s.mini.jpeg";
  
  private static final String PROJECT_MANAGER_PREFS_NAME = "com.avos.mixbit.project.ProjectManager";
  /**
   * The stored value is the project's database row id, with -1 standing for "no current project"
   * because a SharedPreferences long cannot be null.
   */
  private static final String CURRENT_LOCAL_PROJECT_KEY = "CURRENT_LOCAL_PROJECT";
  
  /**
   * Assigned only inside getInstance(Context) and never cleared here, so the first Context passed
   * in is the one used for every later file and preference lookup.
   */
  private static ProjectManager mInstance = null;
  
  /**
   * Gives the same name createDanglingClip stores in the clip's snapshotFilename field; the
   * absolute-path helpers read that stored field instead of calling this.
   */
  public static String getSnapshotFileName(Clip clip) {
    return String.format(CLIP_SNAPSHOT_FILENAME_EXT, clip.getFilename());
  }
  
  /**
   * The mini snapshot name is never stored on the clip; every lookup derives it here, so changing
   * the pattern changes where existing mini snapshots are searched for.
   */
  public static String getProjectSnapshotFileName(Clip clip) {
    return String.format(PROJECT_SNAPSHOT_FILENAME_EXT, clip.getFilename());
  }

  private SQLiteDatabase mDB;

  private DaoMaster mDaoMaster;
  private DaoSession mDaoSession;
  private ProjectDao mProjectDao;
  private ClipDao mClipDao;
  private Context mContext;
  /**
   * The four queries are built once in getInstance(Context); every use goes through
   * forCurrentThread(), because a greenDAO Query is tied to the thread that built it.
   */
  private Query<Project> queryAllProjects;
  private Query<Project> queryAllUploadingProjects;
  private Query<Project> queryAllPublishedProjects;
  private Query<Project> queryAllUnpublishedProjects;
  /**
   * Mirrors the preference value in memory; null means no current project.
   */
  private Long currentLocalProjectId;
  /**
   * Three states: null means not yet known, and needsCleanup then queries once and caches the
   * answer.
   */
  private Boolean mNeedsCleanup = null;
  
  /**
   * Only one listener is held; registering replaces any earlier one.
   */
  private OnClipChangeListener mOnClipChangeListener = null;

  /**
   * Throws IllegalStateException until getInstance(Context) has run at least once.
   */
  public static ProjectManager getInstance() {
      if (mInstance == null) {
        throw new IllegalStateException("Singleton of ProjectManager has not been initialized yet.");
      }
      return mInstance;
  }
  
  /**
   * Only the first call builds the instance; later calls ignore ctx and return the existing one.
   * greenDAO's DevOpenHelper drops and recreates the tables when the schema version changes.
   */
  public static ProjectManager getInstance(Context ctx) {
    if (mInstance == null) {
      mInstance = new ProjectManager();
      
      mInstance.mContext = ctx;
      
      DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ctx, "mixbit-db", null);
      mInstance.mDB = helper.getWritableDatabase();
      mInstance.mDaoMaster = new DaoMaster(mInstance.mDB);
      mInstance.mDaoSession = mInstance.mDaoMaster.newSession();
      mInstance.mProjectDao = mInstance.mDaoSession.getProjectDao();
      mInstance.mClipDao = mInstance.mDaoSession.getClipDao();

      // Id is never null for a stored row, so this matches every project, newest first by creation
      // time.
      mInstance.queryAllProjects = mInstance.mProjectDao.queryBuilder()
          .where(Properties.Id.isNotNull())
          .orderDesc(Properties.TimeCreated)
          .build();
      
      mInstance.queryAllUploadingProjects = mInstance.mProjectDao.queryBuilder()
          .where(Properties.Uploading.eq(true))
          .orderDesc(Properties.TimeCreated)
          .build();

      // Unpublished here means only "no publish time" and ignores the Uploading flag, unlike
      // isUnpublished below, which also requires the project not to be uploading.
      mInstance.queryAllUnpublishedProjects = mInstance.mProjectDao.queryBuilder()
          .where(Properties.Id.isNotNull(), Properties.TimePublished.isNull())
          .orderDesc(Properties.TimeCreated)
          .build();

      // Successive where calls are ANDed, so a project counts as published only if it has a
      // publish time and is not uploading.
      mInstance.queryAllPublishedProjects = mInstance.mProjectDao.queryBuilder()
          .where(Properties.TimePublished.isNotNull())
          .where(Properties.Uploading.eq(false))
          .orderDesc(Properties.TimeCreated)
          .build();
      
      // Reads preferences through mContext, so it has to run after mContext is assigned above.
      mInstance.loadLocalProjects();
    }
    return mInstance;
  }
  
  /**
   * Closes the database when the instance is garbage-collected; the static mInstance keeps it
   * reachable, so this runs only if that reference goes away.
   */
  @Override
  protected void finalize() throws Throwable {
    mDB.close();
    super.finalize();
  }
  
  /**
   * Resolves the directory through clip.getProject(), the clip's stored relation, while the
   * two-argument overloads use the project passed in. If getDirectory returns null, StringBuilder
   * appends the text "null" as the directory.
   */
  public String getAbsoluteFilename(Clip clip) {
    return new StringBuilder().append(getDirectory(clip)).append(File.separator).append(clip.getFilename()).toString();
  }
  
  public String getAbsoluteFilename(Project project , Clip clip) {
    return new StringBuilder().append(getDirectory(project)).append(File.separator).append(clip.getFilename()).toString();
  }

  /**
   * Uses the snapshot name stored on the clip, whereas the project-snapshot variants derive theirs
   * from the clip filename.
   */
  public String getSnapshotAbsoluteFilename(Project project , Clip clip) {
    return new StringBuilder().append(getDirectory(project)).append(File.separator).append(clip.getSnapshotFilename()).toString();
  }

  public String getProjectSnapshotAbsoluteFilename(Project project , Clip clip) {
    return new StringBuilder().append(getDirectory(project)).append(File.separator).append(getProjectSnapshotFileName(clip)).toString();
  }

  public String getSnapshotAbsoluteFilename(Clip clip) {
    return new StringBuilder().append(getDirectory(clip)).append(File.separator).append(clip.getSnapshotFilename()).toString();
  }

  public String getProjectSnapshotAbsoluteFilename(Clip clip) {
    return new StringBuilder().append(getDirectory(clip)).append(File.separator).append(getProjectSnapshotFileName(clip)).toString();
  }

  /**
   * The directory is an app-specific external folder named after the project's UUID. It is created
   * if absent, and null is returned only when it is absent and mkdirs fails.
   */
  public String getDirectory(Clip clip) {
    File mediaStorageDir = new File(mContext.getExternalFilesDir(clip.getProject().getProjectId()), "");
    String directory = null;
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        Log.d(TAG, "failed to create directory");
      } else {
        directory = mediaStorageDir.getPath();
      }
    } else {
      directory = mediaStorageDir.getPath();
    }
    return directory;
  }
  
  /**
   * Same resolution as the Clip overload, but keyed by the given project; deleteLocalProject
   * relies on this and can recreate the folder just before removing it.
   */
  public String getDirectory(Project project) {
    File mediaStorageDir = new File(mContext.getExternalFilesDir(project.getProjectId()), "");
    String directory = null;
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        Log.d(TAG, String.format("failed to create directory: %s", mediaStorageDir.getAbsolutePath()));
      } else {
        directory = mediaStorageDir.getPath();
      }
    } else {
      directory = mediaStorageDir.getPath();
    }
    return directory;
  }
  
  /**
   * Looks the project up by SQLite row id rather than by its projectId string.
   */
  public Project getLocalProject(Long rowId) {
    return mProjectDao.loadByRowId(rowId);
  }

  /**
   * Returns null, and logs it, when no current project is set; load also returns null if the
   * stored id no longer has a row.
   */
  public Project getLocalCurrentProject() {
	  Project item = null;
    if (currentLocalProjectId != null) {
      item = mProjectDao.load(currentLocalProjectId);
    } else {
      Log.e(TAG, "No current project to load. Returning null.");
    }
    
    return item;
  }

  public List<Project> getLocalAllProjects() {
    return queryAllProjects.forCurrentThread().list();
  }
  
  public List<Project> getLocalPublishedProjects() {
    return queryAllPublishedProjects.forCurrentThread().list();
  }
  
  public List<Project> getLocalUnpublishedProjects() {
    return queryAllUnpublishedProjects.forCurrentThread().list();
  }
  
  /**
   * Runs the same query as getLocalAllProjects.
   */
  public List<Project> getLocalProjects() {
    return queryAllProjects.forCurrentThread().list();
  }
  
  /**
   * A greenDAO LazyList loads entities as they are accessed and keeps a database cursor open until
   * it is closed.
   */
  public LazyList<Project> getLocalProjectsLazy() {
    return queryAllProjects.forCurrentThread().listLazy();
  }
  
  public LazyList<Project> getLocalUnpublishedProjectsLazy() {
    return queryAllUnpublishedProjects.forCurrentThread().listLazy();
  }
  
  /**
   * Insert comes first because setCurrentLocalProject reads getId(), which greenDAO assigns during
   * insert.
   */
  public Project addNewLocalVideo() {
    Project p = createLocalProject();
    setCurrentLocalProject(p);
    return p;
  }
  
  /**
   * Collects the UUID strings of projects flagged as uploading, newest first.
   */
  public List<String> getLocalUploadingProjectIds() {
    List<String> list = new ArrayList<String>();
    List<Project> result = queryAllUploadingProjects.forCurrentThread().list();
    for (Project p : result) {
      list.add(p.getProjectId());
    }
    
    return list;
  }
  
  public Project createLocalProject() {
    // Upper-casing with a fixed US locale keeps the result independent of the device locale; this
    // UUID later names the project directory and prefixes every clip filename.
    String projectId = UUID.randomUUID().toString().toUpperCase(DEFAULT_LOCALE);
    Project p = new Project();
    p.setProjectId(projectId);
    p.setChecked(false);
    Date now = new Date();
    p.setTimeCreated(now);
    p.setTimeUpdated(now);
    p.setUploadProgressPercent(0);
    p.setUploading(false);
    p.setUploadProgressClips("");
    
    // Insert assigns the row id used as the current-project key and as each clip's projectId link.
    mProjectDao.insert(p);

    return p;
  }
  
  private void loadLocalProjects() {
    SharedPreferences settings = mContext.getSharedPreferences(PROJECT_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    // getLong returns -1 when the key was never written, which is the same sentinel used for
    // "none".
    currentLocalProjectId = settings.getLong(CURRENT_LOCAL_PROJECT_KEY, -1);
    if (currentLocalProjectId == -1) currentLocalProjectId = null;
  }

  /**
   * commit writes synchronously, so the choice survives even if the process ends right after this
   * returns.
   */
  public void setCurrentLocalProject(Project currentProject) {
    SharedPreferences settings = mContext.getSharedPreferences(PROJECT_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    
    if (currentProject == null) {
      currentLocalProjectId = null;
      editor.putLong(CURRENT_LOCAL_PROJECT_KEY, -1); 
      editor.commit(); 
    } else {
      currentLocalProjectId = currentProject.getId();
      editor.putLong(CURRENT_LOCAL_PROJECT_KEY, currentLocalProjectId); 
      editor.commit(); 
    }
  }

  /**
   * Returns null both when no project has this id and when more than one does.
   */
  public Project getProjectByProjectId(String projectId) {
    Project p = null;
    List<Project> projects = mProjectDao.queryBuilder().where(Properties.ProjectId.eq(projectId)).build().list();
    if (projects.size() == 1) {
      p = projects.get(0);
    }
    return p;
  }

  /**
   * Serializes clips in the cached list order, one string per clip, in the format of
   * serializeClip.
   */
  public String[] getSerializedClips(Project project) {
    List<String> serializedClips = new ArrayList<String>();
    for (Clip clip : project.getClips()) {
      serializedClips.add(serializeClip(clip));
    }

    String[] serializedClipArray = new String[serializedClips.size()];
    serializedClips.toArray(serializedClipArray);    
    return serializedClipArray;
  }
  
  /**
   * Stamps the update time before writing, so every save through here refreshes timeUpdated.
   */
  public void updateLocalProject(Project project) {
    project.setTimeUpdated(new Date());
    mProjectDao.update(project);
  }

  /**
   * The clip count is captured before deletion, and the current-project pointer is cleared first
   * so it never names a deleted row. Each deleteClipAtPosition(project, 0) removes the head of the
   * cached list and its files, shifting the rest down, so index 0 always holds the next clip. Each
   * such call also fires onAfterClipDeleted with position 0. The last step deletes only the direct
   * children of the directory and then the directory itself.
   */
  public void deleteLocalProject(Project project) {
  
    int numClips = project.getClips().size();
    
    if (currentLocalProjectId != null && currentLocalProjectId.equals(project.getId())) {
      setCurrentLocalProject(null);
    }
    
    mProjectDao.deleteByKey(project.getId());
    mProjectDao.deleteByKeyInTx(project.getId());
    for (Clip c : project.getClips()) {
      mClipDao.deleteByKey(c.getId());
      mClipDao.deleteByKeyInTx(c.getId());
    }
    
    for (int i = 0; i < numClips; i++) {
      deleteClipAtPosition(project, 0);
    }
    
    String projectPath = getDirectory(project);
    if (projectPath != null) {
      File projectDir = new File(projectPath);
      if (projectDir.isDirectory()) {
        String[] children = projectDir.list();
        for (int i = 0; i < children.length; i++) {
          new File(projectDir, children[i]).delete();
        }
      }
      projectDir.delete();
    }
  }
  
  /**
   * For up to the first MAX_NUM_OF_PROJECT_SNAPSHOTS clips, creates any missing mini snapshot and
   * decodes it. A clip whose thumbnail cannot be made or saved is skipped, so the list can be
   * shorter than min(4, clip count). The video path is resolved through the clip's own project
   * relation, while the snapshot goes in the given project's directory.
   */
  public List<Bitmap> getProjectSnapshots(Project project) {
    List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    List<Clip> clips = project.getClips();
    
    if (clips.size() != 0) {
      // check if project snapshots were generated
      int num = MAX_NUM_OF_PROJECT_SNAPSHOTS;
      for (int i = 0; i < Math.min(num, clips.size()); i++) {
          File snapshotFile = new File(getDirectory(project), getProjectSnapshotFileName(clips.get(i)));
          if (!snapshotFile.exists()) {
          FileOutputStream out;
          try {
            Bitmap photo = ThumbnailUtils.createVideoThumbnail(getAbsoluteFilename(clips.get(i)), MediaStore.Video.Thumbnails.MINI_KIND);
            if (photo == null) {
              snapshotFile = null;
            } else {
              // Crops to a square on the shorter side; a 640x480 frame becomes 480x480.
              int size = Math.min(photo.getWidth(), photo.getHeight());
              Bitmap squareBitmap = ImageUtils.cropBitmapTo(photo, false, size, size);
              out = new FileOutputStream(snapshotFile);
              squareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
              out.close(); 
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            snapshotFile = null;
          } catch (IOException e) {
            e.printStackTrace();
            snapshotFile = null;
          }
        }
        if (snapshotFile != null) {
          Bitmap bm = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath());
          thumbnails.add(bm);
        }
      }
    }

    return thumbnails;
  }
  
  /**
   * The two try blocks are independent, so a failure writing the micro snapshot does not stop the
   * mini one. The micro thumbnail is saved uncropped under the stored snapshot name. The mini
   * thumbnail is cropped square under the derived name. Existing files are left as they are.
   */
  public void createClipSnapshots(Project project, Clip clip) {
    String filename = getAbsoluteFilename(project, clip);
    try {
      File videoSnapshotFile = new File(getSnapshotAbsoluteFilename(project, clip));
      if (!videoSnapshotFile.exists()) {
        Bitmap photo = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Video.Thumbnails.MICRO_KIND);
        if (photo != null) {
          FileOutputStream out = new FileOutputStream(getSnapshotAbsoluteFilename(project, clip));
          photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.close();
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    try {
      File projectSnapshotFile = new File(getDirectory(project), getProjectSnapshotFileName(clip));
      if (!projectSnapshotFile.exists()) {
        Bitmap photo = ThumbnailUtils.createVideoThumbnail(getAbsoluteFilename(project, clip), MediaStore.Video.Thumbnails.MINI_KIND);
        if (photo != null) {
          int ps = Math.min(photo.getWidth(), photo.getHeight());
          Bitmap squareBitmap = ImageUtils.cropBitmapTo(photo, false, ps, ps);
          FileOutputStream storeTo = new FileOutputStream(projectSnapshotFile);
          squareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, storeTo);
          storeTo.close(); 
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the finished recording's duration, in milliseconds, as a string; when the metadata has
   * none, the clip keeps its previous duration (0 for a fresh clip). It then saves the clip and
   * generates both snapshots.
   */
  public void updateNewRecordedClip(Project project, Clip clip) {
    String filename = getAbsoluteFilename(project, clip);
    
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    mmr.setDataSource(filename);

    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    // The retriever is released right after the single read so its native resources are not held
    // while parsing and saving.
    try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }

    Log.d(TAG, String.format("!!!!!!!Final clip duration: %s", duration));
    if (duration != null) {
      Log.d(TAG, String.format("clip duration:%d", Long.parseLong(duration)));
      clip.setDuration(Long.parseLong(duration));
    }
    
    updateClip(clip);
    createClipSnapshots(project, clip);
  }
  
  public void updateClip(Clip clip) {
    clip.setTimeUpdated(new Date());
    mClipDao.update(clip);
  }
    
  /**
   * Out-of-range positions, including any position on an empty list, return without any effect.
   * The clip leaves the cached list before the renumbering loop, so its successors shift down:
   * deleting index 1 of [A,B,C,D] leaves [A,C,D] with C set to 1 and D to 2. The listener receives
   * the removed clip and its old index.
   */
  public void deleteClipAtPosition(Project project, int position) {
    List<Clip> clips = project.getClips();
    if (position < 0) return;
    if (clips == null || clips.size() <= 0) return;
    if (position > clips.size() - 1) return;
    
    // delete file
    Clip clip = clips.get(position);
    
    clips.remove(position);
    File file = new File(getAbsoluteFilename(project, clip));
    file.delete();
    
    File snapshotFile = new File(getSnapshotAbsoluteFilename(project, clip));
    snapshotFile.delete();

    File projectSnapshotFile = new File(getProjectSnapshotAbsoluteFilename(project, clip));
    projectSnapshotFile.delete();
    
    mClipDao.deleteByKey(clip.getId());
    mClipDao.deleteByKeyInTx(clip.getId());
    
    // update position ids of following clips
    for (int i = position; i < clips.size(); i++) {
      Clip c = clips.get(i);
      c.setPosition(i);
      updateClip(c);
    }
    
    if (mOnClipChangeListener != null) {
      mOnClipChangeListener.onAfterClipDeleted(project, clip, position);
    }
  }
  
  /**
   * The copy receives the title and venue but not publish or upload state, and it is not made
   * current. Each clip is appended first, which fires onAfterClipAdded for the new project, and
   * its files are copied afterwards. On an IOException the partial copy is deleted and false is
   * returned; other exceptions propagate.
   */
  public boolean duplicateLocalProject(Project p) {
    boolean result = true;
    Project duplicateObject = createLocalProject();
    try {
      duplicateObject.setProjectTitle(p.getProjectTitle());
      duplicateObject.setVenueId(p.getVenueId());
      duplicateObject.setVenueTitle(p.getVenueTitle());

      for (Clip c : p.getClips()) {
        Clip newInstance = createClip(duplicateObject);
        duplicateClip(p, c, duplicateObject, newInstance);
      }
    } catch (IOException e) {
      result = false;
      String msg = String.format("Failed to duplicate project. %s", e.getMessage());
      Log.e(TAG, msg);
      deleteLocalProject(duplicateObject);
    }
    
    return result;
  }
  
  /**
   * The video and micro snapshot are copied unconditionally, and any IOException from
   * Utils.copyFile reaches the caller. The mini snapshot is copied only if present, because
   * getProjectSnapshots can regenerate it. The destination keeps its own filename and timestamps;
   * only location, duration and origin come from the source.
   */
  private void duplicateClip(Project srcProject, Clip srcClip, Project destProject, Clip destClip)
      throws IOException {
    // duplicate the video clip
    String destFilePath = getAbsoluteFilename(destProject, destClip);
    String srcFilePath = getAbsoluteFilename(srcProject, srcClip);
    Utils.copyFile(new File(srcFilePath), new File(destFilePath));
    
    // duplicate the snapshot
    String destSnapshotFilePath = getSnapshotAbsoluteFilename(destProject, destClip);
    String srcSnapshotFilePath = getSnapshotAbsoluteFilename(srcProject, srcClip);
    Utils.copyFile(new File(srcSnapshotFilePath), new File(destSnapshotFilePath));

    // duplicate the mini snapshot
    String srcProjectSnapshotFilePath = getProjectSnapshotAbsoluteFilename(srcProject, srcClip);
    String destProjectSnapshotFilePath = getProjectSnapshotAbsoluteFilename(destProject, destClip);
    if ((new File(srcProjectSnapshotFilePath)).exists()) {
      Utils.copyFile(new File(srcProjectSnapshotFilePath), new File(destProjectSnapshotFilePath));
    }
    
    // copy database record
    destClip.setLatitude(srcClip.getLatitude());
    destClip.setLongitude(srcClip.getLongitude());
    destClip.setAltitude(srcClip.getAltitude());
    destClip.setDuration(srcClip.getDuration());
    destClip.setOrigin(srcClip.getOrigin());
    
    updateClip(destClip);
  }
  
  /**
   * The listener is detached so the intermediate append and move fire no events, and only
   * onAfterClipDuplicated is reported at the end. For example, duplicating index 0 of [A,B,C]
   * appends A' to get [A,B,C,A'], then moves index 3 to 1 to get [A,A',B,C], and returns 1. An
   * invalid position makes clips.get throw before anything is created.
   */
  public int duplicateClipAtPosition(Project project, int position) throws IOException {
 
    // disable the listener
    OnClipChangeListener previousListener = mOnClipChangeListener;
    mOnClipChangeListener = null;
    
    List<Clip> clips = project.getClips();
    
    Clip c = clips.get(position);
    
    // create a dangling clip
    Clip nc = createClip(project);
    try {
      duplicateClip(project, c, project, nc);
    } catch (IOException e) {
      // The partial copy leaves the list unannounced, and the listener is back before the caller
      // reports the failure.
      deleteClipAtPosition(project, clips.size() - 1);
      mOnClipChangeListener = previousListener;
      throw e;
    }
    
    // move new clip to the right after original clip
    moveClipAtIndex(project, clips.size() - 1, position + 1);
    
    // re-enable the listener
    mOnClipChangeListener = previousListener;
    
    if (mOnClipChangeListener != null) {
      mOnClipChangeListener.onAfterClipDuplicated(project, c, position);
    }
    
    return position + 1;
  }

  // move "oldPosition" clip to "newPosition"
  public void moveClipAtIndex(Project project, int oldPosition, int newPosition) {
    if (oldPosition == newPosition) return;
    
    List<Clip> clips = project.getClips();
    Clip c = clips.get(oldPosition);
    clips.remove(oldPosition);
    clips.add(newPosition, c);

    // update position ids of all clips between the two positions
    for (int i = Math.min(oldPosition, newPosition); i <= Math.max(oldPosition, newPosition); i++) {
      Clip x = clips.get(i);
      x.setPosition(i);
      updateClip(x);
    }

    if (mOnClipChangeListener != null) {
      mOnClipChangeListener.onAfterClipMoved(project, oldPosition, newPosition);
    }
  }
  
  /**
   * Only the stored position values of the two clips change; the cached list order stays as it was
   * and no listener is notified.
   */
  public void swapClipAtIndex(Project project, int position1, int position2) {
    if (position1 == position2) return;
    
    List<Clip> clips = project.getClips();
    // swap two clips
    Clip c1 = clips.get(position1);
    Clip c2 = clips.get(position2);
    
    Date now = new Date();
    c1.setPosition(position2);
    c1.setTimeUpdated(now);
    c2.setPosition(position1);
    c2.setTimeUpdated(now);
    
    updateClip(c1);
    updateClip(c2);
  }
  
  /**
   * The clip is inserted first so it has an id, then attached at the end of the project, which
   * saves its link and fires onAfterClipAdded.
   */
  public Clip createClip(Project project) {
    Clip c = createDanglingClip(project);
    addDanglingClip(project, c);
    return c;
  }

  /**
   * Removes the files and row of a clip that was never added; the cached list, the other positions
   * and the listener are left alone.
   */
  public void deleteDanglingClip(Project project, Clip clip) {
    File file = new File(getAbsoluteFilename(project, clip));
    file.delete();

    File snapshotFile = new File(getSnapshotAbsoluteFilename(project, clip));
    snapshotFile.delete();

    File projectSnapshotFile = new File(getProjectSnapshotAbsoluteFilename(project, clip));
    projectSnapshotFile.delete();

    mClipDao.deleteByKey(clip.getId());
    mClipDao.deleteByKeyInTx(clip.getId());
  }

  /**
   * The row is inserted with no project link or position; addDanglingClip sets both.
   */
  public Clip createDanglingClip(Project project) {
    Clip c = new Clip();
    c.setUploaded(false);
    Date now = new Date();
    c.setTimeCaptured(now);
    c.setTimeCreated(now);
    c.setTimeUpdated(now);

    String filename = String.format(CLIP_FILENAME_FORMAT, project.getProjectId(),
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(c.getTimeCaptured()));
    c.setFilename(filename);

    c.setSnapshotFilename(String.format(CLIP_SNAPSHOT_FILENAME_EXT, c.getFilename()));

    TimeZone tz = TimeZone.getDefault();
    // getOffset gives milliseconds, and two divisions turn them into minutes: UTC+5:30 gives
    // 19800000 ms, then 19800 s, then 330 is stored.
    int offsetSecondsFromUtc = tz.getOffset(now.getTime()) / 1000;
    c.setTimeZoneOffset(Long.valueOf(offsetSecondsFromUtc / 60));

    // Duration starts at 0 and is filled in by updateNewRecordedClip once the recording exists.
    c.setDuration((long) 0);

    mClipDao.insert(c);
    return c;
  }

  /**
   * The new position equals the current size, so a project with three clips gives the new one
   * position 3. The row is saved before the cached list changes, and the listener receives that
   * index.
   */
  public void addDanglingClip(Project project, Clip clip) {
    int newClipPosition = project.getClips().size();
    clip.setProjectId(project.getId());
    clip.setPosition(newClipPosition);

    // persist the relationship on the clip itself, then add it to the cached list
    mClipDao.update(clip);
    project.getClips().add(clip);

    if (mOnClipChangeListener != null) {
      mOnClipChangeListener.onAfterClipAdded(project, clip, newClipPosition);
    }
  }
  
  /**
   * Overrides the cached value, so the next needsCleanup call skips the query.
   */
  public void setNeedsCleanup(boolean cleanupNeeded) {
    mNeedsCleanup = cleanupNeeded;
  }
  
  /**
   * Computed once from whether any published project exists; later calls return the cached answer
   * until setNeedsCleanup changes it.
   */
  public boolean needsCleanup() {
    if (mNeedsCleanup == null) {
      // query whether cleanup is necessary
      List<Project> publishedProjectList = getLocalPublishedProjects();
      mNeedsCleanup = publishedProjectList.size() > 0;
    }
    
    return mNeedsCleanup;
  }
  
  public void registerOnClipChangeListener(OnClipChangeListener listener) {
    mOnClipChangeListener = listener;
  }
  
  public void unregisterOnClipChangeListener() {
    mOnClipChangeListener = null;
  }
  /**
   * Every callback runs after the database and the cached list have already changed. For a
   * duplicate, the copy sits at srcPosition + 1.
   */
  public interface OnClipChangeListener {
    void onAfterClipAdded(Project project, Clip clip, int position);
    void onAfterClipDeleted(Project project, Clip clip, int position);
    void onAfterClipDuplicated(Project project, Clip srcClip, int srcPosition);
    void onAfterClipMoved(Project project, int oldPosition, int newPosition);
  }
  
  public enum ClipOrigin {
    PHOTO,
    CLIP,
    CAMERA;
  }
  
  /**
   * For a non-null project this is exactly the negation of isUnpublished; for null, both return
   * false.
   */
  public static boolean isPublishedOrUploading(Project project) {
    if (project == null) return false;
    return project.getTimePublished() != null || project.getUploading();
  }
  
  public static boolean isUnpublished(Project project) {
    if (project == null) return false;
    return project.getTimePublished() == null && !project.getUploading();
  }

  /**
   * Produces a pipe-separated record with version 1, type "c", filename, latitude, longitude,
   * altitude, time-zone offset in minutes and duration in milliseconds. The fixed US locale keeps
   * %d output in ASCII digits. Filenames from createDanglingClip contain no "|", so the fields
   * split cleanly.
   */
  public static String serializeClip(Clip clip) {
    return String.format(DEFAULT_LOCALE, "%d|%s|%s|%s|%s|%s|%d|%d",
        1, // version
        "c", // type
        clip.getFilename(),
        Utils.asFixedDoubleForMobile(clip.getLatitude()),
        Utils.asFixedDoubleForMobile(clip.getLongitude()),
        Utils.asFixedDoubleForMobile(clip.getAltitude()),
        clip.getTimeZoneOffset(),
        clip.getDuration()); // in millisec
  }
}
