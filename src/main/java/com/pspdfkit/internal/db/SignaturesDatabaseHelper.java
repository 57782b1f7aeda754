/*
 * Opens a SQLite database under a name chosen by the caller, with one table that stores each
 * signature as JSON text, and can delete that database file through a Context.
 */
package com.pspdfkit.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SignaturesDatabaseHelper extends SQLiteOpenHelper {

    public SignaturesDatabaseHelper(final Context context, final String databaseName) {
        // Schema version 1 with the default cursor factory; onCreate runs only when the database
        // file does not exist yet.
        super(context, databaseName, null, 1);
    }

    /**
     * Delete the underlying database.
     *
     * @param context The context used to locate the database files.
     */
    public void deleteDatabase(Context context) {
        context.deleteDatabase(this.getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE signatures(_id INTEGER PRIMARY KEY," +
                "signature_json TEXT " +
                ")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
