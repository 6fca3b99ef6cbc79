/*
 * Pairs one Object value with a key that may be an int, a String or a boolean. Each keyed
 * constructor sets just one key field and leaves the others at 0, null or false, so a reader must
 * know which kind of key was used.
 */
package com.torritor.moneylocker.bean;

import java.io.Serializable;

/**
 * Java serialization of an instance also writes value, so it fails with NotSerializableException
 * if value's class is not serializable.
 */
public class KeyValueBean implements Serializable{
    private int key_int;
    private String key_str;
    private boolean key_boolean;
    private Object value;

    public KeyValueBean() {
    }

    public KeyValueBean(boolean key_boolean, Object value) {
        this.key_boolean = key_boolean;
        this.value = value;
    }

    public KeyValueBean(int key_int, Object value) {
        this.key_int = key_int;
        this.value = value;
    }

    public KeyValueBean(String key_str, Object value) {
        this.key_str = key_str;
        this.value = value;
    }

    public boolean getKey_boolean() {
        return key_boolean;
    }

    public int getKey_int() {
        return key_int;
    }

    public String getKey_str() {
        return key_str;
    }

    public Object getValue() {
        return value;
    }

    public void setKey_boolean(boolean key_boolean) {
        this.key_boolean = key_boolean;
    }

    public void setKey_int(int key_int) {
        this.key_int = key_int;
    }

    public void setKey_str(String key_str) {
        this.key_str = key_str;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints only value and no key; value must be non-null here or this throws
        // NullPointerException.
        return value.toString();
    }
}
