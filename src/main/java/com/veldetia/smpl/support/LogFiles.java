package com.veldetia.smpl.support;

import com.veldetia.smpl.interaction.InteractionModels.ErrorInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Utility class for handling log files.
 */

public final class LogFiles {

    /**
     * Shared by all threads and kept between 0 and 999 by nextCounter.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);


    /**
     * Creates a log file base name from the current time and a rolling counter.
     * The counter helps to distinguish files created within the same millisecond.
     * <b>Not contain file extension part.</b>
     *
     * @return The generated base name form
     */
    public static String generateLogName() {
        // Produces, for example, Smpl_log_<millis>_<n>. Names repeat only if more than 1000 are
        // made within one millisecond.
        return new StringBuilder().append("Smpl_log").append("_").append(
                System.currentTimeMillis()).append("_").append(nextCounter()).toString();
    }

    /**
     * Wraps a file into a plain text request body.
     *
     * @param logFile The file to send
     * @return Compatible form for Retrofit service interface
     */
    public static RequestBody toRequestBody(File logFile) {
        // The file is read when the body is written, not when this method is called.
        return RequestBody.create(MediaType.parse("text/plain"), logFile);
    }

    /**
     * Wrapper for delete method, hides security and file type checks, filter null. No exception is interrupting.
     *
     * @param file (nullable) To delete.
     */
    public static void deleteQuietly(File file) {
        // Missing files and directories are ignored, and the result of delete is not checked.
        if (null != file && file.exists() && file.isFile()) {
            try {
                file.delete();
            } catch (SecurityException se) {
                EventBus.getDefault().post(new ErrorInfo(Thread.currentThread().getName(), se));
            }
        }
    }

    public static File ensureDirectory(String dirPath) {
        final File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            // The result of mkdirs is not checked, so the returned File may not exist.
            dirFile.mkdirs();
        }

        return dirFile;
    }

    /**
     * Reset to zero whenever value reach 1000
     */
    private static int nextCounter() {
        // Retries until this thread's compare-and-set wins. The sequence runs 1, 2, … 999, then 0.
        for (; ; ) {
            final int current = counter.get();
            int next = current + 1;

            next = next < 1000 ? next : 0;

            if (counter.compareAndSet(current, next)) {
                return next;
            }
        }
    }
}
