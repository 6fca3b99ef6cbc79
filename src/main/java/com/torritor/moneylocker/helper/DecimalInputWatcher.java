/*
 * Trims an amount field's text after each edit so that no more than two characters follow the
 * first dot.
 */
package com.torritor.moneylocker.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 金额输入：keeps at most two digits after the decimal point, dropping any typed beyond that.
 */
public class DecimalInputWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int dot = s.toString().indexOf('.');
        // For "3.14159" the dot is at index 1 with 5 characters after it, so everything from index
        // 4 is deleted, leaving "3.14". The delete re-runs this watcher, which then finds 2
        // characters and stops.
        if (dot >= 0 && s.length() - dot - 1 > 2) {
            s.delete(dot + 3, s.length());
        }
    }
}
