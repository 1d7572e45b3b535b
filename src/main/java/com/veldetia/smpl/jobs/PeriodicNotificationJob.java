package com.veldetia.smpl.jobs;

import android.content.Context;

import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.notification.PokeNotifier;
import com.evernote.android.job.Job;

/**
 * Periodic job that runs the notifier's roaming state and SIM checks.
 */
public final class PeriodicNotificationJob extends Job {
	public PeriodicNotificationJob() {
		super();
	}

	/**
	 * Always reports success, so a failing check is not retried with backoff.
	 */
	@Override
	protected final Result onRunJob(Params params) {
		Context context = getContext().getApplicationContext();
		// The returned logger is unused; the call only ensures it exists before the checks run.
		EventLogger.getInstance(context);
		PokeNotifier.getInstance(context).notifyRoamingState();
		PokeNotifier.getInstance(context).checkInvalidSim();
		return Result.SUCCESS;
	}
}
