/*
 * Lists orders held as ParseObjects for the driver home fragment, each row with one button for
 * reporting arrival at the shop or for picking the order. Each bind converts the list entry with
 * OrderUtils.initOrder and fills the row from the result. If the driver has not arrived yet, the
 * button opens a confirmation dialog. Confirming calls the cloud function "arriveToShop", and on
 * success marks arrived_to_shop on the list entry and rebinds every row, so the button becomes
 * Pick. Tapping Pick hands the order id to fragment.pickOrder. The list is taken by reference from
 * the caller and is changed in place by this adapter.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.fragments.DriverHomeFragment
import com.cyvolia.utracdriver.main.utils.OrderUtils
import com.cyvolia.utracdriver.signup.objects.OrderEntity
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.squareup.picasso.Picasso

class PickAllAdapter(val fragment: DriverHomeFragment, val list: ArrayList<ParseObject>): RecyclerView.Adapter<PickAllAdapter.Viewholder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Viewholder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pick_all_orders_multi,parent,false)
        return Viewholder(view)
    }

    override fun onBindViewHolder(holder: Viewholder, position: Int) {
        // The order is converted anew on every bind, so any change made to the ParseObject in the
        // list appears on the next bind.
        val orderEntity = OrderUtils.initOrder(list[position])

        // An order without an address shows "No Location" rather than an empty field.
        if (orderEntity.receiverFullAddress != null)
            holder.deliverLocation.text = orderEntity.receiverFullAddress
        else
            holder.deliverLocation.text = "No Location"

        // Each field is set on every bind, empty when the order lacks it, so a reused row keeps
        // nothing of the order it showed before.
        if (orderEntity.deliveryValue != null) holder.orderFee.text = "${orderEntity.deliveryValue!!} JD"
        else holder.orderFee.text = ""

        if (orderEntity.orderPrice != null) holder.orderPrice.text = "${orderEntity.orderPrice!!} JD"
        else holder.orderPrice.text = ""

        if (orderEntity.orderStatus != null) holder.orderStatus.text = orderEntity.orderStatus
        else holder.orderStatus.text = ""

        if (orderEntity.receiverName != null) holder.reciverName.text = orderEntity.receiverName
        else holder.reciverName.text = ""

        // Without an icon, any pending load for the row's previous order is cancelled so it cannot
        // draw into this row later.
        if (orderEntity.senderIcon != null){
            Picasso.get().load(orderEntity.senderIcon).into(holder.shopIcon)
        } else {
            Picasso.get().cancelRequest(holder.shopIcon)
            holder.shopIcon.setImageDrawable(null)
        }

        // A reused holder may hold the grey, disabled button of the order it showed before; each
        // bind starts from the enabled button in the theme's colours.
        holder.pickBtn.setBackgroundColor(ContextCompat.getColor(
            fragment.requireContext(),R.color.colorPrimary))
        holder.pickBtn.setTextColor(ContextCompat.getColor(
            fragment.requireContext(),R.color.white))
        holder.pickBtn.isEnabled = true

        // The arrival flag decides both the button's label and what a tap does.
        if (orderEntity.isArrivedToShop!!){
            holder.pickBtn.text = fragment.resources.getString(R.string.pick_order)
            holder.pickBtn.isEnabled = true
            holder.pickBtn.setOnClickListener {
                if (orderEntity.isArrivedToShop!!)
                    fragment.pickOrder(orderEntity.orderId)
                else
                    Toast.makeText(fragment.requireContext(),"You did not arrived to shop yet",Toast.LENGTH_SHORT).show()
                // After a tap the button turns grey but stays enabled until the row is rebound.
                holder.pickBtn.setBackgroundColor(ContextCompat.getColor(
                    fragment.requireContext(),R.color.quantum_grey))
                holder.pickBtn.setTextColor(ContextCompat.getColor(
                    fragment.requireContext(),R.color.white))
            }
        } else {
            // Not yet arrived: the tap asks for confirmation before anything is sent.
            holder.pickBtn.text = fragment.resources.getString(R.string.arrived_to_shop)
            holder.pickBtn.setOnClickListener {
                showArriveToShopDialog(orderEntity.orderId,true,orderEntity,holder)
            }
        }

        // The button is shown only when the status is exactly "pending pickup"; any other status
        // hides it whatever the arrival flag says.
        if (orderEntity.orderStatus == "pending pickup"){
            holder.pickBtn.visibility = View.VISIBLE
        } else {
            holder.pickBtn.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun showArriveToShopDialog(orderId: String?,fromMulti: Boolean,orderEntity: OrderEntity?,holder: Viewholder){
        val builder: AlertDialog.Builder
        // From Lollipop on the dialog uses the Material alert theme; older versions use the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(
                fragment.requireActivity(),
                android.R.style.Theme_Material_Dialog_Alert
            )
        } else {
            builder = AlertDialog.Builder(fragment.requireActivity())
        }
        // Yes sends the arrival for this order and row; No only closes the dialog.
        builder.setTitle(fragment.resources.getString(R.string.arrived_to_shop))
            .setMessage(fragment.resources.getString(R.string.arrived_to_shop_message))
            .setPositiveButton(android.R.string.yes
            ) { di, i ->
                arriveToShop(orderId!!,fromMulti,orderEntity!!,holder)
            }
            .setNegativeButton(android.R.string.no
            ) { di, i -> }
            .show()
    }

    private fun arriveToShop(orderId: String, fromMulti: Boolean,orderEntity: OrderEntity,holder: Viewholder){
        val params: HashMap<String, String > = hashMapOf()
        params["objectid"] = orderId
        // Sends the order id under the key "objectid". On failure the error is shown and the button
        // stays enabled. The reply may come after the driver screen has gone, so the colours are
        // read through the button's own context.
        ParseCloud.callFunctionInBackground("arriveToShop",params, FunctionCallback<Any>{
                results: Any?, e: ParseException? ->
            if (e == null){
                holder.pickBtn.setBackgroundColor(ContextCompat.getColor(
                    holder.pickBtn.context,R.color.quantum_grey))
                holder.pickBtn.setTextColor(ContextCompat.getColor(
                    holder.pickBtn.context,R.color.white))
                holder.pickBtn.isEnabled = false
                // Rebinds every row from the list, whose order now holds the arrival, so the row
                // offers the pick.
                list.first { it.objectId == orderId }.put("arrived_to_shop", true)
                notifyDataSetChanged()

            } else {
                Toast.makeText(holder.pickBtn.context, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The views are looked up once, when the holder is created, and reused on every bind.
     */
    class Viewholder(val view:View) : RecyclerView.ViewHolder(view){
        val shopIcon : ImageView = view.findViewById(R.id.shopImg)
        val deliverLocation : TextView = view.findViewById(R.id.deliverToText)
        val reciverName : TextView = view.findViewById(R.id.recieverName)
        val orderStatus : TextView = view.findViewById(R.id.order_status)
        val orderPrice : TextView = view.findViewById(R.id.orderPrice)
        val orderFee : TextView = view.findViewById(R.id.deliveryFee)
        val pickBtn: Button = view.findViewById(R.id.PickBtn)
    }
}
