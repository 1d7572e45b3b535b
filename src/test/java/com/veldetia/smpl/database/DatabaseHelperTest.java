package com.veldetia.smpl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void upgradeKeepsKeyValuesDropsCatalogueAndFlagsSync() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.putValue("kept", "1");
        Packet packet = new Packet();
        packet.setId("p1");
        packet.setDuration("P1D");
        db.savePackets(Collections.singletonList(packet));
        assertEquals(1, db.getFreePackets().size());
        assertFalse(db.upgraded);

        SQLiteDatabase sql = db.getWritableDatabase();
        // Called directly with 29 to 30 on the open database, without raising the schema version.
        db.onUpgrade(sql, 29, 30);

        assertTrue(db.upgraded);
        // The packet catalogue is emptied while the key/value rows survive; "kept", stored as "1",
        // reads back as 1L.
        assertEquals(0, db.getFreePackets().size());
        assertEquals(1L, db.getLong("kept"));
    }
}
