/*
 * Holds the common fields of a packet (units, paid, title, type, duration, costs, rewards, refunds
 * and a display title) and a list of named availability items. Most methods are plain accessors.
 * The rest query the availability list through getItem, which finds an entry by its name, and turn
 * a missing entry into a default: false, null, an empty list or an empty collection.
 * setAvailability may store any list, including null, and every lookup treats null like an empty
 * list.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PacketCommon {
    /**
     * Empty-string default for title, type and duration, so those getters return "" rather than
     * null until their setters run.
     */
    private static final String UNSET = "";

    private int units;
    private int paid;
    private String title = UNSET;
    private String type = UNSET;
    private String duration = UNSET;
    private float cost;
    private long fuq;
    private long fup;
    private boolean extensible;
    private float originalcost;
    private int rewards;
    private int refunds;

    /**
     * Starts as Collections.emptyList(), which cannot be added to, so to change availability pass
     * a new list to setAvailability.
     */
    private List<AvailabilityItem> availability = Collections.emptyList();
    /**
     * Unlike the other strings this has no default and stays null until setDisplayTitle is called.
     */
    private String displayTitle;

    public void setUnits(int units) {
        this.units = units;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public int getUnits() {
        return units;
    }

    public int getPaid() {
        return paid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public long getFuq() {
        return fuq;
    }

    public void setFuq(long fuq) {
        this.fuq = fuq;
    }

    public long getFup() {
        return fup;
    }

    public void setFup(long fup) {
        this.fup = fup;
    }

    public boolean isExtensible() {
        return extensible;
    }

    public void setExtensible(boolean extensible) {
        this.extensible = extensible;
    }

    public float getOriginalCost() { return originalcost; }

    public void setOriginalcost(float originalcost) {
        this.originalcost = originalcost;
    }

    public int getRewards() {
        return rewards;
    }

    public void setRewards(int rewards) {
        this.rewards = rewards;
    }

    public int getRefunds() {
        return refunds;
    }

    public void setRefunds(int refunds) {
        this.refunds = refunds;
    }

    public List<AvailabilityItem> getAvailability() {
        return availability;
    }

    public void setAvailability(List<AvailabilityItem> availability) {
        this.availability = availability;
    }

    public boolean hasAvailability() {
        // True for a non-null list with at least one entry, even when none of the entries is one
        // of the names the lookups ask for.
        return availability != null && availability.size() > 0;
    }

    public boolean isTrial() {
        // A Trial entry must exist and carry a true boolean value; a missing entry yields false.
        AvailabilityItem item = getItem("Trial");
        return (item != null ? item.getBoolValue() : false);
    }

    public boolean isAvailableByApps() {
        // Depends only on an Apps entry being present, not on its map holding any apps.
        return (getItem("Apps") != null);
    }

    public String getEventStart() {
        AvailabilityItem item = getItem("EventStart");
        return (item != null ? item.getStringValue() : null);
    }

    public String getEventEnd() {
        AvailabilityItem item = getItem("EventEnd");
        return (item != null ? item.getStringValue() : null);
    }

    public String getEventDuration() {
        AvailabilityItem item = getItem("EventDuration");
        return (item != null ? item.getStringValue() : null);
    }

    public List<String> getEventWeekDays() {
        AvailabilityItem item = getItem("EventWeekdays");
        // A missing entry yields a new mutable ArrayList on each call, so callers get an empty
        // list instead of null.
        return (item != null ? item.getStrListValue() : new ArrayList<>());
    }

    public List<Integer> getEventHours() {
        AvailabilityItem item = getItem("EventHours");
        return (item != null ? item.getIntListValue() : new ArrayList<>());
    }

    public List<Integer> getEventMinutes() {
        AvailabilityItem item = getItem("EventMinutes");
        return (item != null ? item.getIntListValue() : new ArrayList<>());
    }

    public Collection<String> getAppsPackageNames() {
        AvailabilityItem item = getItem("Apps");
        // Package names are the Apps map's values and getAppsNames returns its keys, so both views
        // come from the same map; without an Apps entry an empty immutable list is returned.
        return (item != null ? item.getMapValue().values() : Collections.emptyList());
    }

    public Collection<String> getAppsNames() {
        AvailabilityItem item = getItem("Apps");
        return (item != null ? item.getMapValue().keySet() : Collections.emptyList());
    }

    /**
     * Linear scan that returns the first item whose name equals type exactly, case-sensitive, so
     * later items with a duplicate name are never reached; a null or empty list or no match gives
     * null.
     */
    private AvailabilityItem getItem(String type) {
        if (availability != null && availability.size() > 0) {
            for (AvailabilityItem item : availability) {
                if (item.getName().equals(type)) {
                    return item;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }
}
