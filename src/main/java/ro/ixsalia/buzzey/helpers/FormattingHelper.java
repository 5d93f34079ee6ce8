/*
 * Converts numbers and Joda-Time dates to and from strings in fixed formats, and picks plural
 * resource strings for amounts. Numbers are formatted with US rules and then have grouping
 * separators stripped, so the output parses as a plain decimal. Date and time methods use fixed
 * "yyyy-MM-dd" based patterns; their formatters pass a null input through as null, and the parsers
 * return null on bad input.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class FormattingHelper {
    
    // Format a double value
    public static String getFormattedString(final double value, final int maximumDecimalDigits) {
        // Locale.US fixes the decimal point as "." whatever the device locale; grouping commas are
        // stripped afterwards, so 1234.5678 with 2 digits becomes "1,234.57" and then "1234.57".
        final NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(maximumDecimalDigits);
        // With no minimum fraction digits, whole values drop the decimals, so 2.0 becomes "2";
        // HALF_UP rounds 2.5 with 0 digits to "3".
        formatter.setMinimumFractionDigits(0);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        final String formattedString = formatter.format(value);
        return formattedString.replaceAll(",", "").replaceAll(" ", "");
    }

    public static String getFormattedString(final double value) {
        return getFormattedString(value, 2);
    }

    // Format a pluralized amount (integer) to a string
    public static String getFormattedPluralizedAmountString(@NonNull final Context context, final int pluralizedStringResourceId, final int amount) {
        // The amount serves both as the quantity that selects the plural form and as the format
        // argument.
        return context.getResources().getQuantityString(pluralizedStringResourceId, amount, amount);
    }

    // Format a pluralized amount (double) to a string
    public static String getFormattedPluralizedAmountString(@NonNull final Context context, final int pluralizedStringResourceId, final double amount) {
        // Verifies if the amount is 1
        final boolean singular = Math.abs(amount - 1) < 0.01;
        
        // Get data and return
        return context.getResources().getQuantityString(pluralizedStringResourceId, singular ? 1 : amount < 1 ? 0 : 2, getFormattedString(amount));
    }
    
    public static String getFormattedString(@Nullable final LocalDate date, @NonNull final String formatString) {
        return date != null ? date.toString(formatString) : null;
    }

    public static String getFormattedString(@Nullable final LocalDateTime dateTime, @NonNull final String formatString) {
        return dateTime != null ? dateTime.toString(formatString) : null;
    }

    public static String getFormattedDateString(@Nullable final LocalDate date) {
        return getFormattedString(date, "yyyy-MM-dd");
    }

    public static String getFormattedDateTimeString(@Nullable final LocalDateTime dateTime, final boolean showSeconds) {
        return getFormattedString(dateTime, showSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }

    public static String getFormattedDateTimeString(@Nullable final LocalDateTime dateTime) {
        return getFormattedDateTimeString(dateTime, true);
    }

    public static String getFormattedDateTimeString(@Nullable final LocalDateTime dateTime, @NonNull final DateTimeZone dateTimeZone, @NonNull final String formatString) {
        // The local fields are read as UTC and then converted, so 10:00 becomes 12:00 for a zone
        // two hours ahead of UTC.
        return dateTime == null ? null : dateTime.toDateTime().withZoneRetainFields(DateTimeZone.UTC).withZone(dateTimeZone).toString(formatString);
    }
    
    public static String getFormattedDateTimeString(@Nullable final LocalDateTime dateTime, @NonNull final DateTimeZone dateTimeZone, @NonNull final DateTimeFormatter dateTimeFormatter) {
        return dateTime == null ? null : dateTime.toDateTime().withZoneRetainFields(DateTimeZone.UTC).withZone(dateTimeZone).toString(dateTimeFormatter);
    }

    public static LocalDate getDateFromString(@NonNull final String dateString) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        try {
            // Any parse failure, including text that does not match the pattern, returns null
            // instead of throwing.
            return formatter.parseLocalDate(dateString);
        } catch (Exception exception) {
            return null;
        }
    }

    public static LocalDateTime getDateTimeFromString(@NonNull final String dateTimeString) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        try {
            // Needs a full date with seconds in this exact pattern; anything else, such as a value
            // without seconds, returns null.
            return formatter.parseLocalDateTime(dateTimeString);
        } catch (Exception exception) {
            return null;
        }
    }
    
}
