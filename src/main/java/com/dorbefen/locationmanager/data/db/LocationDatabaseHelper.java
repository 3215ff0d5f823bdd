/*
 * Keeps one shared SQLiteOpenHelper for the location database and runs the schema steps the
 * framework asks for on first open, on version increase and on version decrease. Callers use
 * getInstance, which builds the helper once under a lock and then returns it. Every name, SQL
 * statement and log text comes from StringDecryptor.decrypt passed through StringCipher.persist,
 * so the SQL that runs is whatever those calls give at run time.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;

    /**
     * Volatile so the unlocked null check in getInstance sees a helper that openInstance has fully
     * built on another thread.
     */
    private static volatile LocationDatabaseHelper INSTANCE = null;
    /**
     * persist keys its output on the class and method name of a stack frame at a fixed depth, so
     * this and every other persist call here can yield different text if moved into another method
     * or class.
     */
    public static final String TAG = StringCipher.persist(StringDecryptor.decrypt(""));
    public static final String TABLE_LOCATION = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String SQL_CREATE_TABLE = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String SQL_CREATE_INDEX = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String SQL_DROP_TABLE = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String COLUMN_UUID = StringCipher.persist(StringDecryptor.decrypt(""));
    private static final String COLUMN_TIMESTAMP = StringCipher.persist(StringDecryptor.decrypt(""));
    private static final String COLUMN_JSON = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String SQL_ALTER_ADD_COLUMN = StringCipher.persist(StringDecryptor.decrypt(""));
    private static final String SQL_ALTER_ADD_INDEX = StringCipher.persist(StringDecryptor.decrypt(""));

    private static final String SQL_MIGRATE_DATA = StringCipher.persist(StringDecryptor.decrypt(""));

    private LocationDatabaseHelper(Context context) {
        super(context, StringCipher.persist(StringDecryptor.decrypt("")), null, DATABASE_VERSION);
    }

    public static LocationDatabaseHelper getInstance(final Context context) {
        // Lock-free first check; openInstance is synchronized and checks again, so two racing
        // threads still build only one helper.
        if (INSTANCE == null) {
            // The application context is passed so the singleton does not keep an activity or
            // service alive.
            INSTANCE = openInstance(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private static synchronized LocationDatabaseHelper openInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
        db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
        TSLog.logger.debug(StringCipher.persist(StringDecryptor.decrypt("")));
        TSLog.logger.debug(StringCipher.persist(StringDecryptor.decrypt("")));
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: newVersion 1 runs both statements, 2 runs only the second, 3 and 4
        // run none, and every path then reaches onCreate.
        switch(newVersion) {
            case 1:
                db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
            case 2:
                db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
                break;
            case 3:
                break;
            case 4:
                break;
        }
        onCreate(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringCipher.persist(StringDecryptor.decrypt("")), StringCipher.persist(StringDecryptor.decrypt("")) + oldVersion + StringCipher.persist(StringDecryptor.decrypt("")) + newVersion);
        // Each case falls through into the later ones, so every step from oldVersion onward runs
        // in order; for example, oldVersion 2 runs its guarded statement and then both version 3
        // statements before the break, while oldVersion 4 runs nothing.
        switch(oldVersion) {
            case 1:
                db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
            case 2:
                // A SQLiteException here is only logged, so the migration still goes on into the
                // version 3 steps.
                try {
                    db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.persist(StringDecryptor.decrypt("")), StringCipher.persist(StringDecryptor.decrypt("")) + e.getMessage());
                }
            case 3:
                // Unguarded, unlike its neighbours: a failure here leaves onUpgrade with the
                // exception.
                db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
                try {
                    db.execSQL(StringCipher.persist(StringDecryptor.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.persist(StringDecryptor.decrypt("")), StringCipher.persist(StringDecryptor.decrypt("")) + e.getMessage());
                }
                break;
            case 4:
                break;
        }
    }
}
