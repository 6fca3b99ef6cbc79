/*
 * Enables a button only while every bound TextView holds non-whitespace text. One instance listens
 * to all the fields and rechecks every field on each change.
 */
package com.torritor.moneylocker.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * 表单校验：the button is enabled only while every bound field holds text.
 */
public class FormValidator implements TextWatcher {
    private View button;
    private TextView[] fields;

    /**
     * Works for plain TextViews too (an area picked from a list counts as filled in). The button's
     * state is set at once and again on every change of any field.
     */
    public void bind(View button, TextView... fields) {
        this.button = button;
        // The array is kept, so a change in one field rechecks all of them.
        this.fields = fields;
        for (TextView field : fields) {
            field.addTextChangedListener(this);
        }
        validate();
    }

    private void validate() {
        boolean filled = true;
        for (TextView field : fields) {
            // Because of trim, a field holding only spaces counts as empty; the check stops at the
            // first empty field.
            if (field.getText().toString().trim().length() == 0) {
                filled = false;
                break;
            }
        }
        button.setEnabled(filled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // It doesn't matter which field changed; all of them are checked again.
        validate();
    }
}
