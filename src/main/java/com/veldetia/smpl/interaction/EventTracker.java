/*
 * Keeps a persisted map of poke event keys that are being displayed, so each shown event is queued
 * only once while its display window lasts. A lazily created singleton loads the map from a JSON
 * string in private SharedPreferences and drops entries whose window has already passed. Shown
 * events are added to the map, saved, queued with EventManager, and given a timeout job named
 * "session_timed_out". Clicked and redeemed events are queued directly, and stopTrackingEvent
 * removes a key and saves again.
 */
package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.jobs.JobScheduling;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventTracker {

    private static final String PREF_KEY_TRACKING_KEYS = "com.veldetia.smpl.interaction.EventTracker.PREF_KEY_TRACKING_KEYS";
    private static final String EMPTY = "";

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built tracker to
     * other threads.
     */
    private static volatile EventTracker instance;

    private final Gson gson;
    private final Context mAppCtx;

    /**
     * Maps each event key to its start timestamp and display duration. It is saved to preferences
     * after every put or remove.
     */
    private ConcurrentHashMap<String, TimeInfo> trackingKeys;

    private EventTracker(Context context) {
        mAppCtx = context.getApplicationContext();
        gson = new Gson();
        trackingKeys = retrieveTrackingKeys();
        clearTrackedEvents();
    }

    public static EventTracker getInstance(Context context) {

        EventTracker instance = EventTracker.instance;
        if (instance == null) {
            synchronized (EventTracker.class) {
                instance = EventTracker.instance;
                if (instance == null) {
                    EventTracker.instance = instance = new EventTracker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized together with stopTrackingEvent so the map and its saved copy change together.
     * A repeated SHOWN key is ignored, and any other action does nothing.
     */
    public synchronized void startTrackingEvent(PokeEvent event, long displayDuration) {

        final String key = event.getKey(displayDuration);

        switch (event.getAction()) {
            case PokeEvent.CLICKED:
            case PokeEvent.REDEEMED:
                EventManager.getInstance(mAppCtx).enqueuePoke(event);
                break;
            case PokeEvent.SHOWN:
                if (!isEventTracked(key)) {
                    trackingKeys.put(key, new TimeInfo(event.getTimestamp(), displayDuration));
                    saveTrackingKeys(trackingKeys);

                    EventManager.getInstance(mAppCtx).enqueuePoke(event);
                    startTracking(key, displayDuration);
                }
                break;
        }
    }

    private boolean isEventTracked(String key) {
        return trackingKeys.containsKey(key);
    }

    public synchronized void stopTrackingEvent(String eventKey) {

        trackingKeys.remove(eventKey);
        saveTrackingKeys(trackingKeys);
    }

    private void startTracking(String eventKey, long displayDuration) {

        // A duration of zero or less schedules no timeout job, so that key stays until
        // stopTrackingEvent runs or constructor pruning removes it. The delay is passed in
        // milliseconds, so 30 becomes 30000.
        if (displayDuration > 0) {
            PersistableBundleCompat bundle = new PersistableBundleCompat();
            bundle.putString("session_key", eventKey);

            JobScheduling.getInstance(mAppCtx);
            JobScheduling.scheduleAfter("session_timed_out", displayDuration * 1000, bundle);
        }
    }

    private void clearTrackedEvents() {

        Iterator<Map.Entry<String, TimeInfo>> iterator = trackingKeys.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                TimeInfo timeInfo = iterator.next().getValue();
                // The comparison uses seconds. An entry with timestamp 1000 and duration 30 is
                // removed once the current time passes 1030 seconds.
                if ((timeInfo.getTimestamp() + timeInfo.getDuration()) < (System.currentTimeMillis() / 1000)) {
                    iterator.remove();
                }
            } catch (RuntimeException er) {
                EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), er));
            }
        }
    }

    private void saveTrackingKeys(ConcurrentHashMap<String, TimeInfo> trackingKeys) {

        // If serialization fails, the empty string is saved, and retrieveTrackingKeys later reads
        // that as an empty map.
        String json = EMPTY;
        try {
            Type type = new TypeToken<ConcurrentHashMap<String, TimeInfo>>() {
            }.getType();
            json = GsonHelper.toJson(gson, trackingKeys, type);
        } catch (JsonParseException e) {
            //do nothing
        }

        final SharedPreferences.Editor editor = getSharedPrefs(mAppCtx).edit();
        editor.putString(PREF_KEY_TRACKING_KEYS, json);
        editor.apply();
    }

    private ConcurrentHashMap<String, TimeInfo> retrieveTrackingKeys() {

        final String json = getSharedPrefs(mAppCtx).getString(PREF_KEY_TRACKING_KEYS, EMPTY);

        ConcurrentHashMap<String, TimeInfo> trackingKeys;
        // A missing or empty preference and a JSON parse failure both give a fresh empty map.
        if (json.equals(EMPTY)) {
            trackingKeys = new ConcurrentHashMap<>();
        } else {
            try {
                Type type = new TypeToken<ConcurrentHashMap<String, TimeInfo>>() {
                }.getType();
                trackingKeys = GsonHelper.fromJson(gson, json, type);
            } catch (JsonParseException e) {
                trackingKeys = new ConcurrentHashMap<>();
            }
        }

        return trackingKeys;
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        // The preference file name is the package name followed by ".EventTracker", opened in
        // private mode.
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".EventTracker", Context.MODE_PRIVATE);
    }

    /**
     * The start timestamp and display duration of one tracked key, as stored in the JSON map.
     */
    private class TimeInfo {
        private long timestamp;
        private long duration;

        public TimeInfo(long timestamp, long duration) {
            this.timestamp = timestamp;
            this.duration = duration;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }
}
