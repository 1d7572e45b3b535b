package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of consumed pokes, persisted in SharedPreferences.
 */
public class PokeTracker {

    private static final String PREF_KEY_POKES_CONSUMED =
            "com.veldetia.smpl.interaction.PokeTracker.PREF_KEY_POKES_CONSUMED";

    // Singleton

    private static volatile PokeTracker instance;

    private final Context appContext;
    private final Gson gson;

    public ConcurrentHashMap<String, Boolean> consumed;

    private PokeTracker(Context context) {
        appContext = context.getApplicationContext();
        gson = new Gson();
        consumed = loadConsumed();
    }

    public static PokeTracker getInstance(Context context) {
        PokeTracker singleton = instance;
        if (singleton == null) {
            synchronized (PokeTracker.class) {
                singleton = instance;
                if (singleton == null) {
                    singleton = new PokeTracker(context);
                    instance = singleton;
                }
            }
        }
        return singleton;
    }

    /**
     * Mark an event (poke) as consumed so the same id won't be repeated.
     */
    public final synchronized void markConsumed(String id) {
        if (!consumed.containsKey(id)) {
            consumed.put(id, true);
            persist(consumed, PREF_KEY_POKES_CONSUMED);
        }
    }

    /**
     * Determine if a poke can be sent downstream to the application.
     */
    public final boolean canConsume(String id) {
        return !consumed.containsKey(id);
    }

    /**
     * Method to persist events using SharedPreferences. Concurrency: No synchronized needed since it's called from a
     * synched block in markConsumed().
     */
    private void persist(ConcurrentHashMap<String, Boolean> consumed, String marker) {
        final Type token = new TypeToken<ConcurrentHashMap<String, Boolean>>() {
        }.getType();
        String json = "";
        try {
            json = GsonHelper.toJson(gson, consumed, token);
        } catch (JsonParseException ignored) {
        }
        SharedPreferences prefs = prefs(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(marker, json);
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    private ConcurrentHashMap<String, Boolean> loadConsumed() {
        SharedPreferences prefs = prefs(appContext);
        String json = prefs.getString(PREF_KEY_POKES_CONSUMED, "");

        ConcurrentHashMap<String, Boolean> consumedMap;
        if (json.equals("")) {
            consumedMap = new ConcurrentHashMap<>();
        } else {
            try {
                final Type t = new TypeToken<ConcurrentHashMap<String, Boolean>>() {
                }.getType();
                consumedMap = GsonHelper.fromJson(gson, json, t);
            } catch (JsonParseException ignored) {
                consumedMap = new ConcurrentHashMap<>();
            }
        }
        return consumedMap;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(context.getPackageName() + ".PokeTracker", Context.MODE_PRIVATE);
    }
}
