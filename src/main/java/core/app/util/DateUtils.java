package core.app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date tests and formats in the device's own style.
 */
public class DateUtils {

    /**
     * Compares in the device's default time zone, not in a zone passed in like the formatters
     * below.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Year and day of year must both match, so the last day of one year and the first of the
        // next differ.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Time of day, in the device's 12/24-hour format. */
    public static String formatTime(Context c, Date d, TimeZone tz) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(c);
        // The zone passed in overrides the device's zone for this format only.
        format.setTimeZone(tz);
        return format.format(d);
    }

    /** Date, in the device's date format. */
    public static String formatDate(Context c, Date d, TimeZone tz) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(c);
        format.setTimeZone(tz);
        return format.format(d);
    }
}
