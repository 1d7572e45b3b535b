package com.veldetia.smpl.support;

import android.content.Context;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decides whether a packet can be offered now from its event availability items: the window between
 * EventStart and EventEnd and, within it, the recurring openings on EventWeekdays at EventHours:EventMinutes
 * that last EventDuration.
 */
public final class AvailabilityHelper {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** @return the current time corrected by the server's clock skew */
    public static DateTime getCurrentTime(Context context) {
        return new DateTime(System.currentTimeMillis() + PacketManager.getInstance(context).clockSkewMillis);
    }

    public static AvailabilityResult getAvailability(Packet packet, DateTime now) {
        DateTime start = packet.getEventStart() != null ? new DateTime(IsoDateUtils.parseDateTime(packet.getEventStart())) : null;
        DateTime end = packet.getEventEnd() != null ? new DateTime(IsoDateUtils.parseDateTime(packet.getEventEnd())) : null;

        if (start != null && now.isBefore(start)) {
            return new AvailabilityResult(false, start);
        }
        if (end != null && !now.isBefore(end)) {
            return new AvailabilityResult(false, null);
        }

        List<String> weekDays = packet.getEventWeekDays();
        List<Integer> hours = packet.getEventHours();
        List<Integer> minutes = packet.getEventMinutes();
        if (weekDays.isEmpty() && hours.isEmpty() && minutes.isEmpty()) {
            return new AvailabilityResult(true, end);
        }
        hours = sorted(hours);
        minutes = sorted(minutes);

        long duration = packet.getEventDuration() != null ? IsoDateUtils.parsePeriodMillis(packet.getEventDuration()) : DAY_MILLIS;
        DateTime day = now.withTimeAtStartOfDay().minusDays((int) (duration / DAY_MILLIS) + 1);
        DateTime lastDay = now.withTimeAtStartOfDay().plusDays(8);
        for (; !day.isAfter(lastDay); day = day.plusDays(1)) {
            if (!weekDays.isEmpty() && !weekDays.contains(IsoDateUtils.dayName(day))) {
                continue;
            }
            for (int hour : hours) {
                for (int minute : minutes) {
                    DateTime opening = day.withTime(hour, minute, 0, 0);
                    DateTime closing = opening.plus(duration);
                    if (!now.isBefore(opening) && now.isBefore(closing)) {
                        return new AvailabilityResult(true, end != null && end.isBefore(closing) ? end : closing);
                    }
                    if (opening.isAfter(now) && (end == null || opening.isBefore(end))) {
                        return new AvailabilityResult(false, opening);
                    }
                }
            }
        }
        return new AvailabilityResult(false, null);
    }

    private static List<Integer> sorted(List<Integer> values) {
        List<Integer> result = new ArrayList<>(values);
        if (result.isEmpty()) result.add(0);
        Collections.sort(result);
        return result;
    }

    public static final class AvailabilityResult {

        public final boolean available;

        /** when availability changes next, or null */
        public final DateTime nextTime;

        AvailabilityResult(boolean available, DateTime nextTime) {
            this.available = available;
            this.nextTime = nextTime;
        }

        public boolean hasNextTime() {
            return nextTime != null;
        }
    }
}
