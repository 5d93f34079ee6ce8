/*
 * Shows a non-cancellable dialog with a restaurant's loyalty and card-payment details, laid out as
 * one styled text block above a progress bar. show turns the inputs into spans. There are two
 * dash-prefixed status lines, in orange when a feature is missing, followed by centred bold lines
 * on asking for the bill and a closing wish. The dialog is created through
 * DialogProgressBarHelper. Its handle is kept statically, so the next show or
 * dismissRestaurantDetailsDialog closes the previous one. Activities register through
 * attachActivity as a weak reference, which is read again when the dialog is built and when its
 * button is pressed.
 */
package ro.ixsalia.buzzey.screens.session.component;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogProgressBarHelper;

@SuppressWarnings("FieldCanBeLocal")
public abstract class RestaurantDetailsAlert {

    /**
     * Colour for the lines that report a missing feature: no loyalty points or no card payments.
     */
    private final static int ORANGE = Color.rgb(255, 165, 0);

    /**
     * Handle of the dialog currently shown, or null after dismissal.
     */
    private static DialogProgressBarHelper dialogProgressBarHelper;

    /**
     * Replaced on each attachActivity call; only the most recently attached activity is used.
     */
    private static WeakReference attachedActivityReference = new WeakReference(null);

    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference(activity);
    }

    /**
     * Does nothing when no activity is attached. The message is built from the attached activity
     * first, and the previous dialog is dismissed just before the new one is requested.
     */
    public static void show(String restaurantName, int loyaltyPoints, boolean cardPaymentsAllowed,
                            final OneParameterRunnable<AppCompatActivity> onViewRestaurantMenuButtonAction) {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) {
            return;
        }

        final Spanned message = createRestaurantDetailsMessage(
                activity,
                restaurantName,
                loyaltyPoints,
                cardPaymentsAllowed
        );

        final int dialogVerticalPadding = DisplayHelper.dpToPx(activity, 5);

        dismissRestaurantDetailsDialog();
        // The helper passes in the progress bar to embed. The builder returns null when the
        // activity has gone by then, and otherwise returns the dialog it shows.
        dialogProgressBarHelper = DialogProgressBarHelper.showEnableFirstButtonProgressBarDialog(
                activity,
                dialogVerticalPadding,
                (progressBar) -> {
                    AppCompatActivity currentActivity = (AppCompatActivity) attachedActivityReference.get();
                    if (currentActivity == null) {
                        return null;
                    }

                    // The text and the progress bar share one vertical layout. That layout
                    // replaces the dialog's plain message, which is set to null below.
                    LinearLayout customView = createRestaurantDetailsCustomView(
                            activity,
                            message,
                            dialogVerticalPadding,
                            progressBar
                    );

                    return DialogHelper.showMessageDialog(
                            currentActivity,
                            (dialog) -> {
                                return dialog
                                        .setTitle(R.string.restaurant_details_title)
                                        .setMessage(null)
                                        .setDialogCustomSubview(customView)
                                        .setDialogCancellable(false)
                                        .setDialogButtonOptions(
                                                new DialogHelper.DialogButtonOptionBuilder()
                                                        .setTitle(R.string.ok)
                                                        .setButtonAction(() -> {
                                                            // Read again at tap time; the callback runs only
                                                            // while an activity is still attached.
                                                            AppCompatActivity currentActivityInLambda = (AppCompatActivity) attachedActivityReference.get();
                                                            if (currentActivityInLambda == null) {
                                                                return;
                                                            }

                                                            onViewRestaurantMenuButtonAction.run(currentActivityInLambda);
                                                        })
                                                        .build()
                                        );
                            });
                });
    }

    /**
     * A second call does nothing, because the handle is nulled after the first.
     */
    public static void dismissRestaurantDetailsDialog() {
        if (dialogProgressBarHelper != null) {
            dialogProgressBarHelper.dismissProgressBarDialog();
            dialogProgressBarHelper = null;
        }
    }

    /**
     * Joins the parts with newlines, and the lone "\n" entries add blank lines. The card-payment
     * line is followed by a separator, the "\n" entry and another separator, so three newlines and
     * two empty lines come before the bill text. The same happens before the closing line.
     */
    private static Spanned createRestaurantDetailsMessage(AppCompatActivity activity, String restaurantName,
                                                          int loyaltyPoints, boolean cardPaymentsAllowed) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        CharSequence[] messages = {
                createRestaurantLoyaltyPointsMessage(activity, restaurantName, loyaltyPoints),
                createRestaurantCardPaymentsMessage(activity, restaurantName, cardPaymentsAllowed),
                "\n",
                createBillsHistoryMessage(activity, loyaltyPoints),
                "\n",
                createValedictionMessage(activity)
        };

        // Empty before the first part, so the block does not start with a newline.
        String separator = "";
        for (CharSequence text : messages) {
            ssb.append(separator);
            ssb.append(text);
            separator = "\n";
        }

        return ssb;
    }

    private static Spanned createRestaurantLoyaltyPointsMessage(AppCompatActivity activity, String restaurantName,
                                                                int loyaltyPoints) {
        final int color;
        String loyaltyPointsMessage;

        // Zero or negative points take the unsupported branch, so the line names the restaurant
        // but shows no count.
        if (loyaltyPoints > 0) {
            loyaltyPointsMessage = String.format(
                    activity.getString(R.string.restaurant_details_loyalty_points),
                    restaurantName,
                    loyaltyPoints
            );
            color = Color.BLACK;
        } else {
            loyaltyPointsMessage = String.format(
                    activity.getString(R.string.loyalty_points_not_supported),
                    restaurantName
            );
            color = ORANGE;
        }

        // The dash prefix makes the two status lines read as list items.
        return styleMessage(
                "- " + loyaltyPointsMessage,
                color,
                Typeface.NORMAL,
                Layout.Alignment.ALIGN_NORMAL
        );
    }

    private static Spanned createRestaurantCardPaymentsMessage(AppCompatActivity activity, String restaurantName,
                                                               boolean cardPaymentsAllowed) {
        final int color;
        String cardPaymentMessage;

        if (cardPaymentsAllowed) {
            cardPaymentMessage = String.format(
                    activity.getString(R.string.restaurant_details_card_payments),
                    restaurantName
            );
            color = Color.BLACK;
        } else {
            cardPaymentMessage = String.format(
                    activity.getString(R.string.restaurant_details_no_card_payments),
                    restaurantName
            );
            // Orange flags that card payments are not accepted, matching the loyalty line's
            // missing case.
            color = ORANGE;
        }

        return styleMessage(
                "- " + cardPaymentMessage,
                color,
                Typeface.NORMAL,
                Layout.Alignment.ALIGN_NORMAL
        );
    }

    /**
     * With points above zero, the condition sentence comes first and the ask-for-bill text follows
     * with its first letter lowercased, joined by a space so both read as one sentence. Otherwise
     * the ask-for-bill text stands alone.
     */
    private static Spanned createBillsHistoryMessage(AppCompatActivity activity, int loyaltyPoints) {
        String billsHistoryMessage = activity.getString(R.string.bills_history_ask_for_bill);

        if (loyaltyPoints > 0) {
            String howToGetLoyaltyPointsMessage = String.format(
                    "%s %s",
                    activity.getString(R.string.restaurant_details_loyalty_points_condition),
                    TextHelper.withFirstCharacterLowercased(billsHistoryMessage)
            );

            billsHistoryMessage = howToGetLoyaltyPointsMessage;
        }

        return styleMessage(
                billsHistoryMessage,
                Color.BLACK,
                Typeface.BOLD,
                Layout.Alignment.ALIGN_CENTER
        );
    }

    private static Spanned createValedictionMessage(AppCompatActivity activity) {
        return styleMessage(
                activity.getString(R.string.restaurant_details_enjoy),
                Color.BLACK,
                Typeface.BOLD,
                Layout.Alignment.ALIGN_CENTER
        );
    }

    /**
     * Applies colour, paragraph alignment and style over the whole string. Exclusive bounds mean
     * text inserted at either end does not take on these spans, so each part keeps its own styling
     * once joined into the outer builder.
     */
    private static Spanned styleMessage(String message, int color, int textStyle, Layout.Alignment textAlignment) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        final int messageLength = ssb.length();

        ssb.setSpan(new ForegroundColorSpan(color), 0, messageLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AlignmentSpan.Standard(textAlignment), 0, messageLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(textStyle), 0, messageLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Builds the dialog body: the styled text in the regular Lato font with the dialog padding as
     * its margin, and the given progress bar below it, both in a full-width vertical layout.
     */
    private static LinearLayout createRestaurantDetailsCustomView(AppCompatActivity activity, Spanned restaurantDetailsText,
                                                                  int dialogVerticalPadding, ProgressBar progressBar) {
        TextView messageTextView = new TextView(activity);
        TextHelper.setTextSize(messageTextView, R.dimen.text_regular);
        messageTextView.setTypeface(ResourcesCompat.getFont(activity, R.font.lato_regular));
        messageTextView.setText(restaurantDetailsText);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The same padding value is used on all four sides; show passes 5dp converted to pixels.
        linearLayoutParams.setMargins(
                dialogVerticalPadding,
                dialogVerticalPadding,
                dialogVerticalPadding,
                dialogVerticalPadding
        );
        messageTextView.setLayoutParams(linearLayoutParams);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        linearLayout.addView(messageTextView);
        // The progress bar comes after the text, so it sits under the message.
        linearLayout.addView(progressBar);

        return linearLayout;
    }
}
