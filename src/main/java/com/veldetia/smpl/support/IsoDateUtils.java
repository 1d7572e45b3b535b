package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.Resources;

import bd.com.robi.comptelfwd.smpl.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * A collection of utilities for ISO date or time representations.
 */
public final class IsoDateUtils {

    /**
     * Monday comes first so that Joda's dayOfWeek values 1 to 7 map directly to indexes 0 to 6.
     */
    private static final String[] WEEK_DAYS = new String[]{"Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Parses an ISO date-time from string representation into milliseconds from epoch.
     *
     * @param isoDateTime a string representing a timestamp ISO 8601 format (YYYY-MM-DDTHH:mm:ss.SSSZZ eg.: 2016-07-13T08:34:54.132+02:00)
     * @return the timestamp parsed from input
     */
    public static long parseDateTime(String isoDateTime) {
        // Throws on malformed input, unlike parsePeriodMillis. The offset is applied, so the
        // result is an absolute instant.
        return DateTime.parse(isoDateTime, ISODateTimeFormat.dateTimeParser()).getMillis();
    }

    /**
     * Parses an interval from ISO string representation into milliseconds.
     *
     * @param isoPeriod a string representing a time interval in ISO 8601 format (eg.: PT2M for 2 minutes)
     * @return the interval parsed from input or 0 on parse error
     */
    public static long parsePeriodMillis(String isoPeriod) {

        long millis = 0;

        try {
            // normalizedStandard folds, for example, PT90M into 1 hour 30 minutes; PT2M gives
            // 120000. Years or months cannot become a duration and throw, so "P1M" yields 0. A
            // result of 0 cannot be told apart from PT0S.
            millis =
                    Period.parse(isoPeriod, ISOPeriodFormat.standard()).normalizedStandard()
                            .toStandardDuration().getMillis();
        } catch (RuntimeException e) {
            // intentionally omitted
        }

        return millis;
    }

    /**
     * Always returns English names, whatever the current locale.
     */
    public static String dayName(DateTime dateTime) {
        return WEEK_DAYS[dateTime.dayOfWeek().get() - 1];
    }


    /**
     * Format a time interval as a period.
     *
     * @param interval a time interval string in ISO 8601 format (eg.: PT2M for 2 minutes)
     * @return the localized and simplified representation of the interval
     */
    public static PeriodDisplay formatPeriod(Context context, String interval) {
        // Throws IllegalArgumentException on a malformed period string.
        return formatPeriod(context, Period.parse(interval, ISOPeriodFormat.standard()));
    }

    /**
     * Format a time interval as a period.
     *
     * @param period a time interval period
     * @return the localized and simplified representation of the interval
     */
    public static PeriodDisplay formatPeriod(Context context, Period period) {

        TimeUnits.getInstance(context);

        // Weeks are folded into days. With 7 days per week, P1W2D gives 9 days. Years and months
        // are not read.
        int days = TimeUnits.getDaysPerWeek() * period.getWeeks() + period.getDays();

        // Only the largest non-zero unit is shown and smaller parts are dropped, so P1DT5H shows
        // as 1 day. The period is not normalised, so PT90M stays as 90 minutes.
        if (days != 0) {

            final Resources res = context.getApplicationContext().getResources();
            String prettyValue = String.format(Locale.getDefault(), "%d", days);
            String unitLong = res.getQuantityString(R.plurals.unit_days, days);

            // Days and hours have no short plural, so the long unit fills both slots.
            return new PeriodDisplay(prettyValue, unitLong, unitLong);
        }

        int hours = period.getHours();
        if (hours != 0) {

            final Resources res = context.getApplicationContext().getResources();
            String prettyValue = String.format(Locale.getDefault(), "%d", hours);
            String unitLong = res.getQuantityString(R.plurals.unit_hours, hours);

            return new PeriodDisplay(prettyValue, unitLong, unitLong);
        }

        int minutes = period.getMinutes();
        if (minutes != 0) {

            final Resources res = context.getApplicationContext().getResources();
            String prettyValue = String.format(Locale.getDefault(), "%d", minutes);
            String unitLong = res.getQuantityString(R.plurals.unit_minutes, minutes);
            String unitShort = res.getQuantityString(R.plurals.unit_minutes_short, minutes);

            return new PeriodDisplay(prettyValue, unitLong, unitShort);
        }

        // This is the fallback even for zero, so an empty period shows as 0 seconds.
        int seconds = period.getSeconds();

        final Resources res = context.getApplicationContext().getResources();
        String prettyValue = String.format(Locale.getDefault(), "%d", seconds);
        String unitLong = res.getQuantityString(R.plurals.unit_seconds, seconds);
        String unitShort = res.getQuantityString(R.plurals.unit_seconds_short, seconds);

        return new PeriodDisplay(prettyValue, unitLong, unitShort);
    }


    /**
     * A formatted amount with its long and short unit. toString always uses the long unit.
     */
    public static final class PeriodDisplay {
        public final String value;
        public final String unit;
        public final String shortUnit;

        public PeriodDisplay(final String value, final String unit, final String shortUnit) {
            this.value = value;
            this.unit = unit;
            this.shortUnit = shortUnit;
        }

        @Override
        public final String toString() {
            return value + " " + unit;
        }
    }

}
