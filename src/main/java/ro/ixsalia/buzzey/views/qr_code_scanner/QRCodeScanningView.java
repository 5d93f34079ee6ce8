/*
 * Builds a full-screen QR scanner as a FrameLayout with five layers at fixed child indices: the
 * camera reader at 0, a black shutter at 1, a state message panel at 2, a bottom-right button
 * column at 3 and a bounds overlay at 4. replaceSubview rebuilds each layer by dropping the old
 * child and inserting the new one at its index. startCamera covers the feed with the shutter and,
 * after 200 ms, builds a fresh reader, reattaches the stored result handler, removes the shutter
 * and opens the camera. stopCamera cancels any such pending start, turns the torch off and
 * detaches the listener. The reader's too-dark callback can switch the torch on, and the NFC
 * button pauses the camera while a tag dialog is shown.
 */
package ro.ixsalia.buzzey.views.qr_code_scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.DrawableHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanningDialog;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.QRCodeScanningProcess;
import ro.ixsalia.buzzey.views.VectorAccessoryDrawablesTextView;

public class QRCodeScanningView extends FrameLayout {

    /**
     * Replaced by a new instance on each delayed camera start and when the NFC dialog closes. The
     * read listener lives on the reader, so setResultHandler has to run again for every new
     * instance.
     */
    private CustomQRCodeReaderView qrCodeReaderView;
    private View shutterView;
    private LinearLayout stateMessageView;
    private VectorAccessoryDrawablesTextView nfcIndicatorButtonView;
    private TextView stateMessageTextView;
    private QRCodeBoundsView qrCodeBoundsView;
    /**
     * Kept here so the same handler can be reattached to each freshly built reader.
     */
    private OneParameterRunnable resultHandler;
    private LinearLayout buttonsLayout;
    private AppCompatImageButton toggleLightButton;
    /**
     * Updated only when setTorchEnabled returns without throwing, so it reflects the last torch
     * call that succeeded.
     */
    private boolean isFlashlightOn = false;
    private boolean shouldShowQRCodeExample = false;
    /**
     * Runs delayed camera starts on the main thread. pendingCameraStart holds the posted task so
     * stopCamera can remove it; it is null once the task has run or been cancelled.
     */
    private final Handler cameraStartHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingCameraStart;

    // region Properties

    public void setResultHandler(OneParameterRunnable resultHandler) {
        this.resultHandler = resultHandler;

        if (resultHandler != null) {
            // Wraps the library's text and corner points into one QRCode for the caller. It
            // replaces any earlier listener on this reader.
            qrCodeReaderView.setOnQRCodeReadListener((text, vertices) -> resultHandler.run(new QRCode(text, vertices)));
        } else {
            // A null handler leaves the reader with no listener, so scans are ignored.
            qrCodeReaderView.setOnQRCodeReadListener(null);
        }
    }

    /**
     * Adds/removes an example QR code image to the state message view.
     *
     * @param shouldShowQRCodeExample Whether or not an example QR code image should be shown on the state message view
     */
    public void shouldShowQRCodeExample(boolean shouldShowQRCodeExample) {
        this.shouldShowQRCodeExample = shouldShowQRCodeExample;
        // The panel is rebuilt from scratch with the regular purple background and a new, empty
        // TextView. Any message or error color shown before is lost until showScanMessage is
        // called again.
        replaceStateMessageView(getContext(), false);
    }

    // endregion

    // region Construction

    public QRCodeScanningView(Context context) {
        super(context);
        configure(context);
    }

    public QRCodeScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    // endregion

    // region Camera control

    public void startCamera() {
        // Stopping first cancels an earlier pending start, so two delayed starts never stack. The
        // shutter then hides the stale feed during the delay.
        stopCamera();
        replaceShutterView(getContext());

        pendingCameraStart = () -> {
            // Cleared first so a later stopCamera does not try to remove a task that has already
            // run.
            pendingCameraStart = null;
            replaceQRCodeReaderView(getContext());
            // The new reader starts with no listener, so the stored handler is reattached here. If
            // the handler is null, no listener is set.
            setResultHandler(resultHandler);
            removeView(shutterView);

            qrCodeReaderView.startCamera();
        };
        cameraStartHandler.postDelayed(pendingCameraStart, 200);
    }

