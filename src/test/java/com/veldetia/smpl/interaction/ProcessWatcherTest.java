package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessWatcherTest {

    @Test
    public void watcherWhoseTopEndedCanBeStartedAgain() throws InterruptedException {
        ProcessWatcher watcher = ProcessWatcher.INSTANCE;
        watcher.init(RuntimeEnvironment.getApplication());
        // top without a terminal ends at once
        watcher.startWatcher();
        // Polls for up to 50 × 100 ms = 5 s. The watcher must clear watcherRunning once its
        // process ends, or startWatcher cannot run it again.
        for (int i = 0; i < 50 && watcher.watcherRunning; i++) {
            Thread.sleep(100);
        }
        assertFalse(watcher.watcherRunning);
    }
}
