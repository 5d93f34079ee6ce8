/*
 * Builds and shows the app's dialogs through static calls. The builder entry points hand a fresh
 * builder to a caller lambda and show whatever builder it returns. The message, waiting and hold
 * dialogs go through the private showDialog, which inflates a layout and wraps it in a bottom
 * sheet or an AlertDialog. It runs a setup callback before show() and a window callback after it,
 * returning null when the dialog cannot be shown. Later calls such as toggleButton and tapButton
 * find buttons by position inside buttonsContainer, so they depend on the host, label host and
 * Button nesting that getConfiguredDialogActionButtonHost creates.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterReturningRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.ColorHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.DialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.ErrorMessageDialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.MessageDialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.RetryableErrorMessageDialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.TwoOptionsDialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class DialogHelper {
    // Creates a DialogBuilder for the context and passes it to the caller's lambda. Whatever the
    // lambda returns is cast to ShowableDialogBuilder and shown, so the lambda must return a
    // ShowableDialogBuilder or the cast throws ClassCastException.
    public static AppCompatDialog showDialog(Context context, OneParameterReturningRunnable<DialogBuilder, ?> builder) {
        DialogBuilder dialogBuilder = new DialogBuilder(context);
        ShowableDialogBuilder showableDialogBuilder = (ShowableDialogBuilder) builder.run(dialogBuilder);
        return showableDialogBuilder.show();
    }

    // Same flow as showDialog, but the lambda configures a MessageDialogBuilder, and its return
    // value must still be a ShowableDialogBuilder.
    public static AppCompatDialog showMessageDialog(Context context, OneParameterReturningRunnable<MessageDialogBuilder, ?> builder) {
        MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(context);
        ShowableDialogBuilder showableDialogBuilder = (ShowableDialogBuilder) builder.run(messageDialogBuilder);
        return showableDialogBuilder.show();
    }

    // Same flow, with a TwoOptionsDialogBuilder handed to the lambda before the returned builder
    // is shown.
    public static AppCompatDialog showTwoOptionsDialog(Context context, OneParameterReturningRunnable<TwoOptionsDialogBuilder, ?> builder) {
        TwoOptionsDialogBuilder twoOptionsDialogBuilder = new TwoOptionsDialogBuilder(context);
        ShowableDialogBuilder showableDialogBuilder = (ShowableDialogBuilder) builder.run(twoOptionsDialogBuilder);
        return showableDialogBuilder.show();
    }

    // Same flow, with an ErrorMessageDialogBuilder handed to the lambda before the returned
    // builder is shown.
    public static AppCompatDialog showErrorMessageDialog(Context context, OneParameterReturningRunnable<ErrorMessageDialogBuilder, ?> builder) {
        ErrorMessageDialogBuilder errorMessageDialogBuilder = new ErrorMessageDialogBuilder(context);
        ShowableDialogBuilder showableDialogBuilder = (ShowableDialogBuilder) builder.run(errorMessageDialogBuilder);
        return showableDialogBuilder.show();
    }

    // Same flow, with a RetryableErrorMessageDialogBuilder handed to the lambda before the
    // returned builder is shown.
    public static AppCompatDialog showRetryableErrorMessageDialog(Context context, OneParameterReturningRunnable<RetryableErrorMessageDialogBuilder, ?> builder) {
        RetryableErrorMessageDialogBuilder retryableErrorMessageDialogBuilder = new RetryableErrorMessageDialogBuilder(context);
        ShowableDialogBuilder showableDialogBuilder = (ShowableDialogBuilder) builder.run(retryableErrorMessageDialogBuilder);
        return showableDialogBuilder.show();
    }

    // Goes through showAlertDialog, so the dialog is 160dp wide, not cancelable, and null when the
    // Activity is finishing or show() throws.
    public static AlertDialog showWaitingDialog(Context context, @StringRes int dialogTitleResourceID) {
        return showAlertDialog(
                context,
                R.layout.custom_dialog_waiting,
                dialogTitleResourceID
        );
    }

    // Replaces any touch listener on parentButton. A press shows a hold dialog whose progress bar
    // fills over 2.5 s, and releasing or cancelling dismisses it. Dismissing cancels the progress
    // animation, so whenHoldCompleted runs only if the finger stays down for the full fill.
    public static void triggerHoldActionDialog(Context context, int actionTypeStringId, View parentButton, Runnable whenHoldCompleted) {
        parentButton.setOnTouchListener(new View.OnTouchListener() {
            // Holds the dialog from the latest ACTION_DOWN. It stays null until the first press,
            // or when showHoldActionDialog returned null, which dismissHoldActionDialog tolerates.
            AlertDialog holdActionDialog;

            private void dismissHoldActionDialog() {
                if (holdActionDialog != null) {
                    holdActionDialog.dismiss();
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each press replaces the field, so only the newest hold dialog is
                        // dismissed by later UP or CANCEL events.
                        holdActionDialog = showHoldActionDialog(
                                context,
                                actionTypeStringId,
                                whenHoldCompleted
                        );
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        dismissHoldActionDialog();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Because this listener consumes every event, the view's normal click
                        // handling never runs, so the click is performed here on release.
                        view.performClick();
                        dismissHoldActionDialog();
                }

                // Returning true on ACTION_DOWN is what makes the view receive the rest of the
                // gesture, including the UP that dismisses the dialog.
                return true;
            }
        });
    }

    // A disabled button switches to the light gray background from the StateListDrawable built in
    // getConfiguredDialogActionButtonHost.
    public static void toggleButton(AppCompatDialog usingDialog, int buttonIndex, boolean enable) {
        modifyDialogButton(usingDialog, buttonIndex, (dialogButton) -> ((Button) dialogButton).setEnabled(enable));
    }

    // callOnClick runs the button's listener directly, which runs the option's action and then
    // dismisses the dialog, even when the button is disabled.
    public static void tapButton(AppCompatDialog usingDialog, int buttonIndex) {
        modifyDialogButton(usingDialog, buttonIndex, (dialogButton) -> ((View) dialogButton).callOnClick());
    }

    // Inserts a 2dp black line with 20dp side margins among the button hosts. The separator is a
    // plain View, so indices later passed to toggleButton or tapButton must skip it: with a
    // separator at position 1, the second button moves to index 2.
    public static void addButtonSeparator(AppCompatDialog usingDialog, int position) {
        LinearLayout buttonsContainer = usingDialog.findViewById(R.id.buttonsContainer);

        // Dialogs whose layout has no buttonsContainer are left unchanged.
        if (buttonsContainer == null) {
            return;
        }

        Context context = usingDialog.getContext();

        int margin = DisplayHelper.dpToPx(context, 20);

        View separator = new View(context);
        separator.setBackgroundColor(Color.BLACK);

        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayHelper.dpToPx(context, 2)
        );

        separatorLayoutParams.setMarginStart(margin);
        separatorLayoutParams.setMarginEnd(margin);

        separator.setLayoutParams(separatorLayoutParams);

        // position must lie between 0 and the current child count, or ViewGroup.addView throws
        // IndexOutOfBoundsException.
        buttonsContainer.addView(separator, position);
    }

    // Recolors the symbol area of a dialog that is already shown, and skips either view when it is
    // absent. Button backgrounds keep the color they were built with, since they come from the
    // DialogType color at creation time.
    public static void customizeSymbol(AppCompatDialog usingDialog, @DrawableRes int symbolResourceId, @ColorInt int symbolColor, @ColorInt int symbolBackgroundColor) {
        View background = usingDialog.findViewById(R.id.symbolBackground);

        if (background != null) {
            background.setBackgroundColor(symbolBackgroundColor);
        }

        ImageView symbol = usingDialog.findViewById(R.id.symbol);

        if (symbol != null) {
            symbol.setImageResource(symbolResourceId);
            symbol.setColorFilter(symbolColor);
        }
    }

    // Fills custom_dialog_message from a DialogType, an optional title, message and custom
    // subview, and a set of buttons added in argument order. It returns null under the same
    // conditions as the private showDialog.
    public static AppCompatDialog showCustomMessageDialog(
            Context context,
            String titleString,
            String messageString,
            DialogType dialogType,
            View customSubview,
            boolean useBottomSheet,
            boolean allowDismiss,
            DialogButtonOption... buttonOptions
    ) {
        return showDialog(
                context,
                R.layout.custom_dialog_message,
                useBottomSheet,
                (dialogObject, rootViewObject) -> {
                    AppCompatDialog dialog = (AppCompatDialog) dialogObject;
                    View rootView = (View) rootViewObject;

                    // A touch outside never cancels the dialog; only the back button can, and only
                    // when allowDismiss is true.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(allowDismiss);

                    if (allowDismiss) {
                        // Back is treated as choosing the last button. With options A then B, back
                        // runs B's action before dismissing; with no options it only dismisses.
                        dialog.setOnCancelListener((cancelled) -> {
                            // Perform implicit action caused by back button press
                            if (buttonOptions.length > 0) {
                                Runnable lastOptionAction = buttonOptions[buttonOptions.length - 1].buttonAction;

                                if (lastOptionAction != null) {
                                    lastOptionAction.run();
                                }
                            }

                            dialog.dismiss();
                        });
                    }

                    // WARNING gets an opaque black symbol and every other type an opaque white
                    // one; the same symbol color is later used as the button text color.
                    @ColorInt int symbolColor = dialogType.getSymbolColor();
                    @ColorInt int symbolBackgroundColor = dialogType.getSymbolBackgroundColor();

                    // Setup background
                    View background = rootView.findViewById(R.id.symbolBackground);
                    background.setBackgroundColor(symbolBackgroundColor);

                    // Setup symbol
                    ImageView symbol = rootView.findViewById(R.id.symbol);
                    symbol.setImageResource(dialogType.getSymbol());
                    symbol.setColorFilter(symbolColor);

                    // Setup title
                    TextView title = rootView.findViewById(R.id.title);

                    if (titleString != null) {
                        title.setText(titleString);
                    } else {
                        // A null title collapses the TextView to zero height but keeps it in the
                        // layout, whereas a null message is removed with GONE.
                        title.setHeight(0);
                    }

                    // Setup message
                    TextView message = rootView.findViewById(R.id.message);

                    if (messageString != null) {
                        message.setText(messageString);
                    } else {
                        message.setVisibility(View.GONE);
                    }

                    // Add custom subview to the dialog if one is set
                    if (customSubview != null) {
                        FrameLayout container = rootView.findViewById(R.id.customViewContainer);
                        container.setVisibility(View.VISIBLE);
                        // customSubview must not already have a parent, or addView throws
                        // IllegalStateException.
                        container.addView(customSubview);
                    }

                    // Handle action buttons setup
                    LinearLayout buttonContainer = rootView.findViewById(R.id.buttonsContainer);

                    // One pair of backgrounds is built from the symbol background color and shared
                    // by every button of this dialog.
                    Pair<ShapeDrawable, ShapeDrawable> buttonBackgrounds = getDialogButtonBackground(symbolBackgroundColor);

                    // Hosts are appended in array order, so index i here is the buttonIndex that
                    // toggleButton and tapButton use when no separators are added.
                    for (DialogButtonOption buttonOption : buttonOptions) {
                        FrameLayout buttonHost = getConfiguredDialogActionButtonHost(
                                context,
                                dialog,
                                symbolColor,
                                buttonBackgrounds,
                                buttonOption
                        );

                        buttonContainer.addView(buttonHost);
                    }
                },
                (windowObject, dialogObject, rootViewObject) -> {
                    Window window = (Window) windowObject;
                    AppCompatDialog dialog = (AppCompatDialog) dialogObject;
                    View rootView = (View) rootViewObject;

                    // In bottom-sheet mode, clearing the sheet's background lets the layout's own
                    // shape show. Sizing and the slide-in animation are skipped.
                    if (useBottomSheet) {
                        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

                        if (bottomSheet != null) {
                            bottomSheet.setBackground(null);
                        }

                        return;
                    }

                    WindowHelper.makeFullScreen(window, 10, 0);

                    View content = window.findViewById(android.R.id.content);

                    int screenWidth = DisplayHelper.getScreenWidth();
                    int screenHeight = DisplayHelper.getScreenHeight();

                    if (customSubview != null) {
                        // Expand the dialog window beyond the screen height
                        content.getLayoutParams().height = (int) (screenHeight * 1.25);

                        WindowHelper.fixOpacity(window);
                    }

                    // Pre-measure the elements to be animated
                    View symbol = rootView.findViewById(R.id.symbol);
                    // Unspecified measure specs give the natural sizes used in the slide-in target
                    // below.
                    symbol.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );

                    rootView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );

                    ViewGroup viewWrapper = rootView.findViewById(R.id.viewWrapper);
                    // The wrapper is measured at exactly 90% of the screen width and then capped
                    // at 370dp. On a 1080px screen at density 3, 972px is below 1110px and is
                    // kept; on a 2000px screen at density 2, 1800px is capped to 740px.
                    viewWrapper.measure(
                            View.MeasureSpec.makeMeasureSpec((int) (screenWidth * 0.9), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );
                    int newWidth = Math.min(
                            DisplayHelper.dpToPx(context, 370),
                            viewWrapper.getMeasuredWidth()
                    );
                    viewWrapper.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    newWidth,
                                    viewWrapper.getLayoutParams().height
                            )
                    );

                    // Starts the content one full screen height above its final place so it can
                    // slide down.
                    content.setTranslationY(-screenHeight);

                    // Slide the dialog contents in from above; custom subview inputs are
                    // configured once the animation stops
                    ViewPropertyAnimator animator = content.animate()
                            .translationY(
                                    (screenHeight - rootView.getMeasuredHeight() - symbol.getMeasuredHeight()) /2f
                            )
                            .setDuration(500);

                    // The listener clears itself because content.animate() returns the same
                    // animator that the focus handlers later reuse. Left in place, each of those
                    // later animations would set up the inputs again.
                    if (customSubview != null) {
                        animator.setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationStop(Animator animation) {
                                animator.setListener(null);

                                configureCustomSubviewInputViews(customSubview, content);
                            }
                        });
                    }

                    animator.start();
                }
        );
    }

    // Called after the slide-in, so window locations reflect the final placement. It records
    // content's y once and each EditText's y once, then wraps each input's focus listener: focus
    // shows the keyboard and blur hides it. When the input's bottom would fall below half the
    // screen, content slides up by the overflow on focus and back on blur.
    private static void configureCustomSubviewInputViews(View customSubview, View parentView) {
        int[] dialogViewPosition = new int[2];
        parentView.getLocationInWindow(dialogViewPosition);

        List<EditText> inputs = new ArrayList<>();
        if (customSubview instanceof EditText) {
            inputs.add((EditText) customSubview);
        } else if (customSubview instanceof ViewGroup) {
            // Covers a bare EditText or any EditText inside a ViewGroup; any other view yields no
            // inputs and no changes.
            inputs = ViewHelper.getAllChildren(customSubview, EditText.class);
        }

        int inputsCount = inputs.size();

        if (inputsCount > 0) {
            // With at least one input, the parent itself can take focus in touch mode, so tapping
            // the dialog outside an input moves focus away and triggers that input's blur branch.
            parentView.setClickable(true);
            parentView.setFocusable(true);
            parentView.setFocusableInTouchMode(true);
        }

        int[][] inputsLocation = new int[inputsCount][2];

        for (int i = 0; i < inputsCount; i++) {
            EditText input = inputs.get(i);

            int[] currentInputLocation = inputsLocation[i];

            input.getLocationInWindow(currentInputLocation);

            // The existing focus listener is captured and called first, so listeners set earlier
            // by the caller keep working.
            View.OnFocusChangeListener userDefinedListener = input.getOnFocusChangeListener();
            input.setOnFocusChangeListener((view, hasFocus) -> {
                if (userDefinedListener != null) {
                    userDefinedListener.onFocusChange(view, hasFocus);
                }

                if (hasFocus) {
                    KeyboardHelper.showKeyboard(input);
                } else {
                    KeyboardHelper.hideKeyboard(input);
                }

                int maxVisibleHeight = DisplayHelper.getScreenHeight() / 2;
                // Uses the locations captured at setup, not current ones. Example: input top at
                // 1400, height 100, screen 2000 gives a limit of 1000 and an overflow of 500, so
                // content animates to its recorded y minus 500.
                int outsideVisible = currentInputLocation[1] + input.getHeight() - maxVisibleHeight;

                // Inputs whose bottom stays within the upper half of the screen never move the
                // dialog.
                if (outsideVisible > 0) {
                    parentView.animate()
                            .translationY(dialogViewPosition[1] - (hasFocus ? outsideVisible : 0))
                            .setDuration(500)
                            .start();
                }
            });
        }
    }

    // All eight radii are 5, giving equal rounding on the four corners as x/y pairs. The first
    // drawable is the normal background and the second a darkened pressed one, both sharing the
    // same shape.
    private static Pair<ShapeDrawable, ShapeDrawable> getDialogButtonBackground(@ColorInt int baseColor) {
        float[] radii = new float[8];
        Arrays.fill(radii, 5f);

        RoundRectShape borderRadius = new RoundRectShape(radii, null, null);

        ShapeDrawable passive = new ShapeDrawable(borderRadius);
        passive.getPaint().setColor(baseColor);

        ShapeDrawable active = new ShapeDrawable(borderRadius);
        active.getPaint().setColor(ColorHelper.darkenColor(baseColor));

        return new Pair<>(passive, active);
    }

    // Builds a full-width host with 5dp top and bottom margins, containing a label host
    // FrameLayout that wraps a Button. An optional custom subview is added as the host's second
    // child. modifyDialogButton depends on the Button being the first child of the host's first
    // child.
    private static FrameLayout getConfiguredDialogActionButtonHost(
            Context context,
            AppCompatDialog dialog,
            @ColorInt int textColor,
            Pair<ShapeDrawable, ShapeDrawable> backgrounds,
            DialogButtonOption buttonOption
    ) {
        FrameLayout actionButtonHost = new FrameLayout(context);

        actionButtonHost.setMinimumHeight(0);

        LinearLayout.LayoutParams actionButtonHostLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        int margin = DisplayHelper.dpToPx(context, 5);
        actionButtonHostLayoutParams.bottomMargin = margin;
        actionButtonHostLayoutParams.topMargin = margin;
        actionButtonHost.setLayoutParams(actionButtonHostLayoutParams);

        // Create host for button label
        FrameLayout actionButtonLabelHost = new FrameLayout(context);

        // Create button label
        Button actionButtonLabel = new Button(context);

        actionButtonLabel.setMinHeight(0);
        actionButtonLabel.setMinimumHeight(0);

        actionButtonLabelHost.addView(
                actionButtonLabel,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )
        );

        FrameLayout.LayoutParams actionButtonLabelLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        actionButtonLabelLayoutParams.gravity = Gravity.CENTER;
        actionButtonHost.addView(actionButtonLabelHost, actionButtonLabelLayoutParams);

        // Populate button label
        if (buttonOption.buttonTitleResource != 0) {
            actionButtonLabel.setText(buttonOption.buttonTitleResource);
        } else {
            actionButtonLabel.setText(buttonOption.buttonTitleString);
        }

        TextHelper.setTextSize(actionButtonLabel, R.dimen.text_small);
        actionButtonLabel.setTypeface(ResourcesCompat.getFont(context, R.font.lato_bold));
        actionButtonLabel.setTextColor(textColor);

        // Added after the label host, so the custom subview is drawn over the button.
        if (buttonOption.buttonCustomSubview != null) {
            actionButtonHost.addView(
                    buttonOption.buttonCustomSubview,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    )
            );
        }

        // Configure button states
        StateListDrawable buttonStates = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the empty state set, which matches
        // everything, has to stay last or it would hide the pressed and disabled looks.
        buttonStates.addState(new int[]{android.R.attr.state_pressed}, backgrounds.second);
        buttonStates.addState(new int[]{-android.R.attr.state_enabled}, getDialogButtonBackground(Color.LTGRAY).first);
        buttonStates.addState(new int[]{}, backgrounds.first);

        actionButtonLabel.setBackground(buttonStates);

        // Implement button behaviour
        actionButtonLabel.setOnClickListener((v) -> {
            if (buttonOption.buttonAction != null) {
                buttonOption.buttonAction.run();
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        });
        return actionButtonHost;
    }

    // buttonIndex must name an existing button host; an index out of range or one pointing at a
    // separator fails at the casts below. The modifier is skipped when null.
    private static void modifyDialogButton(AppCompatDialog usingDialog, int buttonIndex, OneParameterRunnable buttonModifier) {
        LinearLayout buttonsContainer = usingDialog.findViewById(R.id.buttonsContainer);

        if (buttonsContainer != null) {
            ViewGroup buttonLabelHost = (ViewGroup) buttonsContainer.getChildAt(buttonIndex);
            Button button = (Button) ((ViewGroup) buttonLabelHost.getChildAt(0)).getChildAt(0);

            if (buttonModifier != null) {
                buttonModifier.run(button);
            }
        }
    }

    // Inflates the layout without a parent and wraps it in a non-cancelable dialog. setupDialog
    // runs before show() and setupWindow after it. Returns null if the Activity is finishing or
    // destroyed, or if showing or window setup throws.
    private static AppCompatDialog showDialog(
            Context context, @LayoutRes int layoutResourceId, boolean useBottomSheet,
            TwoParametersRunnable setupDialog,
            ThreeParametersRunnable setupWindow
    ) {
        // A dialog window cannot be added for an Activity that is finishing or destroyed, so such
        // requests return null without inflating anything.
        if (context instanceof Activity &&
                (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return null;
        }

        View dialogLayoutSkeleton = LayoutInflater
                .from(context)
                .inflate(layoutResourceId, null, false);

        AppCompatDialog dialog;

        if (useBottomSheet) {
            dialog = new BottomSheetDialog(context);
            dialog.setContentView(dialogLayoutSkeleton);
            dialog.setCancelable(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // For an AlertDialog the whole layout is placed in the custom title slot rather than
            // the message area.
            builder.setCustomTitle(dialogLayoutSkeleton);
            builder.setCancelable(false);

            dialog = builder.create();
        }

        // Setup receives the inflated root so it can find views before the dialog is shown.
        setupDialog.run(dialog, dialogLayoutSkeleton);

        Window dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            if (!useBottomSheet) {
                // The transparent window background lets the rounded layout show without the
                // default dialog frame.
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        try {
            // Window setup runs only after show(), because measuring and window.findViewById need
            // the installed window. Both steps share the catch below, so a failure in either logs
            // and yields null.
            dialog.show();

            if (dialogWindow != null) {
                setupWindow.run(dialogWindow, dialog, dialogLayoutSkeleton);
            }
        } catch (Exception e) {
            DebugLog.error("Exception attempting to show dialog " + e);

            return null;
        }

        return dialog;
    }

    // Always uses the AlertDialog path. It sets the title text from the layout's R.id.title and
    // fixes the window at 160dp wide with wrapping height.
    private static AlertDialog showAlertDialog(Context context, int dialogViewResourceId, @StringRes int dialogTitleResourceID) {
        return (AlertDialog) showDialog(
                context,
                dialogViewResourceId,
                false,
                (dialog, root) -> {
                    TextView title = ((View) root).findViewById(R.id.title);
                    title.setText(dialogTitleResourceID);
                },
                (dialogWindow, dialog, root) -> ((Window) dialogWindow).setLayout(
                        DisplayHelper.dpToPx(context, 160),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
    }

    // Shows custom_dialog_hold_timer and animates its progress from 0 to 100 linearly over 2500
    // ms. Dismissing the dialog cancels the animation; only an uncancelled stop runs
    // whenHoldCompleted.
    @SuppressWarnings("all")
    private static AlertDialog showHoldActionDialog(Context context, @StringRes int typeStringId, Runnable whenHoldCompleted) {
        AlertDialog holdActionDialog = showAlertDialog(
                context,
                R.layout.custom_dialog_hold_timer,
                typeStringId
        );

        // Nothing is animated when the dialog could not be shown.
        if (holdActionDialog == null) {
            return null;
        }

        ProgressBar progressBar = holdActionDialog.findViewById(R.id.progress);

        if (progressBar != null) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.layer_list_progress_bar));

            progressBar.setProgress(0);
        }

        // The "progress" property name makes ObjectAnimator call ProgressBar.setProgress on each
        // frame.
        ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimation.setDuration(2500);

        progressAnimation.setInterpolator(new LinearInterpolator());

        progressAnimation.start();

        progressAnimation.addListener(new SimpleAnimatorListener() {
            private boolean isAnimationCanceled = false;

            @Override
            public void onAnimationStop(Animator animation) {
                // The stop handler dismisses the dialog itself, so a completed hold closes the
                // timer without any touch event.
                holdActionDialog.dismiss();

                if (!isAnimationCanceled) {
                    whenHoldCompleted.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel caused by the dismiss listener sets this flag, so the stop that follows
                // skips the callback.
                isAnimationCanceled = true;
            }
        });

        // Releasing the button dismisses the dialog, and this cancel is what turns an early
        // release into a skipped action.
        holdActionDialog.setOnDismissListener((dialog) -> progressAnimation.cancel());

        return holdActionDialog;
    }

    // Each type selects a symbol drawable and a background color, and WARNING alone gets the dark
    // symbol color. The same background color also tints the buttons.
    public enum DialogType {
        SUCCESS, ERROR, NOTICE, WARNING, INFO, EDIT;

        @DrawableRes
        public int getSymbol() {
            switch (this) {
                case SUCCESS:
                    return R.drawable.symbol_dialog_success;
                case ERROR:
                    return R.drawable.symbol_dialog_error;
                case NOTICE:
                    return R.drawable.symbol_dialog_notice;
                case WARNING:
                    return R.drawable.symbol_dialog_warning;
                case INFO:
                    return R.drawable.symbol_dialog_info;
                case EDIT:
                    return R.drawable.symbol_dialog_edit;
                default:
                    throw new IncompatibleClassChangeError();
            }
        }

        @ColorInt
        public int getSymbolBackgroundColor() {
            switch (this) {
                case SUCCESS: {
                    return 0xFF22B573;
                }
                case ERROR: {
                    return 0xFFC1272D;
                }
                case NOTICE: {
                    return 0xFF727375;
                }
                case WARNING: {
                    return 0xFFFFD110;
                }
                case INFO: {
                    return 0xFF2866BF;
                }
                case EDIT: {
                    return 0xFFA429FF;
                }
                default:
                    throw new IncompatibleClassChangeError();
            }
        }

        @ColorInt
        public int getSymbolColor() {
            if (this == WARNING) {
                return 0xFF000000;
            } else {
                return 0xFFFFFFFF;
            }
        }
    }

    // Carries one title, either a string or a nonzero resource id, plus an optional overlay view
    // and an optional action. The action is also the one run on back press when this option is
    // last.
    public static class DialogButtonOption {
        private String buttonTitleString;
        private int buttonTitleResource;

        private final View buttonCustomSubview;
        private final Runnable buttonAction;

        private DialogButtonOption(String buttonTitleString, View buttonCustomSubview, Runnable buttonAction) {
            this.buttonTitleString = buttonTitleString;
            this.buttonCustomSubview = buttonCustomSubview;
            this.buttonAction = buttonAction;
        }

        private DialogButtonOption(@StringRes int buttonTitleResource, View buttonCustomSubview, Runnable buttonAction) {
            this.buttonTitleResource = buttonTitleResource;
            this.buttonCustomSubview = buttonCustomSubview;
            this.buttonAction = buttonAction;
        }

        public View getButtonCustomSubview() {
            return buttonCustomSubview;
        }

        @StringRes
        public int getButtonTitleResource() {
            return buttonTitleResource;
        }

        public String getButtonTitleString() {
            return buttonTitleString;
        }
    }

    // Each setter returns the builder for chaining. build() picks the resource constructor
    // whenever the resource id is nonzero, so after setTitle(id) and setTitle("text") the id wins.
    // With no title set, the string is null, and the Button shows empty text.
    public static class DialogButtonOptionBuilder {
        private String buttonTitleString;
        private int buttonTitleResource;

        private View buttonCustomSubview;
        private Runnable buttonAction;

        public DialogButtonOptionBuilder setTitle(@StringRes int resourceId) {
            this.buttonTitleResource = resourceId;

            return this;
        }

        public DialogButtonOptionBuilder setTitle(String buttonTitle) {
            this.buttonTitleString = buttonTitle;

            return this;
        }

        public DialogButtonOptionBuilder setButtonAction(Runnable buttonAction) {
            this.buttonAction = buttonAction;

            return this;
        }

        public DialogButtonOptionBuilder setButtonCustomSubview(View buttonCustomSubview) {
            this.buttonCustomSubview = buttonCustomSubview;

            return this;
        }

        public DialogButtonOption build() {
            if (buttonTitleResource != 0) {
                return new DialogButtonOption(buttonTitleResource, buttonCustomSubview, buttonAction);
            } else {
                return new DialogButtonOption(buttonTitleString, buttonCustomSubview, buttonAction);
            }
        }
    }
}
