/*
 * Maps SharedTable objects to rows of shared_table for greenDAO's AbstractDao, keyed by the Long
 * id in _id. createTable and dropTable manage the schema, bindValues writes an entity's fields
 * into a statement and readEntity rebuilds or refills an entity from a cursor row, both in
 * Properties order. updateKeyAfterInsert copies the new row id back so getKey and hasKey see it.
 */
package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SharedTableDao extends AbstractDao<SharedTable, Long> {

    public static final String TABLENAME = "shared_table";

    /**
     * Properties of entity SharedTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property names differ from column names here, so fbShowSwipeDialog maps to
         * fb_show_swipe_dialog; ordinals 0 to 5 match cursor offsets and, plus one, bind indexes.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FbShowSwipeDialog = new Property(1, boolean.class, "fbShowSwipeDialog", false, "fb_show_swipe_dialog");
        public final static Property ShowTorvitoTutorial = new Property(2, boolean.class, "showTorvitoTutorial", false, "show_torvito_tutorial");
        public final static Property ShowFbTutorial = new Property(3, boolean.class, "showFbTutorial", false, "show_fb_tutorial");
        public final static Property LockscreenSecurityType = new Property(4, int.class, "lockscreenSecurityType", false, "lockscreen_security_type");
        public final static Property PinPassword = new Property(5, String.class, "pinPassword", false, "pin_password");
    };


    public SharedTableDao(DaoConfig config) {
        super(config);
    }

    public SharedTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this becomes CREATE TABLE IF NOT EXISTS, so an existing table is
        // left alone instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"shared_table\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"fb_show_swipe_dialog\" INTEGER NOT NULL ," + // 1: fbShowSwipeDialog
                "\"show_torvito_tutorial\" INTEGER NOT NULL ," + // 2: showTorvitoTutorial
                "\"show_fb_tutorial\" INTEGER NOT NULL ," + // 3: showFbTutorial
                "\"lockscreen_security_type\" INTEGER NOT NULL ," + // 4: lockscreenSecurityType
                "\"pin_password\" TEXT);"); // 5: pinPassword
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"shared_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SharedTable entity) {
        // The statement is reused, so earlier values are cleared first; anything left unbound
        // below is written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each flag becomes 1 or 0 and lockscreenSecurityType is bound as a long; all four are
        // primitives, so they are always bound and meet their NOT NULL columns.
        stmt.bindLong(2, entity.getFbShowSwipeDialog() ? 1L: 0L);
        stmt.bindLong(3, entity.getShowTorvitoTutorial() ? 1L: 0L);
        stmt.bindLong(4, entity.getShowFbTutorial() ? 1L: 0L);
        stmt.bindLong(5, entity.getLockscreenSecurityType());
 
        String pinPassword = entity.getPinPassword();
        // Only pinPassword is optional: when null it stays unbound and pin_password is stored as
        // NULL.
        if (pinPassword != null) {
            stmt.bindString(6, pinPassword);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedTable entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFbShowSwipeDialog() ? 1L: 0L);
        stmt.bindLong(3, entity.getShowTorvitoTutorial() ? 1L: 0L);
        stmt.bindLong(4, entity.getShowFbTutorial() ? 1L: 0L);
        stmt.bindLong(5, entity.getLockscreenSecurityType());
 
        String pinPassword = entity.getPinPassword();
        if (pinPassword != null) {
            stmt.bindString(6, pinPassword);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset marks where this entity's columns begin in the cursor; a NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SharedTable readEntity(Cursor cursor, int offset) {
        // Reads offset to offset plus 5; a flag is true for any nonzero value, so a stored 1 gives
        // true and 0 gives false.
        SharedTable entity = new SharedTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // fbShowSwipeDialog
            cursor.getShort(offset + 2) != 0, // showTorvitoTutorial
            cursor.getShort(offset + 3) != 0, // showFbTutorial
            cursor.getInt(offset + 4), // lockscreenSecurityType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // pinPassword
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SharedTable entity, int offset) {
        // Refills an existing entity in place with the same column rules as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFbShowSwipeDialog(cursor.getShort(offset + 1) != 0);
        entity.setShowTorvitoTutorial(cursor.getShort(offset + 2) != 0);
        entity.setShowFbTutorial(cursor.getShort(offset + 3) != 0);
        entity.setLockscreenSecurityType(cursor.getInt(offset + 4));
        entity.setPinPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SharedTable entity, long rowId) {
        // Example: an entity inserted with a null id gets a row id such as 3 from SQLite, which
        // equals _id because it is INTEGER PRIMARY KEY, so setId(3) matches the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SharedTable entity) {
        // Null-safe, unlike hasKey, which calls getId directly and needs a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(SharedTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Marks SharedTable as changeable in place, as the setter-based readEntity and
        // updateKeyAfterInsert do.
        return true;
    }
    
}
