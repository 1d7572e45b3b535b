/*
 * Models a poke: a message aimed at notification and/or client display, with packet ids, a global
 * discount, an icon, a priority, an action and per-language texts. Every field starts at a default
 * (the UNSET sentinel, empty lists, priority -1, a new PokeAction), so an unfilled poke can be
 * used but reports isEmpty. getLocalizedLang picks the texts for the device language. execAction
 * runs the action only for a non-empty poke whose action type is openlink.
 */
package com.veldetia.smpl.pojo;

import android.content.Context;

import com.veldetia.smpl.support.NavigationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Poke {

    /**
     * Sentinel for unset strings; isEmpty compares id against it, so a poke counts as empty until
     * setId stores another value.
     */
    public final static String UNSET = "com.veldetia.smpl.pojo.Poke.UNSET";

    public final static String TARGET_NOTIFICATION = "notification";
    public final static String TARGET_CLIENT = "client";

    public final static String POKE_TYPE_REWARDS = "rewards";
    public final static String POKE_TYPE_HOUSEPOKES = "housepokes";
    public final static String POKE_TYPE_PACKETS = "packets";
    public final static String POKE_TYPE_SMPL = "poke";

    private String id = UNSET;
    private String title = UNSET;
    private String type = UNSET;
    private List<String> packetids = new ArrayList<>();
    private int globaldiscount = 0;
    private String icon = UNSET;
    private List<String> targets = new ArrayList<>();
    private int priority = -1;
    private PokeAction action = new PokeAction();
    private List<PokeLang> langs = new ArrayList<>();

    public boolean isEmpty() {
        return UNSET.equals(id);
    }

    public boolean showInNotification() {
        // Targets are matched as exact strings, so "Notification" with a capital letter would not
        // count.
        return targets.contains(TARGET_NOTIFICATION);
    }

    public boolean showInClient() {
        return targets.contains(TARGET_CLIENT);
    }

    public String getId() {
        return id;
    }

    public void setTargets(List<String> targets){
        this.targets = targets;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<String> getTargets(){
        return targets;
    }

    public void setAction(PokeAction action) {
        this.action = action;
    }

    public PokeAction getAction() {
        return action;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<String> getPacketids() {
        return packetids;
    }

    public void setPacketids(List<String> packetids) {
        this.packetids = packetids;
    }

    public int getGlobaldiscount() {
        return globaldiscount;
    }

    public void setGlobaldiscount(int globaldiscount) {
        this.globaldiscount = globaldiscount;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setPokeLangs(List<PokeLang> langs){
        this.langs = langs;
    }

    public List<PokeLang> getPokeLangs(){
        return langs;
    }

    public String getPreferredPacketId(){
        // With no packet ids, a fixed sentinel string is returned instead of calling get(0) on an
        // empty list.
        return packetids.isEmpty() ? "com.veldetia.smpl.data.Item.UNSET" : packetids.get(0);
    }

    public PokeLang getLocalizedLang() {
        for (PokeLang lang : langs) {
            // Compares with the default locale's language code, ignoring case; for example, a
            // default locale of en matches a lang whose language is "EN".
            if (lang.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                return lang;
            }
        }
        // With no match, falls back to the first lang in the list, and when the list is empty to a
        // new PokeLang.
        return !langs.isEmpty() ? langs.get(0) : new PokeLang();
    }

    public boolean execAction(Context context) {
        boolean executed = false;
        // All three checks must pass; any other action type, an empty action or an empty poke
        // leaves executed false and opens nothing.
        if (!isEmpty() && !action.isEmpty() && "openlink".equals(action.getType())) {
            NavigationHelper.openBrowser(context, action.getLink());
            executed = true;
        }
        return executed;
    }
}