    public void stopCamera() {
        // A camera start that is still waiting is cancelled, so it cannot reopen the camera.
        if (pendingCameraStart != null) {
            cameraStartHandler.removeCallbacks(pendingCameraStart);
            pendingCameraStart = null;
        }

        if (toggleLightButton != null) {
            // Guarded because toggleFlashlight uses the button, which exists only when the device
            // reports a camera flash.
            toggleFlashlight(false);
        }

        // Removing the listener stops results from arriving after the stop. Only startCamera,
        // setResultHandler or the NFC dialog's callback attach it again.
        qrCodeReaderView.stopCamera();
        qrCodeReaderView.setOnQRCodeReadListener(null);
    }

    // endregion

    // region UI

    public void showScanMessage(int stringRes, boolean isError) {
        showScanMessage(getContext().getString(stringRes), isError);
    }

    public void showScanMessage(String message, boolean isError) {
        // The rebuild creates a new TextView, so the text must be set after it, not before.
        replaceStateMessageView(getContext(), isError);
        stateMessageTextView.setText(message);
    }

    public void showQRCodeScanningProcessState(QRCodeScanningProcess qrCodeScanningProcess) {
        // A state counts as an error when its enum name, lowercased with the US locale, begins
        // with "error". For example, a name ERROR_X becomes "error_x" and gets the red panel.
        showScanMessage(qrCodeScanningProcess.getState().getMessage(), qrCodeScanningProcess.getState().name().toLowerCase(Locale.US).startsWith("error"));
    }

    public void animateScannedQRCodeMarkerView(PointF[] points, boolean success, Runnable completion) {
        // The completion runs after the border has faded in and out and the overlay has been
        // reset.
        qrCodeBoundsView.animate(points, success, completion);
    }

    public void resetScannedQRCodeMarkerView() {
        qrCodeBoundsView.reset();
    }

    /**
     * Sets the NFC indicator button's text color (green for on, red for off).
     */
    public void toggleNFCIndicator(boolean isNFCAdapterOn) {
        // If the device doesn't support NFC, the NFC indicator button view will not exist
        nfcIndicatorButtonView.setTextColor(isNFCAdapterOn ? Color.GREEN : Color.RED);
    }

    // endregion

    // region Private methods

    private void configure(Context context) {
        // replaceSubview inserts at indices 0 to 4, and ViewGroup.addView throws when the index is
        // past the current child count, so the layers must be added in ascending index order.
        replaceQRCodeReaderView(context);
        replaceShutterView(context);
        replaceStateMessageView(context, false);
        // This must come after the reader is built, because addToggleLightButton calls
        // toggleFlashlight, which calls setTorchEnabled on qrCodeReaderView.
        replaceButtonsLayout(context);
        addQRCodeBoundsView(context);
    }

