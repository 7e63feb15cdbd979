/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.cyvolia.utracdriver.main.notifications;

public class MyFirebaseMessagingService
{
}
