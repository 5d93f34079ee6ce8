/*
 * Lays out a vertical list where the item at the top is shown at full height, later items at a
 * fifth of that, and the item just below the top one grows toward full height as it scrolls up.
 * Each scroll event runs calculateItemsSizesAndPositions, which finds the top item, resizes the
 * bound rows and sets their title margins, opacity, rounded background and vertical offset. When
 * scrolling or an overscroll bounce settles, a delayed task recomputes everything from the first
 * visible position alone, using absoluteScrollPosition as a temporary override that
 * scrollToPosition also sets. setData must run after the view is measured, since every size comes
 * from its width and height.
 */
package ro.ixsalia.buzzey.views.ultravisual;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;

/**
 * Vertical recycler view which shows its first visible item expanded while the following
 * items are collapsed, growing the next item as the list is scrolled.
 */

public class UltraVisualView extends RecyclerView {
    //region attributes
    private UltraVisualAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Scroll offset in pixels forced for one recalculation; -1 means sizes come from the rows'
     * actual tops instead.
     */
    private int absoluteScrollPosition = -1;
    private int regularItemHeight;
    private int expandedItemHeight;
    /**
     * Adapter position of the expanded top item, or -1 until the first calculation.
     */
    private int firstVisibleItemIndex = -1;

    private OnScrollListener onScrollListener;
    /**
     * Holds the listener weakly, so the view does not keep it alive; once it is collected, changes
     * are no longer reported.
     */
    private WeakReference firstVisibleItemChangedListenerWeakReference;

    private final Handler idleScrollHandler = new Handler(Looper.getMainLooper());
    /**
     * Snaps the layout to a settled state: with the offset set to a whole multiple of the expanded
     * height, the next item gets exactly the regular height and the top item no offset. For
     * example, first visible position 3 with an expanded height of 720 gives 2160, so index 3. The
     * override is cleared right after, so normal scrolling uses real tops again.
     */
    private final Runnable idleScrollRunnable = () -> {
        // Math.max turns the -1 that findFirstVisibleItemPosition returns when no item is shown
        // into 0.
        absoluteScrollPosition = Math.max(0, mLayoutManager.findFirstVisibleItemPosition())
                * expandedItemHeight;

        calculateItemsSizesAndPositions();
        absoluteScrollPosition = -1;
    };

    private int viewWidth;
    private int titleBackgroundCornerRadius;
    private int titleTopMargin;
    //endregion

    //region constructor
    public UltraVisualView(Context context) {
        super(context);
        init();
    }
    //endregion

    //region public api
    public void setData(@NonNull List data,
                        @NonNull final OnItemClickListener onItemClickListener,
                        @NonNull OnFirstVisibleItemChangedListener firstVisibleItemChangedListener) {
        // Reads the measured size, so before layout the width and every derived height are zero.
        // Example: a width of 1080 gives an expanded height of 720 and a regular height of 144.
        viewWidth = getWidth();
        expandedItemHeight = viewWidth * 2 / 3;
        regularItemHeight = expandedItemHeight / 5;

        Context context = getContext();
        titleBackgroundCornerRadius = DisplayHelper.dpToPx(context, 14);
        titleTopMargin = DisplayHelper.dpToPx(context, 6);
        // Height left below one expanded item, passed to the adapter as bottom padding.
        int paddingBottom = getHeight() - expandedItemHeight;

        firstVisibleItemChangedListenerWeakReference =
                new WeakReference<>(firstVisibleItemChangedListener);

        mAdapter = new UltraVisualAdapter(getContext(),
                expandedItemHeight,
                regularItemHeight,
                paddingBottom,
                viewWidth,
                data,
                onItemClickListener);
        setAdapter(mAdapter);

        configureOnScrollListener();
    }
    //endregion

