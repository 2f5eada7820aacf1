package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LockscreenTableDao extends AbstractDao<LockscreenTable, Long> {

    public static final String TABLENAME = "lockscreen_table";

    /**
     * Properties of entity LockscreenTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageId = new Property(1, String.class, "packageId", false, "package_id");
        public final static Property Active = new Property(2, boolean.class, "active", false, "active");
        public final static Property Display = new Property(3, boolean.class, "display", false, "display");
        public final static Property Priority = new Property(4, int.class, "priority", false, "priority");
    };


    public LockscreenTableDao(DaoConfig config) {
        super(config);
    }

    public LockscreenTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"lockscreen_table\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"package_id\" TEXT," + // 1: packageId
                "\"active\" INTEGER NOT NULL ," + // 2: active
                "\"display\" INTEGER NOT NULL ," + // 3: display
                "\"priority\" INTEGER NOT NULL);"); // 4: priority
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"lockscreen_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LockscreenTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(2, packageId);
        }
        stmt.bindLong(3, entity.getActive() ? 1L: 0L);
        stmt.bindLong(4, entity.getDisplay() ? 1L: 0L);
        stmt.bindLong(5, entity.getPriority());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LockscreenTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(2, packageId);
        }
        stmt.bindLong(3, entity.getActive() ? 1L: 0L);
        stmt.bindLong(4, entity.getDisplay() ? 1L: 0L);
        stmt.bindLong(5, entity.getPriority());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public LockscreenTable readEntity(Cursor cursor, int offset) {
        LockscreenTable entity = new LockscreenTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageId
            cursor.getShort(offset + 2) != 0, // active
            cursor.getShort(offset + 3) != 0, // display
            cursor.getInt(offset + 4) // priority
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LockscreenTable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActive(cursor.getShort(offset + 2) != 0);
        entity.setDisplay(cursor.getShort(offset + 3) != 0);
        entity.setPriority(cursor.getInt(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(LockscreenTable entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(LockscreenTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(LockscreenTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
