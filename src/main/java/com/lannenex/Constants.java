/*
 * Log tag that CardCrypto uses when a connection fails.
 */
package com.lannenex;

public class Constants {
    public static final String TAG = "NFCardReader";
}
