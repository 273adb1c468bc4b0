package com.dratavik.android.binder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The view holder of the binder lists.
 */
public class BinderCustomViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds only itemView and adds no fields of its own.
     */
    public BinderCustomViewHolder(View itemView) {
        super(itemView);
    }
}
