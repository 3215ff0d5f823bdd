/*
 * Stores location records in one SQLite table and implements the LocationDAO operations on it. It
 * inserts records built from a TSLocation or a raw JSONObject, reads rows back as LocationModel
 * objects, and marks rows as locked while they are handed out, clearing that mark again on unlock.
 * It deletes rows by id, by a row count or day count, or all at once. Apart from close, each
 * public method gets the database through getDatabase, which opens it lazily and reopens it after
 * close, and returns an empty or failure value when none is available. Each method holds the
 * SQLiteDatabase object's monitor while it touches the table, and most write methods wrap their
 * statement in a transaction.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDAO implements LocationDAO {
    private static final String LOG_TAG = StringCipher.persist(StringDecryptor.decrypt(""));

    /**
     * Used to reach the LocationDatabaseHelper singleton and, on each call that needs it, the
     * TSConfig instance for rendering, row ordering and the record limit.
     */
    private Context context;
    /**
     * Cached handle, opened by getDatabase and reopened there once closed; it is also the object
     * whose monitor every query and write synchronizes on.
     */
    private SQLiteDatabase database;

    /**
     * Opens the database at construction so an open failure is logged early; if it stays null,
     * later calls retry through getDatabase.
     */
    public SqliteLocationDAO(Context context) {
        this.context = context;
        getDatabase();
    }

    /**
     * Convert a {@link TSLocation} to {@link ContentValues}
     *
     * @param location the location to convert
     * @return {@link ContentValues}
     */
    private ContentValues locationToValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        // renderJson may throw IOException or JSONException; these propagate to
        // persist(TSLocation), which catches them and returns false.
        JSONObject json = location.renderJson(TSConfig.getInstance(context));

        values.put(StringCipher.persist(StringDecryptor.decrypt("")), json.toString());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), location.getUUID());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), location.getTimestamp());
        // Each new row starts with 0 in this column; the locking reads write 1 to a column of this
        // table and the unlock methods write 0.
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), 0);

        return values;
    }

    /**
     * Unlike locationToValues, this stores no timestamp and takes the UUID from the JSON itself.
     * getString throws when that key is absent, and the exception is only logged, so the returned
     * values then hold the JSON text alone without the trailing 0.
     */
    private ContentValues jsonToValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {

            values.put(StringCipher.persist(StringDecryptor.decrypt("")), json.toString());
            values.put(StringCipher.persist(StringDecryptor.decrypt("")), json.getString(StringCipher.persist(StringDecryptor.decrypt(""))));
            values.put(StringCipher.persist(StringDecryptor.decrypt("")), 0);

        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Reuses the cached handle while it is open, otherwise asks the helper singleton for a
     * writable database. SQLiteCantOpenDatabaseException is logged and swallowed, so a null result
     * means no database, and each public caller checks for that before doing anything.
     */
    private SQLiteDatabase getDatabase() {
        if ((this.database == null) || (!this.database.isOpen())) {
            try {
                LocationDatabaseHelper dbHelper = LocationDatabaseHelper.getInstance(context);
                this.database = dbHelper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt(""))), e);
                e.printStackTrace();
            }
        }
        return this.database;
    }

    /**
     * Reads one int and three strings by column name from the cursor's current row, so the query
     * must return all columns (each query here passes null columns); the model also receives this
     * DAO.
     */
    private LocationModel cursorToModel(Cursor cursor) {

        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))));
    }

    /**
     * Trim the records table to desired number of rows.
     *
     * @param maxRows
     *            Number of rows to keep in the database.
     */
    public void trimRecords(int maxRows) {
        // Called by both persist methods after a successful insert whenever the configured limit
        // is zero or more; maxRows is an int concatenated into the SQL text between two fixed
        // pieces.
        SQLiteDatabase db = getDatabase();
        if (db == null) { return; }

        synchronized(db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(StringCipher.persist(StringDecryptor.decrypt("")) + maxRows));

            String whereClause = StringCipher.persist(StringDecryptor.decrypt("")) + maxRows + StringCipher.persist(StringDecryptor.decrypt(""));

            db.delete(StringCipher.persist(StringDecryptor.decrypt("")), whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns every row as a LocationModel in the order set by a fixed prefix plus the direction
     * string from TSConfig, changing no row; without a database it returns an empty list.
     */
    @Override
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<LocationModel>();
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if (db == null) { return records; }

        synchronized(db) {
            try {
                cursor = db.query(false,
                        StringCipher.persist(StringDecryptor.decrypt("")),                    // table
                        null,                                    // columns
                        null,                                    // selection
                        null,                                    // selection args
                        null,                                    // group by
                        null,                                    // having
                        StringCipher.persist(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), // order by
                        null                                     // limit
                );
                while (cursor.moveToNext()) {
                    records.add(cursorToModel(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even when cursorToModel throws.
                if (cursor != null) { cursor.close(); }
            }
        }
        return records;
    }

    /**
     * Fetches [limit] records and "locks" them for syncing.
     *
     * @param limit maximum number of records to fetch; zero or less fetches all
     * @return the locked records
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        List<LocationModel> records = new ArrayList<LocationModel>();
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if (db == null) { return records; }

        // A non-positive limit leaves _limit null, which query treats as no LIMIT; limit 5 becomes
        // "5". limit itself must not be null because the comparison unboxes it.
        String _limit = null;
        if (limit > 0) {
            _limit = limit.toString();
        }
        synchronized(db) {
            try {
                // The select and the following update run under the same database monitor, so
                // another call on this DAO cannot change rows between reading them and marking
                // them.
                cursor = db.query(
                        false,
                        StringCipher.persist(StringDecryptor.decrypt("")),                    // table
                        null,                                    // columns
                        StringCipher.persist(StringDecryptor.decrypt("")),                     // selection
                        null,                                    // selection args
                        null,                                    // group by
                        null,                                    // having
                        StringCipher.persist(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), // order by
                        _limit                                     // limit
                );
                // Read entire recordset.  Construct list of PK for UPDATE, and records for return.
                List<Integer> ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));  // First column is PK.
                    records.add(cursorToModel(cursor));
                }

                ContentValues values = new ContentValues();
                // All the ids read above are joined into one where clause, so a single update
                // marks them; ids 4, 7 and 9 become one string with the separator between each
                // pair.
                values.put(StringCipher.persist(StringDecryptor.decrypt("")), 1);
                int updated = db.update(
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        values,
                        StringCipher.persist(StringDecryptor.decrypt("")) + TextUtils.join(StringCipher.persist(StringDecryptor.decrypt("")), ids) + StringCipher.persist(StringDecryptor.decrypt("")),
                        null
                );
                // The logged count can be compared with records.size() to see whether every row
                // read was marked.
                TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + updated + StringCipher.persist(StringDecryptor.decrypt(""))));
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
        return records;
    }

    /**
     * Deletes every row by passing a null where clause and returns true whenever a database was
     * available, including when the table was already empty.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        synchronized(db) {
            db.beginTransaction();
            db.delete(StringCipher.persist(StringDecryptor.decrypt("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Closes only an open handle and keeps the field set, so the next getDatabase call sees it
     * closed and reopens it.
     */
    @Override
    public void close() {
        if (this.database != null) {
            if (this.database.isOpen()) {
                TSLog.logger.info(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt(""))));
                this.database.close();
            }
        }
    }

    /**
     * Returns -1 when no database opens, otherwise the int in the first column of the first row of
     * a fixed raw query.
     */
    @Override
    public int count() {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return -1;
        }

        String sql = StringCipher.persist(StringDecryptor.decrypt(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The model id is bound as a selection argument; the result is true only when exactly one row
     * was deleted, and the transaction is committed in either case.
     */
    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = getDatabase();
        boolean destroyed = false;
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                int rowsDeleted = db.delete(
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        new String[] {
                                model.id.toString()
                        }
                );
                destroyed = (rowsDeleted == 1);
                if (destroyed) {
                    TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + model.getUUID()));
                } else {
                    TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + model.getUUID()));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return destroyed;
    }

    /**
     * See {@link #allWithLocking}.
     *
     * @param locations the records to delete
     */
    @Override
    public void destroyAll(List<LocationModel> locations) {
        // Ids are gathered before taking the lock, then removed with one delete. With 3 records
        // but 2 rows deleted, success is false, no record gets destroyed set and an error is
        // logged, yet the delete is still committed.
        SQLiteDatabase db = getDatabase();
        if (db == null) { return; }

        List<Integer> ids = new ArrayList<Integer>();
        for (LocationModel record : locations) {
            ids.add(record.id);
        }
        boolean success = false;
        synchronized(db) {
            db.beginTransaction();
            Integer deleted = db.delete(
                    StringCipher.persist(StringDecryptor.decrypt("")),
                    StringCipher.persist(StringDecryptor.decrypt("")) + TextUtils.join(StringCipher.persist(StringDecryptor.decrypt("")), ids) + StringCipher.persist(StringDecryptor.decrypt("")),
                    null
            );
            success = (deleted == locations.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + deleted + StringCipher.persist(StringDecryptor.decrypt(""))));
                for (LocationModel record : locations) {
                    record.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + deleted + StringCipher.persist(StringDecryptor.decrypt(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns the single row chosen by the fixed selection, order and limit strings and marks it
     * by writing 1 for its id, which is concatenated into the where clause; returns null when
     * nothing matches or no database opens.
     */
    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel model;

        SQLiteDatabase db = getDatabase();
        if (db == null) { return null; }

        synchronized(db) {
            try {
                cursor = db.query(
                        false,
                        StringCipher.persist(StringDecryptor.decrypt("")),                    // table
                        null,                                    // columns
                        StringCipher.persist(StringDecryptor.decrypt("")),                     // selection
                        null,                                    // selection args
                        null,                                    // group by
                        null,                                    // having
                        StringCipher.persist(StringDecryptor.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), // order by
                        StringCipher.persist(StringDecryptor.decrypt("")) // limit
                );

                if (cursor.moveToFirst()) {
                    model = cursorToModel(cursor);

                    ContentValues values = new ContentValues();
                    values.put(StringCipher.persist(StringDecryptor.decrypt("")), 1);
                    int updated = db.update(
                            StringCipher.persist(StringDecryptor.decrypt("")),
                            values,
                            StringCipher.persist(StringDecryptor.decrypt("")) + model.id,
                            null
                    );
                    TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + updated + StringCipher.persist(StringDecryptor.decrypt(""))));
                } else {
                    model = null;
                }
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
        return model;
    }

    /**
     * Returns the stored record's UUID, or null when no database opens, the UUID key cannot be
     * read or written, or the insert fails. A fresh random UUID is used only when the JSON lacks
     * that key; otherwise the existing value is kept and the random one is discarded.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = this.getDatabase();
        String uuid = null;
        if (db == null) {
            return null;
        }
        uuid = String.valueOf(UUID.randomUUID());
        if (!json.has(StringCipher.persist(StringDecryptor.decrypt("")))) {
            try {
                // This writes into the caller's own JSONObject, so the caller sees the added key
                // afterwards.
                json.put(StringCipher.persist(StringDecryptor.decrypt("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringCipher.persist(StringDecryptor.decrypt("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt(""))));
                return null;
            }
        }
        ContentValues values = jsonToValues(json);

        long id;
        synchronized(db) {
            db.beginTransaction();
            id = db.insert(StringCipher.persist(StringDecryptor.decrypt("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // SQLiteDatabase.insert returns -1 on error, so any larger row id means the row was
        // stored.
        if (id > -1) {
            TSLog.logger.info(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + uuid));
            // A negative maximum skips trimming; zero or more is passed to trimRecords after every
            // successful insert.
            int persistLimit = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (persistLimit >= 0) {
                trimRecords(persistLimit);
            }
        } else {
            TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + id));
            uuid = null;
        }
        return uuid;
    }

    /**
     * Catches every Exception from rendering or inserting and turns it into false, so callers see
     * only the boolean. The insert result is checked after the transaction ends, and the success
     * log inside it is written before that check.
     */
    @Override
    public boolean persist(TSLocation location) {

        SQLiteDatabase db = getDatabase();
        if (db == null) { return false; }

        long id;
        try {
            ContentValues values = locationToValues(location);

            synchronized(db) {
                db.beginTransaction();
                id = db.insert(StringCipher.persist(StringDecryptor.decrypt("")), null, values);
                TSLog.logger.info(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + location.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // -1 is the value insert returns on error.
            if (id <= -1) {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + id));
                return false;
            }

            int persistLimit = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (persistLimit >= 0) {
                trimRecords(persistLimit);
            }
            return true;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * expirationDays is concatenated between two fixed SQL pieces, and the number of deleted rows
     * is not reported to the caller.
     */
    @Override
    public void prune(int expirationDays) {
        SQLiteDatabase db = getDatabase();
        if (db == null) { return; }

        synchronized(db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(StringCipher.persist(StringDecryptor.decrypt("")) + expirationDays + StringCipher.persist(StringDecryptor.decrypt(""))));

            db.delete(StringCipher.persist(StringDecryptor.decrypt("")), StringCipher.persist(StringDecryptor.decrypt("")) + expirationDays + StringCipher.persist(StringDecryptor.decrypt("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();

        }
    }

    /**
     * Writes 0 to every row through a null where clause and returns true when any row changed, so
     * an empty table gives false.
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db = getDatabase();
        if (db == null) { return false; }

        boolean success;
        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringCipher.persist(StringDecryptor.decrypt("")), 0);
            int updated = db.update(StringCipher.persist(StringDecryptor.decrypt("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            success = (updated > 0);
        }

        return success;
    }

    /**
     * The record id is bound as an argument; true only when exactly one row changed, while the
     * debug log is written either way.
     */
    @Override
    public boolean unlock(LocationModel record) {
        SQLiteDatabase db = getDatabase();
        if (db == null) { return false; }

        boolean success;
        synchronized(db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringCipher.persist(StringDecryptor.decrypt("")), 0);
            int updated = db.update(
                    StringCipher.persist(StringDecryptor.decrypt("")), values,
                    StringCipher.persist(StringDecryptor.decrypt("")),
                    new String[] { record.id.toString() }
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + record.getUUID()));
            success = (updated == 1);
        }

        return success;
    }

    @Override
    public boolean unlock(List<LocationModel> locations) {
        SQLiteDatabase db = getDatabase();
        if (db == null) { return false; }

        // Ids are collected outside the lock, as in destroyAll, so one update covers the whole
        // list.
        List<Integer> ids = new ArrayList<Integer>();
        for (LocationModel record : locations) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), 0);
        synchronized(db) {
            db.beginTransaction();
            Integer updated = db.update(
                    StringCipher.persist(StringDecryptor.decrypt("")),
                    values,
                    StringCipher.persist(StringDecryptor.decrypt("")) + TextUtils.join(StringCipher.persist(StringDecryptor.decrypt("")), ids) + StringCipher.persist(StringDecryptor.decrypt("")),
                    null
            );
            // Integer.equals compares against the autoboxed list size: 3 records with 3 updated
            // rows give true, 3 with 2 give false. The transaction is committed in both cases
            // before the return inside the lock.
            boolean success = updated.equals(locations.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(StringCipher.persist(StringDecryptor.decrypt("")) + updated + StringCipher.persist(StringDecryptor.decrypt(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.persist(StringDecryptor.decrypt("")) + updated + StringCipher.persist(StringDecryptor.decrypt(""))));
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            return success;
        }
    }
}
