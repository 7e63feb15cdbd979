/*
 * Shows a paged list of compensation results in a RecyclerView, with an optional trailing row that
 * reflects the state of page loading. The paging library supplies items through getItem, and
 * super.getItemCount counts only those paged items. getItemCount adds one for the trailing row
 * whenever hasExtraRow holds. The host must call setNetWorkState to change that row; the method
 * compares the row's presence before and after so the list receives a matching insert, remove or
 * change notification. Rows are matched by objectId and rebound when their contents differ.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.Result
import com.cyvolia.utracdriver.driver.fragments.compensations.Compensations
import com.cyvolia.utracdriver.driver.fragments.compensations.NetworkState

class PaymentsAdapter(val activity: Compensations) : PagedListAdapter<Result, RecyclerView.ViewHolder>(
    PaymentDiffeCallBack()
) {
    /**
     * View type constants; getItemViewType chooses between them by position, and
     * onCreateViewHolder treats any type other than PAYMENT_VIEW_TYPE as the loading row.
     */
    val PAYMENT_VIEW_TYPE = 1
    val NETWORK_VIEW_TYPE = 2
    /**
     * Null until setNetWorkState is first called; while it is null there is no extra row and a
     * loading holder is never bound.
     */
    private var networkState: NetworkState? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        if (viewType == PAYMENT_VIEW_TYPE) {
            val view = layoutInflater.inflate(R.layout.compensations_row, parent, false)
            return PaymentViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.layout_loading_item, parent, false)
            return LoadingViewHolder(view)
        }
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == PAYMENT_VIEW_TYPE) {
            // getItem returns null for a placeholder page entry that is not loaded yet, and the
            // bind is then skipped.
            val result  = getItem(position)
            if (result != null) {
                (holder as PaymentViewHolder).binds(result,activity)
            }
        } else {
            // Reached only for the trailing row at index super.getItemCount().
            networkState?.let { (holder as LoadingViewHolder).binds(networkState = it) }
        }
    }

    // A trailing loading/error row is shown only while loading or after an error.
    fun hasExtraRow(): Boolean {
        // For example, with 20 paged items and LOADING it is true, so getItemCount gives 21; with
        // 0 items it is false even while loading.
        return super.getItemCount() != 0 && (networkState == NetworkState.LOADING || networkState == NetworkState.ERROR)
    }

    override fun getItemViewType(position: Int): Int {
        // With 20 paged items, positions 0 to 19 are payments and position 20 is the network row.
        return if (position < super.getItemCount()) PAYMENT_VIEW_TYPE else NETWORK_VIEW_TYPE
    }

    /**
     * Same objectId means the same row; contents are compared with equals, so a row is rebound
     * when any field that equals covers differs.
     */
    class PaymentDiffeCallBack : DiffUtil.ItemCallback<Result>() {
        override fun areItemsTheSame(oldItem: Result, newItem: Result): Boolean {
            return oldItem.objectId == newItem.objectId
        }

        override fun areContentsTheSame(oldItem: Result, newItem: Result): Boolean {
            return oldItem == newItem
        }

    }

    override fun getItemCount(): Int {
        return super.getItemCount() + if (hasExtraRow()) 1 else 0
    }

    public fun setNetWorkState(newNetWorkState: NetworkState) {
        val hadExtraRow = hasExtraRow()
        this.networkState = newNetWorkState
        // super.getItemCount() is the index the trailing network row occupies; the row is
        // inserted or removed when it comes or goes, and changed while it stays.
        if (hadExtraRow && !hasExtraRow()) {
            notifyItemRemoved(super.getItemCount())
        } else if (!hadExtraRow && hasExtraRow()) {
            notifyItemInserted(super.getItemCount())
        } else if (hasExtraRow()) {
            notifyItemChanged(super.getItemCount())
        }
    }

    inner class PaymentViewHolder(val lay: View) : RecyclerView.ViewHolder(lay) {
        private var isOpen  = false
        fun binds(result: Result, activity: Compensations) {
            // A reused holder starts closed, whatever the row it showed before.
            isOpen = false
            itemView.findViewById<TextView>(R.id.textView132).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.orderNumber).text = result.order_number
            // Keeps the text before the first "T", such as the date part of an ISO-8601 timestamp;
            // a value without "T" is shown whole.
            itemView.findViewById<TextView>(R.id.date).text = result.createdAt.split("T")[0]
            itemView.findViewById<TextView>(R.id.textView132).text = result.content
            // accepted takes precedence over processing; a result with neither flag is shown as
            // Rejected.
            if (result.accepted){
                itemView.findViewById<TextView>(R.id.status).text = "Accepted"
                itemView.findViewById<TextView>(R.id.status).setTextColor(ContextCompat.getColor(activity,R.color.green))
            } else if(result.processing){
                itemView.findViewById<TextView>(R.id.status).text = "Processing"
                itemView.findViewById<TextView>(R.id.status).setTextColor(ContextCompat.getColor(activity,R.color.quantum_bluegrey800))
            } else {
                itemView.findViewById<TextView>(R.id.status).text = "Rejected"
                itemView.findViewById<TextView>(R.id.status).setTextColor(ContextCompat.getColor(activity,R.color.red))
            }
            // The listener is set again on every bind and toggles this holder's isOpen.
            itemView.findViewById<CardView>(R.id.more).setOnClickListener { showMoreDetails(itemView) }
        }

        /**
         * The open state belongs to the holder, not the item, so a row that is rebound after
         * scrolling starts closed.
         */
        private fun showMoreDetails(itemView: View) {
            if (isOpen){
                itemView.findViewById<TextView>(R.id.textView132).visibility = View.GONE
                isOpen = false
            } else {
                itemView.findViewById<TextView>(R.id.textView132).visibility = View.VISIBLE
                isOpen = true
            }
        }

    }

    class LoadingViewHolder(val lay: View) : RecyclerView.ViewHolder(lay) {
        fun binds(networkState: NetworkState) {
            // Any state other than LOADING, such as ERROR, shows the row with its progress bar
            // hidden.
            if (networkState == NetworkState.LOADING) {
                itemView.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
            } else
                itemView.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
        }
    }
}
