package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.pojo.RTLog;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventManager {

    private static final String PREF_KEY_STORED_PENDING_EVENTS =
            "com.veldetia.smpl.interaction.EventManager.PREF_KEY_STORED_PENDING_EVENTS";

    // Singleton

    private static volatile EventManager instance;

    // Instance

    private final Context appContext;
    private final Gson gson;

    private final Handler handler;
    private Runnable flushTask;
    private boolean flushIdle;

    private ConcurrentHashMap<RTLog, String> pending;
    private ConcurrentHashMap<RTLog, String> pendingSnapshot;

    public ConcurrentHashMap<RTLog, String> pendingEvents;

    public ConcurrentHashMap<RTLog, String> previousPending;

    private final String pokeType = "event_poke";
    private final String funnelType = "event_reg_funnel";

    private EventManager(Context context) {
        appContext = context.getApplicationContext();
        gson = new Gson();
        handler = new Handler(Looper.getMainLooper());
        pending = new ConcurrentHashMap<>();
        pendingEvents = loadPending(PREF_KEY_STORED_PENDING_EVENTS);
        flushIdle = true;
        flushTask = new Runnable() {
            @Override
            public void run() {
                synchronized (EventManager.this) {
                    if (!pending.isEmpty()) {
                        rotatePending(false);
                        sendEvents(pendingSnapshot);
                        pendingSnapshot = null;
                    }
                    flushIdle = true;
                }
            }
        };
    }

    public static EventManager getInstance(Context context) {
        EventManager singleton = instance;
        if (singleton == null) {
            synchronized (EventManager.class) {
                singleton = instance;
                if (singleton == null) {
                    singleton = new EventManager(context);
                    instance = singleton;
                }
            }
        }
        return singleton;
    }

    /**
     * Post a point poke event, will be flushed asynchronously and sent with other events.
     */
    public synchronized final void enqueuePoke(PokeEvent pokeEvent) {
        enqueue(pokeEvent, pokeType);
    }

    /**
     * Post a register funnel event, will be flushed asynchronously and sent with other events.
     */
    public synchronized final void enqueueFunnel(RFReport rfEvent) {
        enqueue(rfEvent, funnelType);
    }

    private synchronized void enqueue(RTLog event, String tag) {
        pending.put(event, tag);
        if (flushIdle) {
            handler.postDelayed(flushTask, 1000);
            flushIdle = false;
        }
    }

    /**
     * Add all the provided events to the stored pending events.
     */
    public synchronized final void enqueueAll(ClientEvents clientEvents) {
        for (PokeEvent pokeEvent : clientEvents.getPokeEvents()) {
            storePoke(pokeEvent);
        }
        for (RFReport rfReport : clientEvents.getFunnelEvents()) {
            storeFunnel(rfReport);
        }
    }

    public final void rotatePending(boolean stored) {
        if (!stored) {
            pendingSnapshot = pending;
            pending = new ConcurrentHashMap<>();
        } else {
            previousPending = pendingEvents;
            pendingEvents = new ConcurrentHashMap<>();
            persist(pendingEvents, PREF_KEY_STORED_PENDING_EVENTS);
        }
    }

    public final void sendEvents(ConcurrentHashMap<RTLog, String> pending) {
        ClientEvents clientEvents = toClientEvents(pending, true);
        ClientNetworkJob.schedule(appContext, ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS, clientEvents);
    }

    /**
     * Method to persist events using SharedPreferences. Concurrency: Is premptively synched.
     */
    private synchronized void storePoke(PokeEvent pokeEvent) {
        pendingEvents.put(pokeEvent, pokeType);
        persist(pendingEvents, PREF_KEY_STORED_PENDING_EVENTS);
    }

    private synchronized void storeFunnel(RFReport rfEvent) {
        pendingEvents.put(rfEvent, funnelType);
        persist(pendingEvents, PREF_KEY_STORED_PENDING_EVENTS);
    }

    private static ClientEvents toClientEvents(ConcurrentHashMap<RTLog, String> eventsMap, boolean usePlaceholderDelay) {
        List<PokeEvent> pokeEvents = new ArrayList<>();
        List<RFReport> rfEvents = new ArrayList<>();

        for (Map.Entry<RTLog, String> entry : eventsMap.entrySet()) {
            RTLog entryKey = entry.getKey();
            if (usePlaceholderDelay) {
                long now = System.currentTimeMillis() / 1000;
                // If there's over a second difference from now, adjust the delay
                long rtStamp = entryKey.getTimestamp();
                entryKey.setDelay(((now - rtStamp) > 1) ? (now - rtStamp) : 0);
            }
            switch (entry.getValue()) {
                case "event_poke":
                    pokeEvents.add((PokeEvent) entryKey);
                    break;
                case "event_reg_funnel":
                    rfEvents.add((RFReport) entryKey);
                    break;
            }
        }
        return new ClientEvents(rfEvents, pokeEvents);
    }

    private void persist(ConcurrentHashMap<RTLog, String> pending, String marker) {
        final Type token = new TypeToken<ClientEvents>() {
        }.getType();
        String json = "";
        try {
            json = GsonHelper.toJson(gson, toClientEvents(pending, false), token);
        } catch (JsonParseException ignored) {
        }
        SharedPreferences prefs = prefs(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(marker, json);
        editor.apply();
    }

    private ConcurrentHashMap<RTLog, String> loadPending(String marker) {
        SharedPreferences prefs = prefs(appContext);
        String json = prefs.getString(marker, "");

        ConcurrentHashMap<RTLog, String> pendingMap;
        if (json.equals("")) {
            pendingMap = new ConcurrentHashMap<>();
        } else {
            try {
                final Type t = new TypeToken<ClientEvents>() {
                }.getType();
                ClientEvents clientEvents = GsonHelper.fromJson(gson, json, t);
                pendingMap = new ConcurrentHashMap<>();
                for (PokeEvent event : clientEvents.getPokeEvents()) {
                    pendingMap.put(event, pokeType);
                }
                for (RFReport rfEvent : clientEvents.getFunnelEvents()) {
                    pendingMap.put(rfEvent, funnelType);
                }
            } catch (JsonParseException ignored) {
                pendingMap = new ConcurrentHashMap<>();
            }
        }
        return pendingMap;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(context.getPackageName() + ".EventManager", Context.MODE_PRIVATE);
    }
}
