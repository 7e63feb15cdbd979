/*
 * Declares two file-private argument keys, "param1" and "param2", nothing else.
 */
package com.cyvolia.utracdriver.driver.fragments.barcod

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
