/*
 * Shows the driver's current orders, fetched from the "getDriverCurrentOrders" Parse cloud
 * function, in a vertical RecyclerView. onCreateView inflates the layout, init binds the views,
 * wires pull-to-refresh and the back image and starts the first fetch, and showTabs then reveals
 * the host activity's tab bar. Each fetch empties both order lists and, on a non-null reply, fills
 * them again and builds a fresh adapter. Tapping a card or the back image navigates to the driver
 * home fragment with a bundle telling it which way the user left.
 */
package com.cyvolia.utracdriver.driver.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity
import com.cyvolia.utracdriver.driver.adapters.MultiOrdersAdapter
import com.cyvolia.utracdriver.main.utils.OrderUtils
import com.cyvolia.utracdriver.signup.objects.OrderEntity
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseObject

class MultiOrderaFragment : Fragment() {

    private lateinit var ordersRecyclerView: RecyclerView
    /**
     * Kept index-aligned with parserOrders: orders[i] is converted from parserOrders[i], and both
     * lists go to the adapter together.
     */
    private var orders = ArrayList<OrderEntity>()
    private var parserOrders = ArrayList<ParseObject>()
    private lateinit var multiOrdersAdapter: MultiOrdersAdapter
    private lateinit var swipeLayout:SwipeRefreshLayout
    private lateinit var noOrders:TextView
    private lateinit var backToImage:ImageView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_multi_ordera, container, false)
        init(v)

        showTabs()
        return v
    }

    private fun init(v:View)
    {
        swipeLayout = v.findViewById(R.id.swipeLayout)
        noOrders = v.findViewById(R.id.noOrdersText)
        // Stays hidden until a reply arrives with zero orders.
        noOrders.visibility = View.GONE
        ordersRecyclerView = v.findViewById(R.id.ordersRec)
        backToImage = v.findViewById(R.id.imageView48)
        ordersRecyclerView.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)

        swipeLayout.setOnRefreshListener {
            getOrdersFromApi(v)
        }
        backToImage.setOnClickListener {
            val bundle = bundleOf("backToHome" to true)
            Navigation.findNavController(v).navigate(R.id.action_multiOrderaFragment_to_driverHomeFragment,bundle)
        }

        getOrdersFromApi(v)
    }

    private fun getOrdersFromApi(v:View)
    {
        // Both lists are emptied first so a refresh replaces the previous results rather than
        // appending to them.
        swipeLayout.isRefreshing = true
        orders.clear()
        parserOrders.clear()
        // Empty map: the cloud function gets no arguments from this screen.
        val params = HashMap<String,Any>()
        ParseCloud.callFunctionInBackground("getDriverCurrentOrders",params,
            FunctionCallback<Any> { `object`, e ->
                // The spinner stops on every reply, a failed or empty one too.
                swipeLayout.isRefreshing = false
                if (e == null)
                {
                    if (`object` != null)
                    {
                        // Takes the returned list itself instead of refilling the cleared one; a
                        // reply that is not an ArrayList makes this cast throw.
                        parserOrders = `object` as ArrayList<ParseObject>
                        val size = parserOrders.size
                        for (i in 0 until size)
                        {
                            orders.add(OrderUtils.initOrder(parserOrders[i]))
                        }
                        // An empty list shows the no-orders text and the back image; the back
                        // image is never hidden again in this method.
                        if (orders.size == 0)
                        {
                            backToImage.visibility = View.VISIBLE
                            noOrders.visibility = View.VISIBLE
                        }
                        else
                        {
                            noOrders.visibility = View.GONE
                        }
                        // A new adapter is built on every successful reply; a tapped card sends
                        // its Parse object plus fromMulti = true to the home fragment.
                        multiOrdersAdapter = MultiOrdersAdapter(orders,parserOrders,object :MultiOrdersAdapter.OnCardClicked{
                            override fun onCardClicked(
                                orderParseObject: ParseObject,
                                ordersParseObjects: ArrayList<ParseObject>
                            ) {
                                val bundle = bundleOf("order" to orderParseObject,"fromMulti" to true)
                                Navigation.findNavController(v).navigate(R.id.action_multiOrderaFragment_to_driverHomeFragment,bundle)
                            }

                        })
                        ordersRecyclerView.adapter = multiOrdersAdapter
                        multiOrdersAdapter.notifyDataSetChanged()
                    }
                }
                else
                {
                    // A null reply without an error changes nothing, but an error is logged and
                    // toasted only while the fragment still has a context.
                    Log.i("orderApiError",e.message.toString())
                    context?.let { Toast.makeText(it, e.message, Toast.LENGTH_SHORT).show() }
                }
            })
    }

    /**
     * The cast throws ClassCastException if this fragment is hosted by any activity other than
     * DriverTabsActivity.
     */
    private fun showTabs()
    {
        (activity as DriverTabsActivity).showTabsBar()
    }

}
