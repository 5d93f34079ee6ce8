/*
 * Shows a spinner date picker in a dialog and hands the chosen date back through a callback. All
 * state is static: show first hides any open dialog, builds the picker inside a FrameLayout, keeps
 * the picker in a weak reference and stores the dialog, and hide clears both. The OK action reads
 * the picker's year, month and day through reflection, closes the dialog and only then calls
 * onDateSelectionCompleted. Cancel and hide close the dialog without calling it.
 */
package ro.ixsalia.buzzey.screens.side_menu.profile_details.component;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.tsongkha.spinnerdatepicker.DatePicker;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.ReflectionHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

public abstract class DateSelectionAlert
{
    /**
     * Raw WeakReference to the picker. The getters cast its content back to DatePicker and return
     * 0 once it is cleared or was never filled.
     */
    private static WeakReference datePickerWeakReference;
    /**
     * Dialog now on screen, or null when none is open; show uses this to decide whether an earlier
     * alert must be closed first.
     */
    private static AppCompatDialog customDialog;

    public static void show(AppCompatActivity activity, LocalDate initialValue, boolean supportsPast, boolean supportsFuture, OneParameterRunnable<LocalDate> onDateSelectionCompleted)
    {
        // Only one alert can exist, since the picker reference and dialog are shared statics; a
        // second show replaces the first.
        if (customDialog != null)
        {
            hide();
        }

        FrameLayout customDialogContent = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        customDialogContent.setLayoutParams(layoutParams);

        createAndAddDatePicker(customDialogContent, initialValue, supportsPast, supportsFuture);

        customDialog = DialogHelper.showMessageDialog(activity, dialogBuilder ->
        {
            return dialogBuilder.setTitle(R.string.profile_details_select_birthday)
                                                        .setMessage((String)null)
                                                        .setDialogCustomSubview(customDialogContent)
                                                        .setDialogCancellable(true)
                                                        .setDialogButtonOptions(
                                                                new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.ok)
                                                                                                            .setButtonAction(() ->
                                                                                                            {
                                                                                                                // The date must be read before hide, because hide
                                                                                                                // sets datePickerWeakReference to null and the
                                                                                                                // getters would then call get on null.
                                                                                                                LocalDate selectedDate = new LocalDate(getSelectedYear(), getSelectedMonth(), getSelectedDayOfMonth());
                                                                                                                hide();
                                                                                                                onDateSelectionCompleted.run(selectedDate);
                                                                                                            }).build(),
                                                                new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.cancel).setButtonAction(DateSelectionAlert::hide).build());
        });
    }

    public static void hide()
    {
        if (datePickerWeakReference != null)
        {
            datePickerWeakReference.clear();
            datePickerWeakReference = null;
        }

        if (customDialog != null)
        {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * Uses today as the starting date when initialValue is null.
     */
    private static void createAndAddDatePicker(FrameLayout container, LocalDate initialValue, boolean supportsPast, boolean supportsFuture)
    {
        LocalDate now = LocalDate.now();
        if (initialValue == null)
        {
            initialValue = now;
        }

        // With supportsPast false and supportsFuture true, minDate is today and maxDate is today
        // plus 200 years, so only today or later can be picked.
        LocalDate minDate = now.minusYears(supportsPast ? 200 : 0);
        LocalDate maxDate = now.plusYears(supportsFuture ? 200 : 0);
        // The picker is built through ReflectionHelper with the container and spinner style. A
        // null result leaves the container empty, but a weak reference to null is still stored, so
        // the getters return 0.
        DatePicker datePicker = ReflectionHelper.createInstance(DatePicker.class, new Class[]{ ViewGroup.class, Integer.TYPE }, container, R.style.DatePickerSpinnerStyle);
        if (datePicker != null)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            datePicker.setLayoutParams(layoutParams);

            // Bounds are passed as epoch milliseconds at the start of the day in the default time
            // zone.
            ReflectionHelper.callMethod(datePicker, "setMinDate",null, minDate.toDateTimeAtStartOfDay().getMillis());
            ReflectionHelper.callMethod(datePicker, "setMaxDate",null, maxDate.toDateTimeAtStartOfDay().getMillis());

            // Months are zero-based for the picker here: a LocalDate in March (month 3) is sent as
            // 2, and getSelectedMonth adds the 1 back.
            ReflectionHelper.callMethod(datePicker, "updateDate", null,
                                        initialValue.getYear(), initialValue.getMonthOfYear() - 1, initialValue.getDayOfMonth());
        }

        datePickerWeakReference = new WeakReference<>(datePicker);
    }

    private static int getSelectedYear()
    {
        DatePicker wrappedDatePicker = (DatePicker) datePickerWeakReference.get();
        if (wrappedDatePicker == null)
        {
            return 0;
        }

        return (int)ReflectionHelper.callMethod(wrappedDatePicker, "getYear",DateTime.now().getYear());
    }

    private static int getSelectedMonth()
    {
        DatePicker wrappedDatePicker = (DatePicker) datePickerWeakReference.get();
        if (wrappedDatePicker == null)
        {
            return 0;
        }

        // This mirrors the minus one in updateDate, so picker month 11 becomes 12 for December.
        return ((int)ReflectionHelper.callMethod(wrappedDatePicker, "getMonth",DateTime.now().getMonthOfYear() - 1)) + 1;
    }

    private static int getSelectedDayOfMonth()
    {
        DatePicker wrappedDatePicker = (DatePicker) datePickerWeakReference.get();
        if (wrappedDatePicker == null)
        {
            return 0;
        }

        return (int) ReflectionHelper.callMethod(wrappedDatePicker, "getDayOfMonth",DateTime.now().getDayOfMonth());
    }
}
