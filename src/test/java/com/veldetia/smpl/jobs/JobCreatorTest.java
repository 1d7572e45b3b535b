package com.veldetia.smpl.jobs;

import com.veldetia.smpl.interaction.SessionStopJob;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JobCreatorTest {

    @Test
    public void createsTheJobOfEachTag() {
        JobCreator creator = new JobCreator();
        // Both the sync and the upload-now tags map to ClientNetworkJob.
        assertTrue(creator.create(ClientNetworkJob.TYPE_SYNC) instanceof ClientNetworkJob);
        assertTrue(creator.create(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW) instanceof ClientNetworkJob);
        assertTrue(creator.create("fire_periodic_notification") instanceof PeriodicNotificationJob);
        assertTrue(creator.create("quick_buy_check") instanceof QuickBuyCheckJob);
        assertTrue(creator.create("session_timed_out") instanceof SessionStopJob);
        assertTrue(creator.create("upload_traffic_logs") instanceof TrafficLogUploadJob);
        assertTrue(creator.create("fire_timed_notification") instanceof TimedNotificationJob);
        // An unknown tag yields null rather than an exception.
        assertNull(creator.create("unknown_tag"));
    }
}
