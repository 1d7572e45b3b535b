/*
 * Formats millisecond timestamps with the device's locale-dependent date and time patterns, and
 * answers time-of-day questions about Joda DateTime values. The formatters and the separator are
 * static fields that the single instance fills, so getInstance must run once before formatDate,
 * formatTime or formatDateTime is called. A LOCALE_CHANGED event received over EventBus rebuilds
 * them. The window and countdown helpers use only their arguments, and parseHour and parseMinute
 * split "HH:mm" strings into the numbers those helpers take.
 */
package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.DeviceStateEvent;

import java.text.DateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class DateFormatHelper {

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton keeps no
     * shorter-lived context.
     */
    public final Context context;

    @SuppressLint("StaticFieldLeak")
    private static volatile DateFormatHelper instance = null;

    /**
     * Set only by refreshFormats, so it is null until the first getInstance call.
     */
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private static String spaceSeparator;

    private DateFormatHelper(Context context) {
        this.context = context.getApplicationContext();

        refreshFormats();

        // Registering lets onEvent rebuild the shared static formats whenever the locale changes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public static DateFormatHelper getInstance(Context context) {

        // Double-checked locking: the volatile field is read once outside the lock and again
        // inside it, so only the first callers synchronize and racing callers still get a single
        // instance.
        final DateFormatHelper res = instance;
        if (res == null) {
            synchronized (DateFormatHelper.class) {

                final DateFormatHelper res2 = instance;
                if (res2 == null) {
                    instance = new DateFormatHelper(context);
                    return instance;
                } else {
                    return res2;
                }

            }
        } else {
            return res;
        }
    }

    @Subscribe
    public void onEvent(DeviceStateEvent event) {
        if (DeviceStateEvent.DeviceStateEventType.LOCALE_CHANGED.equals(event.type)) {
            refreshFormats();
        }
    }

    public static String formatDateTime(long timestamp) {

        Date date = new Date(timestamp);

        return dateFormat.format(date) + spaceSeparator + timeFormat.format(date);
    }

    public static String formatDate(long timestamp) {

        Date date = new Date(timestamp);

        return dateFormat.format(date);
    }

    public static String formatTime(long timestamp) {

        Date date = new Date(timestamp);

        return timeFormat.format(date);
    }

    /**
     * Keeps the date and zone of dateTime, sets the time to startingHour:startingMinute:00.000 and
     * returns that instant in epoch millis.
     */
    private static long toMillisOfDay(DateTime dateTime, int startingHour, int startingMinute) {
        MutableDateTime mdt = dateTime.toMutableDateTime();
        mdt.setHourOfDay(startingHour);
        mdt.setMinuteOfHour(startingMinute);
        mdt.setSecondOfMinute(0);
        mdt.setMillisOfSecond(0);

        return mdt.getMillis();
    }

    public static boolean isWithinWindow(DateTime dateTime, int startingHour, int endingHour, int startingMinute, int endingMinute) {

        int currentHour = dateTime.getHourOfDay();
        int currentMinute = dateTime.getMinuteOfHour();

        // The window crosses midnight when its end is earlier than its start. For 22:00–06:00,
        // 23:30 passes the start test and is inside, while 12:00 fails both tests. Otherwise both
        // bounds must hold and are inclusive: 09:00–17:30 includes 17:30, and an equal start and
        // end match only that one minute.
        if (endingHour < startingHour || (endingHour == startingHour && endingMinute < startingMinute)) {

            // the window spans midnight
            return ((currentHour < endingHour) || (currentHour == endingHour && currentMinute <= endingMinute))
                    ||
                    ((currentHour > startingHour) || (currentHour == startingHour && currentMinute >= startingMinute));

        } else {

            return ((currentHour > startingHour) || (currentHour == startingHour && currentMinute >= startingMinute))
                    &&
                    ((currentHour < endingHour) || (currentHour == endingHour && currentMinute <= endingMinute));
        }
    }


    /**
     * Example: with a target of 07:00 and epoch at 08:00 the same day, the first result is
     * -3,600,000, so the next day's 07:00 is used, giving 82,800,000 ms when no DST shift occurs.
     * A result of exactly 0 is kept.
     */
    public static long millisUntil(DateTime dateTime, int toHour, int toMinute, long epoch) {
        long millisUntilTo = toMillisOfDay(dateTime, toHour, toMinute) - epoch;

        if (millisUntilTo < 0) {
            millisUntilTo = toMillisOfDay(dateTime.plusDays(1), toHour, toMinute) - epoch;
        }

        return millisUntilTo;
    }

    public static int parseHour(String time) {

        // The -1 limit keeps a trailing empty piece, so "12:" still splits into two elements. Text
        // without a colon returns -1; a colon next to unparsable text passes 0 as the fallback.
        if (time.contains(":")) {
            String[] split = time.split(":", -1);
            return ParseUtil.parseIntOrDefault(split[0], 0);
        }

        return -1;
    }

    public static int parseMinute(String time) {

        // Because the string contains a colon, the -1 split always yields at least two elements,
        // so split[1] exists.
        if (time.contains(":")) {
            String[] split = time.split(":", -1);
            return ParseUtil.parseIntOrDefault(split[1], 0);
        }

        return -1;
    }

    /**
     * This instance method writes static fields, so every static format call uses the locale of
     * the latest refresh.
     */
    private void refreshFormats() {
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        spaceSeparator = context.getResources().getString(R.string.space_str);
    }
}
