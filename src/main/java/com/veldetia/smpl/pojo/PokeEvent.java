/*
 * Records an interaction with a poke (shown, clicked or redeemed, from the app or a notification)
 * as an RTLog and hands it to EventTracker. logPokeEvent builds the event and reads a session
 * window from ConfigManager. It starts tracking only when the inherited transaction ID is valid:
 * SHOWN events use that window, and CLICKED or REDEEMED events use zero seconds.
 */
package com.veldetia.smpl.pojo;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.interaction.EventTracker;

public class PokeEvent extends RTLog {

    private static final String KEY_SEPARATOR = "-";
    private final static long DURATION_DEFAULT_SEC = 0;

    public static final String SHOWN = "SHOWN";
    public static final String CLICKED = "CLICKED";
    public static final String REDEEMED = "REDEEMED";

    public static final String APP = "APP";
    public static final String NOTIFICATION = "NOTIFICATION";

    private final String pokeid;
    private final String action;
    private final String asset;

    public PokeEvent(String pokeid, String action, String asset) {
        this.pokeid = pokeid;
        this.action = action;
        this.asset = asset;
    }

    public String getPokeid() {
        return pokeid;
    }

    public String getAction() {
        return action;
    }

    public String getAsset() {
        return asset;
    }

    public String getKey(long duration) {
        // Joins the fields with "-" in the order pokeid, asset, action, duration; for example, p1,
        // APP, SHOWN and 30 give "p1-APP-SHOWN-30".
        return pokeid + KEY_SEPARATOR + asset + KEY_SEPARATOR + action + KEY_SEPARATOR + duration;
    }

    public static void logPokeEvent(Context context, String pokeid, String action, String asset) {
        PokeEvent event = new PokeEvent(pokeid, action, asset);
        ConfigManager configManager = ConfigManager.getInstance(context);
        // The resource value is cast to Integer and widened to a long count of seconds.
        long sessionWindowInSeconds = ((Integer) configManager.getResourceValue(R.integer.session_interval_poke_events_secs, ConfigManager.ConfigType.integer)).intValue();

        if (event.isValidTransactionID()) {
            // Actions other than the three constants fall through without being tracked.
            switch (action) {
                case PokeEvent.SHOWN:
                    EventTracker.getInstance(context).startTrackingEvent(event, sessionWindowInSeconds);
                    break;
                case PokeEvent.CLICKED:
                    EventTracker.getInstance(context).startTrackingEvent(event, DURATION_DEFAULT_SEC);
                    break;
                case PokeEvent.REDEEMED:
                    EventTracker.getInstance(context).startTrackingEvent(event, DURATION_DEFAULT_SEC);
                    break;
            }
        }
    }
}
