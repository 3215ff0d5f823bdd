/*
 * Stores geofences in a SQLite table reached through one shared GeofenceStore, and looks them up
 * by identifier, by proximity or all at once. Writes go through toContentValues, which also saves
 * the sine and cosine of each latitude and longitude; reads rebuild TSGeofence objects with
 * readGeofence. Every public method first calls openDatabase, which reuses one cached writable
 * connection, and then locks on that connection object so calls from different threads take turns.
 * The mutating methods and getAll clear a shared error list first and then fill it, so getErrors
 * reflects only the most recent such call.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.ok;
import static com.dorbefen.locationmanager.logger.TSLog.warn;

public class GeofenceStore {
    /**
     * Approximate Earth radius, in kilometres.
     */
    private static long earthRadiusKm = 6371;

    // Singleton.
    private static GeofenceStore instance = null;
    /**
     * Cached writable connection, filled lazily by openDatabase and reopened if it has been
     * closed; also the lock object for every query method.
     */
    private SQLiteDatabase database;
    /**
     * Always an application context, set by createInstance, so the singleton does not keep an
     * Activity alive.
     */
    private Context context;
    /**
     * Messages from the latest mutating call or getAll; each of those calls empties it before
     * starting.
     */
    private List<String> errors = new ArrayList<>();

    private GeofenceStore(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Rechecks instance under the class lock, so threads that both saw null in getInstance still
     * build only one store.
     */
    private static synchronized GeofenceStore createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Converts degrees to radians, e.g. 90 gives PI/2 and 180 gives PI.
     */
    private static double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    /**
     * Instantiate a GeofenceStore singleton instance
     *
     * @param context Context
     * @return GeofenceStore instance
     */
    public static GeofenceStore getInstance(Context context) {
        // Unlocked fast path; only the first calls reach the synchronized createInstance.
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }


    /**
     * Counts rows matching the identifier through the shared connection, so inside addGeofences it
     * sees rows written earlier in the same open transaction.
     */
    private boolean exists(String identifier) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(
                StringCipher.persist(StringDecryptor.decrypt("")),
                new String[] { StringCipher.persist(StringDecryptor.decrypt("")) },
                StringCipher.persist(StringDecryptor.decrypt("")),
                new String[] { identifier },
                null,
                null,
                null,
                StringCipher.persist(StringDecryptor.decrypt(""))
        );
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Clears the last error messages.
     */
    private void clearErrors() {
        errors.clear();
    }

    private SQLiteDatabase openDatabase() {
        // Opens a new connection when none exists or the cached one was closed; otherwise the same
        // object is returned, which keeps the synchronized blocks on one lock.
        if ((database == null || !database.isOpen())) {
            try {
                LocationDatabaseHelper locationDatabaseHelper = LocationDatabaseHelper.getInstance(context);
                database = locationDatabaseHelper.getWritableDatabase();
                logger.debug(ok(StringCipher.persist(StringDecryptor.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // A failed open is only logged, and callers receive whatever the field already
                // holds.
                logger.error(error(StringCipher.persist(StringDecryptor.decrypt(""))), e);
            }
        }
        return database;
    }

    /**
     * Reads a geofence from the current cursor row.
     *
     * @param cursor cursor positioned on a geofence row
     * @return the {@link TSGeofence} of that row
     */
    private TSGeofence readGeofence(Cursor cursor) throws TSGeofence.Exception {
        // Flags are stored as integers; only the value 1 reads as true, and any other value reads
        // as false.
        boolean notifyOnEntry = (cursor.getInt(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))) == 1);
        boolean notifyOnExit = (cursor.getInt(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))) == 1);
        boolean notifyOnDwell = (cursor.getInt(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt("")))) == 1);
        String identifier = cursor.getString(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));
        float radius = cursor.getFloat(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));
        double latitude = cursor.getDouble(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));
        double longitude = cursor.getDouble(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));
        int loiteringDelay = cursor.getInt(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));
        String extras = cursor.getString(cursor.getColumnIndex(StringCipher.persist(StringDecryptor.decrypt(""))));

        // build may throw TSGeofence.Exception; every caller catches it and skips or returns null
        // for that row.
        return new TSGeofence.Builder()
                .setIdentifier(identifier)
                .setRadius(radius)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(loiteringDelay)
                .setExtras(extras)
                .build();
    }

    /**
     * Maps a geofence to one row of column values; a null extras object is stored as null rather
     * than as a string.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getIdentifier());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getRadius());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getLatitude());
        // The sines and cosines are computed once at write time, so a proximity query can use them
        // as plain column values instead of computing trigonometry per row.
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), Math.sin(GeofenceStore.toRadians(geofence.getLatitude())));
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), Math.cos(GeofenceStore.toRadians(geofence.getLatitude())));
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getLongitude());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), Math.sin(GeofenceStore.toRadians(geofence.getLongitude())));
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), Math.cos(GeofenceStore.toRadians(geofence.getLongitude())));
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getNotifyOnEntry());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getNotifyOnExit());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getNotifyOnDwell());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), geofence.getLoiteringDelay());
        values.put(StringCipher.persist(StringDecryptor.decrypt("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * Adds a set of {@link TSGeofence} to database
     *
     * @param geofences List of {@link TSGeofence}
     * @return Number of persisted geofences
     */
    public int addGeofences(List<TSGeofence> geofences) {
        // Errors from earlier calls are dropped; each failed geofence in this batch adds one
        // message.
        clearErrors();
        int rs = 0;

        SQLiteDatabase db = openDatabase();
        // The whole batch runs in one transaction; exists and removeGeofence reuse the same
        // connection and the same lock, which Java lets this thread take again.
        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();

                    if (exists(identifier)) {
                        // removeGeofence clears the error list, so messages gathered earlier in
                        // this batch are copied here and put back in front of whatever the removal
                        // added.
                        List<String> batchErrors = new ArrayList<>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, batchErrors);
                    }
                    // insertOrThrow raises SQLiteException instead of returning -1, so a failing
                    // geofence is reported and the loop moves on to the next one.
                    long id = db.insertOrThrow(StringCipher.persist(StringDecryptor.decrypt("")), null, values);
                    if (id > 0) {
                        logger.info(ok(identifier));
                        // Only inserts that return a positive row id are counted, so the result
                        // can be lower than the list size.
                        rs++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    logger.error(error(e.getMessage()), e);
                }
            }
            // Marked successful even when some inserts failed, because each failure was caught, so
            // the rows that did insert are committed.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return rs;
    }

    /**
     * Returns the live list itself, which the next mutating call or getAll clears.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Find geofences near a provided set of coordinates
     *
     * @param radius        Radius in meters
     * @param latitude      latitude
     * @param longitude     longitude
     * @param maximumCount  maximum number of results
     * @return List of nearby {@link TSGeofence}
     */
    public List<TSGeofence> findNearby(double radius, double latitude, double longitude, int maximumCount) {
        List<TSGeofence> interestingGeofences = new ArrayList<>();

        Cursor resultCursor = null;
        SQLiteDatabase db = openDatabase();

        // These match the per-row sine and cosine columns written by toContentValues, and the
        // spherical law of cosines combines them into the cosine of the angular distance to each
        // geofence.
        Double sin_latitude = Math.sin(GeofenceStore.toRadians(latitude));
        Double cos_latitude = Math.cos(GeofenceStore.toRadians(latitude));
        Double sin_longitude = Math.sin(GeofenceStore.toRadians(longitude));
        Double cos_longitude = Math.cos(GeofenceStore.toRadians(longitude));
        // The radius in metres becomes an angle in radians and then its cosine; for 500 m, 0.5 /
        // 6371 is about 7.85e-5 rad, whose cosine is about 0.999999997, and a larger cosine means
        // a nearer point.
        Double cos_distance = Math.cos(radius / 1000.0 / earthRadiusKm);

        // Builds the proximity query from the precomputed sin/cos values.
        String GEOFENCE_SELECT = StringCipher.persist(StringDecryptor.decrypt("")) + sin_latitude + StringCipher.persist(StringDecryptor.decrypt("")) + cos_latitude
                + StringCipher.persist(StringDecryptor.decrypt("")) + cos_longitude + StringCipher.persist(StringDecryptor.decrypt("")) + sin_longitude
                + StringCipher.persist(StringDecryptor.decrypt("")) + StringCipher.persist(StringDecryptor.decrypt("")) + StringCipher.persist(StringDecryptor.decrypt("")) + cos_distance
                + StringCipher.persist(StringDecryptor.decrypt("")) + maximumCount;

        synchronized (db) {
            try {
                resultCursor = db.rawQuery(GEOFENCE_SELECT, null);

                // A row that fails to build a geofence is logged and skipped, so the list can be
                // shorter than the row count.
                while (resultCursor.moveToNext()) {
                    try {
                        interestingGeofences.add(readGeofence(resultCursor));
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                // The cursor is closed on every path, including when rawQuery itself throws and
                // the cursor stays null.
                if (resultCursor != null) {
                    resultCursor.close();
                }
            }
            return interestingGeofences;
        }
    }

    /**
     * Persist a {@link TSGeofence}
     *
     * @param geofence geofence to persist
     * @return boolean success / failure
     */
    public boolean addGeofence(TSGeofence geofence) {
        // Unlike addGeofences, no transaction is opened; the removal and the insert are two
        // separate statements under the lock.
        clearErrors();
        SQLiteDatabase db = openDatabase();
        long insertId = 0;
        synchronized (db) {
            try {
                ContentValues values = toContentValues(geofence);
                // The identifier is read back from the built values by its column key, so it is
                // whatever toContentValues stored.
                String identifier = values.get(StringCipher.persist(StringDecryptor.decrypt(""))).toString();

                if (exists(identifier)) {
                    // A row with the same identifier is deleted first, so adding acts as a
                    // replace.
                    removeGeofence(identifier);
                }
                insertId = db.insertOrThrow(StringCipher.persist(StringDecryptor.decrypt("")), null, values);
                logger.info(ok(StringCipher.persist(StringDecryptor.decrypt("")) + identifier));

            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                logger.error(error(e.getMessage()), e);
            }

            // The result is false when the insert threw; insertId then stays 0.
            return (insertId > 0);
        }
    }

    /***
     * Remove geofence {@link TSGeofence} from database with geofence identifier
     * @param identifier geofence identifier
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();
        int result = 0;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            // delete returns the number of rows matched by the identifier.
            result = db.delete(StringCipher.persist(StringDecryptor.decrypt("")),
                    StringCipher.persist(StringDecryptor.decrypt("")), new String[]{ identifier });
            // Exactly one deleted row is success; zero and more than one each add an error, and
            // the method returns false for more than one even though those rows are gone.
            if (result == 1) {
                logger.info(ok(identifier));
            } else if (result == 0) {
                errors.add(StringCipher.persist(StringDecryptor.decrypt("")) + identifier + StringCipher.persist(StringDecryptor.decrypt("")));
                logger.warn(warn(StringCipher.persist(StringDecryptor.decrypt("")) + identifier));
            } else {
                errors.add(StringCipher.persist(StringDecryptor.decrypt("")) + identifier + StringCipher.persist(StringDecryptor.decrypt("")));
                logger.error(error(StringCipher.persist(StringDecryptor.decrypt("")) + identifier));
            }
            return (result == 1);
        }
    }

    /***
     *  Get a count of persisted geofences 
     *  @return The number of geofences in db
     */
    public int count() {
        // Reads the first column of the first result row as the count; the cursor is closed in the
        // finally block.
        Cursor result = null;
        SQLiteDatabase db = openDatabase();
        String query = StringCipher.persist(StringDecryptor.decrypt(""));

        synchronized (db) {
            try {
                result = db.rawQuery(query, null);
                result.moveToFirst();
                return result.getInt(0);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Get a {@link TSGeofence} from its identifier
     *
     * @param identifier geofence identifier
     * @return Instance of {@link TSGeofence} representing stored geofence
     */
    public TSGeofence getGeofence(String identifier) {
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            try {
                // All columns are requested, and only the first matching row is used.
                cursor = db.query(
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        null,
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        new String[] { identifier },
                        null,
                        null,
                        null,
                        StringCipher.persist(StringDecryptor.decrypt(""))
                );
                if (cursor.moveToFirst()) {
                    try {
                        return readGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
                // Reached when no row matched or the row could not be built into a geofence.
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Delete all geofences from database
     *
     * @return boolean success / failure
     */
    public boolean removeAll() {
        clearErrors();
        // Set to -1 so the failure branch applies unless delete returns a count.
        int result = -1;

        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            // A null where clause makes delete remove every row and return how many were removed,
            // so zero on an empty table still counts as success.
            result = db.delete(StringCipher.persist(StringDecryptor.decrypt("")), null, null);
            if (result >= 0) {
                logger.info(StringCipher.persist(StringDecryptor.decrypt("")));
            } else {
                errors.add(StringCipher.persist(StringDecryptor.decrypt("")));
                logger.error(error(StringCipher.persist(StringDecryptor.decrypt(""))));
            }
            return (result >= 0);
        }
    }

    /**
     * Retrieves all {@link TSGeofence} objects from the database
     *
     * @return List of {@link TSGeofence}
     */
    public List<TSGeofence> getAll() {
        // getAll also clears the error list even though it adds no messages of its own.
        clearErrors();
        List<TSGeofence> items = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            Cursor cursor = null;
            try {
                // No selection and no ordering, so every row is returned in whatever order SQLite
                // yields them.
                cursor = db.query(
                        false,
                        StringCipher.persist(StringDecryptor.decrypt("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                // Rows that fail to build are logged and left out of the returned list.
                while (cursor.moveToNext()) {
                    try {
                        items.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        logger.error(error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return items;
        }
    }
}
