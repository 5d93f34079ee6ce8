/*
 * Base screen for a paginated, sectioned list. Subclasses supply how pages are fetched, appended
 * and laid out, while this class drives loading, refresh and a footer that shows the status. A
 * full reload shows a waiting dialog and requests start index -1, and the data is cleared when the
 * response arrives. Further pages are requested by overscrolling past the bottom, or on resume
 * while still loading, and they start from the identifier of the last item. Each response updates
 * the state and the footer, then notifies the section adapter. Subclasses must set data and the
 * title and message resources before this class's onCreate and onResume read them.
 */
package ro.ixsalia.buzzey.screens.side_menu.component.paginated_data_list;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.views.FiniteStateView;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;
import ro.ixsalia.buzzey.views.stickylistheaders.StickyListHeadersListView;

public abstract class PaginatedDataListActivity extends SessionBaseActivity {

    /**
     * Footer status states. validStateTransitions lists LOADING to ERROR, LOADING to LOADED and
     * LOADED to COMPLETED, while togglePageLoadingFooterView assigns the state directly.
     */
    public enum State implements FiniteState {
        LOADING, ERROR, LOADED, COMPLETED;

        @Override
        public List validStateTransitions() {
            List validTransitions = new ArrayList();

            // from LOADING
            validTransitions.add(new Pair<>(LOADING, ERROR));
            validTransitions.add(new Pair<>(LOADING, LOADED));

            // from LOADED
            validTransitions.add(new Pair<>(LOADED, COMPLETED));

            return validTransitions;
        }
    }

    /**
     * Receives the section and row of a tapped item and is passed on to the section adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(int section, int row);
    }


    /*
     * Handlers
     */
    private final Handler loadDataHandler = new Handler(Looper.getMainLooper());
    /**
     * Both handlers post to the main thread: one delays next-page loads and the other delays the
     * switch to the completed footer. Each is cleared before new work is posted.
     */
    private final Handler dataLoadingCompletedHandler = new Handler(Looper.getMainLooper());


    /*
     * Instance variables
     */
    protected Collection data;
    /**
     * Read once in onCreate into the additional info text view.
     */
    protected String additionalInfoMessage;

    // a different value on each data set
    protected int titleResource;
    protected int loadingMessageResource;
    protected int loadingCompletedMessageResource;

    /**
     * Stays null until the first footer toggle, so getFiniteStatePayload must not run before that.
     */
    private State state;
    /**
     * Text for the ERROR footer, falling back to a generic string when the request supplies none.
     */
    private String errorMessage;

    private DataMessageViewLayout dataLayout;
    private SwipeRefreshLayout dataRefreshLayout;

    /**
     * Latch that lets one overscroll gesture trigger at most one page load; it clears when the
     * overscroll offset returns to zero.
     */
    private boolean isLoadingDataAfterScrollingPastBottom;

    private StickyListHeadersListView dataListView;
    private FiniteStateView pageLoadingFooterStatusView;

    private PaginatedDataListSectionsAdapter paginatedDataListSectionsAdapter;


    /*
     * Registered alerts
     */
    private boolean wasLastPageLoaded;

    private AppCompatDialog dataLoadingDialog;
    /**
     * In-flight page request, cancelled on pause and on reload.
     */
    private AsyncServerRequest pageDataRequest;


    /*
     * Data loading methods and configuration
     */
    protected abstract boolean shouldLoadNextDataPage(int section, int row);

    /**
     * Starts a request for the page beginning at startIndex, where -1 means the first page. It
     * calls the runnable with the page collection, or null, and an error message, and the returned
     * request is kept so it can be cancelled.
     */
    protected abstract AsyncServerRequest loadDataForPage(int startIndex, TwoParametersRunnable onDataPageReady);

    /**
     * The value returned here is passed as the start index of the next page.
     */
    protected abstract int getIdentifierForLastDataItemOnPage();

    /**
     * Adds a received page to data; on a full reload, data has already been cleared before this is
     * called.
     */
    protected abstract void appendDataPage(Collection dataPage);


    /*
     * Layout configuration
     */
    protected abstract int getNumberOfDataSections();

    protected abstract int getNumberOfRows(int section);

    protected abstract View getItemView(ViewGroup parent);

    protected abstract void configureItemView(View convertView, int section, int row);

    protected abstract View getHeaderView(ViewGroup parent);

    protected abstract void configureHeaderView(View headerView, int section);


