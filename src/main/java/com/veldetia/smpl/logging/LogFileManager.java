/*
 * Owns the log directory under the app's files dir and the buffered append stream that EventLogger
 * writes through. The current file's name is kept in the database, so after a restart the logger
 * keeps appending to the same file. Rotation flushes the stream, creates a newly named file and
 * swaps the stream under streamLock. It then lists the other files in the directory, deleting any
 * empty ones.
 */
package com.veldetia.smpl.logging;

import android.content.Context;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.support.LogFiles;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class LogFileManager
{
    private File currentFile;
    private Context context;

    /**
     * Volatile so that writers checking it outside the lock see the latest swap. Every write,
     * flush and swap happens under streamLock.
     */
    volatile BufferedOutputStream stream;
    final Object streamLock = new Object();
    private File logDir;

    LogFileManager(Context context)
    {
        this.context = context.getApplicationContext();
        this.logDir = LogFiles.ensureDirectory(this.context.getFilesDir() + "/ownlogs");

        // An empty stored name means no file has been recorded yet, so a new name is generated and
        // saved. Otherwise the saved file is reopened, and attachStream appends to it.
        String fileName = DatabaseHelper.getInstance(this.context).getString(LOG_FILE_KEY, "");
        this.currentFile = ("".equals(fileName)) ? createLogFile() : new File(this.logDir, fileName);

        attachStream(this.currentFile);
    }

    /**
     * Flushing first puts the old file's buffered rows on disk before it is listed. attachStream
     * then closes the old stream.
     */
    final ArrayList<File> rotateAndListLogs()
    {
        flushStream();
        this.currentFile = createLogFile();
        attachStream(this.currentFile);

        return listAvailableLogs();
    }

    /**
     * Rotates only when the file is larger than 10240 bytes; a file of exactly 10240 bytes stays
     * current. The length is read after the flush, so it includes rows that were still buffered.
     */
    final ArrayList<File> rotateIfFullAndListLogs()
    {
        flushStream();

        File currentFile = this.currentFile;

        if(currentFile.exists() && currentFile.length() > LOG_ROTATE_LIMIT_SIZE)
        {
            this.currentFile = createLogFile();
            attachStream(this.currentFile);

        }

        return listAvailableLogs();
    }

    /**
     * Skips the current file by name, deletes other zero-length files, and returns the rest.
     * listFiles returns null when the directory cannot be read, and then the list is empty.
     */
    private ArrayList<File> listAvailableLogs()
    {
        ArrayList<File> logs = new ArrayList<>();

        File[] files = this.logDir.listFiles();

        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                boolean isCurrentFile = this.currentFile.getName().equals(file.getName());

                if (!isCurrentFile)
                {
                    boolean isEmpty = file.exists() && file.length() == 0;

                    if (isEmpty)
                    {
                        LogFiles.deleteQuietly(file);
                    } else
                    {
                        logs.add(file);
                    }
                }
            }
        }

        return logs;
    }

    /**
     * The name is saved in the database before anything exists on disk. The file itself appears
     * only when attachStream opens it.
     */
    private File createLogFile()
    {
        String fileName = LogFiles.generateLogName();

        DatabaseHelper.getInstance(this.context).putValue(LOG_FILE_KEY, fileName);

        return new File(this.logDir, fileName);
    }

    /**
     * The new stream is opened before the old one is closed, both under the lock, so a writer
     * never sees a closed stream. If opening throws, the old stream stays attached.
     */
    private void attachStream(File file)
    {
        try
        {
            BufferedOutputStream oldOutputStream;

            synchronized (this.streamLock)
            {
                oldOutputStream = this.stream;
                this.stream = new BufferedOutputStream(new FileOutputStream(file, true));

                if (null != oldOutputStream)
                {
                    oldOutputStream.close();
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void flushStream()
    {
        if (this.stream != null)
        {
            try
            {
                synchronized (this.streamLock)
                {
                    this.stream.flush();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static final String LOG_FILE_KEY = "currentlogfile";
    /**
     * Rotation threshold in bytes (10 KiB).
     */
    private static final long LOG_ROTATE_LIMIT_SIZE = 10240L;
}