    private void replaceQRCodeReaderView(Context context) {
        // Set up QR Code scanning view
        CustomQRCodeReaderView view = new CustomQRCodeReaderView(context, () -> {
            // The cameras are too dark
            if (Setting.isSettingActive(context, Setting.PersistenceKeys.AUTO_QR_SCANNER_LOW_LIGHT_LED) &&
                toggleLightButton != null && !isFlashlightOn) {
                // Settings indicate that the flashlight should be turned on and it isn't, so do that
                toggleFlashlight(true);

                // Also warn the user
                ViewGroup parentViewGroup = ViewHelper.findParent(this, ViewGroup.class);
                // A Snackbar needs a parent ViewGroup to attach to. With none found, the torch
                // still turns on but no message is shown.
                if (parentViewGroup != null) {
                    Snackbar.make(parentViewGroup, R.string.table_markers_scanning_flashlight_turned_on_low_light, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        view.setBackCamera();
        // The library refocuses the camera every 2000 ms.
        view.setAutofocusInterval(2000);

        // Index 0 keeps the camera feed beneath every other layer.
        this.qrCodeReaderView = (CustomQRCodeReaderView) replaceSubview(qrCodeReaderView, view, 0);
    }

    private void replaceShutterView(Context context) {
        // Set up black shutter view
        View view = new View(context);
        view.setBackgroundColor(Color.BLACK);

        // Index 1 puts the shutter directly over the feed, so the feed is hidden while the shutter
        // is attached.
        this.shutterView = replaceSubview(shutterView, view, 1);
    }

    private void replaceStateMessageView(Context context, boolean isError) {
        // Error panels use red, other panels use purple. The same color fills both the container
        // and the border of its rounded drawable.
        int backgroundColor = ContextCompat.getColor(context, isError ? R.color.red : R.color.backgroundPurple);

        // Set up container view using a stroked drawable
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(backgroundColor);

        BorderedDrawable backgroundDrawable = new BorderedDrawable();
        backgroundDrawable.setBackgroundColor(backgroundColor);
        backgroundDrawable.setBorderColor(backgroundColor);

        float borderWidth = DisplayHelper.dpToPx(getContext(), 2);
        backgroundDrawable.setBorderWidths(new RectF(borderWidth, borderWidth, borderWidth, borderWidth));

        float cornerRadius = DisplayHelper.dpToPx(getContext(), 10);
        backgroundDrawable.setCornerRadii(new BorderedDrawable.CornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius));

        container.setBackground(backgroundDrawable);

        // Set up text view
        this.stateMessageTextView = new TextView(context);
        TextHelper.setTextSize(stateMessageTextView, R.dimen.text_regular);
        stateMessageTextView.setTypeface(ResourcesCompat.getFont(context, R.font.lato_bold));
        stateMessageTextView.setTextColor(Color.WHITE);
        stateMessageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        int textHorizontalPadding = DisplayHelper.dpToPx(context, 5);
        int textVerticalPadding = DisplayHelper.dpToPx(context, 10);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(textHorizontalPadding, textVerticalPadding, textHorizontalPadding, textVerticalPadding);
        // The margins give the text 5 dp on each side and 10 dp above and below inside the panel.
        container.addView(stateMessageTextView, textLayoutParams);

        // Set up an example QR code image view
        if (shouldShowQRCodeExample) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.qr_code_example);

            int exampleQRCodeMargin = DisplayHelper.dpToPx(context, 5);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            imageLayoutParams.gravity = Gravity.CENTER;
            imageLayoutParams.setMargins(exampleQRCodeMargin, exampleQRCodeMargin, exampleQRCodeMargin, exampleQRCodeMargin);
            // Added below the text because the container is a vertical LinearLayout.
            container.addView(imageView, imageLayoutParams);
        }

        // Configure and replace container
        int margin = DisplayHelper.dpToPx(context, 5);
        int marginTop = DisplayHelper.dpToPx(context, 10);
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerLayoutParams.setMargins(margin, marginTop, margin, 0);

        // The panel sits above the feed and shutter, spans the full width and hugs its content. It
        // has 5 dp side margins, a 10 dp top margin and none at the bottom.
        this.stateMessageView = (LinearLayout) replaceSubview(stateMessageView, container, 2, containerLayoutParams);
    }

    private void replaceButtonsLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        int margin = DisplayHelper.dpToPx(context, 5);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, margin, margin);
        // Pins the button column to the bottom-end corner with a 5 dp inset.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

        this.buttonsLayout = (LinearLayout) replaceSubview(buttonsLayout, linearLayout, 3, layoutParams);

        // Each button is added only when its feature is present, so toggleLightButton and
        // nfcIndicatorButtonView can each stay null.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            addToggleLightButton(context);
        }
        if (TableNFCTagScanner.deviceSupportsNFC()) {
            addNFCIndicatorButton(context);
        }
    }

    private void addToggleLightButton(Context context) {
        this.toggleLightButton = new AppCompatImageButton(context);
        toggleLightButton.setBackgroundColor(Color.TRANSPARENT);
        // Each tap flips the torch based on isFlashlightOn, which changes only when the torch call
        // succeeds.
        toggleLightButton.setOnClickListener(v -> toggleFlashlight(!isFlashlightOn));
        int margin = DisplayHelper.dpToPx(context, 5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, margin);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        buttonsLayout.addView(toggleLightButton, layoutParams);

        // Start with the flashlight turned off
        toggleFlashlight(false);
    }

    private void addNFCIndicatorButton(Context context) {
        this.nfcIndicatorButtonView = new VectorAccessoryDrawablesTextView(context);

        int padding = DisplayHelper.dpToPx(context, 5);
        nfcIndicatorButtonView.setCompoundDrawablePadding(padding);

        nfcIndicatorButtonView.setTopDrawable(R.drawable.symbol_icon_wifi);
        nfcIndicatorButtonView.setTypeface(ResourcesCompat.getFont(context, R.font.lato_regular));
        TextHelper.setTextSize(nfcIndicatorButtonView, R.dimen.text_medium);
        nfcIndicatorButtonView.setTextColor(Color.WHITE);
        nfcIndicatorButtonView.setText(R.string.table_nfc_tags);
        nfcIndicatorButtonView.setTintsDrawablesAsText(true);

        nfcIndicatorButtonView.setClickable(true);
        nfcIndicatorButtonView.setFocusable(true);

        // stopCamera inside the segue cancels any pending start, turns off the torch and detaches
        // the listener before the shutter is swapped into the reader's place at index 0.
        nfcIndicatorButtonView.setOnClickListener(v -> Segue.getSharedSegue().performSegue(() -> {
            // Stop the camera
            stopCamera();

            // Cover the camera feed with the shutter view
            replaceSubview(qrCodeReaderView, shutterView, 0);

            // When the dialog calls back, the shutter is removed and a new reader is built at
            // index 0 with the stored handler. The camera then starts at once, without
            // startCamera's 200 ms delay.
            TableNFCTagScanningDialog.show((AppCompatActivity) context, () -> {
                // Re-enable the camera feed
                removeView(shutterView);
                replaceQRCodeReaderView(context);
                setResultHandler(resultHandler);
                qrCodeReaderView.startCamera();
            });
        }));

        int margin = DisplayHelper.dpToPx(context, 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, margin);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        buttonsLayout.addView(nfcIndicatorButtonView, layoutParams);
    }

    private void addQRCodeBoundsView(Context context) {
        // Set up the QR code bounds view in its reset state
        QRCodeBoundsView view = new QRCodeBoundsView(context);
        // Index 4 is the top layer, so the animated border is drawn over the feed, the panel and
        // the buttons.
        this.qrCodeBoundsView = (QRCodeBoundsView) replaceSubview(qrCodeBoundsView, view, 4);

        // Starts with a transparent, empty border, so nothing is visible until
        // animateScannedQRCodeMarkerView runs.
        resetScannedQRCodeMarkerView();
    }

    /**
     * Toggles the {@link #toggleLightButton} button and enables/disables the QR code reader view's torch.
     *
     * @see QRCodeReaderView#setTorchEnabled(boolean)
     */
    private void toggleFlashlight(boolean shouldToggleFlashlightOn) {
        int tintColor = shouldToggleFlashlightOn ? Color.YELLOW : Color.WHITE;
        // The icon is tinted before the torch call. If turning the torch on throws, the recursive
        // call with false repaints the icon white and tries to turn it off.
        toggleLightButton.setImageDrawable(DrawableHelper.getTintedDrawable(getContext(), R.drawable.symbol_icon_light, tintColor));

        try {
            qrCodeReaderView.setTorchEnabled(shouldToggleFlashlightOn);
            isFlashlightOn = shouldToggleFlashlightOn;
        } catch (RuntimeException e) {
            // If turning the torch off throws, the exception is swallowed and isFlashlightOn keeps
            // its previous value.
            if (shouldToggleFlashlightOn) {
                // Try turning it off if turning it on fails
                toggleFlashlight(false);
            }
        }
    }

    /**
     * The old view is removed only when it still has a parent, so a view that was already detached
     * is skipped without error.
     */
    private View replaceSubview(View oldView, View newView, int index, FrameLayout.LayoutParams newViewLayoutParams) {
        // Remove old view
        if (oldView != null && oldView.getParent() != null) {
            removeView(oldView);
        }

        // Add new view
        if (newViewLayoutParams == null) {
            // Inside this FrameLayout, LayoutParams means FrameLayout.LayoutParams, so a null
            // argument makes the view fill the layout in both directions.
            newViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        // Remove the added view if it already has a parent
        ViewParent viewParent = newView.getParent();
        // Detaching the new view from its current parent lets an existing child, such as the
        // shutter, move to another index without addView throwing.
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(newView);
        }

        addView(newView, index, newViewLayoutParams);
        return newView;
    }

    private View replaceSubview(View oldView, View newView, int index) {
        return replaceSubview(oldView, newView, index, null);
    }

    // endregion

    // region Utils

    public static class QRCode {
        private final String text;
        /**
         * Corner points as the reader's listener supplied them. They are used, for example, to
         * size the animated border.
         */
        private final PointF[] points;

        QRCode(String text, PointF[] points) {
            this.text = text;
            this.points = points;
        }

        public PointF[] getPoints() {
            // Returns the same array the reader passed in, so changes to it also affect this
            // QRCode.
            return points;
        }

        public String getText() {
            return text;
        }
    }

    // endregion

}
