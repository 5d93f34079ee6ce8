package ro.ixsalia.buzzey.sidemenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ro.ixsalia.buzzey.sidemenu.SideMenuRun.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.side_menu.bills_history.activity.BillsHistoryActivity;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.activity.LoyaltyPointsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.stickylistheaders.StickyListHeadersListView;

/** Loyalty points per restaurant; bills history grouped by day and one bill. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1000dp")
public class ListsTest {

    @Before
    public void setUp() {
        signedOut();
    }

    @Test
    public void loyaltyPointsOfTwoRestaurantsPageByPage() {
        TableMarkerScannerActivity scanner = signInAsAna();
        menu(scanner, "Loyalty points");
        LoyaltyPointsActivity points = AppRun.next(scanner, LoyaltyPointsActivity.class);
        // the first page holds both restaurants; showing the last row asks for the next page, which is empty
        loaded(points, "Harbour Cafe");
        List<String> texts = AppRun.visibleTexts(points);
        assertTrue(texts.toString(), texts.containsAll(List.of("Demo Bistro", "25", "Harbour Cafe", "7.5")));
        assertTrue(texts.indexOf("Demo Bistro") < texts.indexOf("Harbour Cafe"));
    }

    @Test
    public void billsHistoryByDayAndOneBill() {
        TableMarkerScannerActivity scanner = signInAsAna();
        menu(scanner, "Bills history");
        BillsHistoryActivity history = AppRun.next(scanner, BillsHistoryActivity.class);
        loaded(history, "Harbour Cafe");
        List<String> texts = AppRun.visibleTexts(history);
        // newest first, one header per day; points earned in green, spent in red
        assertTrue(texts.toString(), texts.containsAll(List.of("June 12, 2024", "Harbour Cafe", "Terrace 1", "- 5 points",
                "May 1, 2024", "Demo Bistro", "Table 4", "+ 2.1 points")));
        assertTrue(texts.indexOf("Harbour Cafe") < texts.indexOf("Demo Bistro"));

        row(history, "Demo Bistro").performClick();
        AppRun.waitUntil(() -> AppRun.visibleTexts(history).contains("Tiramisu"));
        assertTrue(AppRun.visibleTexts(history).containsAll(List.of("Caesar Salad", "24", "Tiramisu", "18")));

        // back closes the bill, and the list is loaded again (its footer comes back)
        AppRun.idle(600);
        history.getOnBackPressedDispatcher().onBackPressed();
        AppRun.waitUntil(() -> AppRun.visibleTexts(history).contains("All your bills are loaded"));
        assertFalse(AppRun.visibleTexts(history).contains("Tiramisu"));
        assertTrue(AppRun.visibleTexts(history).contains("Harbour Cafe"));
    }

    @Test
    public void newAccountHasNoPointsAndNoBills() {
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        menu(scanner, "Loyalty points");
        LoyaltyPointsActivity points = AppRun.next(scanner, LoyaltyPointsActivity.class);
        AppRun.waitUntil(() -> AppRun.visibleTexts(points).contains("You have no loyalty points yet"));
        points.finish();
        menu(scanner, "Bills history");
        BillsHistoryActivity history = AppRun.next(scanner, BillsHistoryActivity.class);
        AppRun.waitUntil(() -> AppRun.visibleTexts(history).contains("You have no bills yet"));
    }

    /** Waits until the list shows the text and its last (empty) page came: the loading footer is gone. */
    private static void loaded(Activity list, String text) {
        StickyListHeadersListView view = list.findViewById(R.id.dataListView);
        AppRun.waitUntil(() -> AppRun.visibleTexts(list).contains(text) && view.getFooterViewsCount() == 0);
    }

    /** The list row that shows the text (the view the row's tap goes to). */
    private static View row(BillsHistoryActivity history, String text) {
        ListView list = (ListView) ((ViewGroup) history.findViewById(R.id.dataListView)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup wrapper = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < wrapper.getChildCount(); j++) {
                View view = wrapper.getChildAt(j);
                if (view.hasOnClickListeners() && AppRun.texts(view).contains(text)) return view;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
