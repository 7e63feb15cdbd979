/*
 * Page numbering for the payments API starts at FIRST_PAGE, and PER_PAGE sets the paged list's
 * page size.
 */
package com.cyvolia.utracdriver.driver.fragments.compensations

object Constants {

    val FIRST_PAGE = 0
    val PER_PAGE = 10

}
