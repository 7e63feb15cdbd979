/*
 * Binds OrderEntity records into multi_orders_row cards for a paginated RecyclerView and reports
 * card taps through OnCardClicked. Two lists arrive together: listOfOrders supplies what is shown
 * and the item count, and ordersParseObjects is read only on a tap, at the same position. The two
 * lists must therefore stay in the same order, and ordersParseObjects must be at least as long.
 * onBindViewHolder writes every text field and the shop icon on each bind, using empty text or a
 * placeholder where a value is missing.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.main.live.ui.PaginationRecyclerAdapter
import com.cyvolia.utracdriver.signup.objects.OrderEntity
import com.parse.ParseObject
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

class MultiOrdersAdapter(private var listOfOrders: ArrayList<OrderEntity>,
                         private var ordersParseObjects: ArrayList<ParseObject>,
                         var onCardClicked: OnCardClicked) : PaginationRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Holds only the most recently bound holder; each bind overwrites it before use.
     */
    private var orderViewHolder: OrdersViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.multi_orders_row,
                parent, false)

        return OrdersViewHolder(v)

    }

    override fun getItemCount(): Int {
        return listOfOrders.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val order = listOfOrders[position]

        // With a safe cast, a holder that is not an OrdersViewHolder makes every ?. call below do
        // nothing, but the click listener is still set on it.
        orderViewHolder = holder as? OrdersViewHolder

        // Each field is set on every bind, empty when the order lacks it, so a reused row keeps
        // nothing of the order it showed before.
        if (order.senderName != null) {
            orderViewHolder?.shopName?.text = order.senderName
        } else {
            orderViewHolder?.shopName?.text = ""
        }

        //bind view
        if (order.receiverFullAddress != null) {
            orderViewHolder?.deliverLocation?.text = order.receiverFullAddress
        } else {
            // Unlike the other fields, a missing address shows a visible placeholder rather than
            // empty text.
            orderViewHolder?.deliverLocation?.text = "No Location"
        }


        // The pattern gives the full weekday name, a two-digit day, a short month name and a
        // four-digit year, in the device's default locale.
        orderViewHolder?.orderDate?.text = SimpleDateFormat("EEEE, dd-MMM-yyyy").format(order.createdDate)

        val dateFormat = SimpleDateFormat("HH:mm")

        // This passes a Long of epoch milliseconds; DateFormat.format(Object) accepts a Number as
        // milliseconds, so it shows the same instant as the date above. HH is the 24-hour clock,
        // so 2:05 pm shows as 14:05.
        orderViewHolder?.orderTime?.text = dateFormat.format(order.createdDate.time)

        if (order.deliveryValue != null) {
            // The value and the suffix are joined with a space, so 2.5 shows as "2.5 JD".
            orderViewHolder?.orderFee?.text = "${order.deliveryValue} JD"
        } else {
            orderViewHolder?.orderFee?.text = ""
        }

        if (order.orderPrice != null) {
            orderViewHolder?.orderPrice?.text = "${order.orderPrice} JD"
        } else {
            orderViewHolder?.orderPrice?.text = ""
        }

        if (order.orderStatus != null) {
            orderViewHolder?.orderStatus?.text = order.orderStatus
        } else {
            orderViewHolder?.orderStatus?.text = ""
        }

        if (order.receiverName != null) {
            orderViewHolder?.reciverName?.text = order.receiverName
        } else {
            orderViewHolder?.reciverName?.text = ""
        }

        // Picasso loads the icon asynchronously and only when a senderIcon value exists; without
        // one, a load still running for the row's previous order is cancelled and the image cleared.
        if (order.senderIcon != null) {
            Picasso.get()
                .load(order.senderIcon)
                .into(orderViewHolder?.shopIcon)
        } else {
            orderViewHolder?.shopIcon?.let { Picasso.get().cancelRequest(it) }
            orderViewHolder?.shopIcon?.setImageDrawable(null)
        }


        holder.itemView.setOnClickListener {
            // The position is captured at bind time and the ParseObject is looked up only when the
            // card is tapped.
            val orderParseObject = ordersParseObjects[position]
            onCardClicked.onCardClicked(orderParseObject, ordersParseObjects)
        }
    }


    class OrdersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val shopIcon: ImageView = itemView.findViewById(R.id.shopImage)
        val shopName: TextView = itemView.findViewById(R.id.shopName)
        val deliverLocation: TextView = itemView.findViewById(R.id.deliverToText)
        val reciverName: TextView = itemView.findViewById(R.id.recieverName)
        val orderDate: TextView = itemView.findViewById(R.id.orderDate)
        val orderTime: TextView = itemView.findViewById(R.id.orderTime)
        val orderStatus: TextView = itemView.findViewById(R.id.orderStatus)
        val orderPrice: TextView = itemView.findViewById(R.id.orderPrice)
        val orderFee: TextView = itemView.findViewById(R.id.deliveryFee)
    }

    /**
     * The implementer gets the tapped order's ParseObject together with the whole list it came
     * from.
     */
    public interface OnCardClicked {
        fun onCardClicked(orderParseObject: ParseObject, ordersParseObjects: ArrayList<ParseObject>)
    }
}
