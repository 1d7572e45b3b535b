/*
 * Sets up process-wide services at startup: EventBus subscribers, the Adjust and Countly trackers,
 * the job manager and its periodic jobs, crash-log and sync uploads, SIM checks, pending events
 * and foreground tracking. The analytics dispatcher is registered before the SIM checks post their
 * non-sticky AppEvents, because EventBus delivers those only to subscribers already registered.
 * ForegroundTracker then turns activity lifecycle callbacks into persisted flags and sticky
 * foreground or background events.
 */
package com.veldetia.smpl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.analytics.AdjustAnalytics;
import com.veldetia.smpl.analytics.AnalyticsDispatcher;
import com.veldetia.smpl.analytics.CountlyAnalytics;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.OneTimeFlags;
import com.veldetia.smpl.interaction.AppUsageMonitor;
import com.veldetia.smpl.interaction.EventManager;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.jobs.JobCreator;
import com.veldetia.smpl.jobs.JobScheduling;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.NotificationChannels;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.joblog.FileJobLogger;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MainApplication
  extends Application
{
  private ForegroundTracker foregroundTracker;
  
  @Override
  public void onCreate()
  {
    // Below Jelly Bean, loading AsyncTask here runs its static initialization on the main thread,
    // where onCreate is called, before a background thread can be first to touch it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      try
      {
        Class.forName("android.os.AsyncTask");
      }
      catch (ClassNotFoundException exception)
      {
        exception.printStackTrace();
      }
    }
    super.onCreate();
    Context applicationContext = getApplicationContext();
    // Reading the static instance initializes its class
    com.squareup.leakcanary.RefWatcher libraryInstance = com.squareup.leakcanary.RefWatcher.DISABLED;
    RegistrationFunnel registrationFunnel = RegistrationFunnel.getInstance(this);
    // EventBus throws if an object registers twice, so the check makes registering the shared
    // funnel instance idempotent.
    if (!EventBus.getDefault().isRegistered(registrationFunnel)) {
      EventBus.getDefault().register(registrationFunnel);
    }
    // The dispatcher registers itself with EventBus and forwards events to each tracker added.
    // Each tracker is also a lifecycle callback, so it sees activity transitions.
    AnalyticsDispatcher analyticsDispatcher = new AnalyticsDispatcher();
    AdjustAnalytics adjustAnalytics = new AdjustAnalytics(this);
    analyticsDispatcher.addListener(adjustAnalytics);
    registerActivityLifecycleCallbacks(adjustAnalytics);
    CountlyAnalytics countlyAnalytics = new CountlyAnalytics(this);
    analyticsDispatcher.addListener(countlyAnalytics);
    registerActivityLifecycleCallbacks(countlyAnalytics);
    JobConfig.addLogger(new FileJobLogger(this));
    JobManager jobManager = JobManager.create(this);
    JobCreator jobCreator = new JobCreator();
    // Registers the app's job creator with the job manager
    jobManager.addJobCreator(jobCreator);
    // The traffic-log upload runs only on Android M and later. It is a periodic job whose period
    // is the configured interval after clampPeriod, with a one-hour flex window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      int uploadInterval = (Integer) ConfigManager.getInstance(applicationContext).getResourceValue(R.integer.traffic_log_upload_interval_ms, ConfigManager.ConfigType.integer);
      JobScheduling.getInstance(this);
      long flex = TimeUnit.HOURS.toMillis(1L);
      long period = JobScheduling.clampPeriod(uploadInterval);
      // Scheduling is skipped when a job with this tag, period and flex already exists. Otherwise
      // setUpdateCurrent(true) makes the new request replace any job with the same tag instead of
      // adding a second one.
      if (!JobScheduling.hasJobWithWindow("upload_traffic_logs", period, flex))
      {
        JobRequest.Builder uploadRequest = new JobRequest.Builder("upload_traffic_logs").setPeriodic(period, flex);
        uploadRequest.setUpdateCurrent(true);
        uploadRequest.build().schedule();
      }
    }
    EventLogger eventLogger = EventLogger.getInstance(applicationContext);
    // A stored value of 1 under the crash key triggers a log upload now. The flag is cleared
    // through setCrashFlag(false) before the upload is scheduled.
    if (DatabaseHelper.getInstance(eventLogger.context).getInt("com.veldetia.smpl.Logging.CRASH_KEY", 0) == 1)
    {
      eventLogger.setCrashFlag(false);
      ClientNetworkJob.scheduleNow(eventLogger.context, ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
    }
    SimManager simManager = SimManager.getInstance(this);
    // The ready flag makes the SIM checks run once per SimManager instance. Each failed check
    // posts an AppEvent that the analytics dispatcher registered above receives.
    if (!simManager.ready)
    {
      simManager.ready = true;
      simManager.checkSimMatch();
      if (!simManager.simMatched.get()) {
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.UNREGISTERED_SIM));
      }
      if (!simManager.isMccMncMatch()) {
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.INVALID_OPERATOR));
      }
    }
    // Background sync waits for the configured interval. Log upload waits 43,200,000 ms, which is
    // 12 hours.
    ClientNetworkJob.scheduleDelayed(this, ((Integer)ConfigManager.getInstance(this).getResourceValue(R.integer.background_sync_interval_ms, ConfigManager.ConfigType.integer)).intValue(), ClientNetworkJob.TYPE_SYNC);
    ClientNetworkJob.scheduleDelayed(this, 43200000L, ClientNetworkJob.TYPE_UPLOAD_LOGS);
    EventLogger.getInstance(this);
    foregroundTracker = new ForegroundTracker();
    registerActivityLifecycleCallbacks(foregroundTracker);
    AppUsageMonitor.getInstance(applicationContext);
    // On Android O and later, this schedules the quick-buy check and a periodic notification job,
    // then sets up notification channels. The job's period and flex are both clampPeriod(960000),
    // which is 16 minutes before clamping.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      QuickBuyCheckJob.scheduleCheck(this);
      JobScheduling.getInstance(this);
      long period = JobScheduling.clampPeriod(960000L);
      if (!JobScheduling.hasJobWithStartTime("fire_periodic_notification", period))
      {
        JobRequest.Builder notificationRequest = new JobRequest.Builder("fire_periodic_notification").setPeriodic(period, period);
        notificationRequest.setUpdateCurrent(true);
        notificationRequest.build().schedule();
      }
      NotificationChannels.getInstance(applicationContext);
    }
    EventManager eventManager = EventManager.getInstance(this);
    // When pendingEvents is not empty, rotatePending(true) is called and whatever sits in
    // previousPending is sent. That field is then set to null.
    if (!eventManager.pendingEvents.isEmpty())
    {
      eventManager.rotatePending(true);
      eventManager.sendEvents(eventManager.previousPending);
      eventManager.previousPending = null;
    }
    // upgraded is reset before the sync is scheduled, so later checks of the flag in this process
    // do not schedule it again.
    if (DatabaseHelper.getInstance(applicationContext).upgraded)
    {
      DatabaseHelper.getInstance(applicationContext).upgraded = false;
      ClientNetworkJob.schedule(applicationContext, ClientNetworkJob.TYPE_SYNC, null);
    }
  }
  
  /**
   * Tracks live activities and turns the first entry and the last exit into one foreground or
   * background event. Create and start both count as entering, and stop and destroy as exiting;
   * the set drops the repeats. Example: A created posts foreground. A opens B, and B starts before
   * A stops, so the set never empties. B stopping then empties it and posts background.
   */
  public static final class ForegroundTracker
    implements Application.ActivityLifecycleCallbacks
  {
    private boolean inForeground = false;
    /**
     * Each key is the class name plus the identity hash, so two instances of one activity class
     * are tracked separately.
     */
    private Set<String> startedActivities = new HashSet<>();

    private ForegroundTracker() {}
    
    /**
     * Reads the persisted boolean under the foreground key, the same key name that the callbacks
     * set and consume through OneTimeFlags.
     */
    public static boolean isForeground(Context context)
    {
      return ((Boolean)PreferenceStore.getInstance(context).get(PreferenceStore.PreferenceType.BOOLEAN, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND")).booleanValue();
    }
    
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle)
    {
      onActivityEntered(activity);
    }
    
    @Override
    public final void onActivityDestroyed(Activity activity)
    {
      onActivityExited(activity);
    }
    
    @Override
    public final void onActivityPaused(Activity activity) {}
    
    @Override
    public final void onActivityResumed(Activity activity) {}
    
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    
    @Override
    public final void onActivityStarted(Activity activity)
    {
      onActivityEntered(activity);
    }
    
    @Override
    public final void onActivityStopped(Activity activity)
    {
      onActivityExited(activity);
    }
    
    private void onActivityEntered(Activity activity)
    {
      String name = activity.getClass().getName() + "@" + System.identityHashCode(activity);
      if (!startedActivities.contains(name))
      {
        startedActivities.add(name);
        if (!inForeground)
        {
          inForeground = true;
          // The foreground key is set and the background key consumed. A sticky event is then
          // posted, so subscribers that register later still get the current state.
          OneTimeFlags.setFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
          OneTimeFlags.consumeFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");
          EventBus.getDefault().postSticky(new AppEvent(AppEvent.AppEventType.APPLICATION_FOREGROUND));
        }
      }
    }
    
    private void onActivityExited(Activity activity)
    {
      String name = activity.getClass().getName() + "@" + System.identityHashCode(activity);
      if (startedActivities.contains(name))
      {
        startedActivities.remove(name);
        if ((startedActivities.isEmpty()) && (inForeground))
        {
          inForeground = false;
          OneTimeFlags.setFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");
          OneTimeFlags.consumeFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
          EventBus.getDefault().postSticky(new AppEvent(AppEvent.AppEventType.APPLICATION_BACKGROUND));
        }
      }
    }
  }
}
