package com.torritor.moneylocker.helper;

import java.io.Serializable;
import java.util.Map;

/**
 * Request parameters handed to a screen as a Serializable intent extra ("dataMap").
 */
public class ParamMap implements Serializable {
    private Map<String, Object> params;

    public ParamMap(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
