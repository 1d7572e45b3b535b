package com.veldetia.smpl.prefs;

import android.content.Context;

import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void storesEachTypeAndDefaultsWhenAbsent() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = PreferenceStore.getInstance(context);

        assertEquals(false, store.get(PreferenceStore.PreferenceType.BOOLEAN, "flag"));
        assertEquals(0, store.get(PreferenceStore.PreferenceType.INT, "count"));
        assertEquals("", store.get(PreferenceStore.PreferenceType.STRING, "name"));

        store.put(PreferenceStore.PreferenceType.BOOLEAN, "flag", true);
        store.put(PreferenceStore.PreferenceType.INT, "count", 3);
        store.put(PreferenceStore.PreferenceType.STRING, "name", "smpl");

        assertEquals(true, store.get(PreferenceStore.PreferenceType.BOOLEAN, "flag"));
        assertEquals(3, store.get(PreferenceStore.PreferenceType.INT, "count"));
        assertEquals("smpl", store.get(PreferenceStore.PreferenceType.STRING, "name"));
        // kept in the app's SharedPrefsStorage file
        assertEquals(3, context.getSharedPreferences(context.getPackageName() + ".SharedPrefsStorage",
                Context.MODE_PRIVATE).getInt("count", 0));
    }
}
