/*
 * Works through the three callbacks in order. beforeTextChanged notes whether the old text held a
 * mask, and onTextChanged keeps just the inserted characters. afterTextChanged then swaps the
 * whole field for those characters. The replacing flag keeps the nested setText from triggering a
 * second replacement.
 */
package com.torritor.moneylocker.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * For a field showing a masked number ("1234****5678"): the first edit replaces the whole masked
 * text with what was typed (or empties it on a delete), so a new number is entered from scratch.
 */
public class MaskedInputWatcher implements TextWatcher {
    private EditText editText;
    private boolean masked;
    private CharSequence typed;
    /**
     * This is true only while afterTextChanged's own setText runs.
     */
    private boolean replacing;

    public MaskedInputWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        masked = s.toString().contains("*");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the inserted span is kept. Typing "9" into "1234****5678" gives "9", and a deletion
        // has count 0, so typed is empty and the field is cleared.
        typed = s.subSequence(start, start + count).toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (masked && !replacing) {
            // The nested setText fires all three callbacks again; with replacing set, that pass
            // leaves the new text alone.
            replacing = true;
            editText.setText(typed);
            // The cursor is placed after the new text so further typing appends to it.
            editText.setSelection(editText.getText().length());
            replacing = false;
        }
    }
}
