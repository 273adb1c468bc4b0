/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android bindings
 * (sqlite.org), which are not served. Only the members the app and SQLiteAssetHelper call. The
 * work is done by sqlite-jdbc (org.xerial) on one connection; query results are copied into a
 * cursor.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.database.SQLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class SQLiteDatabase {
    private static final String TAG = SQLiteDatabase.class.getSimpleName();

    /** Cursor factory of the bindings; only ever passed as null. */
    public interface CursorFactory {
    }

    /** A SQL function written in Java: arguments as text (null for NULL), result as text or null. */
    public interface CustomFunction {
        String callback(String[] args);
    }

    private final Connection mConnection;
    // Guards the connection. A transaction holds it from beginTransaction to endTransaction, so
    // other threads wait instead of joining the transaction.
    private final ReentrantLock mLock = new ReentrantLock();
    private boolean mTransactionSuccessful;

    private SQLiteDatabase(Connection connection) {
        mConnection = connection;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory) {
        SQLiteConfig config = new SQLiteConfig();
        // Writers take the lock when the transaction begins, as the bindings do.
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        try {
            // Not DriverManager: it does not find the driver in a second Robolectric sandbox.
            return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Runs any statement; rows are copied into the returned cursor. Statements without rows
     * (INSERT, UPDATE, DELETE) run here too and give an empty cursor.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The statement runs at once. A cursor of the bindings runs it only on its first read.
        mLock.lock();
        try (PreparedStatement statement = mConnection.prepareStatement(sql)) {
            bind(statement, selectionArgs);
            if (!statement.execute()) {
                return new ResultCursor(new String[0]);
            }
            ResultSet rs = statement.getResultSet();
            String[] columns = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = rs.getMetaData().getColumnLabel(i + 1);
            }
            ResultCursor cursor = new ResultCursor(columns);
            while (rs.next()) {
                // Integer, Long, Double, String, byte[] or null, as SQLite stored the value
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Null bindArgs are accepted here. The bindings throw IllegalArgumentException for them.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        execute(sql, bindArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return execute("DELETE FROM " + table
                + (!TextUtils.isEmpty(whereClause) ? " WHERE " + whereClause : ""), whereArgs);
    }

    /**
     * Empty values give malformed SQL and so SQLException. The bindings throw
     * IllegalArgumentException first.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
        Object[] bindArgs = new Object[values.size() + (whereArgs == null ? 0 : whereArgs.length)];
        int i = 0;
        for (String column : values.keySet()) {
            sql.append(i > 0 ? ", " : "").append(column).append(" = ?");
            bindArgs[i++] = values.get(column);
        }
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                bindArgs[i++] = arg;
            }
        }
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ").append(whereClause);
        }
        return execute(sql.toString(), bindArgs);
    }

    /**
     * Not nested as in the bindings. Begin resets the success flag, and an inner endTransaction
     * already commits or rolls back everything.
     */
    public void beginTransaction() {
        mLock.lock();
        try {
            mConnection.setAutoCommit(false);
            mTransactionSuccessful = false;
        } catch (java.sql.SQLException e) {
            mLock.unlock();
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        mTransactionSuccessful = true;
    }

    /** Commits if setTransactionSuccessful was called, otherwise rolls back. */
    public void endTransaction() {
        try {
            if (mTransactionSuccessful) {
                mConnection.commit();
            } else {
                mConnection.rollback();
            }
            mConnection.setAutoCommit(true);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        return version;
    }

    public void setVersion(int version) {
        execute("PRAGMA user_version = " + version, null);
    }

    /** Makes a SQL function available on this connection. */
    public void addCustomFunction(String name, int numArgs, final CustomFunction function) {
        mLock.lock();
        try {
            Function.create(mConnection, name, new Function() {
                @Override
                protected void xFunc() throws java.sql.SQLException {
                    String[] values = new String[args()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = value_text(i);
                    }
                    String value = function.callback(values);
                    if (value == null) {
                        result();
                    } else {
                        result(value);
                    }
                }
            }, numArgs);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    public boolean isOpen() {
        try {
            return !mConnection.isClosed();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void close() {
        mLock.lock();
        try {
            mConnection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    private int execute(String sql, Object[] bindArgs) {
        mLock.lock();
        try (PreparedStatement statement = mConnection.prepareStatement(sql)) {
            bind(statement, bindArgs);
            statement.execute();
            return statement.getUpdateCount();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    private static void bind(PreparedStatement statement, Object[] bindArgs)
            throws java.sql.SQLException {
        if (bindArgs != null) {
            for (int i = 0; i < bindArgs.length; i++) {
                statement.setObject(i + 1, bindArgs[i]);
            }
        }
    }

    /**
     * Looks columns up as the bindings' SQLiteCursor does: exact name, and of two columns with the
     * same name the last one wins ("SELECT ah.*, … AS spanishArticleHeaderId" relies on this).
     */
    private static class ResultCursor extends MatrixCursor {
        private final HashMap<String, Integer> mColumnIndexes = new HashMap<>();

        ResultCursor(String[] columnNames) {
            super(columnNames);
            for (int i = 0; i < columnNames.length; i++) {
                mColumnIndexes.put(columnNames[i], i);
            }
        }

        @Override
        public int getColumnIndex(String columnName) {
            Integer index = mColumnIndexes.get(columnName.substring(columnName.lastIndexOf('.') + 1));
            return index == null ? -1 : index;
        }
    }
}
