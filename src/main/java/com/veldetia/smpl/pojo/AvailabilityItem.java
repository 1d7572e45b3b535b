package com.veldetia.smpl.pojo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * One availability rule of a packet, {name, value}; the value's type depends on the name.
 */
public class AvailabilityItem {

    private String name;

    private JsonElement value;

    public String getName() {
        return name;
    }

    public boolean getBoolValue() {
        return value != null && value.getAsBoolean();
    }

    public String getStringValue() {
        return value != null ? value.getAsString() : null;
    }

    public List<String> getStrListValue() {
        return new Gson().fromJson(value, new TypeToken<List<String>>() {
        }.getType());
    }

    public List<Integer> getIntListValue() {
        return new Gson().fromJson(value, new TypeToken<List<Integer>>() {
        }.getType());
    }

    public Map<String, String> getMapValue() {
        return new Gson().fromJson(value, new TypeToken<Map<String, String>>() {
        }.getType());
    }
}
