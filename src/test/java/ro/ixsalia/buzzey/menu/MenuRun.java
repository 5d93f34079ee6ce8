package ro.ixsalia.buzzey.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderCartActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** Steps the menu and order tests share: a table session on the Menu tab, screens opened as the system does. */
final class MenuRun {
    static ActivityController<RestaurantTabsActivity> tabs;

    private MenuRun() {}

    /**
     * From the app's start, signed out and with no order: "Get started" without an account, the table's code
     * scanned, the Terms accepted and, once the session is STARTED, the Menu tab with the menu loaded.
     */
    static RestaurantTabsActivity menuTab(String tableCode) throws ReflectiveOperationException {
        AppRun.host();
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().loadPersistedData();
        RestaurantTableSession.resetSharedSession();
        RestaurantTableOrder.resetSharedTableOrder();
        LastRestaurantTableOrder.resetSharedLastTableOrder();
        Segue.getSharedSegue().allowPerformingLaterSegues();
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        AppRun.scanQRCode(scanner, tableCode);
        tabs = open(null, scanner, RestaurantTabsActivity.class);
        AppRun.click(tabs.get(), "OK");
        AppRun.waitUntil(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        tabs.get().selectTabAtIndex(1);
        waitFor(tabs.get(), "Drinks");
        AppRun.idle(700);
        return tabs.get();
    }

    /** Opens the activity the given one started last as the system does: the one below paused, the intent parcelled. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> below, Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        AppRun.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0]);
        }
        if (below != null) {
            below.pause();
        }
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<T> opened = Robolectric.buildActivity(expected, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        AppRun.idle(700);
        return opened;
    }

    /** Destroys a finished activity and resumes the one below it. */
    static void close(ActivityController<?> finished, ActivityController<?> below) {
        AppRun.waitUntil(() -> finished.get().isFinishing());
        finished.pause().stop().destroy();
        below.resume();
        AppRun.idle(700);
    }

    /** Lets the app run until the activity shows the text; returns its view. */
    static TextView waitFor(Activity activity, String text) {
        TextView[] found = new TextView[1];
        AppRun.waitUntil(() -> (found[0] = shown(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** The texts a view shows, with its id looked up in the activity. */
    static List<String> texts(Activity activity, int id) {
        return AppRun.texts(activity.findViewById(id));
    }

    /** The texts of the open dialog. */
    static List<String> dialogTexts() {
        return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The shown text view with this text, or null. */
    static TextView shown(View view, String text) {
        return AppRun.all(view, TextView.class).stream().filter(t -> t.isShown() && text.contentEquals(t.getText())).findFirst().orElse(null);
    }

    /** Presses the button of the open dialog that reads this text (its title may read the same). */
    static void pressDialogButton(String text) {
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (Button button : AppRun.all(view, Button.class)) {
            if (text.contentEquals(button.getText())) {
                button.performClick();
                AppRun.idle(300);
                return;
            }
        }
        throw new AssertionError("no button \"" + text + "\"");
    }

    /** Taps the middle of the view with a touch sent to its window, as a finger would. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle(300);
    }

    /** Clicks the row (the nearest clickable view holding it) that shows the view. */
    static void clickRow(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.idle(300);
    }

    /** Taps "Order" on the product's cell in the menu list. */
    static void order(Activity activity, String product) {
        TextView title = waitFor(activity, product);
        ((View) title.getParent()).findViewById(title.getId() == R.id.title2 ? R.id.orderButtonView2 : R.id.orderButtonView1).performClick();
        AppRun.idle(300);
    }

    /** The cart button on the Menu tab opens the cart. */
    static ActivityController<TableOrderCartActivity> openCart() {
        AppRun.idle(700);
        tabs.get().findViewById(R.id.tableOrderCartButtonView).performClick();
        return open(tabs, tabs.get(), TableOrderCartActivity.class);
    }

}
