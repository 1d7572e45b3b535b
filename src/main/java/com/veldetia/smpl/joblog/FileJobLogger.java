/*
 * Logs job events by appending one comma-separated line per call to file.txt in a joblogging
 * folder under the app's files directory. log builds the day and time, tag and message fields and
 * passes them to writeLog. writeLog opens the file for appending and swaps it in as the shared
 * buffered stream. It then writes and flushes the line, doing both steps under one lock.
 * readLogFile rebuilds the same path statically and reads the file through to its end. The
 * priority and throwable arguments are not written.
 */
package com.veldetia.smpl.joblog;

import android.content.Context;

import com.evernote.android.job.util.JobLogger;
import com.veldetia.smpl.support.LogFiles;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.joda.time.DateTime;

public final class FileJobLogger implements JobLogger {


    /**
     * Shared stream that writeLog replaces on every call; both closing or replacing it and writing
     * to it happen while holding lock.
     */
    private volatile BufferedOutputStream writer;
    /**
     * Monitor for both synchronized blocks in writeLog, so one thread cannot close or swap the
     * stream while another is writing to it.
     */
    private Object lock;
    /**
     * Folder from LogFiles.ensureDirectory; file.txt is resolved against it again on each write.
     */
    private File logDir;

    public FileJobLogger(Context context) {
        // Uses the application context's files directory, so the path is the same whichever
        // Context the caller passes.
        logDir = LogFiles.ensureDirectory(context.getApplicationContext().getFilesDir() + "/joblogging");
        lock = new Object();
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {

        ArrayList<String> logList = new ArrayList<>();
        // Joda getAsText on numeric fields gives plain integers without zero padding, so 16:05 is
        // written as "16:5".
        DateTime dt = new DateTime();

        // creating a string of day and time in the format
        // Monday 16:15

        logList.add(dt.dayOfWeek().getAsText() + " " + dt.hourOfDay().getAsText() +
                ":" + dt.minuteOfHour().getAsText());
        // Each field starts with a space, so after the comma join a line reads like "Monday 16:15,
        // TAG :JobX, Message :started".
        logList.add(" TAG :" + tag);
        logList.add(" Message :" + message);

        writeLog(logList);
    }

    private void writeLog(ArrayList<String> logList) {

        try {

            // opens the log file for appending

            File file = new File(logDir, "file.txt");
            // Append mode keeps earlier lines; if the open throws, the catch below leaves writer
            // as it was.
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);

            // Closing the previous buffered stream flushes it and closes its file stream before
            // the new one takes over.
            synchronized (lock) {
                if (writer != null) {
                    writer.close();
                }
                writer = new BufferedOutputStream(fileOutputStream);
            }

        } catch (Exception e) {
            // The second try still runs after a failed open, writing to the older stream if one
            // exists, or writing nothing while writer is null.
            e.printStackTrace();
        }

        try {
            StringBuilder builder = new StringBuilder();
            // Puts a comma between entries and a newline after the last, so ["a","b","c"] becomes
            // "a,b,c\n"; an empty list produces no bytes.
            for (int i = 0; i < logList.size(); i++) {

                builder.append(logList.get(i));

                if (i != logList.size() - 1) {
                    builder.append(",");
                } else {
                    builder.append('\n');
                }
            }

            // getBytes with no argument encodes with the platform default charset.
            byte[] data = builder.toString().getBytes();

            // Write and flush run under the lock so a whole line reaches the file before another
            // thread can swap the stream.
            synchronized (lock) {
                if (writer != null) {
                    writer.write(data);
                    writer.flush();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same path as the constructor; a missing file throws FileNotFoundException, which
     * the catch prints.
     */
    public static void readLogFile(Context context) {

        try {

            File logDir = new File(context.getApplicationContext().getFilesDir()
                    + "/joblogging");
            File logFile = new File(logDir, "file.txt");

            FileInputStream fileInputStream = new FileInputStream(logFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            while (bufferedReader.readLine() != null) {
                // lines are read but not kept
            }
            // Closing the outer reader also closes the wrapped InputStreamReader and
            // FileInputStream.
            bufferedReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
