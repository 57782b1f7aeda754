/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteFullException of the org.sqlite.database SQLite
 * bindings, which hands the SQLite work to org.xerial:sqlite-jdbc. Thrown for SQLITE_FULL.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteFullException extends SQLException {
    public SQLiteFullException(String error, Throwable cause) {
        super(error, cause);
    }
}
