package com.cyvolia.utracdriver.signup.helpers;

/**
 * Lower-case strings for the two order types.
 */
public interface OrderTypes {
    String SHOP = "shop";
    String BUYER = "buyer";
}
