/*
 * Robolectric tests of the table scanner beyond plain scanning: camera permission denied and asked
 * again, the torch button, and the NFC help dialog. answerSystemDialog plays both the app's own
 * permission dialog and the system's answer through RequestPermissionsActivity, pausing and
 * resuming the scanner around it. The torch test makes the reader's fake preview surface appear
 * and reaches its camera by reflection to read the flash mode.
 */
package ro.ixsalia.buzzey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.client.android.camera.open.OpenCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.permissions_helper.RequestPermissionsActivity;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.qr_code_scanner.QRCodeScanningView;

/** The camera permission asked again after a denial, the torch, the NFC help. */
@RunWith(RobolectricTestRunner.class)
public class ScannerExtrasTest {
    private Application app;

    @Before
    public void setUp() {
        // The session support is started before each test so that signIn can reach the scanner.
        SessionSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cameraAccessAskedAgainAfterDenial() throws Exception {
        // With the camera denied, the app's permission flow runs as soon as the scanner opens.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<TableMarkerScannerActivity> scanner = SessionSupport.signIn();
        // After a denial, the scanner shows its grant-access text instead of scanning.
        answerSystemDialog(scanner, PackageManager.PERMISSION_DENIED);
        assertTrue(AppRun.visibleTexts(scanner.get()).contains(app.getString(R.string.table_qr_codes_scanning_grant_access)));
        // a tap on the scanner asks again, now offering the settings; leaving the app there opens no settings
        AppRun.first(scanner.get().getWindow().getDecorView(), QRCodeScanningView.class).performClick();
        // The second request offers opening the settings, unlike the first.
        assertTrue(AppRun.dialogTexts().contains(app.getString(R.string.permission_open_settings)));
        // The loop drains every activity started so far, so the check below sees only what pausing
        // starts.
        while (shadowOf(scanner.get()).getNextStartedActivity() != null) {
            // the screens started so far
        }
        scanner.pause();
        AppRun.idle(200);
        // Pausing the scanner while the settings offer is up starts no activity.
        assertNull(shadowOf(scanner.get()).getNextStartedActivity());
        scanner.resume();
        AppRun.idle(500);
        // asked once more, the user allows it in the system's dialog: the camera scans
        AppRun.first(scanner.get().getWindow().getDecorView(), QRCodeScanningView.class).performClick();
        // This time the system grants access, and the scanner goes back to scanning.
        answerSystemDialog(scanner, PackageManager.PERMISSION_GRANTED);
        assertTrue(SessionSupport.scanning(scanner.get()));
    }

    /** "Allow access" in the app's dialog, then the system's permission dialog answered. */
    private void answerSystemDialog(ActivityController<TableMarkerScannerActivity> scanner, int answer) {
        SessionSupport.clickInDialog(app.getString(R.string.permission_allow_access));
        ActivityController<RequestPermissionsActivity> request = SessionSupport.open(scanner.get(), RequestPermissionsActivity.class);
        // The scanner is paused while the request activity is in front of it.
        scanner.pause();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is applied before the result is delivered, so a later permission check
            // sees it.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The request code comes from the last request the activity made, so the result matches
        // what it asked.
        int code = shadowOf(request.get()).getLastRequestedPermission().requestCode;
        request.get().onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{answer});
        AppRun.idle(200);
        // Once it has the answer, the request activity finishes itself.
        assertTrue(request.get().isFinishing());
        scanner.resume();
        AppRun.idle(500);
    }

    @Test
    public void torchLightsUnderTheLightButton() throws Exception {
        TableMarkerScannerActivity scanner = SessionSupport.signIn().get();
        QRCodeReaderView reader = AppRun.first(scanner.getWindow().getDecorView(), QRCodeReaderView.class);
        // the camera's preview surface appears
        SurfaceHolder holder = reader.getHolder();
        // Calling each callback of the fake holder, with a 640 by 480 surface, is what makes the
        // reader start its camera.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) reader).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        // The reader keeps its camera inside a private manager, reached here by reflection.
        Object manager = ReflectionHelpers.getField(reader, "mCameraManager");
        Camera camera = ((OpenCamera) ReflectionHelpers.getField(manager, "openCamera")).getCamera();
        // Before the button is pressed, the flash is not on.
        assertNotEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        // The first image button in the window is the light button.
        AppRun.first(scanner.getWindow().getDecorView(), AppCompatImageButton.class).performClick();
        // the camera has no "torch" mode listed, so the light is switched to "on"
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    }

    @Test
    public void nfcHelpThenScanStillWorks() throws Exception {
        TableMarkerScannerActivity scanner = SessionSupport.signIn().get();
        AppRun.click(scanner, app.getString(R.string.table_nfc_tags));
        // The NFC help asks before going on; cancelling leaves the scanner usable.
        assertTrue(AppRun.dialogTexts().contains(app.getString(R.string.table_nfc_tags_scanning_proceed)));
        SessionSupport.clickInDialog(app.getString(R.string.cancel));
        AppRun.idle(500);
        AppRun.scanQRCode(scanner, "131,8");
        SessionSupport.open(scanner, RestaurantTabsActivity.class);
        // The scanned marker led to the session of table 8.
        assertEquals(8, RestaurantTableSession.getSharedSession().getTableId());
    }
}
