/*
 * Holds two ints that RealnameApi.keepServiceInfo reads from the "price_scheme" JSON array.
 */
package com.torritor.moneylocker.activity.safepay;

import java.io.Serializable;

public class PageRange implements Serializable {
    public int first;
    public int second;
}
