/*
 * Records app events and exceptions as comma-separated rows appended to a log file held by
 * LogFileManager. A single process-wide instance registers on the default EventBus, and each
 * onEvent overload turns one posted event type into one or more rows. Every row begins with a UTC
 * ISO timestamp, the account's unique id, a type tag and the version "1", then goes through
 * writeLine. The instance also becomes the default uncaught-exception handler: a crash is written
 * as an "error" row, flagged in the database, and the process exits. getLogs flushes the current
 * file, may rotate it, and returns the finished files.
 */
package com.veldetia.smpl.logging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.pojo.TrafficPojo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class EventLogger implements Thread.UncaughtExceptionHandler
{
    /**
     * The constructor stores only the application context, so this static field holds no activity
     * or service.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile EventLogger instance;
    public final Context context;
    private final DateTimeFormatter formatter;
    /**
     * Created last in the constructor; writeLine writes through its stream and getLogs rotates
     * files through it.
     */
    private LogFileManager fileManager;

    /**
     * Double-checked locking: the volatile field is read once on the fast path and re-read inside
     * the lock, so threads racing on the first call build only one logger. The context argument is
     * used only by that first call; later calls ignore it.
     */
    public static EventLogger getInstance(Context context)
    {
        EventLogger result = instance;

        if (result == null)
        {
            synchronized (EventLogger.class)
            {
                result = instance;

                if (result == null)
                {
                    instance = result = new EventLogger(context);
                }
            }
        }

        return result;
    }

    private EventLogger(Context context)
    {
        this.context = context.getApplicationContext();

        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        formatter = ISODateTimeFormat.dateTime().withZoneUTC();
        // Replaces any previously installed default handler, and uncaughtException does not pass
        // the throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler(this);
        fileManager = new LogFileManager(this.context);
    }

    /**
     * Writes the crash row, sets the crash flag, then exits with -1. writeLine flushes after every
     * row, so the row is already on disk when the process exits.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        logException(thread.getName(), throwable, true);
        setCrashFlag(true);
        System.exit(-1);
    }

    /**
     * Stores 1 or 0 under CRASH_KEY as a string, but only when it differs from the stored value,
     * which defaults to 0. With nothing stored, setCrashFlag(false) writes nothing.
     */
    public final void setCrashFlag(boolean crashed)
    {
        int flag;
        flag = (crashed) ? 1 : 0;
        if (flag != DatabaseHelper.getInstance(
                this.context).getInt(CRASH_KEY, 0))
        {
            DatabaseHelper.getInstance(this.context).putValue(CRASH_KEY, String.valueOf(flag));
        }
    }

    /**
     * If checkSize is false, or debug is true, the current file is always rotated. Only
     * checkSize=true with debug=false rotates just when the file exceeds the size limit. Any
     * exception leaves the empty list, so failures look like "no logs".
     */
    public final ArrayList<File> getLogs(boolean checkSize, boolean debug)
    {
        ArrayList<File> logs = new ArrayList<>();

        try
        {
            if (!checkSize || debug)
            {
                logs = fileManager.rotateAndListLogs();
            } else
            {
                logs = fileManager.rotateIfFullAndListLogs();
            }
        } catch (Exception e)
        {
        }

        return logs;
    }

    /**
     * EventBus posts this when another subscriber throws. Because the handler runs on an EventBus
     * background thread, the thread name logged is that thread's, not the name of the thread that
     * threw.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SubscriberExceptionEvent event)
    {
        logException(Thread.currentThread().getName(), event.throwable, false);
    }

    /**
     * Runs on the main thread and re-posts the list as a TrafficSummary, which the ASYNC handler
     * below writes. If the account is not registered, the list is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ArrayList<TrafficPojo> models)
    {
        if (Account.getInstance(context).isRegistered())
        {
            EventBus.getDefault().post(new InteractionModels.TrafficSummary(models));
        }
    }

    /**
     * Writes a "warn" row whose last two fields are the error type's enum name and the raw
     * payload.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.JsonError error)
    {
        String id = error.type.name();
        String json = error.payload;

        ArrayList<String> values = new ArrayList<>();
        values.add(this.formatter.print(System.currentTimeMillis()));
        values.add(getSessionId());
        values.add(EVENT_TYPE);
        values.add(EVENT_VERSION);
        values.add(id);
        values.add(json);
        writeLine(values);
    }

    /**
     * Writes one "traffic" row per entry, stamped with the entry's hour rather than the current
     * time. The session id is read once and shared by all rows; an empty summary writes nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.TrafficSummary objects)
    {
        List<InteractionModels.TrafficSummary.TrafficEntry> entries = objects.entries;
        String session = getSessionId();

        for (InteractionModels.TrafficSummary.TrafficEntry pojo : entries)
        {
            ArrayList<String> values = new ArrayList<>();
            values.add(this.formatter.print(pojo.hour));

            values.add(session);
            values.add(TRAFFIC_TYPE);
            values.add(EVENT_VERSION);
            values.add(pojo.packageName);
            values.add(pojo.network);
            values.add(pojo.usage);
            writeLine(values);
        }
    }

    /**
     * Logged as a "user" row carrying only the event type's enum name.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.AnalyticsEvent analyticsEvent)
    {
        String id = analyticsEvent.type.name();
        logUserEvent(id);
    }

    /**
     * Shares the "user" row layout with analytics events, so the enum name alone tells them apart.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.RegIdError error)
    {
        String id = error.error.name();
        logUserEvent(id);
    }

    /**
     * The row ends with the status enum name followed by the permission string.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.PermissionResult result)
    {
        String status = result.status.name();
        String permission = result.permission;
        ArrayList<String> values = new ArrayList<>();
        values.add(this.formatter.print(System.currentTimeMillis()));
        values.add(getSessionId());
        values.add(PERMISSION_TYPE);
        values.add(EVENT_VERSION);
        values.add(status);
        values.add(permission);
        writeLine(values);
    }

    /**
     * Written under the "subscription" tag, with the error type name, operator and sim values.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.SimOperatorError error)
    {
        String id = error.type.name();
        String operator = error.operator;
        String sim = error.sim;
        ArrayList<String> values = new ArrayList<>();
        values.add(this.formatter.print(System.currentTimeMillis()));
        values.add(getSessionId());
        values.add(SUBSCRIPTION_TYPE);
        values.add(EVENT_VERSION);
        values.add(id);
        values.add(operator);
        values.add(sim);
        writeLine(values);
    }

    /**
     * The info message takes the place that the thread name holds for other exceptions.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(InteractionModels.ErrorInfo info)
    {
        logException(info.message, info.cause, false);
    }

    private void logUserEvent(String eventType)
    {
        ArrayList<String> values = new ArrayList<>();
        values.add(this.formatter.print(System.currentTimeMillis()));
        values.add(getSessionId());
        values.add(USER_TYPE);
        values.add(EVENT_VERSION);
        values.add(eventType);
        writeLine(values);
    }

    private void logException(String message, Throwable ex, boolean crash)
    {
        ex.printStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();
        pw.close();
        String[] lines = stackTrace.split("\n");
        StringBuilder buff = new StringBuilder();
        buff.append(Build.MANUFACTURER).append(":");
        buff.append(Build.MODEL).append(":");
        buff.append(message).append(":");

        String msg = ex.getMessage() == null ? "null" : ex.getMessage();

        buff.append(msg).append(":");

        // Keep the top of the trace plus any lines from this SDK
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];

            if (i < 4 || line.contains("smpl"))
            {
                buff.append(line).append(":");
            }
        }

        // The direct cause is added again on its own: its toString and at most three of its
        // frames, whatever package they come from.
        if (ex.getCause() != null)
        {
            buff.append("Caused by:");
            buff.append(ex.getCause().toString()).append(":");
            StackTraceElement[] causeTrace = ex.getCause().getStackTrace();

            for (int i = 0; i < causeTrace.length && i < 3; i++)
            {
                buff.append(causeTrace[i].toString()).append(":");
            }
        }

        String crashed = crash ? CRASH_TYPE_CRASHED : CRASH_TYPE_HANDLED;
        String data = buff.toString();
        ArrayList<String> values = new ArrayList<>();
        values.add(this.formatter.print(System.currentTimeMillis()));
        values.add(getSessionId());
        values.add(ERROR_TYPE);
        values.add(EVENT_VERSION);
        values.add(crashed);
        values.add(data);

        writeLine(values);
    }

    /**
     * Joins values with commas and ends the row with '\n'. The row is encoded with the platform
     * default charset. The write and flush happen under streamLock, so rows from concurrent ASYNC
     * handlers do not interleave and a rotation cannot swap the stream mid-row. If the stream is
     * null, the row is dropped.
     */
    private void writeLine(ArrayList<String> values)
    {
        LogFileManager fileManager = this.fileManager;
        StringBuilder buff = new StringBuilder();

        for (int i = 0; i < values.size(); ++i)
        {
            buff.append(values.get(i));

            if (i != values.size() - 1)
            {
                buff.append(CSV_SEPARATOR);
            } else
            {
                buff.append('\n');
            }
        }

        byte[] bytes;
        bytes = buff.toString().getBytes();
        if (fileManager.stream != null)
        {
            try
            {
                synchronized (fileManager.streamLock)
                {
                    fileManager.stream.write(bytes);
                    fileManager.stream.flush();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Filled in for every row, so rows from one account share this id.
     */
    private String getSessionId()
    {
        return Account.getInstance(this.context).uniqueId;
    }

    /**
     * Database key for the crash flag that setCrashFlag maintains.
     */
    private static final String CRASH_KEY = "com.veldetia.smpl.Logging.CRASH_KEY";
    /**
     * Type tag for JsonError rows; EVENT_VERSION fills the fourth column of every row.
     */
    private static final String EVENT_TYPE = "warn";
    private static final String TRAFFIC_TYPE = "traffic";
    private static final String USER_TYPE = "user";
    private static final String PERMISSION_TYPE = "permission";
    private static final String ERROR_TYPE = "error";
    private static final String EVENT_VERSION = "1";
    private static final String SUBSCRIPTION_TYPE = "subscription";
    private static final String CSV_SEPARATOR = ",";
    /**
     * Values for the fifth column of "error" rows: "crash" from uncaughtException, "nocrash" from
     * handled exceptions.
     */
    private static final String CRASH_TYPE_HANDLED = "nocrash";
    private static final String CRASH_TYPE_CRASHED = "crash";
}
