/*
 * Builds the LiveData of payment pages from a fresh RepositoryFactory and follows the network
 * state of whichever Repository is loading now. fetchDataFromRepositoryFactory must run before
 * getNetworkState, or the lateinit fields are read unset.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.cyvolia.utracdriver.driver.entities.Result
import com.cyvolia.utracdriver.main.Api.PaymentsApi

class RepositoryFactoryAction(val api: PaymentsApi, val phone: String) {

    lateinit var repositoryFactory: RepositoryFactory
    lateinit var liveDataResult: LiveData<PagedList<Result>>

    fun fetchDataFromRepositoryFactory(): LiveData<PagedList<Result>>{

        repositoryFactory =  RepositoryFactory(api, phone)

        // Pages hold PER_PAGE items with no placeholders, so the list holds only rows already
        // loaded.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(Constants.PER_PAGE)
            .build()

        liveDataResult = LivePagedListBuilder(repositoryFactory, config).build()

        return liveDataResult
    }

    fun getNetworkState(): LiveData<NetworkState> {
        return Transformations.switchMap<Repository, NetworkState>(
            repositoryFactory.latestRepository ,
            Repository::networkState)
    }
}
