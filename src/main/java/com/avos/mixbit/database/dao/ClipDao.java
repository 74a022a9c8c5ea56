/*
 * Maps Clip objects to and from the CLIP table through the hooks greenDAO's AbstractDao calls when
 * saving and loading. Writing goes through bindValues, which fills statement parameters 1 to 16 in
 * the order of the Properties ordinals and the createTable columns. Reading goes through readKey
 * and the two readEntity methods at column offsets 0 to 15 from a given start. Keeping those three
 * orders identical is the main rule when adding a column. attachEntity hands entities the session,
 * and _queryProject_Clips serves Project.getClips with one lazily built, reused query.
 */
package com.avos.mixbit.database.dao;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.avos.mixbit.database.Clip;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table CLIP.
*/
public class ClipDao extends AbstractDao<Clip, Long> {

    public static final String TABLENAME = "CLIP";

    /**
     * Properties of entity Clip.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal: it equals the cursor offset used in readEntity
         * and is one less than the parameter index in bindValues; the true flag marks _id as the
         * key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property SnapshotFilename = new Property(2, String.class, "snapshotFilename", false, "SNAPSHOT_FILENAME");
        public final static Property TimeCaptured = new Property(3, java.util.Date.class, "timeCaptured", false, "TIME_CAPTURED");
        public final static Property TimeCreated = new Property(4, java.util.Date.class, "timeCreated", false, "TIME_CREATED");
        public final static Property TimeUpdated = new Property(5, java.util.Date.class, "timeUpdated", false, "TIME_UPDATED");
        public final static Property Duration = new Property(6, Long.class, "duration", false, "DURATION");
        public final static Property Latitude = new Property(7, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(8, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(9, Double.class, "altitude", false, "ALTITUDE");
        public final static Property TimeZoneOffset = new Property(10, Long.class, "timeZoneOffset", false, "TIME_ZONE_OFFSET");
        public final static Property Uploaded = new Property(11, boolean.class, "uploaded", false, "UPLOADED");
        public final static Property Chunk = new Property(12, Long.class, "chunk", false, "CHUNK");
        public final static Property Position = new Property(13, Integer.class, "position", false, "POSITION");
        public final static Property ProjectId = new Property(14, Long.class, "projectId", false, "PROJECT_ID");
        public final static Property Origin = new Property(15, String.class, "origin", false, "ORIGIN");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then hands clips a null session
     * and their getProject calls throw.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and shared by all callers; each thread works on its own copy from
     * forCurrentThread.
     */
    private Query<Clip> project_ClipsQuery;

    public ClipDao(DaoConfig config) {
        super(config);
    }
    
