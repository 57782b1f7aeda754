/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteStatement of the org.sqlite.database SQLite
 * bindings (only the members the app calls). It hands the work to a JDBC PreparedStatement of
 * org.xerial:sqlite-jdbc. As in the bindings, bound values stay until clearBindings(), and an
 * index outside 1..(number of parameters) is an IllegalArgumentException.
 */
package org.sqlite.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class SQLiteStatement {
    private final SQLiteDatabase _db;
    private final PreparedStatement _ps;
    private final Object[] _bindArgs;

    SQLiteStatement(SQLiteDatabase db, PreparedStatement ps) throws java.sql.SQLException {
        _db = db;
        _ps = ps;
        _bindArgs = new Object[ps.getParameterMetaData().getParameterCount()];
    }

    private void bind(int index, Object value) {
        if (index < 1 || index > _bindArgs.length)
            throw new IllegalArgumentException("Cannot bind argument at index " + index
                    + " because the index is out of range.  The statement has "
                    + _bindArgs.length + " parameters.");
        _bindArgs[index - 1] = value;
    }

    public void bindString(int index, String value) {
        if (value == null) throw new IllegalArgumentException("the bind value at index " + index + " is null");
        bind(index, value);
    }

    public void bindLong(int index, long value) {
        bind(index, value);
    }

    public void bindDouble(int index, double value) {
        bind(index, value);
    }

    public void clearBindings() {
        java.util.Arrays.fill(_bindArgs, null);
    }

    /**
     * Locks the database and hands the bound values to the prepared statement; the caller
     * unlocks.
     */
    private void prepare() throws java.sql.SQLException {
        _db.lock();
        try {
            _ps.clearParameters();
            for (int i = 0; i < _bindArgs.length; i++) SQLiteDatabase.bind(_ps, i + 1, _bindArgs[i]);
        } catch (java.sql.SQLException | RuntimeException e) {
            _db.unlock();
            throw e;
        }
    }

    public void execute() {
        try {
            prepare();
            try {
                if (_ps.execute()) _ps.getResultSet().close();
            } finally {
                _db.unlock();
            }
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            prepare();
            try {
                return _ps.executeUpdate();
            } finally {
                _db.unlock();
            }
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }

    /**
     * The rowid of the inserted row, or -1 when no row was inserted.
     */
    public long executeInsert() {
        try {
            prepare();
            try {
                if (_ps.executeUpdate() <= 0) return -1;
                try (java.sql.Statement s = _db.connection().createStatement();
                     ResultSet rs = s.executeQuery("SELECT last_insert_rowid()")) {
                    return rs.next() ? rs.getLong(1) : -1;
                }
            } finally {
                _db.unlock();
            }
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }

    /**
     * The first column of the first row, as sqlite3_column_int64 gives it (NULL is 0).
     * No row is a SQLiteDoneException.
     */
    public long simpleQueryForLong() {
        try {
            prepare();
            try (ResultSet rs = _ps.executeQuery()) {
                if (!rs.next()) throw new SQLiteDoneException("no row");
                return rs.getLong(1);
            } finally {
                _db.unlock();
            }
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }

    /**
     * The first column of the first row as text (NULL is null). No row is a SQLiteDoneException.
     */
    public String simpleQueryForString() {
        try {
            prepare();
            try (ResultSet rs = _ps.executeQuery()) {
                if (!rs.next()) throw new SQLiteDoneException("no row");
                return rs.getString(1);
            } finally {
                _db.unlock();
            }
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }

    public void close() {
        try {
            _ps.close();
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.map(e);
        }
    }
}
