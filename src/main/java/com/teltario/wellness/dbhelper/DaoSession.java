/*
 * Opens one greenDAO session over a database and gives each of the eight entity types its own DAO.
 * The constructor copies each DAO's configuration from the supplied map and gives the copy an
 * identity scope of the requested type. It then builds each DAO with this session and registers it
 * under its entity class. clear empties all eight identity scopes, and the getters hand out the
 * DAOs built here.
 */
package com.teltario.wellness.dbhelper;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned copies of the shared configurations; each carries the identity scope that
     * caches entities loaded through its DAO.
     */
    private final DaoConfig profileDaoConfig;
    private final DaoConfig systemInfoDaoConfig;
    private final DaoConfig activity_statusDaoConfig;
    private final DaoConfig ecgDaoConfig;
    private final DaoConfig step_countDaoConfig;
    private final DaoConfig coachDaoConfig;
    private final DaoConfig coachItemDaoConfig;
    private final DaoConfig sleepDaoConfig;

    private final ProfileDao profileDao;
    private final SystemInfoDao systemInfoDao;
    private final Activity_statusDao activity_statusDao;
    private final EcgDao ecgDao;
    private final Step_countDao step_countDao;
    private final CoachDao coachDao;
    private final CoachItemDao coachItemDao;
    private final SleepDao sleepDao;

    /**
     * daoConfigMap must hold an entry for every one of the eight DAO classes; otherwise get
     * returns null and the clone call throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope off the template in the map, so sessions
        // opened from the same map do not share cached entities.
        profileDaoConfig = daoConfigMap.get(ProfileDao.class).clone();
        profileDaoConfig.initIdentityScope(type);

        systemInfoDaoConfig = daoConfigMap.get(SystemInfoDao.class).clone();
        systemInfoDaoConfig.initIdentityScope(type);

        activity_statusDaoConfig = daoConfigMap.get(Activity_statusDao.class).clone();
        activity_statusDaoConfig.initIdentityScope(type);

        ecgDaoConfig = daoConfigMap.get(EcgDao.class).clone();
        ecgDaoConfig.initIdentityScope(type);

        step_countDaoConfig = daoConfigMap.get(Step_countDao.class).clone();
        step_countDaoConfig.initIdentityScope(type);

        coachDaoConfig = daoConfigMap.get(CoachDao.class).clone();
        coachDaoConfig.initIdentityScope(type);

        coachItemDaoConfig = daoConfigMap.get(CoachItemDao.class).clone();
        coachItemDaoConfig.initIdentityScope(type);

        sleepDaoConfig = daoConfigMap.get(SleepDao.class).clone();
        sleepDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its configuration has an identity scope, and receives this
        // session.
        profileDao = new ProfileDao(profileDaoConfig, this);
        systemInfoDao = new SystemInfoDao(systemInfoDaoConfig, this);
        activity_statusDao = new Activity_statusDao(activity_statusDaoConfig, this);
        ecgDao = new EcgDao(ecgDaoConfig, this);
        step_countDao = new Step_countDao(step_countDaoConfig, this);
        coachDao = new CoachDao(coachDaoConfig, this);
        coachItemDao = new CoachItemDao(coachItemDaoConfig, this);
        sleepDao = new SleepDao(sleepDaoConfig, this);

        // Registration maps each entity class to its DAO, which the generic entity methods of
        // AbstractDaoSession use to find the right DAO.
        registerDao(Profile.class, profileDao);
        registerDao(SystemInfo.class, systemInfoDao);
        registerDao(Activity_status.class, activity_statusDao);
        registerDao(Ecg.class, ecgDao);
        registerDao(Step_count.class, step_countDao);
        registerDao(Coach.class, coachDao);
        registerDao(CoachItem.class, coachItemDao);
        registerDao(Sleep.class, sleepDao);
    }
    
    /**
     * Only the in-memory caches are emptied; database rows stay as they are, and later loads read
     * fresh objects from the database.
     */
    public void clear() {
        profileDaoConfig.getIdentityScope().clear();
        systemInfoDaoConfig.getIdentityScope().clear();
        activity_statusDaoConfig.getIdentityScope().clear();
        ecgDaoConfig.getIdentityScope().clear();
        step_countDaoConfig.getIdentityScope().clear();
        coachDaoConfig.getIdentityScope().clear();
        coachItemDaoConfig.getIdentityScope().clear();
        sleepDaoConfig.getIdentityScope().clear();
    }

    public ProfileDao getProfileDao() {
        return profileDao;
    }

    public SystemInfoDao getSystemInfoDao() {
        return systemInfoDao;
    }

    public Activity_statusDao getActivity_statusDao() {
        return activity_statusDao;
    }

    public EcgDao getEcgDao() {
        return ecgDao;
    }

    public Step_countDao getStep_countDao() {
        return step_countDao;
    }

    public CoachDao getCoachDao() {
        return coachDao;
    }

    public CoachItemDao getCoachItemDao() {
        return coachItemDao;
    }

    public SleepDao getSleepDao() {
        return sleepDao;
    }

}
