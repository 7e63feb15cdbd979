package com.cyvolia.utracdriver.main.live.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's paged list adapters.
 */
public abstract class PaginationRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
}
