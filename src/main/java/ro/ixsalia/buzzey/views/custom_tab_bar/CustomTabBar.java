/*
 * Horizontal tab bar that takes the CustomTabBarItem children declared inside it in XML and moves
 * them into an inner LinearLayout, where each gets an equal share of the width. Style values are
 * read from XML attributes in the constructor, and the items are restyled from them whenever a
 * setter runs. Clicking an item makes it the selected index, which restyles every item and
 * notifies the optional listener. Items are created and the container built in onFinishInflate, so
 * setters and badge calls expect inflation to have finished first.
 */
package ro.ixsalia.buzzey.views.custom_tab_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterReturningRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersReturningRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersReturningRunnable;

public class CustomTabBar extends FrameLayout implements View.OnClickListener {

    // BEGIN Properties
    private ItemSelectionChangedListener itemSelectionChangedListener;

    private int itemsBackgroundColor;
    private Typeface itemsFont;
    private int itemsForegroundColor;
    private float itemsTextSize;
    /**
     * Holds the tab items in order; child index here is the item index used by selection and
     * badges.
     */
    private LinearLayout itemsContainer;
    private int selectedItemBackgroundColor;
    private Typeface selectedItemFont;
    private int selectedItemForegroundColor;
    /**
     * Starts at 0, so the first item is styled as selected right after inflation.
     */
    private int selectedItemIndex = 0;
    private float selectedItemTextSize;
    // END Properties

    // BEGIN Property set methods
    public void setSelectedItemIndex(int selectedItemIndex) {
        this.selectedItemIndex = selectedItemIndex;
        this.configureItemsSelection();

        if (this.itemSelectionChangedListener != null) {
            this.itemSelectionChangedListener.onItemSelected(this.selectedItemIndex);
        }
    }

    public void setSelectedItemForegroundColor(int selectedItemForegroundColor) {
        this.selectedItemForegroundColor = selectedItemForegroundColor;
        this.configureItemsSelection();
    }

    public void setSelectedItemBackgroundColor(int selectedItemBackgroundColor) {
        this.selectedItemBackgroundColor = selectedItemBackgroundColor;
        this.configureItemsSelection();
    }

    public void setSelectedItemFont(Typeface selectedItemFont) {
        this.selectedItemFont = selectedItemFont;
        this.configureItemsSelection();
    }

    public void setSelectedItemTextSize(float selectedItemTextSize) {
        this.selectedItemTextSize = selectedItemTextSize;
        this.configureItemsSelection();
    }

    public void setItemsForegroundColor(int itemsForegroundColor) {
        this.itemsForegroundColor = itemsForegroundColor;
        this.configureItemsSelection();
    }

    public void setItemsBackgroundColor(int itemsBackgroundColor) {
        this.itemsBackgroundColor = itemsBackgroundColor;
        this.configureItemsSelection();
    }

    public void setItemsFont(Typeface itemsFont) {
        this.itemsFont = itemsFont;
        this.configureItemsSelection();
    }

    public void setItemsTextSize(float itemsTextSize) {
        this.itemsTextSize = itemsTextSize;
        this.configureItemsSelection();
    }

    /**
     * The index refers to children of the inner container; passing null text hides that item's
     * badge.
     */
    public void setBadgeTextForItem(int index, String text) {
        CustomTabBarItem item = (CustomTabBarItem) this.itemsContainer.getChildAt(index);
        item.setBadgeText(text);
    }

    // END Property set methods

