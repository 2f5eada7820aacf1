/*
 * Reads and writes app settings kept in the first row of a greenDAO SharedTable. init creates that
 * row when the table is empty, and each getter and setter then reads or updates only that row.
 * Getters return fixed defaults when no row exists. The lockscreen PIN is stored through
 * Utils.getEncryptedIdHash and read back through Utils.decrypteHash.
 */
package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.App;
import moo.locker.database.DaoSession;
import moo.locker.database.SharedTable;
import moo.locker.database.SharedTableDao;
import moo.locker.util.Utils;

import org.greenrobot.greendao.database.Database;

public class SharedBackend {

    private SharedTableDao mSharedDao;
    private final Context mContext;

    /**
     * Same interned literal as SearchBackend.Lock, so the PIN read is serialized with the database
     * work in that class.
     */
    public static final String Lock = "dblock";

    /**
     * detachAll clears the DAO's cached entities, so later queries build fresh objects from the
     * stored rows.
     */
    public SharedBackend(Context context) {
        mContext = context;

        DaoSession daoSession = App.getDaoSession();

        if (daoSession != null) {
            mSharedDao = daoSession.getSharedTableDao();
            mSharedDao.detachAll();
        }
    }

    /**
     * Returns false when no settings row exists yet.
     */
    public boolean getFbShowSwipeDialog() {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            return i.getFbShowSwipeDialog();
        }

        return false;
    }

    /**
     * Returns an empty string when there is no row, when the stored value is empty, or when
     * reading or decoding throws.
     */
    public String getLockscreenPin() {
        String pin = "";

        synchronized (Lock) {
            Database database = mSharedDao.getDatabase();
            database.beginTransaction();

            try {
                List<SharedTable> sharedTables = mSharedDao
                        .queryBuilder()
                        .limit(1)
                        .list();

                for (SharedTable i : sharedTables) {
                    if (!i.getPinPassword().isEmpty()) {
                        pin = Utils.decrypteHash(i.getPinPassword());
                    }
                }

                database.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                database.endTransaction();
            }
        }

        return pin;
    }

    /**
     * Returns 0 when the DAO is unavailable or the table is empty.
     */
    public int getSecurityType() {
        int type = 0;

        if (mSharedDao != null) {
            List<SharedTable> sharedTables = mSharedDao
                    .queryBuilder()
                    .limit(1)
                    .list();

            for (SharedTable i : sharedTables) {
                type = i.getLockscreenSecurityType();
            }
        }

        return type;
    }

    /**
     * Returns true when no settings row exists, so the tutorial is shown by default.
     */
    public boolean getShowTorvitoTutorial() {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            return i.getShowTorvitoTutorial();
        }

        return true;
    }

    public boolean getShowFbTutorial() {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            return i.getShowFbTutorial();
        }

        return true;
    }

    /**
     * Has an effect only when the table is empty; the row is inserted with an empty PIN first,
     * because setLockscreenPin can only update an existing row.
     */
    public void init(boolean fbShowSwipeDialog, boolean showTorvitoTutorial, boolean showFbTutorial, int securityType,
                     String password) {

        if (mSharedDao != null && mSharedDao.count() == 0) {
            SharedTable sharedTable = new SharedTable();
            sharedTable.setFbShowSwipeDialog(fbShowSwipeDialog);
            sharedTable.setShowTorvitoTutorial(showTorvitoTutorial);
            sharedTable.setShowFbTutorial(showFbTutorial);
            sharedTable.setLockscreenSecurityType(securityType);
            sharedTable.setPinPassword("");

            mSharedDao.insert(sharedTable);

            if (!password.isEmpty()) {
                setLockscreenPin(password);
            }
        }
    }

    /**
     * True once init has created the settings row.
     */
    public boolean isExist() {
        return mSharedDao != null && mSharedDao.count() > 0;
    }

    public void setFbShowSwipeDialog(boolean fbShowSwipeDialog) {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            i.setFbShowSwipeDialog(fbShowSwipeDialog);
            mSharedDao.update(i);
        }
    }

    /**
     * Stores the encoded PIN in the first row, or writes nothing if no row exists.
     */
    public void setLockscreenPin(String password) {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            i.setPinPassword(Utils.getEncryptedIdHash(password));
            mSharedDao.update(i);
        }

        // The DAO is fetched again and its cache detached, so later reads such as getLockscreenPin
        // load the updated row instead of a cached entity.
        mSharedDao = App.getDaoSession(mContext).getSharedTableDao();
        mSharedDao.detachAll();
    }

    public void setSecurityType(int securityType) {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            i.setLockscreenSecurityType(securityType);
            mSharedDao.update(i);
        }
    }

    public void setShowTorvitoTutorial(boolean showTorvitoTutorial) {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            i.setShowTorvitoTutorial(showTorvitoTutorial);
            mSharedDao.update(i);
        }
    }

    public void setShowFbTutorial(boolean showFbTutorial) {
        List<SharedTable> sharedTables = mSharedDao
                .queryBuilder()
                .limit(1)
                .list();

        for (SharedTable i : sharedTables) {
            i.setShowFbTutorial(showFbTutorial);
            mSharedDao.update(i);
        }
    }

}
