package ro.ixsalia.buzzey.views.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView (always child 0) whose items are grouped under headers from a
 * StickyListHeadersAdapter. Each group's header is shown above its first item, and the header of
 * the group at the top stays pinned over the list until the next header pushes it up.
 */
public class StickyListHeadersListView extends FrameLayout {

    private final ListView mList;
    private AdapterWrapper mAdapter;
    private AbsListView.OnScrollListener mOnScrollListener;

    private View mHeader;
    private Long mHeaderId;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The pinned header is fetched again on the next update, as its content may have changed.
            mHeaderId = null;
        }

        @Override
        public void onInvalidated() {
            mHeaderId = null;
        }
    };

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mList = new ListView(context);
        mList.setDivider(null);
        mList.setDividerHeight(0);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updateHeader(firstVisibleItem);
            }
        });
        addView(mList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ListView getWrappedList() {
        return mList;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        if (adapter == null) {
            mAdapter = null;
        } else if (adapter instanceof SectionIndexer) {
            mAdapter = new SectionIndexerAdapterWrapper(getContext(), adapter);
        } else {
            mAdapter = new AdapterWrapper(getContext(), adapter);
        }
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        clearHeader();
        mList.setAdapter(mAdapter);
    }

    /**
     * The adapter given to setAdapter, not the wrapper the list uses.
     */
    public StickyListHeadersAdapter getAdapter() {
        return mAdapter == null ? null : mAdapter.mDelegate;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public void addFooterView(View view) {
        mList.addFooterView(view);
    }

    public void removeFooterView(View view) {
        mList.removeFooterView(view);
    }

    public int getFooterViewsCount() {
        return mList.getFooterViewsCount();
    }

    public void setSelectionFromTop(int position, int y) {
        mList.setSelectionFromTop(position, y);
    }

    private void updateHeader(int firstVisibleItem) {
        int adapterCount = mAdapter == null ? 0 : mAdapter.getCount();
        // No pinned header over footers, over an empty list, or while the first header is still
        // fully in view below the top.
        if (adapterCount == 0 || mList.getChildCount() == 0 || firstVisibleItem >= adapterCount
                || (firstVisibleItem == 0 && mList.getChildAt(0).getTop() > 0)) {
            clearHeader();
            return;
        }

        long headerId = mAdapter.getHeaderId(firstVisibleItem);
        if (mHeaderId == null || mHeaderId != headerId) {
            View header = mAdapter.getHeaderView(firstVisibleItem, mHeader, this);
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                if (header.getLayoutParams() == null) {
                    addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    addView(header);
                }
                mHeader = header;
            }
            mHeaderId = headerId;
            mHeader.setVisibility(VISIBLE);
            // Measured now, so the push-up below already knows the header's height.
            ViewGroup.LayoutParams params = mHeader.getLayoutParams();
            mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), params != null && params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The first header of the next group pushes the pinned header up as it reaches it.
        int offset = 0;
        for (int i = 1; i < mList.getChildCount(); i++) {
            int position = firstVisibleItem + i;
            if (position >= adapterCount) {
                break;
            }
            if (mAdapter.getHeaderId(position) != headerId) {
                offset = Math.min(0, mList.getChildAt(i).getTop() - mHeader.getMeasuredHeight());
                break;
            }
        }
        mHeader.setTranslationY(offset);
    }

    private void clearHeader() {
        if (mHeader != null) {
            mHeader.setVisibility(GONE);
        }
        mHeaderId = null;
    }
}
