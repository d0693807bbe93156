package com.dalvevel.gabbychat.Utils;

import android.content.Context;

import com.dalvevel.gabbychat.R;

/**
 * Turns an instant in epoch milliseconds (as ServerValue.TIMESTAMP stores it) into the time
 * passed since then, in words.
 */
public class GetTimeAgo {

    /**
     * In milliseconds, MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public GetTimeAgo() {
    }

    public static String getTimeAgo(long time, Context ctx) {
        // A time a little ahead of this device's clock counts as now.
        long diff = Math.max(0, System.currentTimeMillis() - time);
        // Bounds are exclusive, so exactly 60,000 ms ago reads as "a minute".
        if (diff < MINUTE) {
            return ctx.getString(R.string.time_ago_just_now);
        } else if (diff < 2 * MINUTE) {
            return ctx.getString(R.string.time_ago_a_minute);
        } else if (diff < HOUR) {
            // Whole minutes are rounded down, so 150 s ago gives 2. This branch covers 2 to 59.
            return ctx.getString(R.string.time_ago_minutes, diff / MINUTE);
        } else if (diff < 2 * HOUR) {
            return ctx.getString(R.string.time_ago_an_hour);
        } else if (diff < DAY) {
            return ctx.getString(R.string.time_ago_hours, diff / HOUR);
        } else if (diff < 2 * DAY) {
            return ctx.getString(R.string.time_ago_yesterday);
        } else {
            // 3 days and 5 hours ago gives 3.
            return ctx.getString(R.string.time_ago_days, diff / DAY);
        }
    }
}
