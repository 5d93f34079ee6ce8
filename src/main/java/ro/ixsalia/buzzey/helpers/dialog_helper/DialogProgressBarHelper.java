/*
 * Shows a dialog that contains a horizontal progress bar and animates the bar from a start value
 * to an end value over a set duration. The caller's show action receives the newly built bar and
 * returns the dialog it created. That dialog and the animator are kept on the helper so that
 * dismissProgressBarDialog can close the dialog and stop the animation later. When the enable flag
 * is set, DialogHelper.toggleButton is called for button index 0 with false before the animation
 * starts. The animator's stop callback then calls it with true, as long as the dialog has not been
 * dismissed.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterReturningRunnable;

public class DialogProgressBarHelper {

    /**
     * Holds the dialog returned by the caller's show action. It is null before showing, after
     * dismissal, or when the action returned null, and the animator's stop callback reads it.
     */
    private AppCompatDialog progressBarDialog;
    /**
     * Kept so that dismissal can detach the animator's listener and cancel it.
     */
    private ObjectAnimator dialogProgressAnimator;

    /**
     * The constructor is private, so a helper is obtained only through this factory or the preset
     * below. The dialog has already been requested when the helper is returned, so the caller
     * keeps the helper in order to dismiss it.
     */
    public static DialogProgressBarHelper showProgressBarDialog(AppCompatActivity activity,
                                                                int progressBarPaddings, long progressAnimationDuration, int progressAnimationFrom, int progressAnimationTo,
                                                                boolean shouldEnableFirstDialogButtonAfterAnimation, OneParameterReturningRunnable<ProgressBar, AppCompatDialog> showDialogAction) {
        DialogProgressBarHelper dialogProgressBarHelper = new DialogProgressBarHelper();
        dialogProgressBarHelper.showDialog(activity, progressBarPaddings, progressAnimationDuration, progressAnimationFrom, progressAnimationTo, shouldEnableFirstDialogButtonAfterAnimation, showDialogAction);
        return dialogProgressBarHelper;
    }

    public static DialogProgressBarHelper showEnableFirstButtonProgressBarDialog(AppCompatActivity activity,
                                                                                 int progressBarPaddings, OneParameterReturningRunnable<ProgressBar, AppCompatDialog> showDialogAction) {
        // Preset that animates from 0 to 100 over 5000 ms, which is one progress unit every 50 ms,
        // and that re-enables the first button at the end.
        return DialogProgressBarHelper.showProgressBarDialog(activity, progressBarPaddings, 5000, 0, 100, true, showDialogAction);
    }

    private DialogProgressBarHelper() {

    }

    public boolean isProgressBarDialogShowing() {
        // Also false when the show action returned null.
        return progressBarDialog != null && progressBarDialog.isShowing();
    }

    public void dismissProgressBarDialog() {
        if (isProgressBarDialogShowing()) {
            // The owner activity is the one set in showDialog. Dismissing is skipped while that
            // activity is finishing or destroyed, but the reference below is still cleared.
            AppCompatActivity activity = (AppCompatActivity) progressBarDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                progressBarDialog.dismiss();
            }
        }
        progressBarDialog = null;

        if (dialogProgressAnimator != null) {
            // Listeners are removed before cancel because ObjectAnimator.cancel notifies its
            // listeners, so the stop callback cannot run after dismissal.
            dialogProgressAnimator.removeAllListeners();
            dialogProgressAnimator.cancel();
            dialogProgressAnimator = null;
        }
    }

    private void showDialog(AppCompatActivity activity,
                            int progressBarPaddings, long progressAnimationDuration, int progressAnimationFrom, int progressAnimationTo,
                            boolean shouldEnableFirstDialogButtonAfterAnimation, OneParameterReturningRunnable<ProgressBar, AppCompatDialog> showDialogAction) {
        // The bar is built first because the show action needs it as input in order to produce the
        // dialog.
        ProgressBar dialogProgressBar = createDialogProgressBar(activity, progressBarPaddings, progressAnimationTo);
        progressBarDialog = showDialogAction.run(dialogProgressBar);
        if (progressBarDialog != null) {
            // Recording the activity here is what lets dismissProgressBarDialog check its
            // lifecycle.
            progressBarDialog.setOwnerActivity(activity);
        }
        if (progressBarDialog != null && shouldEnableFirstDialogButtonAfterAnimation) {
            // With the flag set, button index 0 is passed to DialogHelper.toggleButton with false
            // before the animation begins.
            DialogHelper.toggleButton(progressBarDialog, 0, false);
        }

        // The animator is created only after the dialog reference is stored, so its stop callback
        // can find the dialog.
        createDialogProgressAnimator(dialogProgressBar, progressAnimationDuration, progressAnimationFrom, progressAnimationTo, shouldEnableFirstDialogButtonAfterAnimation);
    }

    private ProgressBar createDialogProgressBar(Context context, int progressBarPaddings, int progressAnimationTo) {
        ProgressBar dialogProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum equals the animation's end value, so the bar reads full when the animation
        // finishes. For example, from 0 to 100 fills the bar from empty to full.
        dialogProgressBar.setMax(progressAnimationTo);
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The single value is applied to all four margins of a full-width, wrap-height layout.
        progressBarLayoutParams.setMargins(progressBarPaddings, progressBarPaddings, progressBarPaddings, progressBarPaddings);
        dialogProgressBar.setLayoutParams(progressBarLayoutParams);
        return dialogProgressBar;
    }


    private void createDialogProgressAnimator(ProgressBar progressBar,
                                              long progressAnimationDuration, int progressAnimationFrom, int progressAnimationTo,
                                              boolean shouldEnableFirstDialogButtonAfterAnimation) {
        if (progressBarDialog != null && shouldEnableFirstDialogButtonAfterAnimation) {
            DialogHelper.toggleButton(progressBarDialog, 0, false);
        }

        // Animates the bar's "progress" property, which is set through setProgress, from the start
        // value to the end value.
        dialogProgressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressAnimationFrom, progressAnimationTo);
        dialogProgressAnimator.setDuration(progressAnimationDuration);
        // Linear interpolation keeps the fill rate constant for the whole duration.
        dialogProgressAnimator.setInterpolator(new LinearInterpolator());
        if(shouldEnableFirstDialogButtonAfterAnimation) {
            dialogProgressAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStop(Animator animation) {
                    if (progressBarDialog != null) {
                        DialogHelper.toggleButton(progressBarDialog, 0, true);
                    }
                }
            });
        }
        dialogProgressAnimator.start();
    }
}
