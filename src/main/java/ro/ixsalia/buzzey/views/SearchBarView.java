/*
 * Search bar that inflates its own layout, reports typed text to an OnActionListener and moves its
 * search icon as focus changes. Text changes reach the listener only while mTextWatcher is
 * attached. startSearch attaches it and resetSearch detaches it, and signalTextChanged drops
 * repeats of the last reported value. When the field loses focus while empty, the icon slides
 * right by mIconTransition, which is measured once after the first layout pass; when the field
 * regains focus, the icon slides back to zero. setEnabled switches between the background captured
 * at the end of initialize and a disabled color.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleTextWatcher;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;

public class SearchBarView extends LinearLayout {

    private OnActionListener mOnActionListener;

    // widgets
    private EditText mEditText;
    private View mIcon;
    private View cancelButton;
    private EditTextClearableLayout clearableEditTextLayout;
    /**
     * Background present right after inflation, kept so setEnabled(true) can restore it after the
     * disabled color replaced it.
     */
    private Drawable enabledBackgroundDrawable;

    // state
    private int mIconTransition;
    /**
     * Last value sent to onFilterTyped; because it starts at "", an initial empty text is never
     * reported.
     */
    private String mLastFilter = "";

    public interface OnActionListener {
        void onFilterTyped(String filter);
        void onCloseClick();
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    public String getSearchTerm() {
        return mEditText.getText().toString();
    }

    public void setSearchTerm(String searchTerm){
        mEditText.setText(searchTerm);
    }

    /**
     * Counts the bar as shown whenever it has a non-zero height, without looking at visibility
     * flags; a bar collapsed to height 0 reports false.
     */
    @Override
    public boolean isShown(){
        return getHeight() > 0;
    }

    @Override
    public boolean isFocused(){
        return mEditText.isFocused();
    }

    /**
     * Signal the text changed.
     * @param text
     */
    private void signalTextChanged(String text) {
        // Only a changed value is forwarded: typing "a", then "ab", then deleting back to "a"
        // reports all three, while a second identical "ab" would be skipped. mLastFilter is
        // updated either way.
        if (!mLastFilter.equals(text)) {
            mOnActionListener.onFilterTyped(text);
        }
        mLastFilter = text;
    }

    public void toggleShowCancelButton(boolean show) {
        cancelButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        clearableEditTextLayout.setEnabled(enabled);
        cancelButton.setEnabled(enabled);

        if(enabled) {
            setBackground(enabledBackgroundDrawable);
        }else {
            setBackgroundResource(R.color.disabledColor);
        }
    }

    public void hideKeyboard() {
        if(mEditText.hasFocus()) {
            KeyboardHelper.hideKeyboard(mEditText);
        }
    }

    public void startSearch() {

        // Removing before adding keeps exactly one registration of the watcher even when
        // startSearch runs repeatedly.
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.addTextChangedListener(mTextWatcher);

        // The keyboard is hidden first and shown again from a posted runnable, so the show request
        // runs after the current message has been handled.
        KeyboardHelper.hideKeyboard(mEditText);
        mEditText.post(() -> {
            KeyboardHelper.showKeyboard(mEditText);
        });
    }

    public void resetSearch() {
        mIcon.setTranslationX(0f);
        // The text is cleared while the watcher is still attached, so the clear passes through
        // signalTextChanged before the watcher is detached.
        mEditText.setText("");
        mEditText.removeTextChangedListener(mTextWatcher);
        hideKeyboard();
    }

    private void initialize(Context context, AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_view_search_bar, this, true);

        mIcon = view.findViewById(R.id.search_icon);
        clearableEditTextLayout = view.findViewById(R.id.search_edit_clearableLayout);
        mEditText = view.findViewById(R.id.search_edit);
        // The focus listener already installed on the field is captured here and called first from
        // the new one, so its behavior is kept.
        View.OnFocusChangeListener listener = mEditText.getOnFocusChangeListener();

        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
                    listener.onFocusChange(v, hasFocus);

                    if (hasFocus) {
                        if (mIcon.getTranslationX() != 0) {
                            mIcon.animate()
                                    .translationX(0f)
                                    .setDuration(300)
                                    .setInterpolator(new AccelerateInterpolator())
                                    .start();
                        }

                        // Posted so the cursor moves to the end of the text after focus handling
                        // completes; for example, "pizza" puts it at index 5.
                        post(() -> mEditText.setSelection(mEditText.getText().toString().length()));
                    } else {
                        KeyboardHelper.hideKeyboard(mEditText);

                        // With text present the icon keeps its current offset.
                        if (mEditText.getText().toString().isEmpty() ) {
                            mIcon.animate()
                                    .translationX(mIconTransition)
                                    .setDuration(300)
                                    .setInterpolator(new AccelerateInterpolator())
                                    .start();
                        }
                    }
                });

        mEditText.setOnEditorActionListener((v, actionId, event) ->
        {
            // The keyboard's search action only closes the keyboard and is consumed; any other
            // action returns false so default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        cancelButton = findViewById(R.id.cancelSearchButton);
        cancelButton.setOnClickListener(v -> {
            hideKeyboard();
            mOnActionListener.onCloseClick();
        });

        // Computed on a posted runnable because widths are still zero before layout; a 400 px
        // parent and a 24 px icon give 200 - 12 = 188. Until it runs, the value is 0.
        post(() -> mIconTransition = ((View) mIcon.getParent()).getWidth() / 2 - mIcon.getWidth() / 2);

        boolean showCancelButton = true;

        // Without attributes the cancel button is shown; with attributes but no value set, the
        // default false hides it. Index 0 is the first entry of the SearchBarView styleable.
        if(attrs != null){
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SearchBarView);

            showCancelButton = styledAttributes.getBoolean(0, false);

            styledAttributes.recycle();
        }

        toggleShowCancelButton(showCancelButton);

        enabledBackgroundDrawable = getBackground();
    }

    private final TextWatcher mTextWatcher = new SimpleTextWatcher() {
        @Override
        public void textChanged(String text) {
            signalTextChanged(text);
        }
    };

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }
}
