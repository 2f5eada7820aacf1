package moo.locker.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per table of search-db-3, sharing the session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appTableDaoConfig;
    private final DaoConfig historyTableDaoConfig;
    private final DaoConfig lockscreenTableDaoConfig;
    private final DaoConfig searchTableDaoConfig;
    private final DaoConfig sharedTableDaoConfig;

    private final AppTableDao appTableDao;
    private final HistoryTableDao historyTableDao;
    private final LockscreenTableDao lockscreenTableDao;
    private final SearchTableDao searchTableDao;
    private final SharedTableDao sharedTableDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        appTableDaoConfig = daoConfigMap.get(AppTableDao.class).clone();
        appTableDaoConfig.initIdentityScope(type);

        historyTableDaoConfig = daoConfigMap.get(HistoryTableDao.class).clone();
        historyTableDaoConfig.initIdentityScope(type);

        lockscreenTableDaoConfig = daoConfigMap.get(LockscreenTableDao.class).clone();
        lockscreenTableDaoConfig.initIdentityScope(type);

        searchTableDaoConfig = daoConfigMap.get(SearchTableDao.class).clone();
        searchTableDaoConfig.initIdentityScope(type);

        sharedTableDaoConfig = daoConfigMap.get(SharedTableDao.class).clone();
        sharedTableDaoConfig.initIdentityScope(type);

        appTableDao = new AppTableDao(appTableDaoConfig, this);
        historyTableDao = new HistoryTableDao(historyTableDaoConfig, this);
        lockscreenTableDao = new LockscreenTableDao(lockscreenTableDaoConfig, this);
        searchTableDao = new SearchTableDao(searchTableDaoConfig, this);
        sharedTableDao = new SharedTableDao(sharedTableDaoConfig, this);

        registerDao(AppTable.class, appTableDao);
        registerDao(HistoryTable.class, historyTableDao);
        registerDao(LockscreenTable.class, lockscreenTableDao);
        registerDao(SearchTable.class, searchTableDao);
        registerDao(SharedTable.class, sharedTableDao);
    }

    public AppTableDao getAppTableDao() {
        return appTableDao;
    }

    public HistoryTableDao getHistoryTableDao() {
        return historyTableDao;
    }

    public LockscreenTableDao getLockscreenTableDao() {
        return lockscreenTableDao;
    }

    public SearchTableDao getSearchTableDao() {
        return searchTableDao;
    }

    public SharedTableDao getSharedTableDao() {
        return sharedTableDao;
    }
}
