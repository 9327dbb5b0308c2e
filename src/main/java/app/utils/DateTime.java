package app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.R;

import bratania.android.underdogs.NonNull;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Date and time helpers.
 */
public final class DateTime {

    /**
     * Today at 00:00:00.000 local time, as a new instance on each call, so callers may change it.
     */
    @NonNull
    public static Calendar beginOfToday() {
        final Calendar result = Calendar.getInstance();
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
            result.set(field, 0);
        return result;
    }

    /**
     * Formats the time of day if the given time is today, otherwise its date.
     */
    @NonNull
    public static String formatSameDayTime(long time) {
        return DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT,
                DateFormat.SHORT).toString();
    }

    /**
     * Formats a duration such as "1 hour 20 minutes"; parts that are 0 are left out, and a duration
     * under one second gives "0 seconds".
     */
    @NonNull
    public static String formatXHoursYMinutesZSeconds(@NonNull Context context, long millis) {
        final Resources res = context.getResources();
        final long seconds = millis / 1000;
        final List<String> parts = new ArrayList<>();
        if (seconds >= 3600)
            parts.add(res.getQuantityString(R.plurals.ptext__x_hours, (int) (seconds / 3600), seconds / 3600));
        if (seconds % 3600 >= 60)
            parts.add(res.getQuantityString(R.plurals.ptext__x_minutes, (int) (seconds % 3600 / 60), seconds % 3600 / 60));
        if (seconds % 60 > 0 || parts.isEmpty())
            parts.add(res.getQuantityString(R.plurals.ptext__x_seconds, (int) (seconds % 60), seconds % 60));
        return TextUtils.join(" ", parts);
    }

    private DateTime() {}

}
