/*
 * Shows a non-cancellable bottom-sheet notice asking the user to scan a table NFC tag, with a
 * looping animation of a phone outline. The dialog and the animator live in static fields, so
 * show() first hides any dialog still showing and hide() can later find both. show() builds its
 * content through createContentView, which builds the scan graphic in createScanAnimationView;
 * that graphic draws the phone in createDeviceView and starts the animation. hide() stops the
 * animation, dismisses the dialog only while its owner activity is alive, and clears the
 * reference. The Cancel button runs hide() before the caller's callback.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner;

import static androidx.core.content.ContextCompat.getColor;
import static androidx.core.content.res.ResourcesCompat.getFont;
import static ro.ixsalia.buzzey.helpers.DisplayHelper.dpToPx;
import static ro.ixsalia.buzzey.helpers.NavigationHelper.navigateToGeneralNFCSettings;
import static ro.ixsalia.buzzey.helpers.TextHelper.setTextSize;
import static ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.customizeSymbol;
import static ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.showMessageDialog;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.components.drawables.CustomDrawable;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.DialogType;
import ro.ixsalia.buzzey.views.BorderedView;
import ro.ixsalia.buzzey.views.VectorAccessoryDrawablesTextView;

public abstract class TableNFCTagScanningDialog {

    /**
     * The dialog currently tracked, or null; shared by show and hide so that a later show can
     * dismiss an earlier dialog.
     */
    private static AppCompatDialog customDialog;
    /**
     * Animator driving the device view; kept so its listener can be cleared and it can be
     * cancelled, which ends the self-restarting loop.
     */
    private static ViewPropertyAnimator deviceViewAnimator;

    public static void show(
            @NonNull AppCompatActivity activity,
            @NonNull Runnable onCancelled
    ) {
        // Dismisses a visible earlier dialog first so it is not left on screen with no reference
        // to it; hide also stops its animation.
        if (customDialog != null && customDialog.isShowing()) {
            hide();
        }

        // Showing a window for a finishing or destroyed activity would fail, so nothing is built
        // or shown then; the content view, and with it the animation, is only created inside the
        // builder passed to showMessageDialog.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            customDialog = showMessageDialog(
                    activity,
                    builder -> builder.setTitle(R.string.table_nfc_tag_scanning_dialog_title)
                            .setMessage(null)
                            .setDialogType(DialogType.NOTICE)
                            .setDialogCustomSubview(createContentView(activity))
                            .setDialogCancellable(false)
                            .setDialogIsBottomSheet(true)
                            .setDialogButtonOption(
                                    new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.cancel)
                                            .setButtonAction(() -> {
                                                // hide runs first, so the dialog and animation are
                                                // already gone when the caller's cancel callback
                                                // runs.
                                                hide();
                                                onCancelled.run();
                                            })
                                            .build()
                            )
            );

            // The returned dialog is checked for null; the symbol styling and owner are only
            // applied to a real dialog.
            if (customDialog != null) {
                customizeSymbol(customDialog, R.drawable.symbol_icon_wifi, getColor(activity, R.color.backgroundPurple), Color.WHITE);
                // The owner set here is read back in hide to check that the activity is still
                // alive before dismissing.
                customDialog.setOwnerActivity(activity);
            }
        }
    }

    public static void hide() {
        // Runs even when no dialog is showing, so the animation loop always ends on hide.
        stopDeviceViewAnimation();
        if (customDialog != null && customDialog.isShowing()) {
            final AppCompatActivity ownerActivity = (AppCompatActivity) customDialog.getOwnerActivity();
            // A null owner, or one that is finishing or destroyed, skips dismiss; the reference is
            // still cleared below.
            if (ownerActivity != null && !ownerActivity.isFinishing() && !ownerActivity.isDestroyed()) {
                customDialog.dismiss();
            }
        }
        // Cleared in every case so the static field no longer holds the dialog, and through it the
        // activity, once hide returns.
        customDialog = null;
    }

    @NonNull
    private static LinearLayout createContentView(
            @NonNull AppCompatActivity activity
    ) {
        // One 5 dp margin is reused on all four sides of every child in the column.
        final int margin = dpToPx(activity, 5);

        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Building this view also starts the device animation.
        final FrameLayout scanView = createScanAnimationView(activity);

        final LinearLayout.LayoutParams scanViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        scanViewLayoutParams.setMargins(margin, margin, margin, margin);
        scanViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(scanView, scanViewLayoutParams);

        final TextView proceedTextView = new TextView(activity);
        proceedTextView.setText(R.string.table_nfc_tags_scanning_proceed);
        proceedTextView.setTextColor(Color.BLACK);
        proceedTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setTextSize(proceedTextView, R.dimen.text_regular);
        proceedTextView.setTypeface(getFont(activity, R.font.lato_regular));
        final LinearLayout.LayoutParams proceedTextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        proceedTextLayoutParams.setMargins(margin, margin, margin, margin);
        layout.addView(proceedTextView, proceedTextLayoutParams);

        // Checked once when the content is built; the notice is not removed if NFC is switched on
        // while the dialog stays open.
        if (!TableNFCTagScanner.deviceHasNFCEnabled()) {
            final TextView nfcNotEnabledTextView = new TextView(activity);
            nfcNotEnabledTextView.setText(R.string.table_nfc_tag_scanning_dialog_nfc_not_enabled);
            nfcNotEnabledTextView.setTextColor(Color.BLACK);
            nfcNotEnabledTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            setTextSize(nfcNotEnabledTextView, R.dimen.text_small);
            nfcNotEnabledTextView.setTypeface(getFont(activity, R.font.lato_light));
            final LinearLayout.LayoutParams nfcNotEnabledTextLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            nfcNotEnabledTextLayoutParams.setMargins(margin, margin, margin, margin);
            layout.addView(nfcNotEnabledTextView, nfcNotEnabledTextLayoutParams);
        }

        final VectorAccessoryDrawablesTextView nfcSettingsTextView = new VectorAccessoryDrawablesTextView(activity);
        nfcSettingsTextView.setCompoundDrawablePadding(dpToPx(activity, 5));
        nfcSettingsTextView.setStartDrawable(R.drawable.symbol_side_menu_cog);
        nfcSettingsTextView.setTypeface(getFont(activity, R.font.lato_regular));
        setTextSize(nfcSettingsTextView, R.dimen.text_medium);
        nfcSettingsTextView.setTextColor(Color.BLACK);
        nfcSettingsTextView.setTintsDrawablesAsText(true);
        nfcSettingsTextView.setClickable(true);
        nfcSettingsTextView.setFocusable(true);
        // The settings link stays in the column whether or not the NFC notice above was added.
        nfcSettingsTextView.setOnClickListener(v -> navigateToGeneralNFCSettings(activity));
        final LinearLayout.LayoutParams nfcSettingsTextViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nfcSettingsTextViewLayoutParams.setMargins(margin, margin, margin, margin);
        // Aligns the settings link to the trailing edge instead of centring it like the scan
        // graphic.
        nfcSettingsTextViewLayoutParams.gravity = Gravity.END;
        layout.addView(nfcSettingsTextView, nfcSettingsTextViewLayoutParams);

        return layout;
    }

    @NonNull
    private static FrameLayout createScanAnimationView(
            @NonNull AppCompatActivity activity
    ) {
        final float borderWidth = dpToPx(activity, 2);

        FrameLayout layout = new FrameLayout(activity);
        LinearLayout.LayoutParams layoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(layoutLayoutParams);

        final int size = dpToPx(activity, 114);
        // The radius is half the 114 dp side (114 / 2 = 57), so the rounded border is drawn as a
        // full circle.
        final float cornerRadius = dpToPx(activity, 57);
        final BorderedView borderView = new BorderedView(activity);
        borderView.setBorderWidths(new RectF(borderWidth, borderWidth, borderWidth, borderWidth));
        borderView.setCornerRadii(new BorderedDrawable.CornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius));
        borderView.setBorderColor(Color.BLACK);
        final FrameLayout.LayoutParams borderViewLayoutParams = new FrameLayout.LayoutParams(size, size);
        borderViewLayoutParams.gravity = Gravity.CENTER;
        layout.addView(borderView, borderViewLayoutParams);

        // The icon label sits at the top centre of the frame, kept 20 dp in from every edge so it
        // stays inside the circle.
        final VectorAccessoryDrawablesTextView textView = new VectorAccessoryDrawablesTextView(activity);
        textView.setStartDrawable(R.drawable.symbol_icon_wifi);
        textView.setTypeface(getFont(activity, R.font.lato_regular));
        setTextSize(textView, R.dimen.text_medium);
        textView.setTextColor(Color.BLACK);
        textView.setTintsDrawablesAsText(true);
        final int textMargin = dpToPx(activity, 20);
        final FrameLayout.LayoutParams scanLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        scanLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        scanLayoutParams.setMargins(textMargin, textMargin, textMargin, textMargin);
        layout.addView(textView, scanLayoutParams);

        final int deviceViewHorizontalMargin = dpToPx(activity, 15);
        final View deviceView = createDeviceView(activity);
        final FrameLayout.LayoutParams deviceViewLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        deviceViewLayoutParams.gravity = Gravity.CENTER;
        // With centre gravity a top margin shifts the device view 15 dp below the middle of the
        // circle.
        deviceViewLayoutParams.setMargins(0, deviceViewHorizontalMargin, 0, 0);
        layout.addView(deviceView, deviceViewLayoutParams);

        // The loop starts as soon as the view exists, before it is attached to the dialog.
        performDeviceViewAnimation(deviceView);

        return layout;
    }

    @NonNull
    private static View createDeviceView(
            @NonNull AppCompatActivity activity
    ) {
        final FrameLayout layout = new FrameLayout(activity);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(layoutParams);

        final float borderWidth = dpToPx(activity, 2);
        // The phone outline is 30 dp wide and 50 dp tall; the three marks below are sized from
        // this width.
        final int height = dpToPx(activity, 50);
        final int width = dpToPx(activity, 30);

        final BorderedView borderedViewOutline = new BorderedView(activity);
        borderedViewOutline.setBorderWidths(new RectF(borderWidth, borderWidth, borderWidth, borderWidth));
        borderedViewOutline.setBorderColor(Color.BLACK);
        layout.addView(borderedViewOutline, new FrameLayout.LayoutParams(width, height));

        // Truncated to whole pixels; for example a width of 90 px gives 90 / 6.7 = 13.43, so 13
        // px.
        final int squareSize = (int) (width / 6.7);
        final int outlineDistFromBottom = dpToPx(activity, 5);

        final View blackSquare = new BorderedView(activity);
        blackSquare.setBackgroundColor(Color.BLACK);
        final FrameLayout.LayoutParams squareParams = new FrameLayout.LayoutParams(
                squareSize,
                squareSize
        );
        // Left margins of one, three and five square sizes leave a one-square gap between the
        // marks; with 13 px they start at 13, 39 and 65 px and the last ends at 78 px, inside a 90
        // px outline. Each sits 5 dp above the bottom edge.
        squareParams.setMargins(squareSize, 0, 0, outlineDistFromBottom);
        squareParams.gravity = Gravity.BOTTOM | Gravity.START;
        layout.addView(blackSquare, squareParams);

        // squareSize / 2 is integer division before the float conversion, so 13 px gives a radius
        // of 6, not 6.5.
        final float circleRadius = squareSize / 2;
        final BorderedView circleBorderedView = new BorderedView(activity);
        circleBorderedView.setBorderBackgroundColor(Color.BLACK);
        circleBorderedView.setCornerRadii(new BorderedDrawable.CornerRadii(circleRadius, circleRadius, circleRadius, circleRadius));
        final FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(
                squareSize,
                squareSize
        );
        circleParams.setMargins(squareSize * 3, 0, 0, outlineDistFromBottom);
        circleParams.gravity = Gravity.BOTTOM | Gravity.START;
        layout.addView(circleBorderedView, circleParams);

        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(activity.getResources().getDimension(R.dimen.text_regular));
        // The callback's own paint fills the background white, while the outer paint draws the
        // glyph; subtracting (descent + ascent) / 2, where ascent is negative, centres the text
        // vertically on the canvas.
        final CustomDrawable drawable = new CustomDrawable((canvas, mPaint) -> {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(mPaint);
            canvas.drawText("◂", canvas.getWidth() / 2,(int)((canvas.getHeight() / 2) - (paint.descent() + paint.ascent()) / 2), paint);
        });
        final View whiteInsideSquareView = new TextView(activity);
        whiteInsideSquareView.setBackground(drawable);
        final FrameLayout.LayoutParams innerSquareViewParams = new FrameLayout.LayoutParams(
                squareSize,
                squareSize
        );
        innerSquareViewParams.setMargins(squareSize * 5, 0, 0, outlineDistFromBottom);
        innerSquareViewParams.gravity = Gravity.BOTTOM | Gravity.START;
        layout.addView(whiteInsideSquareView, innerSquareViewParams);

        return layout;
    }

    private static void stopDeviceViewAnimation() {
        if (deviceViewAnimator != null) {
            // The listener is removed before cancel so that no stop callback raised by the cancel
            // can start the loop again.
            deviceViewAnimator.setListener(null);
            deviceViewAnimator.cancel();
            deviceViewAnimator = null;
        }
    }

    // Toggles the device view between its raised, tilted pose and its resting pose, restarting on each stop
    private static void performDeviceViewAnimation(@NonNull View deviceView) {
        // Cancels any earlier animator so only one loop runs on the device view.
        stopDeviceViewAnimation();

        // Each pass heads for the opposite pose from the view's current state: resting values
        // (translationY 0, rotationX 0) lead to -20 dp up and a 10 degree tilt, raised values lead
        // back to 0. Each leg takes 1500 ms, so a full up-and-down cycle takes 3000 ms.
        deviceViewAnimator = deviceView.animate()
                .translationY(dpToPx(deviceView.getContext(), deviceView.getTranslationY() < 0 ? 0 : -20))
                .rotationX(deviceView.getRotationX() > 0 ? 0 : 10)
                .setDuration(1500)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        deviceViewAnimator.setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStop(@NonNull Animator animator) {
                // Clearing the listener first means that the cancel issued by the recursive call's
                // stopDeviceViewAnimation cannot re-enter this callback.
                deviceViewAnimator.setListener(null);
                performDeviceViewAnimation(deviceView);
            }
        });
        deviceViewAnimator.start();
    }

}
