/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteOpenHelper of the org.sqlite.database SQLite
 * bindings (only the members the app calls), on the SQLiteDatabase stand-in that hands the work
 * to org.xerial:sqlite-jdbc. As in the bindings the name is the database file's path. The schema
 * version is PRAGMA user_version: 0 runs onCreate, a lower one onUpgrade, inside one transaction.
 */
package org.sqlite.database.sqlite;

import android.content.Context;
import android.database.Cursor;

import org.sqlite.database.SQLException;

public abstract class SQLiteOpenHelper {
    private final String mName;
    private final int mNewVersion;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        mName = name;
        mNewVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) return mDatabase;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mName);
        try {
            int version;
            try (Cursor c = db.rawQuery("PRAGMA user_version;", null)) {
                version = c.moveToFirst() ? c.getInt(0) : 0;
            }
            if (version != mNewVersion) {
                if (version > mNewVersion)
                    throw new SQLException("Can't downgrade database from version " + version + " to " + mNewVersion);
                db.beginTransaction();
                try {
                    if (version == 0) onCreate(db);
                    else onUpgrade(db, version, mNewVersion);
                    db.execSQL("PRAGMA user_version = " + mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            mDatabase = db;
            return db;
        } finally {
            if (mDatabase != db) db.close();
        }
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) mDatabase.close();
        mDatabase = null;
    }
}
