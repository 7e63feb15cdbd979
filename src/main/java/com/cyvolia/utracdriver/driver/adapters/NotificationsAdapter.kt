/*
 * Shows NotificationEntity items as one of two card kinds, promo or ordinary notification, chosen
 * by each entity's type. getItemViewType returns that type. onCreateViewHolder inflates the promo
 * layout for PROMO_TYPE and the notification layout for any other value. onBindViewHolder casts
 * the holder back by the same test before filling in the title, description and date. Tapping a
 * card forwards the notification's orderId to OnCardClicked only when its type is 1.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.NotificationEntity

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The type value that selects the promo card; every other type value gets the notification card.
 */
const val PROMO_TYPE = 0

class NotificationsAdapter(private val notifications: ArrayList<NotificationEntity>,
                           var context: Activity, var onCardClicked: OnCardClicked) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both holder fields keep only the last holder bound in their branch; promoHolder is always
     * assigned before it is read.
     */
    private var notificationHolder: NotificationsAdapter.NotifViewHolder? = null
    private lateinit var promoHolder: NotificationsAdapter.PromoViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // The notification type is any value other than 0, so type 1 and any unknown value both
        // get layout_notification_card.
        if (viewType == PROMO_TYPE) {
            val promoView = LayoutInflater.from(context).inflate(R.layout.layout_promo_card, parent, false)
            viewHolder = PromoViewHolder(promoView)
        } else {
            val notifView = LayoutInflater.from(context).inflate(R.layout.layout_notification_card, parent, false)
            viewHolder = NotifViewHolder(notifView)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the holder's own itemViewType rather than the list entry, so the cast matches the
        // holder created for this view type.
        val type = holder.itemViewType

        if (type == PROMO_TYPE) {
            promoHolder = holder as PromoViewHolder

            promoHolder.promoTitle.text = notifications[position].title
            promoHolder.promoDesc.text = notifications[position].desc
            promoHolder.promoDate.text = dateToString(notifications[position].date)
            if (notifications[position].imageUrl == "") {
            } else {
            }
        } else {
            notificationHolder = holder as NotificationsAdapter.NotifViewHolder

            notificationHolder!!.notificationTitle.text = notifications[position].title
            notificationHolder!!.notificationDesc.text = notifications[position].desc

            // Logs each notification description under the tag "notifiDesc" on every bind.
            Log.i("notifiDesc", notifications[position].desc)

            notificationHolder!!.notificationDate.text = dateToString(notifications[position].date)
            if (notifications[position].imageUrl == "") {
            } else {
            }
        }

        holder.itemView.setOnClickListener {
            val notification = notifications[position]
            // Only type 1 forwards a tap; cards of any other type, including promo, still get a
            // listener that does nothing.
            if (notification.type == 1) {
                onCardClicked.onCardClicked(notification.orderId!!)
            }
        }

    }

    /**
     * A new formatter is built on each call and uses the default locale, giving a two-digit day, a
     * two-digit month and a four-digit year separated by hyphens.
     */
    private fun dateToString(date: Date): String {
        return SimpleDateFormat("dd-MM-yyyy").format(date)
    }

    class NotifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val notificationIcon: ImageView = itemView.findViewById(R.id.NotificationCard_notifIcon)
        val notificationTitle: TextView = itemView.findViewById(R.id.NotificationCard_notifTitle)
        val notificationDesc: TextView = itemView.findViewById(R.id.NotificationCard_notifDesc)
        val notificationDate: TextView = itemView.findViewById(R.id.notificationCard_date)
    }

    class PromoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val promoIcon: ImageView = itemView.findViewById(R.id.PromoCard_promoIcon)
        val promoTitle: TextView = itemView.findViewById(R.id.PromoCard_promoTitle)
        val promoDesc: TextView = itemView.findViewById(R.id.PromoCard_promoDesc)
        val promoDate: TextView = itemView.findViewById(R.id.PromoCard_promoDate)
    }

    /**
     * The entity's type is used directly as the RecyclerView view type, which is what
     * onCreateViewHolder receives.
     */
    override fun getItemViewType(position: Int): Int {
        return notifications[position].type
    }


    /**
     * The implementer receives only the order id string, not the notification itself.
     */
    public interface OnCardClicked {
        fun onCardClicked(orderId: String)
    }

}
