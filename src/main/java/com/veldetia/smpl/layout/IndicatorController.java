package com.veldetia.smpl.layout;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.support.IsoDateUtils;

import org.joda.time.Period;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks the remaining time of the active packets of one type and pushes it to the attached duration indicators.
 */
public final class IndicatorController {

    public interface ModelChangeListener {
        void onModelChanged(String value1, String unit1, String value2, String unit2);

        void onProgressChanged(int progress);
    }

    /**
     * One tick a second keeps the seconds value current when under an hour is left.
     */
    private static final long TICK_MS = 1000L;

    public final List<ModelChangeListener> listeners = new ArrayList<>();

    private final Context context;
    private final PacketManager.PacketType packetType;
    private final Handler handler = new Handler();
    /**
     * Reposts itself after each update, so it runs every TICK_MS until stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public IndicatorController(Context context, PacketManager.PacketType packetType) {
        // Application context: the controller is held in StatusPanel's static list, beyond any one
        // screen.
        this.context = context.getApplicationContext();
        this.packetType = packetType;
    }

    public void start() {
        // Removing first means a second start() cannot run two tick chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    /**
     * Pushes the remaining time as two value/unit pairs (days and hours, hours and minutes, or minutes and seconds)
     * and the remaining part of the active packet's duration as progress (0-100).
     */
    void update() {
        PacketManager manager = PacketManager.getInstance(context);
        Period remaining = manager.getRemainingDuration(packetType);
        Resources res = context.getResources();
        // The Period may hold weeks; 1 week and 2 days counts as 9 days.
        int days = remaining.getWeeks() * 7 + remaining.getDays();
        String[] model;
        // The pair starts at the largest unit that is not zero: days, else hours, else minutes.
        if (days > 0) {
            model = new String[]{String.valueOf(days), res.getQuantityString(R.plurals.unit_days, days),
                    String.valueOf(remaining.getHours()), res.getQuantityString(R.plurals.unit_hours, remaining.getHours())};
        } else if (remaining.getHours() > 0) {
            model = new String[]{String.valueOf(remaining.getHours()), res.getQuantityString(R.plurals.unit_hours, remaining.getHours()),
                    String.valueOf(remaining.getMinutes()), res.getQuantityString(R.plurals.unit_minutes, remaining.getMinutes())};
        } else {
            model = new String[]{String.valueOf(remaining.getMinutes()), res.getQuantityString(R.plurals.unit_minutes, remaining.getMinutes()),
                    String.valueOf(remaining.getSeconds()), res.getQuantityString(R.plurals.unit_seconds, remaining.getSeconds())};
        }

        int progress = 0;
        ActivePacket packet = manager.getActivePacket(packetType);
        if (packet != null && packet.getDuration() != null) {
            long total = IsoDateUtils.parsePeriodMillis(packet.getDuration());
            long left = remaining.toStandardDuration().getMillis();
            // Share of the packet's duration left, capped at 100; 30 minutes left of 1 hour gives
            // 50. A total of 0 or less gives 0.
            progress = total > 0 ? (int) Math.min(100L, left * 100L / total) : 0;
        }

        // Iterates a copy so a listener may add or remove listeners during its callback.
        for (ModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.onModelChanged(model[0], model[1], model[2], model[3]);
            listener.onProgressChanged(progress);
        }
    }
}
