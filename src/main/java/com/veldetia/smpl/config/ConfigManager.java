package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.support.GsonHelper;
import com.veldetia.smpl.support.JsonParseException;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade for string/array/... resources that may be overridden
 * by client-side configs.
 * Keeps the config list cached.
 */

public class ConfigManager {

    @SuppressLint("StaticFieldLeak")
    private static volatile ConfigManager instance;
    private final Context context;
    private Gson gson;
    /**
     * The list is only ever replaced as a whole and never changed after assignment, so readers can
     * iterate it without locking.
     */
    private volatile List<ConfigEntry> entries = new ArrayList<>();

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.entries = toEntries(DatabaseHelper.getInstance(this.context).getConfigs());
    }

    public static ConfigManager getInstance(Context ctx) {

        ConfigManager lInst = instance;

        if (lInst == null)
            synchronized (ConfigManager.class) {
                lInst = instance;

                if (lInst == null)
                    instance = lInst = new ConfigManager(ctx);
            }

        return lInst;
    }

    /**
     * Resource value lookup using the resource name and the type enum defined below.
     * A matching config entry is converted by convertValue(), otherwise the resource itself is read.
     */
    public final Object getResourceValue(int resId, ConfigType resType) throws Resources.NotFoundException {

        // An entry must match both the resource name and the enum constant name, e.g.
        // "integer_array", not the resource type "array".
        try { // Getting resource name

            // For an unknown id this throws, the catch below reports it, and the type lookup
            // further down throws again to the caller.
            final String configName = context.getResources().getResourceEntryName(resId);

            // resource names in the db equal with the ids in R.

            for (ConfigEntry entry : entries)
                if (entry.name.equals(configName) && entry.type.equals(resType.toString()))
                    return convertValue(entry.value, resType);

        } catch (Exception e) {
            // report and fall back to the resource
            EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
        }

        // Both array types map to "array", so this check cannot tell an int array from a string
        // array.
        if (!context.getResources().getResourceTypeName(resId).equals(resType.getTypeName()))
            throw new Resources.NotFoundException("Unable to validate type, id: " + resId + ", type: " + resType);

        switch (resType) {
            case integer:
                return context.getResources().getInteger(resId);
            case integer_array:
                return context.getResources().getIntArray(resId);
            case string_array:
                return context.getResources().getStringArray(resId);
            case bool:
                return context.getResources().getBoolean(resId);
            default:
                // Also reached for the string type.
                return context.getResources().getString(resId);  // not type safe
        }
    }

    /**
     * The feature is enabled unless it is found and disabled in the configs list.
     */
    public final boolean isEnabled(int resId) {

        String resourceId;

        try {
            resourceId = context.getResources().getResourceEntryName(resId);

        } catch (Resources.NotFoundException e) {
            // A missing resource counts as enabled here, unlike in FeatureCache.
            return true; // if a resource is not exist, always return something true
        }

        // The first entry with this name wins, whatever its type.
        for (ConfigEntry entry : entries)
            if (entry.name.equals(resourceId))
                return entry.enabled;

        return true;

    }

    public final void updateConfig(ClientConfig cc) {

        if (cc == null)
            return;

        // make sure the helper exists before its stored version is read
        DatabaseHelper.getInstance(context);

        List<ConfigEntry> newConfigs;

        // An equal version also takes the message's configs. Neither branch writes to the
        // database.
        if (cc.getVersion() >= DatabaseHelper.getConfigVersion()
                && cc.getConfigs() != null
                && !cc.getConfigs().isEmpty()) {

            // Version from the message is newer (equal!), than the old version
            // in the local database, so we create a config cache from the message.
            newConfigs = toEntries(cc.getConfigs());
        } else {
            // Rebuild cache from the database, because
            // (1)the local database contains the newer version or
            // (2)the message contains no configs
            newConfigs = toEntries(DatabaseHelper.getInstance(context).getConfigs());
        }

        // An empty result never replaces the cache, so this method cannot clear entries once they
        // are loaded.
        if (!newConfigs.isEmpty())
            entries = newConfigs; // replace old list, if new is not empty
    }

    /**
     * The config value is stored as a string in the db, the actual
     * value expected by the client should be converted to the
     * appropriate type, according to the resource enum type
     * parameter.
     * @throws Exception if the type is not supported
     */
    private Object convertValue(String value, ConfigType type) throws Exception {

        switch (type) {
            case integer:
                // Throws NumberFormatException for non-numeric text, which sends the caller back
                // to the resource.
                return Integer.valueOf(value);
            case integer_array:
                try {
                    return GsonHelper.fromJson(gson, value, int[].class);
                } catch (JsonParseException anyException) {
                    // Unlike integers, malformed JSON yields an empty array rather than the
                    // resource value.
                    return new int[0];
                }
            case string_array:
                try {
                    return GsonHelper.fromJson(gson, value, String[].class);
                } catch (JsonParseException anyException) {
                    return new String[0];
                }
            case bool:
                // Never throws: anything other than "true", ignoring case, gives false.
                return Boolean.valueOf(value);
            case string:
                return value;
            default:
                // Missing enum value?
                // This should never happen.
                Log.w("ConfigurationManager", "convert(v, t): This should never happen!");
                throw new Exception("ConfigurationManager convert(v, t): case not supported");
        }
    }

    /* Create a list of simple entries from the config items. */
    private List<ConfigEntry> toEntries(List<ConfigItem> items) {

        List<ConfigEntry> retVal;

        if (items == null || items.isEmpty())
            retVal = new ArrayList<>();

        else {
            retVal = new ArrayList<>(items.size());
            for (ConfigItem item : items)
                retVal.add(new ConfigEntry(item));
        }

        return retVal;
    }

    /**
     * Constant names are compared with the stored config type; getTypeName gives the Android
     * resource type used to check the id.
     */
    public enum ConfigType {

        integer {
            @Override
            public final String getTypeName() {
                return "integer";
            }
        },
        string {
            @Override
            public final String getTypeName() {
                return "string";
            }
        },
        integer_array {
            @Override
            public final String getTypeName() {
                return "array";
            }
        },
        string_array {
            @Override
            public final String getTypeName() {
                return "array";
            }
        },
        bool {
            @Override
            public final String getTypeName() {
                return "bool";
            }
        };

        public abstract String getTypeName();
    }

    private final class ConfigEntry {

        final String name;
        final String value;
        final String type;
        final boolean enabled;

        public ConfigEntry(ConfigItem ci) {
            name = ci.getName();
            value = ci.getValue();
            type = ci.getType();
            enabled = ci.getEnabled();
        }
    }
}
