/*
 * Feeds a RecyclerView with a list of BalanceEntity rows. Each row is drawn either as a balance
 * card or, when the entity is flagged as pagination, as a loading spinner row. The owning fragment
 * fills and clears the public entities list directly and must call the notify methods itself,
 * because the adapter only reads that list. Clicks on a card reach onClick, which checks the view
 * id and tag before passing the tagged entity to the fragment through OnCardClicked.
 */
package com.cyvolia.utracdriver.driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.entities.BalanceEntity;
import com.cyvolia.utracdriver.driver.views.BalanceViewHolder;

import java.util.ArrayList;

public class BalanceAdapter extends BaseBalanceRecyclerAdapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    /**
     * getItemViewType returns only these two values. onCreateViewHolder branches on them, so they
     * must stay different from each other.
     */
    private final int VIEW_TYPE_LOADING=111;
    private final int VIEW_TYPE_ITEM=0;
    private LayoutInflater inflater;
    private FragmentActivity activity;
    public ArrayList<BalanceEntity> entities;
    private OnCardClicked listener;

    public interface OnCardClicked {
        void OnCardClicked(BalanceEntity balance, View view);
    }

    public BalanceAdapter(Fragment fragment) {
        this.activity = fragment.getActivity();
        // The fragment must implement OnCardClicked, or this cast throws ClassCastException.
        this.listener = (BalanceAdapter.OnCardClicked) fragment;
        // The fragment must already be attached to an activity, because a null activity would fail
        // here.
        inflater = activity.getLayoutInflater();
        entities = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        return entities.get(position).isPagination()?VIEW_TYPE_LOADING:VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            //inflate your layout and pass it to view holder
            View view = inflater.inflate(R.layout.item_balance, parent, false);
            view.setOnClickListener(this);
            return new BalanceViewHolder(view,activity);
        } else if (viewType == VIEW_TYPE_LOADING) {
            //inflate your layout and pass it to view holder
            View view = inflater.inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
        // getItemViewType produces only the two constants above, so this adapter's own rows never
        // reach this null.
        return null;
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LoadingViewHolder(View view) {
            super(view);
            progressBar =  view.findViewById(R.id.progressBar);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof BalanceViewHolder) {
            BalanceViewHolder balanceViewHolder = (BalanceViewHolder) holder;
            balanceViewHolder.populate(entities.get(position), activity);
            // The card's layout shares this click listener, and onClick acts only when the clicked
            // view has id layout_balance and carries a BalanceEntity tag.
            balanceViewHolder.constraintLayout.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_balance && v.getTag() instanceof BalanceEntity) {
            BalanceEntity balance = (BalanceEntity) v.getTag();
            listener.OnCardClicked(balance, v);
        }
    }

    @Override
    public BalanceEntity getItem(int position) {
        // An empty list gives null. Otherwise ArrayList.get throws for a position outside
        // 0..size-1.
        if (entities.size() > 0) {
            return entities.get(position);
        } else {
            return null;
        }
    }
}
