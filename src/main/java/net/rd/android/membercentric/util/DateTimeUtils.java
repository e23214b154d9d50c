package net.rd.android.membercentric.util;

import android.content.Context;
import android.content.res.Resources;

import net.rd.android.membercentric.R;

/**
 * Turns a point in time into a friendly span from now, such as "5 minutes ago" or "2 days".
 */
public class DateTimeUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private static DateTimeUtils instance = null;

    private final Context context;

    private DateTimeUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DateTimeUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DateTimeUtils(context);
        }
        return instance;
    }

    /**
     * Returns the time between millis and now in its largest whole unit, e.g. "3 hours ago". With
     * omitAgo the bare span is returned ("3 hours"), for callers that add their own wording. A time
     * in the future counts as now.
     */
    public String getTimeDiffString(long millis, boolean omitAgo) {
        Resources res = context.getResources();
        long diff = Math.max(0, System.currentTimeMillis() - millis);
        String span;

        if (diff < MINUTE) {
            span = res.getString(R.string.TimeDiffLessThanAMinute);
        } else if (diff < HOUR) {
            int n = (int) (diff / MINUTE);
            span = res.getQuantityString(R.plurals.TimeDiffMinutes, n, n);
        } else if (diff < DAY) {
            int n = (int) (diff / HOUR);
            span = res.getQuantityString(R.plurals.TimeDiffHours, n, n);
        } else if (diff < MONTH) {
            int n = (int) (diff / DAY);
            span = res.getQuantityString(R.plurals.TimeDiffDays, n, n);
        } else if (diff < YEAR) {
            int n = (int) (diff / MONTH);
            span = res.getQuantityString(R.plurals.TimeDiffMonths, n, n);
        } else {
            int n = (int) (diff / YEAR);
            span = res.getQuantityString(R.plurals.TimeDiffYears, n, n);
        }

        return omitAgo ? span : res.getString(R.string.TimeDiffAgo, span);
    }
}
