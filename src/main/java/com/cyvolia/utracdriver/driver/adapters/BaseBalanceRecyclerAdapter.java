/*
 * Adapter base that adds a typed BalanceEntity lookup by position to RecyclerView.Adapter.
 */
package com.cyvolia.utracdriver.driver.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.driver.entities.BalanceEntity;

public abstract class BaseBalanceRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>  {

    public abstract BalanceEntity getItem(int position);
}
