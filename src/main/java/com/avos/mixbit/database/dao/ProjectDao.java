/*
 * Maps `Project` entities to and from the PROJECT SQLite table for greenDAO's `AbstractDao`. The
 * ordinals in `Properties` are also the cursor offsets that the read methods use; `bindValues`
 * uses the ordinal plus one as the statement index, because SQLite bind slots start at 1.
 * `createTable` declares the columns in the same order, so these three must change together. Dates
 * are stored as INTEGER epoch milliseconds and booleans as 0 or 1. Nullable fields are left
 * unbound on write and come back as null on read. Each loaded or attached entity is handed the
 * `DaoSession` given to the constructor.
 */
package com.avos.mixbit.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.avos.mixbit.database.Project;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table PROJECT.
*/
public class ProjectDao extends AbstractDao<Project, Long> {

    /**
     * `createTable` and `dropTable` spell the table name literally, so changing this constant
     * alone does not rename the table.
     */
    public static final String TABLENAME = "PROJECT";

    /**
     * Properties of entity Project.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; it maps to the "_id" column that `readKey`
         * reads at offset + 0 and `bindValues` binds at index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProjectId = new Property(1, String.class, "projectId", false, "PROJECT_ID");
        public final static Property ProjectTitle = new Property(2, String.class, "projectTitle", false, "PROJECT_TITLE");
        /**
         * Stored as an INTEGER of milliseconds since the epoch, so a Date 1500 ms after the epoch
         * is written and read back as 1500.
         */
        public final static Property TimeCreated = new Property(3, java.util.Date.class, "timeCreated", false, "TIME_CREATED");
        public final static Property TimeUpdated = new Property(4, java.util.Date.class, "timeUpdated", false, "TIME_UPDATED");
        /**
         * Stored as INTEGER; `bindValues` writes true as 1, and the read methods treat any
         * non-zero value as true.
         */
        public final static Property Uploading = new Property(5, boolean.class, "uploading", false, "UPLOADING");
        public final static Property TimePublished = new Property(6, java.util.Date.class, "timePublished", false, "TIME_PUBLISHED");
        public final static Property VenueId = new Property(7, String.class, "venueId", false, "VENUE_ID");
        public final static Property VenueTitle = new Property(8, String.class, "venueTitle", false, "VENUE_TITLE");
        public final static Property Checked = new Property(9, boolean.class, "checked", false, "CHECKED");
        public final static Property UploadProgressClips = new Property(10, String.class, "uploadProgressClips", false, "UPLOAD_PROGRESS_CLIPS");
        public final static Property UploadProgressPercent = new Property(11, int.class, "uploadProgressPercent", false, "UPLOAD_PROGRESS_PERCENT");
        public final static Property PublishedUrl = new Property(12, String.class, "publishedUrl", false, "PUBLISHED_URL");
        public final static Property PublishState = new Property(13, String.class, "publishState", false, "PUBLISH_STATE");
        public final static Property SocialState = new Property(14, String.class, "socialState", false, "SOCIAL_STATE");
        /**
         * A boxed Integer so that a NULL column can map to null; `DaoUtils.onUpgrade` adds this
         * column to databases older than version 3.
         */
        public final static Property ThumbnailIndex = new Property(15, Integer.class, "thumbnailIndex", false, "THUMBNAIL_INDEX");
        public final static Property Identities = new Property(16, String.class, "identities", false, "IDENTITIES");
    };

    /**
     * Stays null when the single-argument constructor is used, and `attachEntity` then passes null
     * to entities.
     */
    private DaoSession daoSession;


    public ProjectDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each column marked NOT NULL here is bound without a null check in `bindValues` and read
        // without an `isNull` check in `readEntity`; the remaining columns get both checks.
        db.execSQL("CREATE TABLE " + constraint + "'PROJECT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PROJECT_ID' TEXT NOT NULL ," + // 1: projectId
                "'PROJECT_TITLE' TEXT," + // 2: projectTitle
                "'TIME_CREATED' INTEGER NOT NULL ," + // 3: timeCreated
                "'TIME_UPDATED' INTEGER NOT NULL ," + // 4: timeUpdated
                "'UPLOADING' INTEGER NOT NULL ," + // 5: uploading
                "'TIME_PUBLISHED' INTEGER," + // 6: timePublished
                "'VENUE_ID' TEXT," + // 7: venueId
                "'VENUE_TITLE' TEXT," + // 8: venueTitle
                "'CHECKED' INTEGER NOT NULL ," + // 9: checked
                "'UPLOAD_PROGRESS_CLIPS' TEXT NOT NULL ," + // 10: uploadProgressClips
                "'UPLOAD_PROGRESS_PERCENT' INTEGER NOT NULL ," + // 11: uploadProgressPercent
                "'PUBLISHED_URL' TEXT," + // 12: publishedUrl
                "'PUBLISH_STATE' TEXT," + // 13: publishState
                "'SOCIAL_STATE' TEXT," + // 14: socialState
                "'THUMBNAIL_INDEX' INTEGER," + // 15: thumbnailIndex
                "'IDENTITIES' TEXT);"); // 16: identities
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PROJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Project entity) {
        // The statement is reused across entities. A null field leaves its slot unbound so it is
        // written as NULL, and without clearing first, the previous entity's value would stay in
        // that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id is written as NULL, which makes SQLite assign a new rowid to the INTEGER
        // PRIMARY KEY column on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check because PROJECT_ID is NOT NULL; the entity must have a
        // project id before it is saved.
        stmt.bindString(2, entity.getProjectId());
 
        String projectTitle = entity.getProjectTitle();
        if (projectTitle != null) {
            stmt.bindString(3, projectTitle);
        }
        // `getTime()` is called directly, so a null `timeCreated` or `timeUpdated` throws a
        // `NullPointerException` here instead of writing NULL.
        stmt.bindLong(4, entity.getTimeCreated().getTime());
        stmt.bindLong(5, entity.getTimeUpdated().getTime());
        // A boolean is written as 1L or 0L to fit the INTEGER column.
        stmt.bindLong(6, entity.getUploading() ? 1L: 0L);
 
        java.util.Date timePublished = entity.getTimePublished();
        if (timePublished != null) {
            stmt.bindLong(7, timePublished.getTime());
        }
 
        String venueId = entity.getVenueId();
        if (venueId != null) {
            stmt.bindString(8, venueId);
        }
 
        String venueTitle = entity.getVenueTitle();
        if (venueTitle != null) {
            stmt.bindString(9, venueTitle);
        }
        stmt.bindLong(10, entity.getChecked() ? 1L: 0L);
        stmt.bindString(11, entity.getUploadProgressClips());
        // A primitive int, so 0 is written even when progress was never set.
        stmt.bindLong(12, entity.getUploadProgressPercent());
 
        String publishedUrl = entity.getPublishedUrl();
        if (publishedUrl != null) {
            stmt.bindString(13, publishedUrl);
        }
 
        String publishState = entity.getPublishState();
        if (publishState != null) {
            stmt.bindString(14, publishState);
        }
 
        String socialState = entity.getSocialState();
        if (socialState != null) {
            stmt.bindString(15, socialState);
        }
 
        Integer thumbnailIndex = entity.getThumbnailIndex();
        if (thumbnailIndex != null) {
            // The Integer is unboxed to a long for binding; a null value leaves THUMBNAIL_INDEX as
            // NULL.
            stmt.bindLong(16, thumbnailIndex);
        }
 
        String identities = entity.getIdentities();
        if (identities != null) {
            stmt.bindString(17, identities);
        }
    }

    @Override
    protected void attachEntity(Project entity) {
        // The base class is called first and the session is set afterwards, so every entity the
        // base class attaches also gets this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reading the key at offset + 0 lets a row start partway through a wider cursor; a NULL
        // `_id` gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Project readEntity(Cursor cursor, int offset) {
        // Column i of the entity is read at offset + i. For example, with offset 3, projectId
        // comes from cursor column 4 and identities from column 19. Booleans are read as shorts
        // and compared with 0, and nullable columns are checked with `isNull` so a NULL becomes
        // null rather than 0 or an empty value.
        Project entity = new Project( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // projectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // projectTitle
            new java.util.Date(cursor.getLong(offset + 3)), // timeCreated
            new java.util.Date(cursor.getLong(offset + 4)), // timeUpdated
            cursor.getShort(offset + 5) != 0, // uploading
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // timePublished
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // venueId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // venueTitle
            cursor.getShort(offset + 9) != 0, // checked
            cursor.getString(offset + 10), // uploadProgressClips
            cursor.getInt(offset + 11), // uploadProgressPercent
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // publishedUrl
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // publishState
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // socialState
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // thumbnailIndex
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // identities
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Project entity, int offset) {
        // Unlike the constructor form above, this overwrites every field of an existing instance,
        // setting nullable ones to null when their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProjectId(cursor.getString(offset + 1));
        entity.setProjectTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeCreated(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTimeUpdated(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setUploading(cursor.getShort(offset + 5) != 0);
        entity.setTimePublished(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setVenueId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVenueTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setChecked(cursor.getShort(offset + 9) != 0);
        entity.setUploadProgressClips(cursor.getString(offset + 10));
        entity.setUploadProgressPercent(cursor.getInt(offset + 11));
        entity.setPublishedUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPublishState(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSocialState(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setThumbnailIndex(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setIdentities(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Project entity, long rowId) {
        // The insert returns the rowid, which for an INTEGER PRIMARY KEY column is the `_id` value
        // itself. Storing it on the entity lets later updates and deletes target the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Project entity) {
        // Returns null both for a null entity and for an entity not yet inserted, since its id is
        // still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update existing rows of this table rather than
        // treating entities as insert-only.
        return true;
    }
    
}
