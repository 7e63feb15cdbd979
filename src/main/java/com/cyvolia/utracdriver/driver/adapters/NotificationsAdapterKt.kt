package com.cyvolia.utracdriver.driver.adapters

/**
 * View type for promo cards; notifications whose type is 0 render as promos.
 */
const val PROMO_TYPE = 0
