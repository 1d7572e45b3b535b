package com.veldetia.smpl;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.veldetia.smpl.joblog.FileJobLogger;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app as Android starts it: Robolectric creates MainApplication from the manifest and runs its onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @BeforeClass
    public static void clean() {
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void onCreateRegistersWithAndroidJobAndSchedulesTheBackgroundWork() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);

        Map<String, JobRequest> requests = new HashMap<>();
        // Keyed by tag; a tag scheduled twice keeps only the last request.
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            requests.put(request.getTag(), request);
        }
        // daily traffic log upload (traffic_log_upload_interval_ms) with a 1 h flex, periodic notification checks,
        // the quick-buy check on metered networks, the delayed sync (background_sync_interval_ms) and log upload
        assertEquals(TimeUnit.DAYS.toMillis(1), requests.get("upload_traffic_logs").getIntervalMs());
        assertEquals(TimeUnit.HOURS.toMillis(1), requests.get("upload_traffic_logs").getFlexMs());
        assertEquals(TimeUnit.MINUTES.toMillis(16), requests.get("fire_periodic_notification").getIntervalMs());
        assertEquals(JobRequest.NetworkType.METERED, requests.get("quick_buy_check").requiredNetworkType());
        assertEquals(TimeUnit.HOURS.toMillis(1), requests.get(ClientNetworkJob.TYPE_SYNC).getStartMs());
        assertEquals(TimeUnit.HOURS.toMillis(12), requests.get(ClientNetworkJob.TYPE_UPLOAD_LOGS).getStartMs());
        // no crash at the last run: no immediate log upload
        assertFalse(requests.containsKey(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW));

        // android-job logs through the app's FileJobLogger
        assertTrue(new File(app.getFilesDir(), "joblogging/file.txt").length() > 0);
    }

    @Test
    public void jobLoggerKeepsOneFileOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileJobLogger logger = new FileJobLogger(app);
        int before = openJobLogs(app);
        for (int i = 0; i < 20; i++) {
            logger.log(android.util.Log.INFO, "tag", "message " + i, null);
        }
        // Twenty writes add at most one descriptor: the log is opened once, not per line.
        assertTrue(openJobLogs(app) - before <= 1);
    }

    /**
     * Counts this process's descriptors that resolve to the log through /proc/self/fd, which
     * exists on Linux.
     */
    private static int openJobLogs(Application app) throws Exception {
        String log = new File(app.getFilesDir(), "joblogging/file.txt").getCanonicalPath();
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (log.equals(fd.getCanonicalPath())) {
                open++;
            }
        }
        return open;
    }
}
