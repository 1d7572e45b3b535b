package com.veldetia.smpl.interaction;

import com.veldetia.smpl.event.DeviceStateEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runner task that reads the output of top to find the foreground application.
 */
final class ProcessWatcherRunner implements Runnable {

    @Override
    public final void run() {
        ProcessBuilder processBuilder = new ProcessBuilder(new String[]{"top", "-d", "1"}).redirectErrorStream(true);
        Process process = null;
        try {
            process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (ProcessWatcher.INSTANCE.watcherRunning) {
                String line = reader.readLine();
                if (line == null) {
                    // top has ended: let startWatcher start a new one
                    ProcessWatcher.INSTANCE.stopWatcher();
                    break;
                }
                if ((line.contains("fg") || line.contains("bg"))) {
                    String[] columns = line.split("\\s+");
                    for (String column : columns) {
                        if (column.equals("fg")) {
                            String packageName = columns[columns.length - 1];
                            if (packageName.contains(".") && !packageName.contains(":")
                                    && !ProcessWatcher.INSTANCE.isIgnored(packageName)) {
                                ProcessWatcher.INSTANCE.foregroundApp.set(packageName);
                                // shoot on sight
                                if (ProcessWatcher.INSTANCE.shootOnSightList.contains(packageName)) {
                                    EventBus.getDefault()
                                            .post(new DeviceStateEvent(DeviceStateEvent.DeviceStateEventType.SHOOT_ON_SIGHT));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ProcessWatcher.INSTANCE.stopWatcher();
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
