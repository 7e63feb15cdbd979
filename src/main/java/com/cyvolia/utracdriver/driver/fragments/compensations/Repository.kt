/*
 * Loads the driver's payments page by page for the paging library, keyed by page number, through
 * the payments API for the given phone. loadInitial fetches page FIRST_PAGE and loadAfter fetches
 * each later page. Each load posts LOADING to networkState, then LOADED or ERROR, so a screen can
 * show progress.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.cyvolia.utracdriver.driver.entities.PaymentResponse
import com.cyvolia.utracdriver.driver.entities.Result
import com.cyvolia.utracdriver.main.Api.PaymentsApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Repository(val paymentsApi: PaymentsApi, val phone : String) : PageKeyedDataSource<Int, Result>() {

    /**
     * Written with postValue, which works from any thread, including the background thread the
     * paging library runs loads on.
     */
    private val _networkState= MutableLiveData<NetworkState>()
    val networkState: LiveData<NetworkState>
        get() = _networkState

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, Result>
    ) {

        _networkState.postValue(NetworkState.LOADING)
        paymentsApi.getDriverPayments(phone,Constants.FIRST_PAGE).enqueue(object :
            Callback<PaymentResponse> {
            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                _networkState.postValue(NetworkState.ERROR)
            }
            override fun onResponse(
                call: Call<PaymentResponse>,
                response: Response<PaymentResponse>
            ) {
                // An error status (e.g. 404 or 500) has no body: the page fails as in onFailure.
                var listing:PaymentResponse=response.body() ?: return _networkState.postValue(NetworkState.ERROR)
                _networkState.postValue(NetworkState.LOADED)
                // There is no previous key, so no earlier pages are requested; the next key is 1,
                // which the first loadAfter uses.
                callback.onResult(listing.results, null, Constants.FIRST_PAGE +1)

            }
        })
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Result>) {


        _networkState.postValue(NetworkState.LOADING)
        paymentsApi.getDriverPayments(phone,params.key).enqueue(object :
            Callback<PaymentResponse> {
            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                _networkState.postValue(NetworkState.ERROR)
            }
            override fun onResponse(
                call: Call<PaymentResponse>,
                response: Response<PaymentResponse>
            ) {
                var listing:PaymentResponse=response.body() ?: return _networkState.postValue(NetworkState.ERROR)
                _networkState.postValue(NetworkState.LOADED)
                // The key names the page just fetched: key 3, for example, fetches page 3 and
                // hands on 4 as the next key.
                callback.onResult(listing.results,params.key+1)

            }
        })

    }

    /**
     * Left empty, since paging only moves forward from page 0.
     */
    override  fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, Result>
    ) {
    }

}
