/*
 * Stand-in for org.sqlite.database.SQLException of the org.sqlite.database SQLite bindings,
 * which hands the SQLite work to org.xerial:sqlite-jdbc. Unchecked, as in the bindings.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {
    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
