/*
 * Bundles one ProjectDao and one ClipDao around a database, so entities loaded through them share
 * this session and resolve their relations through getProjectDao and getClipDao.
 */
package com.avos.mixbit.database.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final ProjectDao projectDao;
    private final ClipDao clipDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each session clones the master's config, so its identity scope of the given type belongs
        // to it alone and is not shared with other sessions.
        DaoConfig projectDaoConfig = daoConfigMap.get(ProjectDao.class).clone();
        projectDaoConfig.initIdentityScope(type);

        DaoConfig clipDaoConfig = daoConfigMap.get(ClipDao.class).clone();
        clipDaoConfig.initIdentityScope(type);

        projectDao = new ProjectDao(projectDaoConfig, this);
        clipDao = new ClipDao(clipDaoConfig, this);

        // Registration lets the generic session methods find the DAO for an entity class.
        registerDao(Project.class, projectDao);
        registerDao(Clip.class, clipDao);
    }

    public ProjectDao getProjectDao() {
        return projectDao;
    }

    public ClipDao getClipDao() {
        return clipDao;
    }

}