    /*
     * Standard Activity lifecycle methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paginated_data_list_activity);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(titleResource);

        TextView additionalInfo = (TextView) findViewById(R.id.additionalInfo);
        additionalInfo.setText(additionalInfoMessage);

        dataLayout = (DataMessageViewLayout) findViewById(R.id.dataLayout);

        /* Swipe to refresh operation */
        dataRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.dataRefreshLayout);
        // Pull-to-refresh runs a full reload from the first page.
        dataRefreshLayout.setOnRefreshListener(this::reloadData);

        dataListView = (StickyListHeadersListView) findViewById(R.id.dataListView);
        configureDataListViewOverScrollDecor();

        paginatedDataListSectionsAdapter = new PaginatedDataListSectionsAdapter(this);
        dataListView.setAdapter(paginatedDataListSectionsAdapter);

        /* Attach a header with back button */
        TitleAndDismissButtonBehavior.attachTo(this);

        /* Specific back navigation method handling */
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onResume() {
        // After the base resume, an empty data set triggers a full reload, and a page load that a
        // pause cut off while in LOADING is started again.
        super.onResume();

        /* Set the status bar color */
        WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);

        /* Reload the data if needed */
        if (shouldReloadDataOnResume()) reloadData();
        else if (state == State.LOADING) loadNextDataPage();
    }

    @Override
    public void onPause() {
        // The exit animation runs only when navigating back.
        if (isGoingBack()) NavigationHelper.animateNavigatingAwayFromActivity(this);
        // Cancels the pending and in-flight page so its callback does not update a paused screen.
        loadDataHandler.removeCallbacksAndMessages(null);
        if (pageDataRequest != null) pageDataRequest.cancel();

        dismissDataLoadingDialog();

        // Clears the pull-to-refresh spinner, since the page load it was waiting for has been
        // cancelled.
        dataRefreshLayout.setRefreshing(false);

        super.onPause();
    }


    @Override
    public boolean shouldIgnoreSessionIfNotStarted() {
        return true;
    }


    /*
     * Helper methods
     */
    private void togglePageLoadingFooterView(State state) {
        // Each call replaces the footer: any pending switch to COMPLETED is dropped and the old
        // footer view is removed. For every state except COMPLETED, a new 52 dp footer is then
        // added.
        this.state = state;
        dataLoadingCompletedHandler.removeCallbacksAndMessages(null);

        if (dataListView.getFooterViewsCount() > 0) {
            pageLoadingFooterStatusView.clearFiniteStateAnimation();
            dataListView.removeFooterView(pageLoadingFooterStatusView);
        }

        if (this.state != State.COMPLETED) {
            pageLoadingFooterStatusView = new FiniteStateView(this);
            pageLoadingFooterStatusView.setLayoutParams(
                    new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DisplayHelper.dpToPx(this, 52)
                    )
            );

            dataListView.addFooterView(pageLoadingFooterStatusView);

            // Posted so it runs after the footer is attached, and it reads the state that is
            // current at that time.
            pageLoadingFooterStatusView.post(
                    () -> pageLoadingFooterStatusView.showFiniteStateWithPayload(getFiniteStatePayload())
            );
        }
    }

    private void configureDataListViewOverScrollDecor() {
        // Assumes the sticky-headers view wraps a ListView as its first child; the overscroll
        // effect is attached to that inner list.
        ListView contentList = (ListView) dataListView.getChildAt(0);

        IOverScrollDecor overScrollDecor = OverScrollDecoratorHelper
                .setUpOverScroll(contentList);

        overScrollDecor.setOverScrollUpdateListener((decor, state, offset) -> {
            // Only negative values (overscrolling past the end) count; top overscroll is treated as zero
            int currentOffset = DisplayHelper.pxToDp(this, Math.max(-(int) offset, 0));
            // The latch resets only when the list is back at rest, with an offset of zero.
            if (currentOffset == 0) isLoadingDataAfterScrollingPastBottom = false;

            // Example: dragging 60 dp past the end loads once, and holding or dragging further
            // does nothing until the offset drops back to 0.
            if (!isLoadingDataAfterScrollingPastBottom && currentOffset >= 50) {
                isLoadingDataAfterScrollingPastBottom = true;
                loadNextDataPage();
            }
        });
    }

    private void dismissDataLoadingDialog() {
        if (dataLoadingDialog != null && dataLoadingDialog.isShowing())
            dataLoadingDialog.dismiss();
    }

    /**
     * Shows the given message string in place of the content.
     */
    public void toggleContentVisibility(int error) {
        dataLayout.toggleDataMessage(error, false);
    }

    public void toggleContentVisibility() {
        dataLayout.toggleDataMessage();
    }

    /*
     * Data loading methods
     */
    protected void reloadData() {
        // A reload drops any posted next-page load and the in-flight request, then fetches from
        // index -1 under a waiting dialog.
        wasLastPageLoaded = false;
        dismissDataLoadingDialog();
        loadDataHandler.removeCallbacksAndMessages(null);
        if (pageDataRequest != null) pageDataRequest.cancel();

        dataLoadingDialog = DialogHelper.showWaitingDialog(this, loadingMessageResource);
        loadDataPage(-1);
    }

    private void loadDataPage(int startIndex) {
        pageDataRequest = loadDataForPage(startIndex, (dataPage, errorMessagePayload) -> {
            Collection dataPageList = (Collection) dataPage;
            String errorMessage = (String) errorMessagePayload;

            // Only a first-page response, with a negative start index, clears data, and only when
            // that response arrives. The old rows stay visible until then, and the clear also
            // happens when the response is an error.
            if (startIndex < 0) data.clear();
            if (dataPageList != null) {
                appendDataPage(dataPageList);
                togglePageLoadingFooterView(State.LOADED);
                // An empty page marks the end: the footer first shows LOADED, then after 2000 ms
                // switches to COMPLETED, which removes it.
                if (dataPageList.size() == 0) {
                    wasLastPageLoaded = true;
                    dataLoadingCompletedHandler.removeCallbacksAndMessages(null);
                    dataLoadingCompletedHandler.postDelayed(
                            () -> togglePageLoadingFooterView(State.COMPLETED),
                            2000
                    );
                }
            } else {
                // A null page counts as a failure: the end flag is set just as for the last page,
                // and the footer shows the error.
                this.errorMessage = errorMessage != null ? errorMessage : getString(R.string.data_list_page_loading_error);

                wasLastPageLoaded = true;
                togglePageLoadingFooterView(State.ERROR);
            }

            // Runs for success and failure alike, after the data and the footer have been updated.
            paginatedDataListSectionsAdapter.notifyDataSetChanged();
            dismissDataLoadingDialog();
            dataRefreshLayout.setRefreshing(false);
        });
    }

    void loadNextDataPage() {
        // The footer shows LOADING at once, and the request starts 300 ms later with the last
        // item's identifier as its start index; the end flag stays cleared in the meantime.
        wasLastPageLoaded = false;
        togglePageLoadingFooterView(State.LOADING);

        loadDataHandler.postDelayed(
                () -> loadDataPage(getIdentifierForLastDataItemOnPage()),
                300
        );
    }


    /*
     * Configuration methods
     */
    protected boolean shouldReloadDataOnResume() {
        // Default: reload only when there is no data, so data must be non-null; subclasses may
        // override this.
        return data.size() == 0;
    }

    public FiniteState.FiniteStatePayload getFiniteStatePayload() {
        FiniteState.FiniteStatePayload payload = null;

        // Maps the footer state to a message, an icon and an animation. ERROR uses the stored
        // text, and LOADED and COMPLETED share the completed look.
        switch (state) {
            case LOADING:
                payload = new FiniteState.FiniteStatePayload(
                        loadingMessageResource,
                        R.drawable.symbol_status_waiting,
                        FiniteState.FiniteStateAnimation.FAST_WAIT_SPIN
                );
                break;
            case ERROR:
                payload = new FiniteState.FiniteStatePayload(
                        errorMessage,
                        R.drawable.symbol_status_error,
                        FiniteState.FiniteStateAnimation.ATTENTION_BOUNCE
                );
                break;
            case LOADED:
            case COMPLETED:
                payload = new FiniteState.FiniteStatePayload(
                        loadingCompletedMessageResource,
                        R.drawable.symbol_status_elapsed,
                        FiniteState.FiniteStateAnimation.SUCCESS_FLIP
                );
                break;
        }

        return payload;
    }

    protected void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Must be called after onCreate, once the adapter exists.
        paginatedDataListSectionsAdapter.setOnItemClickListener(onItemClickListener);
    }


    /**
     * Package-private read of the flag that an empty or failed page sets and that a reload or
     * next-page load clears.
     */
    boolean wasLastPageLoaded() {
        return wasLastPageLoaded;
    }
}
