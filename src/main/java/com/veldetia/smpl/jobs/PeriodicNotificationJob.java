package com.veldetia.smpl.jobs;

import android.content.Context;

import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.notification.PokeNotifier;
import com.evernote.android.job.c_2;

/**
 * Periodic job that runs the notifier's roaming state and SIM checks.
 */
public final class PeriodicNotificationJob extends c_2 {
	public PeriodicNotificationJob() {
		super();
	}

	@Override
	protected final b_2 a(a_2 params) {
		Context context = c().getApplicationContext();
		EventLogger.getInstance(context);
		PokeNotifier.getInstance(context).notifyRoamingState();
		PokeNotifier.getInstance(context).checkInvalidSim();
		return b_2.SUCCESS;
	}
}
