package com.veldetia.smpl.support;

import android.content.Context;

import org.joda.time.DateTimeConstants;

public final class TimeUnits {

    private static volatile TimeUnits instance;

    private TimeUnits() {
    }

    public static TimeUnits getInstance(Context context) {
        TimeUnits result = instance;
        if (result == null) {
            synchronized (TimeUnits.class) {
                result = instance;
                if (result == null) instance = result = new TimeUnits();
            }
        }
        return result;
    }

    public static int getDaysPerWeek() {
        return DateTimeConstants.DAYS_PER_WEEK;
    }
}