    private void configureOnScrollListener() {
        // Removing the previous listener keeps repeated setData calls from stacking listeners.
        if (onScrollListener != null) {
            removeOnScrollListener(onScrollListener);
        }
        addOnScrollListener(onScrollListener = new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                calculateItemsSizesAndPositions();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state change cancels the pending settle task and only idle reposts it, so it
                // runs 800 ms after scrolling last stopped.
                idleScrollHandler.removeCallbacks(idleScrollRunnable);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    idleScrollHandler.postDelayed(idleScrollRunnable, 800);
                }
            }
        });
    }

    private void calculateItemsSizesAndPositions() {
        // Holders exist only for rows currently laid out; the others are skipped.
        for (int i = 0; i < mAdapter.getItemCount(); ++i) {
            ViewHolder holder = findViewHolderForAdapterPosition(i);
            if (holder != null) {
                int top = holder.itemView.getTop();

                // A row is the top item when its top lies in (-expanded, 0]; if several match, the
                // last one checked wins.
                if (top <= 0 && top > -expandedItemHeight) {
                    setFirstVisibleItemIndex(i);
                }

                TextView title = holder.itemView.findViewById(R.id.title);
                ImageView image = holder.itemView.findViewById(R.id.image);
                if (title != null) {
                    int currentItemNewHeight = calculateItemHeight(i, top);
                    ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                    lp.height = currentItemNewHeight;
                    holder.itemView.requestLayout();

                    // -1 marks rows below the growing one: no title margins, full opacity and a
                    // plain white background.
                    float titlePaddingFactor = -1, titleAlpha = -1;
                    if (i == firstVisibleItemIndex + 1) {
                        // Growth of the next row from 0 at regular height to 1 at full height;
                        // with 720 and 144, a height of 432 gives 1 - 288/576 = 0.5.
                        titleAlpha = expandedItemHeight - currentItemNewHeight == 0
                                ? 1 : 1 -
                                (float) (expandedItemHeight - currentItemNewHeight) /
                                        (expandedItemHeight - regularItemHeight);

                        // the title padding is complete after a fifth of the growth
                        titlePaddingFactor = Math.min(5 * titleAlpha, 1);
                    } else if (i <= firstVisibleItemIndex) {
                        // Rows at or above the top item get the full-height styling.
                        titlePaddingFactor = titleAlpha = 1;
                    }

                    configureItemTitleLayoutParams(title, titlePaddingFactor);
                    configureItemTitleAlpha(title, titleAlpha);
                    configureItemTitleBackground(title, titleAlpha);
                    configureItemTitleAndImageTranslation(title, image, i, top);
                }
            }
        }
    }

    private int calculateItemHeight(int itemIndex, int top) {
        int itemHeight;

        if (itemIndex <= firstVisibleItemIndex) {
            itemHeight = expandedItemHeight;
        } else if (itemIndex == firstVisibleItemIndex + 1) {
            // In override mode the remainder past whole items gives the growth; on a settled
            // offset it is zero, leaving the regular height.
            if (absoluteScrollPosition >= 0) {
                itemHeight = regularItemHeight +
                        absoluteScrollPosition % expandedItemHeight;
            } else {
                // Shrinks linearly with the row's distance from the top: top 720 gives 144, top
                // 360 gives 720 - 360*576/720 = 432, top 0 gives 720.
                itemHeight = expandedItemHeight - top *
                        (expandedItemHeight - regularItemHeight) / expandedItemHeight;
            }

            // Keeps the height from passing the expanded height, which a negative top or a large
            // remainder would produce.
            if (itemHeight > expandedItemHeight) {
                itemHeight = expandedItemHeight;
            }
        } else {
            itemHeight = regularItemHeight;
        }

        return itemHeight;
    }

    private void setFirstVisibleItemIndex(int index) {
        // In override mode the index comes from the offset itself, not from the row that matched.
        int newIndex = absoluteScrollPosition >= 0
                ? absoluteScrollPosition / expandedItemHeight : index;

        if (newIndex != firstVisibleItemIndex) {
            firstVisibleItemIndex = newIndex;

            OnFirstVisibleItemChangedListener listener =
                    (OnFirstVisibleItemChangedListener) firstVisibleItemChangedListenerWeakReference.get();

            if (listener != null) {
                listener.onFirstVisibleItemChanged(firstVisibleItemIndex);
            }
        }
    }

    private void configureItemTitleLayoutParams(@NonNull TextView title, float factor) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) title.getLayoutParams();
        int margin, topMargin;

        int newHeight = regularItemHeight;

        if (factor >= 0) {
            // At factor 1 and width 1080 the side margins are 135 px each and the title shrinks by
            // two top margins; below zero it keeps the full regular height with no margins.
            margin = (int) (viewWidth / 8 * factor);
            topMargin = (int) (titleTopMargin * factor);
            newHeight -= (int) (titleTopMargin * 2 * factor);

        } else {
            margin = 0;
            topMargin = 0;
        }

        layoutParams.rightMargin = margin;
        layoutParams.leftMargin = margin;
        layoutParams.topMargin = topMargin;
        layoutParams.height = newHeight;
    }

    private void configureItemTitleAlpha(@NonNull TextView title, float alphaFactor) {
        // Opacity falls from 1 at factor 0.75 to 0.75 at factor 1; below 0.75, including the -1
        // marker, it stays fully opaque.
        title.setAlpha(alphaFactor >= 0.75f ? 1.75f - alphaFactor : 1);
    }

    private void configureItemTitleBackground(@NonNull TextView title, float alphaFactor) {
        if (alphaFactor < 0) {
            title.setBackgroundColor(Color.WHITE);
        } else {
            // a GradientDrawable is used instead of a ColorDrawable so that the corners can be rounded
            GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.WHITE, Color.WHITE});
            // Corners round in step with the factor up to 0.5, e.g. 0.25 gives half the radius,
            // and stay at the full radius above it.
            backgroundDrawable.setCornerRadius(alphaFactor > 0.5 ? titleBackgroundCornerRadius :
                    titleBackgroundCornerRadius * alphaFactor * 2);

            title.setBackground(backgroundDrawable);
        }
    }

    private void configureItemTitleAndImageTranslation(@NonNull TextView title,
                                                       @NonNull ImageView image,
                                                       int itemIndex,
                                                       int top) {
        float translation;

        // Rows above the top item are pushed down by a full expanded height; the top item moves by
        // four fifths of its scrolled-off part, e.g. top -360 gives 288; later rows stay put.
        if (itemIndex < firstVisibleItemIndex) {
            translation = expandedItemHeight;
        } else if (itemIndex == firstVisibleItemIndex) {
            // In override mode the forced offset is used instead of the row's top.
            int absRealTop = absoluteScrollPosition < 0 ? Math.abs(top) : absoluteScrollPosition;
            translation = absRealTop % expandedItemHeight * 4f / 5f;
        } else {
            translation = 0;
        }

        title.setTranslationY(translation);
        image.setTranslationY(translation);
    }

    public void scrollToPosition(final int position, @Nullable Runnable onScrolledExecutable) {
        // Sets the override so rows sized during the jump already reflect the target position.
        absoluteScrollPosition = position * expandedItemHeight;
        mAdapter.notifyDataSetChanged();

        // Hides the list while it jumps to the top and then to the target, then fades it back in
        // over 500 ms.
        setAlpha(0f);
        mLayoutManager.scrollToPositionWithOffset(0, 0);
        post(() -> {
            mLayoutManager.scrollToPositionWithOffset(position, 0);
            // A one-pixel scroll triggers onScrolled so sizes are recalculated at the new
            // position.
            smoothScrollBy(0, 1);
            animate().setDuration(500).alpha(1f).start();

            absoluteScrollPosition = -1;

            if (onScrolledExecutable != null) {
                // Posting the callback again makes it run after the work already queued by this
                // jump.
                post(onScrolledExecutable);
            }
        });
    }


    private void init() {
        // Snaps items so a row's top aligns with the list's top edge when scrolling ends.
        final GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.TOP, true);
        snapHelper.attachToRecyclerView(this);
        setLayoutManager(mLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

        OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
                .setOverScrollUpdateListener((overscroll, state, offset) -> {
                    idleScrollHandler.removeCallbacks(idleScrollRunnable);
                    // Bounce-back reuses the settle task; mAdapter is checked because the task
                    // reads it and it only exists after setData.
                    if (state == IOverScrollState.STATE_BOUNCE_BACK && mAdapter != null) {
                        idleScrollHandler.postDelayed(idleScrollRunnable,
                                800);
                    }
                });
    }

    public int getFirstVisibleItemIndex() {
        return firstVisibleItemIndex;
    }

    public interface OnItemClickListener {
        void onItemClick(UltraVisualObject data);
    }

    public interface OnFirstVisibleItemChangedListener {
        void onFirstVisibleItemChanged(int position);
    }
}
