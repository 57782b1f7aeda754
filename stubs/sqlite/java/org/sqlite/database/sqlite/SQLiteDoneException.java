/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDoneException of the org.sqlite.database SQLite
 * bindings, which hands the SQLite work to org.xerial:sqlite-jdbc. Thrown when a simple query
 * yields no row.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteDoneException extends SQLException {
    public SQLiteDoneException(String error) {
        super(error);
    }
}
