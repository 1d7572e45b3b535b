package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.PropertyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the active/deactivated state of sections and features,
 * taken from the cached client properties, falling back to the boolean resources.
 */
public class FeatureCache {

    /**
     * Singleton backed by the database properties, loaded once at construction.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FeatureCache instance;
    /**
     * Replaced as a whole, never changed in place, so iteration needs no lock.
     */
    private volatile List<PropertyEntry> properties = new ArrayList<>();
    private final Context context;

    private FeatureCache(Context context) {
        this.context = context.getApplicationContext();
        this.properties = toEntries(DatabaseHelper.getInstance(this.context).getProperties());
    }

    public static FeatureCache getInstance(Context ctx) {

        FeatureCache lInst = instance;

        if (lInst == null)
            synchronized (FeatureCache.class) {
                lInst = instance;

                if (lInst == null)
                    instance = lInst = new FeatureCache(ctx);
            }

        return lInst;
    }

    /**
     * A feature is enabled as set in the properties list if it is found there,
     * otherwise as its boolean resource says; it is disabled if there is no such resource.
     */
    public final boolean isEnabled(int resId) {

        String resourceId;

        try {
            resourceId = context.getResources().getResourceEntryName(resId);

        } catch (Resources.NotFoundException e) {
            // A missing resource counts as disabled here, the opposite of ConfigManager.
            return false; // if a resource is not exist, always return something false
        }

        for (PropertyEntry entry : properties)
            if (entry.name.equals(resourceId))
                return entry.enabled;

        // No property entry, so the boolean resource decides.
        return readResourceBoolean(resId);

    }

    /**
     * Returns false when the resource cannot be found.
     */
    public boolean readResourceBoolean(int resId) {

        boolean result = false;

        try {
            result = context.getResources().getBoolean(resId);

        } catch (Resources.NotFoundException e) {
            // Ignore, fall back to false
        }

        return result;
    }

    public final void updateProperties(ClientProperties cl) {

        if (cl == null || cl.getHash() == null)
            return;

        // make sure the helper exists before its stored hash is read
        DatabaseHelper.getInstance(context);

        List<PropertyEntry> newProps;

        // A matching hash means the database already holds this property set, so the cache is
        // rebuilt from there.
        if (!cl.getHash().equals(DatabaseHelper.getClientHash()) && !cl.getProperties().isEmpty()) {

            // Local database not contains the hash or it is not the same as the hash in the
            // incoming message, and the incoming message contains attributes,
            // so we create an attribute cache from the message.
            newProps = toEntries(cl.getProperties());

        } else {
            // Rebuild cache from the database, because
            // the local database contains the current hash
            // or the incoming message has no attributes.

           newProps = toEntries(DatabaseHelper.getInstance(context).getProperties());
        }

        // An empty result never replaces the cache, so the properties cannot be cleared through
        // this method.
        if (!newProps.isEmpty())
            properties = newProps; // replace old list, if new is not empty
    }

    /* Create a list of simple entries from the property items. */
    private List<PropertyEntry> toEntries(List<PropertyItem> items) {

        List<PropertyEntry> retVal;

        if (items == null || items.isEmpty())
            retVal = new ArrayList<>();

        else {
            retVal = new ArrayList<>(items.size());
            for (PropertyItem item : items)
                retVal.add(new PropertyEntry(item));
        }

        return retVal;
    }

    private final class PropertyEntry {

        final String name;
        final boolean enabled;

        public PropertyEntry(PropertyItem pi) {
            name = pi.getName();
            enabled = pi.isEnabled();
        }
    }
}
