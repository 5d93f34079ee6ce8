/*
 * A RecyclerView that keeps a running total of its vertical scroll and can report whether more
 * items lie beyond the last fully visible one. The total is the sum of every onScrolled dy since
 * construction.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithScroll extends RecyclerView {

    private int mAbsoluteScroll;

    public boolean isRecyclerScrollable() {
        // The cast requires a LinearLayoutManager. The result is true when the last fully visible
        // item is not the final one, e.g. position 6 of 10 items; with no items, -1 is compared
        // against -1 and the result is false.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        RecyclerView.Adapter adapter = getAdapter();
        if (layoutManager != null && adapter != null) {
            int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            int numberOfItems = adapter.getItemCount();
            return lastCompletelyVisibleItem < numberOfItems - 1;
        }
        return false;
    }

    public RecyclerViewWithScroll(Context context, AttributeSet attrs) {
        super(context, attrs);

        addOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Positive dy adds downward movement and negative dy subtracts it.
                mAbsoluteScroll += dy;
            }
        });
    }

    public void setAbsoluteScrollListener(@NonNull AbsoluteScrollListener listener) {

    }

    public int getAbsoluteScroll() {
        return mAbsoluteScroll;
    }

    public interface AbsoluteScrollListener {
    }
}
