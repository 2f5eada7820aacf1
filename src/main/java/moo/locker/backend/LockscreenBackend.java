/*
 * Keeps a database table of lock screen rows, each holding a package id with active, display and
 * priority flags, and decides which package's lock screen is shown. Each public method takes the
 * monitor of the Lock constant and then calls a private worker, which does its reads and writes
 * inside a database transaction. Java monitors are reentrant, so a worker may call other public
 * methods. registerLockscreen adds or refreshes this app's row, updateNextLockscreen moves the
 * display flag to the next active row, verifyOpenLockscreen tells whether this app is the one to
 * show, and notifyOtherLockscreen drops an uninstalled package and rotates. An exception inside a
 * worker is swallowed, so its transaction ends without being marked successful and its writes are
 * not committed.
 */
package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.database.DaoSession;
import moo.locker.database.LockscreenTable;
import moo.locker.database.LockscreenTableDao;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

/**
 * 多插屏權重管理器。
 */
public class LockscreenBackend {
    /**
     * Monitor object that every public method synchronizes on before calling its worker.
     */
    public static final String Lock = "LockscreenBackend";
    public static final String INIT = "lockscreen_backend_init";
    private LockscreenTableDao mLockscreenDao;
    /**
     * Rotation query built on the first updateNextLockscreen call and reused afterwards, so its
     * filter, chosen from the allow_permission preference at that time, does not change on later
     * calls.
     */
    private Query<LockscreenTable> mQueryList;
    /**
     * Created lazily from the context passed to the first worker that needs the allow_permission
     * preference.
     */
    private SharedPreferencesUtil mSharedPref;

    /**
     * The DAO stays null when App gives no DaoSession; every worker then skips its database work,
     * so rawVerify returns false and checkCurrentStatus returns an empty string. detachAll clears
     * the DAO's cached entities so later queries load rows from the database.
     */
    public LockscreenBackend(Context context) {
        DaoSession daoSession = App.getDaoSession(context);
        if (daoSession != null) {
            mLockscreenDao = daoSession.getLockscreenTableDao();
            mLockscreenDao.detachAll();
        }
    }

    /**
     * Only reached from code that has already checked the DAO, so it does not repeat the null
     * check.
     */
    private void updateDb(final LockscreenTable lockscreenTable) {
        synchronized (Lock) {
            updateRaw(lockscreenTable);
        }
    }

    /**
     * Writes one row in its own transaction; on failure the exception is dropped and the row
     * change is not committed.
     */
    private void updateRaw(LockscreenTable lockscreenTable) {
        Database database = mLockscreenDao.getDatabase();
        database.beginTransaction();
        try {
            mLockscreenDao.update(lockscreenTable);
            database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            database.endTransaction();
        }
    }

    public void activateLockscreen(final String packageId, final boolean active) {
        synchronized (Lock) {
            activateRaw(packageId, active);
        }
    }

