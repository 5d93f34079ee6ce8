/*
 * Turns the three TextWatcher callbacks into one. The before and during hooks do nothing, and
 * afterTextChanged passes the whole current text, as a String, to textChanged.
 */
package ro.ixsalia.buzzey.components;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that reports only the text after each change, through textChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void textChanged(String newText);

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        textChanged(editable.toString());
    }
}
