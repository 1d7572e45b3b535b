package com.veldetia.smpl.jobs;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.veldetia.smpl.dialog.RoamingDialogFragment;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.AppUsageMonitor;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.NetworkHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * Checks for the following pre-conditions
 * <ul>
 *     <li>device is not connected to wifi</li>
 *     <li>there is no active connectivity packet</li>
 *     <li>the user is a registered Smpl user</li>
 *     <li>role is not restricted</li>
 *     <li>the roaming dialog is not due</li>
 *     <li>app Quick Buy drawer is enabled</li>
 *     <li>usage stats and overlay access are allowed</li>
 * </ul>
 *
 * If all condition met, it starts Quick Buy foreground service.
 */
public final class QuickBuyCheckJob extends Job {
	public QuickBuyCheckJob() {
		super();
	}

	@Override
	protected final Result onRunJob(Params params) {
		Context context = getContext().getApplicationContext();
		// the service is only started from Android 8.0 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Every condition is re-evaluated on each run; the service starts only if all hold.
			if (((!NetworkHelper.isWifiConnected(context)
					&& !PacketManager.getInstance(context).hasActivePackets(PacketManager.PacketType.CONNECTIVITY)
					&& Account.getInstance(context).isRegistered()
					&& !Account.getInstance(context).isRestricted())
					&& !RoamingDialogFragment.shouldShow(context))
					&& SettingsActivity.readBooleanPreference(context, SettingsActivity.PREF_KEY_DRAWER) && AppUsageMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_GET_USAGE_STATS, AppUsageMonitor.getInstance(context).context.getPackageName()) && AppUsageMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, AppUsageMonitor.getInstance(context).context.getPackageName())) {
				context.startForegroundService(new Intent(context.getApplicationContext(), QuickBuyService.class));
			}
			return Result.SUCCESS;
		} else {
			return Result.SUCCESS;
		}
	}

	public static void scheduleCheck(Context context) {
		JobScheduling.getInstance(context);
		// 16 minutes = 960,000 ms, above the 15 minute minimum, so clampPeriod leaves it
		// unchanged.
		long interval = TimeUnit.MINUTES.toMillis(16);
		JobRequest.NetworkType networkType = JobRequest.NetworkType.METERED;
		long clampedInterval = JobScheduling.clampPeriod(interval);
		// A single matching request is left alone, keeping its current timer.
		if (!JobScheduling.hasJobWithNetwork("quick_buy_check", clampedInterval, networkType)) {
			JobRequest.Builder builder = new JobRequest.Builder("quick_buy_check");
			builder.setRequiredNetworkType(networkType);
			// Flex equal to interval lets the job run anywhere within each 16 minute period.
			JobRequest.Builder periodicBuilder = builder.setPeriodic(clampedInterval, clampedInterval);
			periodicBuilder.setRequirementsEnforced(true);
			// Replaces any existing request with this tag, e.g. one with another interval or
			// network type.
			periodicBuilder.setUpdateCurrent(true);
			periodicBuilder.build().schedule();
		}
	}

	public static void runCheckNow(Context context) {
		JobScheduling.getInstance(context);
		// Runs once about 1 ms from now, in addition to the periodic schedule.
		JobScheduling.scheduleOnce("quick_buy_check");
	}
}
