/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the org.sqlite.database SQLite
 * bindings (only the members the app calls). It hands the work to org.xerial:sqlite-jdbc, whose
 * bundled SQLite has FTS5: one JDBC connection to the database file, queries copied into an
 * android.database.MatrixCursor, transactions nested as Android does (an inner transaction that
 * ends without setTransactionSuccessful rolls the outermost one back).
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.SQLiteConfig;
import org.sqlite.database.SQLException;

public final class SQLiteDatabase {
    /**
     * Passed as null by the callers; queries always give a MatrixCursor.
     */
    public interface CursorFactory {
    }

    private static final int SQLITE_FULL = 13;

    private final String _path;
    private Connection _conn;
    // As Android's connection pool: a thread in a transaction keeps the database to itself
    // until the outermost endTransaction.
    private final ReentrantLock _lock = new ReentrantLock();
    private final ArrayDeque<Transaction> _transactions = new ArrayDeque<>();

    private static final class Transaction {
        boolean markedSuccessful;
        boolean childFailed;
    }

    private SQLiteDatabase(String path, Connection conn) {
        _path = path;
        _conn = conn;
    }

    /**
     * Opens or creates the database file at path (null: an in-memory database).
     */
    static SQLiteDatabase openOrCreateDatabase(String path) {
        try {
            return new SQLiteDatabase(path,
                    new SQLiteConfig().createConnection("jdbc:sqlite:" + (path == null ? "" : path)));
        } catch (java.sql.SQLException e) {
            throw map(e);
        }
    }

    /**
     * JDBC errors as the bindings' unchecked exceptions: SQLITE_FULL gives SQLiteFullException,
     * anything else SQLException.
     */
    static SQLException map(java.sql.SQLException e) {
        if ((e.getErrorCode() & 0xff) == SQLITE_FULL)
            return new SQLiteFullException(e.getMessage(), e);
        return new SQLException(e.getMessage(), e);
    }

    /**
     * Binds as Android does: null, byte[], floating point, integral (and Boolean as 1/0) keep
     * their SQLite type, anything else is bound as its toString().
     */
    static void bind(PreparedStatement ps, int index, Object value) throws java.sql.SQLException {
        if (value == null) ps.setNull(index, java.sql.Types.NULL);
        else if (value instanceof byte[]) ps.setBytes(index, (byte[]) value);
        else if (value instanceof Double || value instanceof Float) ps.setDouble(index, ((Number) value).doubleValue());
        else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            ps.setLong(index, ((Number) value).longValue());
        else if (value instanceof Boolean) ps.setLong(index, (Boolean) value ? 1 : 0);
        else ps.setString(index, value.toString());
    }

    void lock() {
        if (_conn == null) throw new IllegalStateException("attempt to re-open an already-closed object: " + _path);
        _lock.lock();
    }

    void unlock() {
        _lock.unlock();
    }

    Connection connection() {
        return _conn;
    }

    public boolean isOpen() {
        return _conn != null;
    }

    public void close() {
        if (_conn == null) return;
        try {
            _conn.close();
        } catch (java.sql.SQLException e) {
            throw map(e);
        } finally {
            _conn = null;
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        lock();
        try {
            return new SQLiteStatement(this, _conn.prepareStatement(sql));
        } catch (java.sql.SQLException e) {
            throw map(e);
        } finally {
            unlock();
        }
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        if (bindArgs == null) throw new IllegalArgumentException("Empty bindArgs");
        lock();
        try (PreparedStatement ps = _conn.prepareStatement(sql)) {
            for (int i = 0; i < bindArgs.length; i++) bind(ps, i + 1, bindArgs[i]);
            ps.execute();
        } catch (java.sql.SQLException e) {
            throw map(e);
        } finally {
            unlock();
        }
    }

    /**
     * Runs the first statement of sql and copies all its rows into a cursor, each value keeping
     * its SQLite type: integer as Long, real as Double, text as String, blob as byte[], null.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock();
        try (PreparedStatement ps = _conn.prepareStatement(sql)) {
            if (selectionArgs != null)
                for (int i = 0; i < selectionArgs.length; i++) bind(ps, i + 1, selectionArgs[i]);
            if (!ps.execute()) return new MatrixCursor(new String[0], 0);
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] columns = new String[md.getColumnCount()];
                for (int i = 0; i < columns.length; i++) columns[i] = md.getColumnLabel(i + 1);
                ArrayList<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
                    }
                    rows.add(row);
                }
                MatrixCursor cursor = new MatrixCursor(columns, rows.size());
                for (Object[] row : rows) cursor.addRow(row);
                return cursor;
            }
        } catch (java.sql.SQLException e) {
            throw map(e);
        } finally {
            unlock();
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(false, table, columns, selection,
                groupBy, having, orderBy, null), selectionArgs);
    }

    public void beginTransaction() {
        lock();
        boolean ok = false;
        try {
            if (_transactions.isEmpty()) execSQL("BEGIN EXCLUSIVE;");
            _transactions.push(new Transaction());
            ok = true;
        } finally {
            if (!ok) unlock();
        }
    }

    public void setTransactionSuccessful() {
        Transaction t = _lock.isHeldByCurrentThread() ? _transactions.peek() : null;
        if (t == null)
            throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
        if (t.markedSuccessful)
            throw new IllegalStateException("Cannot perform this operation because the transaction has already been marked successful.");
        t.markedSuccessful = true;
    }

    public void endTransaction() {
        Transaction t = _lock.isHeldByCurrentThread() ? _transactions.peek() : null;
        if (t == null)
            throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
        try {
            _transactions.pop();
            boolean successful = t.markedSuccessful && !t.childFailed;
            if (!_transactions.isEmpty()) {
                if (!successful) _transactions.peek().childFailed = true;
            } else {
                execSQL(successful ? "COMMIT;" : "ROLLBACK;");
            }
        } finally {
            unlock();
        }
    }
}
