/*
 * The load phase carried inside NetworkState: in progress, succeeded or failed.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
