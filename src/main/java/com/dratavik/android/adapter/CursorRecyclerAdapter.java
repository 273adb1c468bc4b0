package com.dratavik.android.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor: one item per row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    /** Binds holder to the row the cursor is on. */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // mCursor is never null here: with no cursor, getItemCount is 0 and nothing is bound.
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /** Shows cursor and closes the cursor shown before. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /** Shows cursor and returns the cursor shown before (null if it is the same one), unclosed. */
    public Cursor swapCursor(Cursor cursor) {
        // Returning null for the same cursor keeps changeCursor from closing the cursor still on
        // screen.
        if (cursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        // mCursor is set first, so the rebinding this triggers reads the new rows.
        notifyDataSetChanged();
        return old;
    }
}
