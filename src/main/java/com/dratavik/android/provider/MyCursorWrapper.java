package com.dratavik.android.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor whose "_id" column is the column at idColumnIndex. The app's queries have no "_id"
 * column, which CursorAdapter, CursorTreeAdapter and the adapters' column lists need.
 * The wrapped cursor may be null: the wrapper then has no rows.
 */
public class MyCursorWrapper extends CursorWrapper {
    private static final String ID_COLUMN = "_id";

    private final int mIdColumnIndex;

    public MyCursorWrapper(Cursor cursor, int idColumnIndex) {
        super(cursor);
        mIdColumnIndex = idColumnIndex;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Only the exact name "_id" is redirected. Every other name goes to the wrapped cursor.
        if (ID_COLUMN.equals(columnName)) {
            return mIdColumnIndex;
        }
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        if (ID_COLUMN.equals(columnName)) {
            return mIdColumnIndex;
        }
        return super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public int getCount() {
        // CursorWrapper calls the wrapped cursor directly. Only getCount and close guard against a
        // null one.
        return getWrappedCursor() == null ? 0 : super.getCount();
    }

    @Override
    public void close() {
        // Closing a wrapper around null does nothing.
        if (getWrappedCursor() != null) {
            super.close();
        }
    }
}
