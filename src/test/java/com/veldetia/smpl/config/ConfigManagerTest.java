package com.veldetia.smpl.config;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.google.gson.Gson;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.ClientConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    /**
     * Builds the config as it arrives from the server, e.g. config(1, "{...}") parses
     * {"version":1,"configs":[{...}]}.
     */
    private static ClientConfig config(int version, String configs) {
        return new Gson().fromJson("{\"version\":" + version + ",\"configs\":[" + configs + "]}", ClientConfig.class);
    }

    @Test
    public void serverConfigOverridesResourcesByNameAndType() {
        ConfigManager manager = ConfigManager.getInstance(context);
        // With no server config the resource values apply: 1800 seconds, notify_expired on.
        assertEquals(1800, manager.getResourceValue(R.integer.session_interval_poke_events_secs, ConfigManager.ConfigType.integer));
        assertTrue(manager.isEnabled(R.bool.notify_expired));

        // Entries match resources by name; the value is a string converted to the requested type,
        // so "60" reads back as 60.
        manager.updateConfig(config(1,
                "{\"name\":\"session_interval_poke_events_secs\",\"value\":\"60\",\"type\":\"integer\",\"enabled\":true},"
                        + "{\"name\":\"product_id\",\"value\":\"other\",\"type\":\"string\",\"enabled\":true},"
                        + "{\"name\":\"notify_expired\",\"value\":\"x\",\"type\":\"string\",\"enabled\":false}"));

        assertEquals(60, manager.getResourceValue(R.integer.session_interval_poke_events_secs, ConfigManager.ConfigType.integer));
        assertEquals("other", manager.getResourceValue(R.string.product_id, ConfigManager.ConfigType.string));
        // an entry of another type does not override; its enabled flag still switches the feature off
        assertEquals(true, manager.getResourceValue(R.bool.notify_expired, ConfigManager.ConfigType.bool));
        assertFalse(manager.isEnabled(R.bool.notify_expired));
    }

    @Test
    public void olderConfigThanTheStoredOneKeepsTheStoredValues() {
        // Saved before the manager is obtained, so version 5 is the stored config it compares
        // against.
        DatabaseHelper.getInstance(context).saveConfig(config(5,
                "{\"name\":\"product_id\",\"value\":\"stored\",\"type\":\"string\",\"enabled\":true}"));
        ConfigManager manager = ConfigManager.getInstance(context);

        // Version 4 is older than the stored 5, so this update changes nothing.
        manager.updateConfig(config(4, "{\"name\":\"product_id\",\"value\":\"older\",\"type\":\"string\",\"enabled\":true}"));

        assertEquals("stored", manager.getResourceValue(R.string.product_id, ConfigManager.ConfigType.string));
    }
}