    // BEGIN Constructor
    public CustomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.loadAttributes(context, attrs);
    }
    // END Constructor

    // BEGIN Lifecycle methods
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.configureItemsContainer();
        this.configureItemsSelection();
    }
    // END Lifecycle methods

    // BEGIN Click implementation
    @Override
    public void onClick(View v) {
        final CustomTabBarItem that = (CustomTabBarItem) v;

        this.performOnItemsInContainer((currentItem, currentIndex) -> {
            if (that.equals((CustomTabBarItem) currentItem)) {
                this.setSelectedItemIndex((Integer) currentIndex);

                return false;
            }

            return true;
        });
    }
    // END Click implementation

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        this.performOnAllItemsInContainer((currentItem) -> ((CustomTabBarItem) currentItem).setEnabled(enabled));
    }

    // BEGIN Private methods
    private void performOnItemsInContainer(ThreeParametersReturningRunnable runnable) {
        int total = this.itemsContainer.getChildCount();
        for (int currentIndex = 0; currentIndex < total; currentIndex++) {
            if (!(Boolean) runnable.run((CustomTabBarItem) this.itemsContainer.getChildAt(currentIndex), currentIndex, total)) {
                break;
            }
        }
    }

    private void performOnItemsInContainer(TwoParametersReturningRunnable runnable) {
        this.performOnItemsInContainer((currentItem, currentIndex, currentTotal) -> runnable.run((CustomTabBarItem) currentItem, currentIndex));
    }

    private void performOnItemsInContainer(OneParameterReturningRunnable runnable) {
        this.performOnItemsInContainer((currentItem, currentIndex) -> runnable.run((CustomTabBarItem) currentItem));
    }

    /**
     * Wraps a non-returning callback so it always answers true, which makes the loop visit every
     * item.
     */
    private void performOnAllItemsInContainer(ThreeParametersRunnable runnable) {
        this.performOnItemsInContainer((currentItem, currentIndex, currentTotal) -> {
            runnable.run((CustomTabBarItem) currentItem, currentIndex, currentTotal);

            return true;
        });
    }

    private void performOnAllItemsInContainer(OneParameterRunnable runnable) {
        this.performOnItemsInContainer((currentItem) -> {
            runnable.run((CustomTabBarItem) currentItem);

            return true;
        });
    }

    /**
     * Only direct children of this frame that are CustomTabBarItem are collected; other children
     * stay where they are.
     */
    private List<CustomTabBarItem> getItemsList() {
        List<CustomTabBarItem> itemsList = new ArrayList<>();

        int childCount = this.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View currentItem = this.getChildAt(childIndex);
            if (currentItem instanceof CustomTabBarItem) {
                itemsList.add((CustomTabBarItem) currentItem);
            }
        }

        return itemsList;
    }

    /**
     * A width of 0 with weight 1 splits the container width evenly; for example three items each
     * get a third. A negative index appends at the end.
     */
    private void addItemToContainer(CustomTabBarItem item, int index) {
        item.setOnClickListener(this);

        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        containerLayoutParams.weight = 1;

        if (index >= 0) {
            this.itemsContainer.addView(item, index, containerLayoutParams);
        } else {
            this.itemsContainer.addView(item, containerLayoutParams);
        }
    }

    /**
     * The new LinearLayout keeps its default horizontal orientation, which lays tabs out side by
     * side.
     */
    private void configureItemsContainer() {
        Context context = this.getContext();
        this.itemsContainer = new LinearLayout(context);

        this.itemsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Items are collected into a list first because removing views while walking this frame's
        // children would shift the child indices.
        List<CustomTabBarItem> itemsList = this.getItemsList();
        for (CustomTabBarItem currentItem : itemsList) {
            this.removeView(currentItem);

            this.addItemToContainer(currentItem, -1);
        }

        // Inserting at index 0 places the container below any non-item children that stay in the
        // frame.
        this.addView(this.itemsContainer, 0);
    }

    /**
     * The selected index gets the selected style and every other item the normal style. Each item
     * then works out its border from its position relative to the selection.
     */
    private void configureItemsSelection() {
        this.performOnAllItemsInContainer((itemObject, indexObject, totalObject) -> {
            CustomTabBarItem currentItem = (CustomTabBarItem) itemObject;
            int currentIndex = (Integer) indexObject;
            int currentTotal = (Integer) totalObject;

            if (currentIndex == this.selectedItemIndex) {
                currentItem.setForegroundColor(this.selectedItemForegroundColor);
                currentItem.setBackgroundColor(this.selectedItemBackgroundColor);
                currentItem.setTextFont(this.selectedItemFont);
                currentItem.setTextSize(this.selectedItemTextSize);
            } else {
                currentItem.setForegroundColor(this.itemsForegroundColor);
                currentItem.setBackgroundColor(this.itemsBackgroundColor);
                currentItem.setTextFont(this.itemsFont);
                currentItem.setTextSize(this.itemsTextSize);
            }
            currentItem.configureItemBorder(currentIndex, this.selectedItemIndex, currentTotal);
        });
    }

    /**
     * Normal item values are read before the selected ones because the selected values fall back
     * to them when their attributes are missing.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTabBar);

        // Items properties
        this.itemsForegroundColor = typedArray.getColor(2, Color.BLACK);
        this.itemsBackgroundColor = typedArray.getColor(0, Color.WHITE);
        // Dimensions come back in pixels, and the fallback of 12 is also taken as pixels, matching
        // the pixel unit that the items use for text size.
        this.itemsTextSize = typedArray.getDimension(3, 12);

        // Items properties - Font
        int fontFileId = typedArray.getResourceId(1, -1);
        // Without a font resource, itemsFont stays null.
        if (fontFileId > 0) {
            this.itemsFont = ResourcesCompat.getFont(context, fontFileId);
        }

        // Selected item properties
        this.selectedItemForegroundColor = typedArray.getColor(6, this.itemsForegroundColor);
        this.selectedItemBackgroundColor = typedArray.getColor(4, this.itemsBackgroundColor);
        this.selectedItemTextSize = typedArray.getDimension(7, this.itemsTextSize);

        // Selected item properties - Font
        int selectedFontFileId = typedArray.getResourceId(5, -1);
        if (selectedFontFileId > 0) {
            this.selectedItemFont = ResourcesCompat.getFont(context, selectedFontFileId);
        } else {
            // With no selected font given, the selected item shares the normal font, which may be
            // null.
            this.selectedItemFont = this.itemsFont;
        }

        // The TypedArray must be recycled once its values are read.
        typedArray.recycle();
    }
    // END Private methods

    // BEGIN Public methods
    public ItemSelectionChangedListener getItemSelectionChangedListener() {
        return itemSelectionChangedListener;
    }

    public int getItemsBackgroundColor() {
        return itemsBackgroundColor;
    }

    public Typeface getItemsFont() {
        return itemsFont;
    }

    public int getItemsForegroundColor() {
        return itemsForegroundColor;
    }

    public float getItemsTextSize() {
        return itemsTextSize;
    }

    public int getSelectedItemBackgroundColor() {
        return selectedItemBackgroundColor;
    }

    public Typeface getSelectedItemFont() {
        return selectedItemFont;
    }

    public int getSelectedItemForegroundColor() {
        return selectedItemForegroundColor;
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public float getSelectedItemTextSize() {
        return selectedItemTextSize;
    }

    public void setItemSelectionChangedListener(ItemSelectionChangedListener itemSelectionChangedListener) {
        this.itemSelectionChangedListener = itemSelectionChangedListener;
    }
    // END Public methods

    // BEGIN Interfaces

    public interface ItemSelectionChangedListener {
        void onItemSelected(int selectedIndex);
    }
// END Interfaces
}