    /**
     * Only the first row with the given package id is changed; an unknown id matches nothing and
     * the transaction commits with no change. updateDb re-enters the monitor the caller already
     * holds and opens its own transaction inside this one.
     */
    private void activateRaw(String packageId, boolean active) {
        if (mLockscreenDao != null) {
            Database database = mLockscreenDao.getDatabase();
            database.beginTransaction();
            try {
                List<LockscreenTable> lockscreenTables =
                        mLockscreenDao.queryBuilder().
                                where(LockscreenTableDao.Properties.PackageId.
                                        eq(packageId)).
                                limit(1).
                                list();
                for (LockscreenTable table : lockscreenTables) {
                    table.setActive(active);
                    updateDb(table);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                database.endTransaction();
            }
        }
    }

    public void registerLockscreen(final int priority, final Context context) {
        synchronized (Lock) {
            rawRegister(priority, context);
        }
    }

    /**
     * Registers this app under its own package id. Example: with no row yet, a row is inserted
     * with active true, display false and the given priority, and the method returns at once,
     * skipping the status dump at the end. With an existing row, it is reactivated and given the
     * new priority, but only when NoticeBackend has a cached notice response; otherwise nothing
     * changes.
     */
    private void rawRegister(int priority, Context context) {
        if (mLockscreenDao != null) {
            List<LockscreenTable> lockscreenTables =
                    mLockscreenDao.queryBuilder().
                            where(LockscreenTableDao.Properties.PackageId.eq(Utils.getAppId(context))).
                            orderDesc(LockscreenTableDao.Properties.Priority).
                            limit(1).
                            list();
            if (lockscreenTables.size() == 0) {
                LockscreenTable table = new LockscreenTable();
                table.setPackageId(Utils.getAppId(context));
                table.setActive(true);
                table.setDisplay(false);
                table.setPriority(priority);
                mLockscreenDao.insert(table);
                return;
            } else {
                Database database = mLockscreenDao.getDatabase();
                database.beginTransaction();
                try {
                    for (LockscreenTable table : lockscreenTables) {
                        if (NoticeBackend.getNoticeResponse() != null) {
                            table.setActive(true);
                            table.setPriority(priority);
                            mLockscreenDao.update(table);
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    database.endTransaction();
                }
            }
        }
        checkCurrentStatus();
    }

    public void updateNextLockscreen(final Context context) {
        synchronized (Lock) {
            updateNextLockscreenRaw(context);
        }
    }

    /**
     * Moves the display flag one step along the active rows in query order, wrapping at the end.
     * Example with results A, B, C and B displayed: the loop clears all three and records C, then
     * C is marked. With C displayed, get(3) throws, nextItem stays null and A is taken. With none
     * displayed, A is taken.
     */
    private void updateNextLockscreenRaw(Context context) {
        if (mLockscreenDao != null) {
            Database database = mLockscreenDao.getDatabase();
            database.beginTransaction();
            try {
                LockscreenTable nextItem = null;
                int len;
                if (mQueryList == null) {
                    if (mSharedPref == null) {
                        mSharedPref = new SharedPreferencesUtil(context);
                    }
                    if (mSharedPref.getBooleanValue(
                            "allow_permission", false)) {
                        // Tries priority 1, then 0, keeping the first query that returns rows; if
                        // neither does, the priority 0 query is kept. Only priorities 1 and 0 are
                        // considered on this path.
                        for (int i = 1; i >= 0; i--) {
                            mQueryList =
                                    mLockscreenDao.queryBuilder().
                                            where(LockscreenTableDao.Properties.Active.eq(true),
                                                    LockscreenTableDao.Properties.Priority.eq(i)).
                                            build();
                            int size = mQueryList.list().size();
                            if (size > 0) {
                                break;
                            }
                        }
                    } else {
                        // All active rows, highest priority first.
                        mQueryList = mLockscreenDao.queryBuilder()
                                .where(LockscreenTableDao.Properties.Active
                                        .eq(true))
                                .orderDesc(LockscreenTableDao.Properties.Priority)
                                .build();
                    }
                }
                // greenDAO queries are tied to the thread that built them, so forCurrentThread
                // gives an instance usable on the calling thread.
                List<LockscreenTable> results = mQueryList.forCurrentThread().list();
                len = results.size();
                for (int i = 0 ; i < len; i++) {
                    LockscreenTable item = results.get(i);
                    // When several rows are marked displayed, nextItem ends as the successor of
                    // the last such row that has one.
                    if (item.getDisplay()) {
                        try {
                            nextItem = results.get(i + 1);
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                    // Every row is cleared here, including the one picked as next; that row is set
                    // again after the loop, so the order of these two steps matters.
                    item.setDisplay(false);
                    mLockscreenDao.update(item);
                }
                // With no active rows, no row is marked displayed and the transaction still
                // commits.
                if (nextItem == null && len > 0) {
                    nextItem = results.get(0);
                }
                if (nextItem != null) {
                    Logger.e("nextItem:" + nextItem.getPackageId());
                    nextItem.setDisplay(true);
                    mLockscreenDao.update(nextItem);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Builds a listing of all rows by priority and logs each one, but only when logging is
     * enabled; otherwise, or with no DAO, it returns an empty string. It takes no lock itself and
     * is called from inside locked workers.
     */
    public String checkCurrentStatus() {
        if (mLockscreenDao != null && App.ENABLE_LOGGER) {
            List<LockscreenTable> tables =
                    mLockscreenDao.queryBuilder().
                            orderDesc(LockscreenTableDao.Properties.Priority).
                            list();
            StringBuilder sb = new StringBuilder();
            for (LockscreenTable item : tables) {
                sb.append("item:");
                sb.append(item.getPackageId());
                sb.append(",active:");
                sb.append(item.getActive());
                sb.append(", display:");
                sb.append(item.getDisplay());
                sb.append(" ,priority:");
                sb.append(item.getPriority());
                sb.append("\n");
                Logger.e("item:" +
                        item.getPackageId() + ","
                        + "active:" + item.getActive() + ", display:"
                        + item.getDisplay() + " ,priority:"
                        + item.getPriority());
            }
            return sb.toString();
        }
        return "";
    }

    public boolean verifyOpenLockscreen(final Context context) {
        synchronized (Lock) {
            return rawVerify(context);
        }
    }

    /**
     * Decides whether this app's lock screen should be shown now and, if so, marks its row
     * displayed. Example: priority 1 row X is active but not displayed, and priority 0 row Y is
     * active and displayed. With allow_permission set, priority 1 has no displayed row, so the
     * fallback picks any active priority 1 row, X. Without it, the displayed Y is picked.
     */
    private boolean rawVerify(Context context) {
        if (mLockscreenDao != null) {
            // Clears cached entities so the flags compared below come from the database rather
            // than from entities held in memory.
            mLockscreenDao.detachAll();
            Database database = mLockscreenDao.getDatabase();
            try {
                database.beginTransaction();
                List<LockscreenTable> lockscreenList = null;
                if (mSharedPref == null) {
                    mSharedPref = new SharedPreferencesUtil(context);
                }
                if (mSharedPref.getBooleanValue(
                        "allow_permission", false)) {
                    for (int i = 1; i >= 0; i--) {
                        lockscreenList =
                                mLockscreenDao.queryBuilder().
                                        where(LockscreenTableDao.Properties.Active.
                                                        eq(true),
                                                LockscreenTableDao.Properties.Display.
                                                        eq(true),
                                                LockscreenTableDao.Properties.Priority.
                                                        eq(i)
                                        ).
                                        limit(1).
                                        list();
                        if (lockscreenList.size() > 0) {
                            break;
                        } else {
                            lockscreenList =
                                    mLockscreenDao.queryBuilder().
                                            where(LockscreenTableDao.Properties.Active.
                                                            eq(true),
                                                    LockscreenTableDao.Properties.Priority.
                                                            eq(i)
                                            ).
                                            limit(1).
                                            list();
                            if (lockscreenList.size() > 0) {
                                break;
                            }
                        }
                    }
                } else {
                    lockscreenList = mLockscreenDao.queryBuilder()
                            .where(LockscreenTableDao.Properties.Active.eq(true),
                                    LockscreenTableDao.Properties.Display.eq(true))
                            .orderDesc(LockscreenTableDao.Properties.Priority)
                            .limit(1)
                            .list();
                }
                Logger.d("item:" + "lockscreenList.size():" + lockscreenList.size());
                // With no displayed candidate, falls back to the highest priority active row; with
                // no active rows at all, the list stays empty and the method returns false.
                if (lockscreenList.size() == 0) {
                    lockscreenList = mLockscreenDao.queryBuilder()
                            .where(LockscreenTableDao.Properties.Active.eq(true))
                            .orderDesc(LockscreenTableDao.Properties.Priority)
                            .limit(1)
                            .list();
                }
                // Every query above uses limit(1), so at most the one chosen candidate is compared
                // with this app's id.
                for (LockscreenTable table : lockscreenList) {
                    if (table.getPackageId().equals(
                            Utils.getAppId(context))) {
                        Logger.d("item:" +
                                "verifyOpenLockscreen:"
                                + table.getPackageId());
                        table.setDisplay(true);
                        updateDb(table);
                        checkCurrentStatus();
                        // marked before returning, so that the finally block commits the update
                        database.setTransactionSuccessful();
                        return true;
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                database.endTransaction();
            }
        }
        // Reached when this app is not the chosen row, when no row is active, when the DAO is
        // null, or after an exception.
        checkCurrentStatus();
        return false;
    }

    public void notifyOtherLockscreen(final Context context) {
        synchronized (Lock) {
            notifyRaw(context);
        }
    }

    /**
     * Looks at the displayed active row with the highest priority. If its package is no longer
     * installed, it is deactivated, the display moves to the next active row, and the lock screen
     * is started again through LockscreenReceiver. The nested public calls re-enter the monitor
     * already held and open their own transactions inside this one.
     */
    private void notifyRaw(Context context) {
        if (mLockscreenDao != null) {
            Database database = mLockscreenDao.getDatabase();
            database.beginTransaction();
            try {
                List<LockscreenTable> lockscreenTables =
                        mLockscreenDao.queryBuilder().
                                where(LockscreenTableDao.Properties.
                                                Active.eq(true),
                                        LockscreenTableDao.Properties.
                                                Display.eq(true)
                                ).
                                orderDesc(LockscreenTableDao.Properties.Priority).
                                limit(1).
                                list();
                for (LockscreenTable table : lockscreenTables) {
                    if (!Utils.isAppInstalled(table.getPackageId())) {
                        activateLockscreen(table.getPackageId(), false);
                        updateNextLockscreen(context);
                        LockscreenReceiver.startLockscreen(App.getInstance());
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                database.endTransaction();
            }
        }
    }
}