    public ClipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating over an existing table does nothing instead of failing,
        // so the call can be repeated.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ORIGIN comes last, where ALTER TABLE ADD in DaoUtils also puts it.
        db.execSQL("CREATE TABLE " + constraint + "'CLIP' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT NOT NULL ," + // 1: filename
                "'SNAPSHOT_FILENAME' TEXT," + // 2: snapshotFilename
                "'TIME_CAPTURED' INTEGER NOT NULL ," + // 3: timeCaptured
                "'TIME_CREATED' INTEGER NOT NULL ," + // 4: timeCreated
                "'TIME_UPDATED' INTEGER NOT NULL ," + // 5: timeUpdated
                "'DURATION' INTEGER," + // 6: duration
                "'LATITUDE' REAL," + // 7: latitude
                "'LONGITUDE' REAL," + // 8: longitude
                "'ALTITUDE' REAL," + // 9: altitude
                "'TIME_ZONE_OFFSET' INTEGER," + // 10: timeZoneOffset
                "'UPLOADED' INTEGER NOT NULL ," + // 11: uploaded
                "'CHUNK' INTEGER," + // 12: chunk
                "'POSITION' INTEGER," + // 13: position
                "'PROJECT_ID' INTEGER," + // 14: projectId
                "'ORIGIN' TEXT);"); // 15: origin
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CLIP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Clip entity) {
        // The statement is reused across entities; clearing first makes every parameter skipped
        // below for a null value bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite assigns a new row id on insert, which
        // updateKeyAfterInsert then copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check because the column is NOT NULL; SQLiteStatement.bindString
        // rejects a null filename with IllegalArgumentException.
        stmt.bindString(2, entity.getFilename());
 
        String snapshotFilename = entity.getSnapshotFilename();
        if (snapshotFilename != null) {
            stmt.bindString(3, snapshotFilename);
        }
        // Dates are stored as epoch milliseconds from getTime; a null date throws
        // NullPointerException here.
        stmt.bindLong(4, entity.getTimeCaptured().getTime());
        stmt.bindLong(5, entity.getTimeCreated().getTime());
        stmt.bindLong(6, entity.getTimeUpdated().getTime());
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(7, duration);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(8, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(9, longitude);
        }
 
        Double altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindDouble(10, altitude);
        }
 
        Long timeZoneOffset = entity.getTimeZoneOffset();
        if (timeZoneOffset != null) {
            stmt.bindLong(11, timeZoneOffset);
        }
        stmt.bindLong(12, entity.getUploaded() ? 1L: 0L);
 
        Long chunk = entity.getChunk();
        if (chunk != null) {
            stmt.bindLong(13, chunk);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            // The Integer is widened to long for bindLong and read back with getInt in readEntity.
            stmt.bindLong(14, position);
        }
 
        Long projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindLong(15, projectId);
        }
 
        String origin = entity.getOrigin();
        if (origin != null) {
            stmt.bindString(16, origin);
        }
    }

    @Override
    protected void attachEntity(Clip entity) {
        super.attachEntity(entity);
        // Gives each attached clip this DAO's session so Clip.getProject can reach ProjectDao.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Clip readEntity(Cursor cursor, int offset) {
        // Builds a new Clip from the row; the NOT NULL columns at offsets 1 and 3 to 5 are read
        // without isNull checks.
        Clip entity = new Clip( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filename
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // snapshotFilename
            new java.util.Date(cursor.getLong(offset + 3)), // timeCaptured
            new java.util.Date(cursor.getLong(offset + 4)), // timeCreated
            new java.util.Date(cursor.getLong(offset + 5)), // timeUpdated
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // duration
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // latitude
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // longitude
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // altitude
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeZoneOffset
            cursor.getShort(offset + 11) != 0, // uploaded
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // chunk
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // position
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // projectId
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // origin
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Clip entity, int offset) {
        // Overwrites every field of an existing entity at the same offsets as the constructor
        // form, leaving its session and cached project in place; getProject reloads if the new
        // projectId differs.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.getString(offset + 1));
        entity.setSnapshotFilename(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeCaptured(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTimeCreated(new java.util.Date(cursor.getLong(offset + 4)));
        entity.setTimeUpdated(new java.util.Date(cursor.getLong(offset + 5)));
        entity.setDuration(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLatitude(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setLongitude(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setAltitude(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setTimeZoneOffset(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setUploaded(cursor.getShort(offset + 11) != 0);
        entity.setChunk(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setPosition(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setProjectId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setOrigin(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Clip entity, long rowId) {
        // _id is declared INTEGER PRIMARY KEY, which SQLite makes the row id itself, so the row id
        // from the insert is the new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Clip entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "clips" to-many relationship of Project, in clip order. */
    public List<Clip> _queryProject_Clips(Long projectId) {
        // Synchronized on the DAO so two threads cannot both build the shared query.
        synchronized (this) {
            if (project_ClipsQuery == null) {
                QueryBuilder<Clip> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real project key is set on each call
                // below.
                queryBuilder.where(Properties.ProjectId.eq(null));
                queryBuilder.orderRaw("POSITION ASC");
                project_ClipsQuery = queryBuilder.build();
            }
        }
        // The copy belongs to the calling thread, so setting its parameter does not disturb a
        // parallel call on another thread.
        Query<Clip> query = project_ClipsQuery.forCurrentThread();
        query.setParameter(0, projectId);
        // Loads the whole list at once; projectId 5 with clips at POSITION 1 and 0 returns them as
        // 0, then 1.
        return query.list();
    }

}
