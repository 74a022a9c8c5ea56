/*
 * Holds one row of the CLIP table as a plain object that ClipDao fills from a cursor and binds
 * back into statements, with a lazily loaded link to its Project. ClipDao.attachEntity gives each
 * loaded or inserted clip the DaoSession through __setDaoSession, and getProject needs that
 * session. getProject reads projectId, which holds the primary key (_id) of a Project row, not
 * Project's String projectId field. Changing projectId changes the key getProject compares
 * against, so the next call reloads.
 */
package com.avos.mixbit.database;

import com.avos.mixbit.database.dao.DaoSession;
import com.avos.mixbit.database.dao.ProjectDao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table CLIP.
 */
public class Clip {

    /**
     * Null until the row is inserted, when ClipDao.updateKeyAfterInsert writes the SQLite row id
     * here.
     */
    private Long id;
    /** Not-null value. */
    private String filename;
    private String snapshotFilename;
    /** Not-null value. */
    private java.util.Date timeCaptured;
    /** Not-null value. */
    private java.util.Date timeCreated;
    /** Not-null value. */
    private java.util.Date timeUpdated;
    private Long duration;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Long timeZoneOffset;
    /**
     * Stored as INTEGER 1 or 0 and read back as true for any non-zero value.
     */
    private boolean uploaded;
    private Long chunk;
    private Integer position;
    /**
     * Matched by Project.getClips and loaded by getProject as a Project _id; null leaves the clip
     * without a project.
     */
    private Long projectId;
    private String origin;

    /** Used to resolve relations */
    private DaoSession daoSession;

    /**
     * Cache for getProject: project is the loaded Project and project__resolvedKey the projectId
     * it was loaded for; when the two keys differ, getProject reloads.
     */
    private Project project;
    private Long project__resolvedKey;

    public Clip() {
    }

    /**
     * Argument order matches the cursor offsets 0 to 15 that ClipDao.readEntity reads; filename
     * and the three dates must be non-null for ClipDao.bindValues to store the clip.
     */
    public Clip(Long id, String filename, String snapshotFilename, java.util.Date timeCaptured, java.util.Date timeCreated, java.util.Date timeUpdated, Long duration, Double latitude, Double longitude, Double altitude, Long timeZoneOffset, boolean uploaded, Long chunk, Integer position, Long projectId, String origin) {
        this.id = id;
        this.filename = filename;
        this.snapshotFilename = snapshotFilename;
        this.timeCaptured = timeCaptured;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.duration = duration;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timeZoneOffset = timeZoneOffset;
        this.uploaded = uploaded;
        this.chunk = chunk;
        this.position = position;
        this.projectId = projectId;
        this.origin = origin;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSnapshotFilename() {
        return snapshotFilename;
    }

    public void setSnapshotFilename(String snapshotFilename) {
        this.snapshotFilename = snapshotFilename;
    }

    public java.util.Date getTimeCaptured() {
        return timeCaptured;
    }

    public void setTimeCaptured(java.util.Date timeCaptured) {
        this.timeCaptured = timeCaptured;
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

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Long getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(Long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Long getChunk() {
        return chunk;
    }

    public void setChunk(Long chunk) {
        this.chunk = chunk;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /** To-one relationship, resolved on first access. */
    public Project getProject() {
        // Compares projectId with the key of the cached project: after a load for key 7 and then
        // setProjectId(9), the keys differ and project 9 is loaded. A null projectId leaves
        // project__resolvedKey null, so the null test passes again and every call queries anew.
        Long __key = this.projectId;
        if (project__resolvedKey == null || !project__resolvedKey.equals(__key)) {
            // Only clips attached through ClipDao carry a session, so a Clip built with new and
            // never inserted or loaded throws here.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProjectDao targetDao = daoSession.getProjectDao();
            Project projectNew = targetDao.load(__key);
            // The load runs outside the lock, and the object and its key are assigned together
            // under it.
            synchronized (this) {
                project = projectNew;
                project__resolvedKey = __key;
            }
        }
        return project;
    }

}
