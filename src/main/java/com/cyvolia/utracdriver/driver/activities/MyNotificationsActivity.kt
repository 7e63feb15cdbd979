/*
 * Fetches the driver's notifications from a Parse cloud function into a pull-to-refresh list, and
 * lets the driver tap one to load its order and pass it back to the calling activity. onCreate
 * reads an optional current order, sets up the toolbar and swipe listener, then initViews builds
 * the adapter over the shared notificationsList and starts the first fetch. getNotifications
 * rebuilds that list in place and redraws the adapter. A card tap runs getOrderById, which returns
 * the order to the caller only when it is "created" and no current order was passed in. The
 * progress bar is shown before each request and hidden at the start of each callback.
 */
package com.cyvolia.utracdriver.driver.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.adapters.NotificationsAdapter
import com.cyvolia.utracdriver.driver.entities.NotificationEntity
import com.cyvolia.utracdriver.main.utils.OrderUtils
import com.cyvolia.utracdriver.signup.objects.OrderEntity
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseObject
import java.util.ArrayList
import java.util.HashMap

class MyNotificationsActivity : AppCompatActivity() {


    private lateinit var progressBar: ProgressBar
    /**
     * Stays null when the caller passes no "currentOrder" extra; it is used only to decide whether
     * a tapped created order may be returned.
     */
    private var currentOrder: OrderEntity? = null
    /**
     * The adapter holds this same instance, so getNotifications must mutate it in place rather
     * than assign a new list.
     */
    private lateinit var notificationsList: ArrayList<NotificationEntity>
    private lateinit var notificationsAdapter: NotificationsAdapter
    private lateinit var notificationsRecycler: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_notifications)
        progressBar = findViewById(R.id.MyNotifications_horizontalPB)

        currentOrder = intent.extras?.getParcelable("currentOrder")
        showProgressDialog()
        setToolbar()
        // The swipe re-runs the fetch; getNotifications sets and clears the refreshing spinner
        // itself.
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            getNotifications()
        }
        initViews()
    }

    private fun setToolbar() {

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Going back finishes without calling setResult, so the caller receives
        // Activity.RESULT_CANCELED and no order.
        return super.onSupportNavigateUp()
    }

    private fun initViews() {
        notificationsRecycler = findViewById(R.id.MyNotifications_notificationsRecycler)

        notificationsList = ArrayList()
        // The adapter hands back the tapped card's orderId, and the progress bar is shown before
        // that order is requested.
        notificationsAdapter = NotificationsAdapter(notificationsList, this, object : NotificationsAdapter.OnCardClicked {
            override fun onCardClicked(orderId: String) {
                showProgressDialog()
                getOrderById(orderId)
            }

        })
        notificationsRecycler.adapter = notificationsAdapter
        linearLayoutManager = LinearLayoutManager(this)
        notificationsRecycler.layoutManager = linearLayoutManager
        // The first fetch runs only after the adapter and layout manager exist, because the
        // callback uses notificationsList and notificationsAdapter.
        getNotifications()
    }

    private fun getNotifications() {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        ParseCloud.callFunctionInBackground<Any>("getDriverNotifications", HashMap<String, Any>(), FunctionCallback { result, error ->
            hideProgressDialog()
            if (error == null) {
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                // The list is emptied only once the reply has come, so a failed request keeps the
                // items shown.
                notificationsList.clear()
                if (result != null) {
                    // the notifications come wrapped in a map under "data"; a bare list is ignored
                    if (result !is ArrayList<*>) {
                        val list = (result as HashMap<String, Any>)["data"]
                        // Each server object becomes one NotificationEntity, in the order the
                        // "data" list gives them.
                        for (item in list as ArrayList<ParseObject>) {
                            val entity = NotificationEntity()
                            entity.title = item.getString("title")
                            entity.date = item.createdAt
                            entity.desc = item.getString("description")
                            entity.setType(item.getString("type"))
                            val orderObj = item.getParseObject("order")
                            // A notification without an "order" pointer keeps the entity's default
                            // orderId.
                            if (orderObj != null) {
                                entity.orderId = orderObj.objectId
                            }
                            notificationsList.add(entity)
                        }
                        // The empty-list message shows only while the list is empty.
                        findViewById<TextView>(R.id.MyNotifications_noNotifsMsg).visibility =
                            if (notificationsList.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            } else {
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                Toast.makeText(this, "Error happened", Toast.LENGTH_LONG).show()
            }
            // This runs on both branches: after an error the unchanged list is redrawn, and after
            // a reply the rebuilt list is.
            notificationsAdapter.notifyDataSetChanged()
        })
    }

    private fun getOrderById(objectId: String) {
        val params: HashMap<String, Any> = HashMap()
        // The tapped order's id is sent under the key "objectid".
        params["objectid"] = objectId

        ParseCloud.callFunctionInBackground<Any>("getOrderByID", params, FunctionCallback { result, error ->
            hideProgressDialog()
            if (error == null) {
                val order = OrderUtils.initOrder(result as ParseObject)
                // For example, status "created" with no current order returns the order as the
                // "order" extra with RESULT_OK and closes the screen. "created" with a current
                // order only shows a toast. Any status other than "created" or "pending pickup" is
                // shown as its raw text.
                if (order.orderStatus == "created") {
                    if (currentOrder == null) {
                        val i = Intent()
                        i.putExtra("order", order)
                        setResult(Activity.RESULT_OK, i)
                        finish()
                    } else {
                        Toast.makeText(this, "you already have an order", Toast.LENGTH_SHORT).show()
                    }
                } else if (order.orderStatus == "pending pickup") {
                    Toast.makeText(this, "order has been taken", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, order.orderStatus, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Error happened", Toast.LENGTH_LONG).show()
            }
        })
    }




    /**
     * Only the horizontal bar's visibility changes; the screen stays usable while a request runs.
     */
    private fun showProgressDialog() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressDialog() {
        progressBar.visibility = View.GONE
    }
}
