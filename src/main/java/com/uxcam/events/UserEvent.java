/*
 * Holds one tracked interaction (type code, view position and size, view id, name, action,
 * optional value and timestamp) and serialises it to a compact JSON object.
 */
package com.uxcam.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user tracked event
 */
@SuppressWarnings("WeakerAccess")
public final class UserEvent {

    private String id;
    /**
     * Package-visible and set after construction only by trackers that also report the view's
     * concrete class; otherwise it stays null.
     */
    String className;
    private int type;
    private float x;
    private float y;
    private float width;
    private float height;
    private String name;
    private String action;
    private String value;
    private float time;

    public UserEvent(int type, float x, float y, float width, float height, String id, String name, String action, String value, float _time) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
        this.name = name;
        this.action = action;
        this.value = value;
        this.time = _time;
    }

    public final String getId() {
        return id;
    }

    public final void setTime(float newTime) {
        this.time = newTime;
    }

    /**
     * Keys are single letters plus actualClass. A null value or className leaves its key out,
     * since JSONObject.put removes the mapping for null. A JSONException, such as one from a NaN
     * coordinate, is printed, and the fields put so far are returned.
     */
    public final JSONObject toJson() {

        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("e", type);
            jsonEvent.put("x", x);
            jsonEvent.put("y", y);
            jsonEvent.put("w", width);
            jsonEvent.put("h", height);
            jsonEvent.put("i", id);
            jsonEvent.put("n", name);
            jsonEvent.put("a", action);
            jsonEvent.put("v", value);
            jsonEvent.put("t", time);
            jsonEvent.put("actualClass", className);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return jsonEvent;
    }
}
