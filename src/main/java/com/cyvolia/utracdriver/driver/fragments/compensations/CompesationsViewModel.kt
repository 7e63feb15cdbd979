/*
 * Exposes the driver's paged payment results, and the network state of their loading, to a screen;
 * both come from a RepositoryFactoryAction.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.PagedList
import com.cyvolia.utracdriver.driver.entities.PaymentResponse
import com.cyvolia.utracdriver.driver.entities.Result

class CompesationsViewModel(val repositoryFactoryAction: RepositoryFactoryAction) : ViewModel() {
    private val _paymentsApiResponse: MutableLiveData<PagedList<PaymentResponse>> = MutableLiveData()
    val paymentsApiResponse: LiveData<PagedList<PaymentResponse>>
        get() = _paymentsApiResponse

    fun isListEmpty(): Boolean {
        // A null value, seen before the first page list arrives, counts as empty.
        return payments.value?.isEmpty() ?: true
    }

    val payments: LiveData<PagedList<Result>> by lazy {
        repositoryFactoryAction.liveDataResult
    }

    val network: LiveData<NetworkState> by lazy {
        repositoryFactoryAction.getNetworkState()
    }

    /**
     * This must run before payments or network is first read, because both lazily read fields that
     * this call sets.
     */
    init {
        repositoryFactoryAction.fetchDataFromRepositoryFactory()
    }

}
