package com.veldetia.smpl.logging;

import android.app.Application;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import smplstub.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    private static final String CRASH_KEY = "com.veldetia.smpl.Logging.CRASH_KEY";

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void clean() {
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void crashIsLoggedAndTheLogsAreUploadedAtTheNextStart() throws Exception {
        TestBackend.start(app);
        crash(new IllegalStateException("boom"));
        String crashLine = null;
        for (File log : new File(app.getFilesDir(), "ownlogs").listFiles()) {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                // The last crash line in the log files is the one kept.
                if (line.contains(",error,1,crash,")) {
                    crashLine = line;
                }
            }
        }
        // The crash line holds the thread name, the message and the exception text.
        assertTrue(crashLine, crashLine.contains(":" + Thread.currentThread().getName() + ":boom:java.lang.IllegalStateException: boom:"));
        // The crash count is stored in the database, so it outlives the process.
        assertEquals(1, DatabaseHelper.getInstance(app).getInt(CRASH_KEY, 0));

        // the next start of the app (a new process: nothing kept but its files) uploads the logs at once
        JobRunner.reset();
        app.onCreate();
        assertTrue(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW));
        // The start consumes the count when it schedules the immediate upload.
        assertEquals(0, DatabaseHelper.getInstance(app).getInt(CRASH_KEY, 0));
        TestBackend.start(app);
        JobRunner.run(ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
        assertTrue(String.join("\n", TestBackend.logs()).contains(crashLine));
    }

    /** An uncaught exception on the main thread; the logger's System.exit(-1) is refused. */
    private void crash(Throwable throwable) {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission except exit. That turns the logger's System.exit
        // into a SecurityException, which the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler the app installed runs as it would for an uncaught throw.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            fail("the app did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit -1", exited.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests can exit normally.
            System.setSecurityManager(previous);
        }
    }
}
