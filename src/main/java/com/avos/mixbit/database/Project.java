/*
 * Holds one row of the PROJECT table, with a lazily loaded list of the Clip rows that point to it.
 * The DAO session must arrive through __setDaoSession before getClips is called. getClips queries
 * ClipDao by this object's primary key id, which is the value Clip.projectId holds, not the String
 * projectId field.
 */
package com.avos.mixbit.database;

import java.util.List;

import com.avos.mixbit.database.dao.ClipDao;
import com.avos.mixbit.database.dao.DaoSession;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PROJECT.
 */
public class Project {

    private Long id;
    /** Not-null value. */
    private String projectId;
    private String projectTitle;
    /** Not-null value. */
    private java.util.Date timeCreated;
    /** Not-null value. */
    private java.util.Date timeUpdated;
    private boolean uploading;
    private java.util.Date timePublished;
    private String venueId;
    private String venueTitle;
    private boolean checked;
    /** Not-null value. */
    private String uploadProgressClips;
    private int uploadProgressPercent;
    private String publishedUrl;
    private String publishState;
    private String socialState;
    private Integer thumbnailIndex;
    private String identities;

    /** Used to resolve relations */
    private DaoSession daoSession;

    /**
     * Null until getClips first loads it; after that it holds the list as loaded then, ordered by
     * POSITION, and getClips never replaces it, so clips added or moved later are not seen through
     * this object.
     */
    private List<Clip> clips;

    public Project() {
    }

    /**
     * Sets every field as given; the no-argument constructor instead leaves the booleans false,
     * uploadProgressPercent 0 and every reference null, including the fields marked not-null.
     */
    public Project(Long id, String projectId, String projectTitle, java.util.Date timeCreated, java.util.Date timeUpdated, boolean uploading, java.util.Date timePublished, String venueId, String venueTitle, boolean checked, String uploadProgressClips, int uploadProgressPercent, String publishedUrl, String publishState, String socialState, Integer thumbnailIndex, String identities) {
        this.id = id;
        this.projectId = projectId;
        this.projectTitle = projectTitle;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.uploading = uploading;
        this.timePublished = timePublished;
        this.venueId = venueId;
        this.venueTitle = venueTitle;
        this.checked = checked;
        this.uploadProgressClips = uploadProgressClips;
        this.uploadProgressPercent = uploadProgressPercent;
        this.publishedUrl = publishedUrl;
        this.publishState = publishState;
        this.socialState = socialState;
        this.thumbnailIndex = thumbnailIndex;
        this.identities = identities;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public java.util.Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(java.util.Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public java.util.Date getTimeUpdated() {
        return timeUpdated;
    }

    public void setTimeUpdated(java.util.Date timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    public boolean getUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public java.util.Date getTimePublished() {
        return timePublished;
    }

    public void setTimePublished(java.util.Date timePublished) {
        this.timePublished = timePublished;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public String getVenueTitle() {
        return venueTitle;
    }

    public void setVenueTitle(String venueTitle) {
        this.venueTitle = venueTitle;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getUploadProgressClips() {
        return uploadProgressClips;
    }

    public void setUploadProgressClips(String uploadProgressClips) {
        this.uploadProgressClips = uploadProgressClips;
    }

    public int getUploadProgressPercent() {
        return uploadProgressPercent;
    }

    public void setUploadProgressPercent(int uploadProgressPercent) {
        this.uploadProgressPercent = uploadProgressPercent;
    }

    public String getPublishedUrl() {
        return publishedUrl;
    }

    public void setPublishedUrl(String publishedUrl) {
        this.publishedUrl = publishedUrl;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getSocialState() {
        return socialState;
    }

    public void setSocialState(String socialState) {
        this.socialState = socialState;
    }

    public Integer getThumbnailIndex() {
        return thumbnailIndex;
    }

    public void setThumbnailIndex(Integer thumbnailIndex) {
        this.thumbnailIndex = thumbnailIndex;
    }

    public String getIdentities() {
        return identities;
    }

    public void setIdentities(String identities) {
        this.identities = identities;
    }

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Clip> getClips() {
        // Double-checked: the outer test skips the query on later calls, and the inner test under
        // the lock keeps the list of whichever thread stored first, so all callers share one list.
        if (clips == null) {
            // A Project created with new and not yet inserted or loaded has no session and fails
            // here.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ClipDao targetDao = daoSession.getClipDao();
            // ClipDao compares this key with each clip's PROJECT_ID and sorts by POSITION
            // ascending, so clips at positions 2, 0, 1 come back as 0, 1, 2, with null positions
            // first because SQLite sorts NULL before numbers.
            List<Clip> clipsNew = targetDao._queryProject_Clips(id);
            synchronized (this) {
                if(clips == null) {
                    clips = clipsNew;
                }
            }
        }
        // The returned list is the cached field itself, so a caller that modifies it changes what
        // later calls return, but not the database.
        return clips;
    }

}
