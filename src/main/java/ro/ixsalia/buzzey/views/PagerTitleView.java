/*
 * A horizontally scrolling strip of menu category titles, with dragging off until
 * setScrollingEnabled(true) is called. onFinishInflate builds a row of a header spacer, a
 * RadioGroup for the titles and a footer spacer, so it must run before addCategories, checkTitleAt
 * or removeCategories touch the group. Each MenuCategory becomes a half-screen-wide radio button,
 * and the group keeps one title checked at a time. Raw touch events and title taps both go to a
 * single OnInteractionListener, which receives the tapped title's position.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.widget.TextViewCompat;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;

public class PagerTitleView extends HorizontalScrollView {

    private RadioGroup mContainer;
    private OnInteractionListener mOnInteractionListener;
    /**
     * When false, ACTION_DOWN is neither intercepted nor consumed by the scroll view, so the strip
     * cannot be dragged and touches reach the title buttons.
     */
    private boolean mScrollable = false;

    public PagerTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();

        LinearLayout innerContainer = new LinearLayout(context);
        innerContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        innerContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(innerContainer);

        addHeaderAndFooter(innerContainer);

        mContainer = new RadioGroup(context);
        mContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mContainer.setOrientation(RadioGroup.HORIZONTAL);
        // Titles go between the header and footer spacers
        innerContainer.addView(mContainer, 1);
    }

    /**
     * Position is the child index in the RadioGroup, which follows the order titles were added; a
     * position with no child makes getChildAt return null and the call throws.
     */
    public void checkTitleAt(int position) {
        ((CompoundButton) mContainer.getChildAt(position)).setChecked(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event that reaches this view is reported before the view decides whether to
        // consume it.
        raiseInteractionEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for ACTION_DOWN while not scrollable means this view gets no further
            // events of that gesture.
            return mScrollable && super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is reported here, so the listener learns a gesture has started even
            // when a title button goes on to handle it.
            raiseInteractionEvent(ev);
        }
        // Interception needs scrolling enabled; otherwise the children receive the whole gesture.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    private void raiseInteractionEvent(MotionEvent ev) {
        if (mOnInteractionListener != null) {
            mOnInteractionListener.onInteractionEvent(ev);
        }
    }

    /**
     * Each element must be a MenuCategory or the cast throws ClassCastException; titles are
     * appended after any already present and tagged with their index in this list.
     */
    public void addCategories(List categories) {
        Context context = getContext();

        for (int index = 0; index < categories.size(); index++) {
            addTitle(context, index, (MenuCategory) categories.get(index));
        }
    }

    public void removeCategories() {
        mContainer.removeAllViews();
    }

    /**
     * Each spacer is a quarter of the screen wide, which centres a half-screen title. On a 1080 px
     * screen the header is 270 px and title 0 spans 270..810, so it is centred at scroll 0, and
     * title n is centred at scrollX n*540.
     */
    private void addHeaderAndFooter(LinearLayout container) {
        Context context = getContext();

        View header = new View(context);
        header.setLayoutParams(new LinearLayout.LayoutParams(DisplayHelper.getScreenWidth() / 4, LayoutParams.MATCH_PARENT));

        View footer = new View(context);
        footer.setLayoutParams(new LinearLayout.LayoutParams(DisplayHelper.getScreenWidth() / 4, LayoutParams.MATCH_PARENT));

        container.addView(header);
        container.addView(footer);
    }

    private void addTitle(Context context, int index, MenuCategory category) {
        RadioButton title = new RadioButton(context);
        title.setLayoutParams(new LinearLayout.LayoutParams(DisplayHelper.getScreenWidth() / 2, LayoutParams.MATCH_PARENT));
        int padding = DisplayHelper.dpToPx(context, 10);
        title.setPadding(padding, 0, padding, 0);
        TextViewCompat.setTextAppearance(title, R.style.MenuPageTitleStyle);
        title.setText(category.getName());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The tag carries the position that the click listener below passes to
        // onTitleSelectedAtPosition.
        title.setTag(index);
        // Transparent 1x1 bitmap hides the radio indicator
        title.setButtonDrawable(new BitmapDrawable(context.getApplicationContext().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        title.setBackground(null);
        title.setGravity(Gravity.CENTER);
        title.setOnClickListener(view -> {
            if (mOnInteractionListener != null) {
                mOnInteractionListener.onTitleSelectedAtPosition((Integer) view.getTag());
            }
        });

        // Checking child 0 after every add leaves the first title selected once the list is built,
        // and the RadioGroup unchecks any other title.
        mContainer.addView(title);
        ((RadioButton) mContainer.getChildAt(0)).setChecked(true);
    }

    public void setOnInteractionListener(OnInteractionListener listener) {
        mOnInteractionListener = listener;
    }

    public void setScrollingEnabled(boolean enable) {
        mScrollable = enable;
    }

    public interface OnInteractionListener {
        void onInteractionEvent(MotionEvent ev);
        void onTitleSelectedAtPosition(int position);
    }
}
