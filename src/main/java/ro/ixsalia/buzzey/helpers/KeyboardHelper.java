/*
 * Shows or hides the soft keyboard for a view, doing nothing when the view has no context or the
 * input method service is unavailable.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardHelper {

    public static void hideKeyboard(View view) {
        Context context = view.getContext();

        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                // The view's window token identifies which window's keyboard to hide.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Focus is cleared only when the service was found.
                view.clearFocus();
            }
        }
    }

    public static void showKeyboard(View view) {
        Context context = view.getContext();

        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                // Focus is requested first so the keyboard opens for this view.
                view.requestFocus();
                // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }
    }

}
