/*
 * Maps CoachItem objects to the coach_item table for greenDAO. The static methods create and drop
 * the table. bindValues writes an entity into an insert or update statement, and readKey and the
 * two readEntity methods read rows back by column offset. The start column serves as the primary
 * key and receives the SQLite row id after an insert. _queryCoach_Items lists every item whose
 * coach_id matches a given coach, using one lazily built query shared by all threads.
 */
package com.teltario.wellness.dbhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "coach_item".
*/
public class CoachItemDao extends AbstractDao<CoachItem, Long> {

    public static final String TABLENAME = "coach_item";

    /**
     * Properties of entity CoachItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used by the bind and read offsets; the true
         * flag on start marks it as the primary key.
         */
        public final static Property Coach_id = new Property(0, long.class, "coach_id", false, "coach_id");
        public final static Property Start = new Property(1, long.class, "start", true, "start");
        public final static Property End = new Property(2, Long.class, "end", false, "end");
        public final static Property Value = new Property(3, Long.class, "value", false, "value");
        public final static Property Step_length = new Property(4, Long.class, "step_length", false, "step_length");
    }

    /**
     * Built once on first use by _queryCoach_Items and then reused with a new parameter.
     */
    private Query<CoachItem> coach_ItemsQuery;

    public CoachItemDao(DaoConfig config) {
        super(config);
    }
    
    public CoachItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so repeat calls
        // do not fail on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // start is an INTEGER PRIMARY KEY, which SQLite treats as the row id; coach_id is required
        // and the other columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'coach_item' (" + //
                "'coach_id' INTEGER NOT NULL ," + // 0: coach_id
                "'start' INTEGER PRIMARY KEY NOT NULL ," + // 1: start
                "'end' INTEGER," + // 2: end
                "'value' INTEGER," + // 3: value
                "'step_length' INTEGER);"); // 4: step_length
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'coach_item'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CoachItem entity) {
        // The statement is reused between entities, so old bindings are cleared; a nullable field
        // that is null is then left unbound and written as NULL.
        stmt.clearBindings();
        // SQLite bind indices start at 1, so index n corresponds to Properties ordinal n-1.
        stmt.bindLong(1, entity.getCoach_id());
        stmt.bindLong(2, entity.getStart());
 
        Long end = entity.getEnd();
        if (end != null) {
            stmt.bindLong(3, end);
        }
 
        Long value = entity.getValue();
        if (value != null) {
            stmt.bindLong(4, value);
        }
 
        Long step_length = entity.getStepLength();
        if (step_length != null) {
            stmt.bindLong(5, step_length);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the start column, one position after coach_id.
        return cursor.getLong(offset + 1);
    }    

    @Override
    public CoachItem readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first because getLong would return 0 for NULL.
        CoachItem entity = new CoachItem( //
            cursor.getLong(offset + 0), // coach_id
            cursor.getLong(offset + 1), // start
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // end
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // step_length
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CoachItem entity, int offset) {
        // Fills an existing instance instead of creating one, with the same column mapping as the
        // method above.
        entity.setCoach_id(cursor.getLong(offset + 0));
        entity.setStart(cursor.getLong(offset + 1));
        entity.setEnd(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStepLength(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected Long updateKeyAfterInsert(CoachItem entity, long rowId) {
        // The row id SQLite assigned is copied into start, since start is the row id alias.
        entity.setStart(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CoachItem entity) {
        if(entity != null) {
            return entity.getStart();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update operations run for this entity.
        return true;
    }
    
    /** Internal query to resolve the "items" to-many relationship of Coach. */
    public List<CoachItem> _queryCoach_Items(long coach_id) {
        // The lock only guards the one-time build, so two threads cannot build the shared query at
        // once.
        synchronized (this) {
            if (coach_ItemsQuery == null) {
                QueryBuilder<CoachItem> queryBuilder = queryBuilder();
                // eq(null) creates a placeholder parameter at index 0 that each call fills in with
                // setParameter.
                queryBuilder.where(Properties.Coach_id.eq(null));
                coach_ItemsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a per-thread copy, so setting the parameter does not affect
        // another thread's query.
        Query<CoachItem> query = coach_ItemsQuery.forCurrentThread();
        query.setParameter(0, coach_id);
        return query.list();
    }

}
