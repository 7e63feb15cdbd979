/*
 * Builds a PaymentsApi client and the current Parse username, passes both to a
 * CompesationsViewModel made by a custom factory, and feeds its observed payments into
 * PaymentsAdapter. The empty-list text is updated on every submitted list, and an adapter observer
 * hides it when rows are inserted later. Network states from the view model go straight to the
 * adapter.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.adapters.PaymentsAdapter
import com.cyvolia.utracdriver.main.Api.PaymentsApi
import com.parse.ParseUser
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The driver's compensation claims, loaded page by page from the payments API for the logged-in
 * driver's phone number (the Parse username).
 */
class Compensations : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compensations)

        val api = Retrofit.Builder()
            .baseUrl(getString(R.string.payments_api_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PaymentsApi::class.java)
        // With no logged-in user the phone is an empty string, never null, so the repository is
        // always built with a string.
        val phone = ParseUser.getCurrentUser()?.username ?: ""
        // A factory is needed because the view model takes constructor arguments;
        // ViewModelProvider reuses an existing instance for this activity, so the factory only
        // runs when none is stored yet. The cast is unchecked because the factory ignores
        // modelClass.
        val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CompesationsViewModel(RepositoryFactoryAction(api, phone)) as T
        }).get(CompesationsViewModel::class.java)

        val adapter = PaymentsAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.paymentsRec)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        val noCompensations = findViewById<TextView>(R.id.noCompensationsText)

        viewModel.payments.observe(this, Observer {
            adapter.submitList(it)
            // isListEmpty is asked at submit time, when the first page may not be in the list yet,
            // so the text can show briefly.
            noCompensations.visibility = if (viewModel.isListEmpty()) View.VISIBLE else View.GONE
        })
        // The first page reaches the list after the (still empty) PagedList was submitted.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // This observer only hides the text and never shows it again; showing it is left to
            // the next list update.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                noCompensations.visibility = View.GONE
            }
        })
        // Every network state is forwarded unchanged, so the adapter decides how each one looks.
        viewModel.network.observe(this, Observer { adapter.setNetWorkState(it) })
    }
}
