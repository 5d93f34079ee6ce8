/*
 * Adapts a StickyListHeadersAdapter for a ListView. getView builds each row as a WrapperView
 * holding the delegate's item view and, when the position begins a header group, the delegate's
 * header view above it. Every other adapter query goes straight to the delegate. Change notices
 * travel from the delegate through one internal observer to the wrapper's own observers. That
 * internal observer is registered with the delegate when the wrapper gets its first observer and
 * removed when its count drops back to zero.
 */
package ro.ixsalia.buzzey.views.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The adapter StickyListHeadersListView gives its ListView. Each row is a WrapperView holding the
 * delegate's item view and, for the first item of a header group, the group's header above it.
 * Changes reported by the delegate are passed on.
 *
 * @see StickyListHeadersAdapter
 */
class AdapterWrapper extends BaseAdapter implements StickyListHeadersAdapter {

    final StickyListHeadersAdapter mDelegate;
    final Context mContext;
    private final DataSetObserver mDataSetObserver;
    /**
     * Count of observers registered on this wrapper; it decides when the internal observer joins
     * or leaves the delegate.
     */
    private int mObserverCount;

    AdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        mContext = context;
        mDelegate = delegate;
        // Relays the delegate's notices to this wrapper's observers, so a ListView watching the
        // wrapper refreshes when the delegate's data changes.
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Post-increment: only the step from 0 to 1 registers with the delegate, so the delegate
        // holds the internal observer once however many observers the wrapper has.
        if (mObserverCount++ == 0) {
            mDelegate.registerDataSetObserver(mDataSetObserver);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Pre-decrement: with two observers, the first removal leaves 1 and keeps the delegate
        // link; the second reaches 0 and drops it.
        if (--mObserverCount == 0) {
            mDelegate.unregisterDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * True for the first item and for every item whose header id differs from the previous one.
     */
    boolean startsHeaderGroup(int position) {
        // Header ids 5, 5, 7 give true, false, true for positions 0, 1, 2; the position 0 test
        // short-circuits, so getHeaderId(-1) is never asked.
        return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row that is not a WrapperView is not reused; a fresh one is built.
        WrapperView wrapperView = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(mContext);
        // The wrapper's current children are passed as convertViews so the delegate can reuse
        // them.
        View item = mDelegate.getView(position, wrapperView.mItem, wrapperView);
        // A null header makes update remove any header left from the row's previous position.
        View header = startsHeaderGroup(position) ? mDelegate.getHeaderView(position, wrapperView.mHeader, wrapperView) : null;
        wrapperView.update(item, header);
        return wrapperView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return mDelegate.getHeaderId(position);
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDelegate.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mDelegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mDelegate.isEnabled(position);
    }

    @Override
    public boolean isEmpty() {
        return mDelegate.isEmpty();
    }

    /**
     * Stacks the optional header above the item, full width. It reads only the height of the
     * children's layout params, so adapters may give them params of any layout class.
     */
    static class WrapperView extends ViewGroup {

        View mItem;
        View mHeader;

        WrapperView(Context context) {
            super(context);
        }

        /**
         * Children are compared by identity, so views the delegate reused stay attached and are
         * not re-added.
         */
        void update(View item, View header) {
            if (mItem != item) {
                if (mItem != null) {
                    removeView(mItem);
                }
                // The delegate may return a view that still has another parent, and addView throws
                // IllegalStateException for such a child.
                detachFromParent(item);
                addView(item);
                mItem = item;
            }
            if (mHeader != header) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                if (header != null) {
                    detachFromParent(header);
                    addView(header);
                }
                mHeader = header;
            }
        }

        private static void detachFromParent(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The measured width is always the spec's size, whatever its mode; the height is the
            // header's plus the item's.
            int height = measureChild(mHeader, width) + measureChild(mItem, width);
            setMeasuredDimension(width, height);
        }

        private static int measureChild(View child, int width) {
            if (child == null || child.getVisibility() == GONE) {
                return 0;
            }
            LayoutParams params = child.getLayoutParams();
            // A fixed height in the params is used exactly. MATCH_PARENT and WRAP_CONTENT are
            // negative, so they measure with no bound and the child takes its natural height.
            int heightSpec = params != null && params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            return child.getMeasuredHeight();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The header sits at the top and the item is shifted down by the header's measured
            // height, which stays 0 when the header is absent or GONE.
            int width = right - left;
            int headerHeight = 0;
            if (mHeader != null && mHeader.getVisibility() != GONE) {
                headerHeight = mHeader.getMeasuredHeight();
                mHeader.layout(0, 0, width, headerHeight);
            }
            if (mItem != null && mItem.getVisibility() != GONE) {
                mItem.layout(0, headerHeight, width, headerHeight + mItem.getMeasuredHeight());
            }
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            // Given by addView to children that arrive without layout params.
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
