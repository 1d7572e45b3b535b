package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.RFReport;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smplstub.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestBackend.setUnavailable(false);
        JobRunner.reset();
    }

    /**
     * Events wait one second before their send job is scheduled; advancing 1 s and running that
     * job sends the batch.
     */
    private static void flush() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JobRunner.run(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS);
    }

    private static int count(String text, String part) {
        // Occurrences of part: limit -1 keeps trailing empty pieces, so "a poke_a b poke_a" splits
        // into 3 and gives 2. part is a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void eventsOfOneSecondGoOutAsOneReport() {
        TestBackend.start(context);
        PokeEvent.logPokeEvent(context, "poke_a", PokeEvent.SHOWN, PokeEvent.APP);
        // shown again within its session: tracked once
        PokeEvent.logPokeEvent(context, "poke_a", PokeEvent.SHOWN, PokeEvent.APP);
        PokeEvent.logPokeEvent(context, "poke_a", PokeEvent.CLICKED, PokeEvent.APP);
        EventManager.getInstance(context).enqueueFunnel(new RFReport(RFReport.Type.WELCOME_SCREEN));
        // Nothing is scheduled yet: sending waits for the one-second window.
        assertFalse(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS));

        flush();

        List<String> reports = TestBackend.events();
        assertEquals(1, reports.size());
        // poke_a appears once per tracked event, SHOWN and CLICKED, so 2.
        assertEquals(2, count(reports.get(0), "poke_a"));
        assertEquals(1, count(reports.get(0), "SHOWN"));
        assertEquals(1, count(reports.get(0), "WELCOME_SCREEN"));
    }

    @Test
    public void eventsTheServerDidNotTakeAreKeptForTheNextStart() {
        TestBackend.start(context);
        TestBackend.setUnavailable(true);
        EventManager.getInstance(context).enqueueFunnel(new RFReport(RFReport.Type.WELCOME_CHECK));
        flush();
        assertEquals(0, TestBackend.events().size());

        // Dropping the jobs leaves the refused event in pendingEvents for the next send.
        JobRunner.reset();
        assertEquals(1, EventManager.getInstance(context).pendingEvents.size());
    }
}
