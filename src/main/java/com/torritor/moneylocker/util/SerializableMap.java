/*
 * Holds a String-to-String HashMap inside a Serializable wrapper; the map stays null until setMap
 * is called.
 */
package com.torritor.moneylocker.util;

import java.io.Serializable;
import java.util.HashMap;

public class SerializableMap implements Serializable {
    private HashMap<String, String> map;

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

}
