/*
 * Pairs a string key with a value, and the line chart uses the keys as x labels.
 */
package com.torritor.moneylocker.activity.datareport.pairs;

public class KeyValue<T> {
    public String key;
    public T value;

    public KeyValue() {
    }

    public KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
