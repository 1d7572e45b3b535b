package com.veldetia.smpl.net;

import android.content.Context;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.veldetia.smpl.jobs.JobCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs pending android-job requests synchronously on the calling (main) thread, through the
 * app's JobCreator, as the platform's job service would (JobProxy.Common#executeJobRequest). EventBus
 * MAIN-thread subscribers are thus called right away; other work the jobs post to the main looper runs when
 * the test idles it.
 */
public final class JobRunner {

    /** Requests starting later than this are not "due" for runPending(). */
    private static final long DUE_MS = 60_000L;

    /**
     * The JobManager that already has the app's JobCreator and the direct executor; reset() clears
     * it so the next Application's manager gets them too.
     */
    private static JobManager preparedFor;

    private JobRunner() {
    }

    /**
     * Call after each test: forgets what the app keeps in static fields for the test's Application (the
     * singletons, the network client, the job manager, EventBus subscribers), so the next test's Application
     * starts clean.
     */
    public static void reset() {
        // Only static non-final fields whose type is exactly the listed class (its own instance)
        // or OkHttpClient are cleared. Other statics keep their values. A listed class that no
        // longer exists fails every test's teardown, so the list must follow renames.
        String[] classes = {"com.veldetia.smpl.database.DatabaseHelper", "com.veldetia.smpl.jobs.JobScheduling",
                "com.veldetia.smpl.jobs.DialogQueue", "com.veldetia.smpl.dialog.DialogManager",
                "com.veldetia.smpl.dialog.PermissionManager", "com.veldetia.smpl.net.NetworkRequests",
                "com.veldetia.smpl.net.RegInfoHolder", "com.veldetia.smpl.registration.RegistrationFunnel",
                "com.veldetia.smpl.registration.RegistrationManager", "com.veldetia.smpl.config.ConfigManager",
                "com.veldetia.smpl.config.AppState", "com.veldetia.smpl.config.FeatureCache",
                "com.veldetia.smpl.interaction.Account", "com.veldetia.smpl.interaction.PokeTracker",
                "com.veldetia.smpl.interaction.EventTracker", "com.veldetia.smpl.interaction.SimManager",
                "com.veldetia.smpl.interaction.EventManager", "com.veldetia.smpl.interaction.AppUsageMonitor",
                "com.veldetia.smpl.interaction.PacketManager", "com.veldetia.smpl.notification.PokeNotifier",
                "com.veldetia.smpl.notification.NotificationChannels", "com.veldetia.smpl.intelligence.UserBehaviour",
                "com.veldetia.smpl.prefs.PreferenceStore", "com.veldetia.smpl.logging.EventLogger",
                "com.veldetia.smpl.support.ErrorCodeRegistry", "com.veldetia.smpl.support.DateFormatHelper",
                "com.veldetia.smpl.support.DataUsageMonitor", "com.veldetia.smpl.support.MetaInfoCollector",
                "com.veldetia.smpl.support.TimeUnits", "com.veldetia.smpl.net.ClientNetworkJob",
                "com.evernote.android.job.JobManager", "org.greenrobot.eventbus.EventBus"};
        for (String name : classes) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    // Final fields are skipped because setting a static final field throws. The
                    // type is matched by exact name, so a field declared as a supertype or
                    // interface is left alone.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && (field.getType().getName().equals(name) || field.getType() == OkHttpClient.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            // This set is emptied in place rather than nulled; the loop above does not touch it,
            // since its type is neither the class nor OkHttpClient.
            Field inFlight = ClientNetworkJob.class.getDeclaredField("inFlight");
            inFlight.setAccessible(true);
            ((java.util.Set<?>) inFlight.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // EventLogger makes itself the JVM's handler of uncaught exceptions (it exits the process)
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Forgetting the prepared manager makes manager() install the creator and executor again
        // on whatever JobManager create() returns next.
        preparedFor = null;
    }

    /**
     * Runs the due one-off requests (also those the jobs schedule) until none is left; returns their results.
     * The context is the test's Application.
     */
    public static List<Job.Result> runPending(Context context) {
        return run(null, true);
    }

    /**
     * Runs the pending requests with this tag whatever their delay (also those the jobs schedule) until none
     * is left; a periodic one runs once.
     */
    public static List<Job.Result> run(String tag) {
        return run(tag, false);
    }

    /** Tags of the pending one-off requests. */
    public static List<String> pendingTags() {
        List<String> tags = new ArrayList<>();
        for (JobRequest request : manager().getAllJobRequests()) {
            if (!request.isPeriodic()) {
                tags.add(request.getTag());
            }
        }
        return tags;
    }

    /**
     * Requests are read again each round because a run may schedule or cancel others. A job id
     * runs at most once per call, so a periodic request or one rescheduled under the same id
     * cannot loop. Results are in run order.
     */
    private static List<Job.Result> run(String tag, boolean dueOnly) {
        List<Job.Result> results = new ArrayList<>();
        java.util.Set<Integer> ran = new java.util.HashSet<>();
        // This caps a call at 50 runs; anything still runnable after that stays pending without
        // notice.
        for (int round = 0; round < 50; round++) {
            JobRequest next = null;
            for (JobRequest request : manager().getAllJobRequests()) {
                // a periodic request runs once (only when asked for by tag); backoff retries of a run that asked
                // to be rescheduled are left pending
                boolean runnable = request.isPeriodic() ? !dueOnly : request.getFailureCount() == 0
                        && (!dueOnly || request.getStartMs() <= DUE_MS);
                // The first match in the manager's order runs, then the list is fetched anew.
                if (runnable && !ran.contains(request.getJobId()) && (tag == null || tag.equals(request.getTag()))) {
                    next = request;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            ran.add(next.getJobId());
            // A new Common is built per request for its job id, and an empty Bundle means no
            // transient extras. With the direct executor the job has finished when this returns.
            results.add(common(next.getJobId()).executeJobRequest(next, new Bundle()));
        }
        return results;
    }

    /**
     * JobManager.create hands back the current instance. The creator and executor are added once
     * per instance, so repeated calls do not register the JobCreator twice.
     */
    private static JobManager manager() {
        Context context = RuntimeEnvironment.getApplication();
        JobManager manager = JobManager.create(context);
        if (manager != preparedFor) {
            manager.addJobCreator(new JobCreator());
            // This executor setting is global to the library, not tied to this manager.
            com.evernote.android.job.JobConfig.setExecutorService(new DirectExecutor());
            preparedFor = manager;
        }
        return manager;
    }

    /**
     * Common's constructor is not public, so it is reached by reflection. A change to its
     * parameter list shows up here as IllegalStateException.
     */
    private static JobProxy.Common common(int jobId) {
        try {
            Constructor<JobProxy.Common> ctor = JobProxy.Common.class
                    .getDeclaredConstructor(Context.class, JobCat.class, int.class);
            ctor.setAccessible(true);
            return ctor.newInstance(RuntimeEnvironment.getApplication(), new JobCat("JobRunner"), jobId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each job on the calling thread. */
    private static final class DirectExecutor extends AbstractExecutorService {
        /**
         * Work runs inline, so a future from submit() is already done when it is returned.
         */
        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return new ArrayList<>();
        }

        /**
         * It never reports itself shut down, and shutdown calls do nothing, so the library keeps
         * handing work to this executor across tests.
         */
        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            // There is never queued work to wait for, so this returns at once.
            return true;
        }
    }
}
