package com.cyvolia.utracdriver.driver.fragments.compensations

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import com.cyvolia.utracdriver.driver.entities.Result
import com.cyvolia.utracdriver.main.Api.PaymentsApi

class RepositoryFactory(val paymentsApi: PaymentsApi,val phone:String) : DataSource.Factory<Int, Result>(){
    /**
     * Holds the latest data source so network state can follow it; postValue delivers it to
     * observers later on the main thread.
     */
    val latestRepository: MutableLiveData<Repository>

    init {
        latestRepository=MutableLiveData()
    }

    override fun create(): DataSource<Int, Result> {
        // A fresh data source per invalidation, published so observers can follow its network state
        val repository = Repository(paymentsApi,phone)
        latestRepository.postValue(repository)
        return repository

    }

}
