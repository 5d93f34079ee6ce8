package ro.ixsalia.buzzey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** Test side of the host: the replacement server the app is pointed at, and waiting while the app works. */
public final class AppRun {
    private static ReplacementServer server;

    /**
     * The host for one test: the replacement server (started once per JVM; Constants.Api is pointed at it
     * before the app reads it), the device's camera, which Robolectric leaves out, and its display's frames.
     */
    public static synchronized ReplacementServer host() {
        if (server == null) {
            server = ReplacementServer.start(0);
            System.setProperty("buzzey.server.root", server.rootUrl());
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Frames come only as the looper's clock moves on (see idle): Robolectric's default (a frame at once whenever
        // one is asked for) never lets the looper idle while a view animation that restarts itself runs.
        ShadowChoreographer.setPaused(true);
        return server;
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return open(from, expected).get();
    }

    /** Opens the activity that the given one started last, as the system would; the caller keeps its lifecycle. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0]);
        }
        ActivityController<T> opened = Robolectric.buildActivity(expected, started[0]).setup();
        idle(1000);
        return opened;
    }

    /** From the app's start, "Get started" without an account: returns the table scanner it opens. */
    public static TableMarkerScannerActivity signInWithoutAccount() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle(3000);
        click(onboarding, "Get started");
        click(onboarding, "Continue without an account");
        return next(onboarding, TableMarkerScannerActivity.class);
    }

    /** Shows the QR code's text to the scanner's camera: the QR reader's listener gets it as decoded text. */
    public static void scanQRCode(Activity scanner, String text) throws ReflectiveOperationException {
        QRCodeReaderView reader = first(scanner.getWindow().getDecorView(), QRCodeReaderView.class);
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(text,
                new PointF[]{new PointF(100, 100), new PointF(300, 100), new PointF(100, 300)});
    }

    /** Signs in without an account and scans the table's code: returns the restaurant's tabs, the session started. */
    public static RestaurantTabsActivity startSession(String tableCode) throws ReflectiveOperationException {
        TableMarkerScannerActivity scanner = signInWithoutAccount();
        scanQRCode(scanner, tableCode);
        RestaurantTabsActivity tabs = next(scanner, RestaurantTabsActivity.class);
        click(tabs, "OK");
        waitUntil(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        return tabs;
    }

    /** The first view of the given class in a view tree, or null. */
    public static <T> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views of a type in a tree, in drawing order. */
    public static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        views(view).stream().filter(type::isInstance).forEach(v -> found.add(type.cast(v)));
        return found;
    }

    /** The views of a tree, in drawing order. */
    public static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** Runs the main looper (advancing its clock) while background requests finish, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(50);
        }
    }

    /**
     * Lets the app run for the given time of its main looper's clock, a frame at a time: a paused Choreographer's
     * frame clock moves on by one frame per frame drawn, so animations keep pace with the looper's clock.
     */
    public static void idle(long millis) {
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts the activity's window shows. */
    public static List<String> visibleTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a view tree shows. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the dialogs shown. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(texts(dialog.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** Clicks the shown view whose text is the given one: in an open dialog first, else in the activity. */
    public static void click(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = find(root, text);
            if (view != null) {
                view.performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\"");
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isClickable() || !(view.getParent() instanceof View) ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
