/*
 * Pairs a load Status with a short message; LOADING, LOADED and ERROR are the shared instances
 * that the payment data source posts.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

class NetworkState(val status: Status, val mess: String) {
    companion object{
        val LOADING: NetworkState
        val LOADED: NetworkState
        val ERROR: NetworkState

        init {
            LOADING = NetworkState(Status.RUNNING, "Running")
            LOADED = NetworkState(Status.SUCCESS, "Loaded")
            ERROR = NetworkState(Status.FAILED, "error")
        }
    }
}
