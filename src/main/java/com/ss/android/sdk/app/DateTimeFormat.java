package com.ss.android.sdk.app;

import android.content.Context;

import com.ss.android.newmedia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Tells a past time relative to now: "just now", minutes or hours ago, else the date and time
 * (with the year when it is not this year's).
 */
public class DateTimeFormat {
    final Context mContext;
    final SimpleDateFormat mDayFormat = new SimpleDateFormat("MM-dd HH:mm");
    final SimpleDateFormat mYearFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DateTimeFormat(Context context) {
        mContext = context;
    }

    /** time in milliseconds */
    public String format(long time) {
        long now = System.currentTimeMillis();
        long minutes = (now - time) / 60000;
        if (minutes < 1) {
            return mContext.getString(R.string.ss_time_now);
        }
        if (minutes < 60) {
            return String.format(mContext.getString(R.string.ss_fmt_time_minute), minutes);
        }
        if (minutes < 24 * 60) {
            return String.format(mContext.getString(R.string.ss_fmt_time_hour), minutes / 60);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return mDayFormat.format(new Date(time));
        }
        return mYearFormat.format(new Date(time));
    }
}
