package com.veldetia.smpl.jobs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Set;

/**
 * Helpers for scheduling Smpl jobs and checking already scheduled ones.
 */

public class JobScheduling {
	/**
	 * Only the application context is stored (see the constructor), so the static field holds no
	 * activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private static volatile JobScheduling instance;

	private final Context appContext;

	private JobScheduling(Context context) {
		appContext = context.getApplicationContext();
	}

	public static JobScheduling getInstance(Context context) {
		JobScheduling value = instance;
		if (value == null) {
			synchronized (JobScheduling.class) {
				value = instance;
				if (value == null) {
					instance = value = new JobScheduling(context);
				}
			}
		}
		return value;
	}

	/**
	 * Schedule a job to run once, with a 1ms time value.
	 * No extras defined.
	 *
	 * @param tag Job identifier label.
	 */
	public static void scheduleOnce(final String tag) {
		// An exact start of 1 ms runs the job as soon as the library can.
		new JobRequest.Builder(tag)
			.setExact(1L).build()
			.schedule();
	}

	/**
	 * Schedule a job to run once, with a 1ms time value.
	 * Extras can be defined.
	 *
	 * @param tag    Job identifier label.
	 * @param config Job Extras.
	 */
	public static void scheduleOnceWithExtras(final String tag,
																						final PersistableBundleCompat config) {
		new JobRequest.Builder(tag)
			.setExtras(config)
			.setExact(1L)
			.build()
			.schedule();
	}

	/**
	 * Schedule a job to run once, with a 1ms time value.
	 * Extras can be defined.
	 * Retries use the given backoff policy with a 10min backoff.
	 *
	 * @param tag    Job identifier label.
	 * @param config Job Extras.
	 * @param policy Backoff policy.
	 */
	public static void scheduleWithBackoff(final String tag,
																				 final PersistableBundleCompat config, final JobRequest.BackoffPolicy policy) {
		JobRequest.Builder builder = new JobRequest.Builder(tag)
			.setExtras(config)
			.setExact(1L);
		// 10 * 60 * 1000 = 600,000 ms, the first retry delay that the policy then grows from.
		builder.setBackoffCriteria(10L * 60L * 1000L, policy);
		builder.build().schedule();
	}

	/**
	 * Schedule a job to run after startTime.
	 * Extras can be defined.
	 *
	 * @param tag    Job identifier label.
	 * @param config Job Extras.
	 */
	public static void scheduleAfter(final String tag,
																	 final long startTime,
																	 final PersistableBundleCompat config) {
		new JobRequest.Builder(tag)
			.setExact(startTime)
			.setExtras(config)
			.build()
			.schedule();
	}

	/**
	 * Schedule a job to run between startTime and endTime.
	 * Extras can be defined.
	 *
	 * @param tag       Job identifier label.
	 * @param startTime Job start time.
	 * @param endTime   Job end time.
	 * @param config    Job Extras.
	 */
	public static void scheduleWindow(final String tag,
																		final long startTime,
																		final long endTime,
																		final PersistableBundleCompat config) {
		JobRequest.Builder builder = new JobRequest.Builder(tag)
			.setExtras(config)
			.setExecutionWindow(startTime, endTime);
		builder.setRequirementsEnforced(true);
		builder.build().schedule();
	}

	/**
	 * If the job periodicity is shorter than 15min, use 15min.
	 *
	 * @param period Job periodicity in ms.
	 * @return Adjusted job periodicity in ms.
	 */
	public static long clampPeriod(long period) {
		// Periods below MIN_INTERVAL are raised to it, e.g. 5 min becomes 15 min; 16 min is
		// returned unchanged.
		return period < JobRequest.MIN_INTERVAL
			|| period > Long.MAX_VALUE ? JobRequest.MIN_INTERVAL : period;
	}

	/**
	 * True only if exactly one request exists for the tag and its interval (periodic) or start
	 * (one-off) equals startTimeMs; zero or several requests give false.
	 */
	public static boolean hasJobWithStartTime(String tag, long startTimeMs) {
		final Set<JobRequest> requests
			= JobManager.instance().getAllJobRequestsForTag(tag);

		if (requests.size() == 1) {
			JobRequest existing = requests.iterator().next();
			return (existing.isPeriodic() ? existing.getIntervalMs() : existing.getStartMs()) == startTimeMs;
		} else {
			return false;
		}
	}

	public static boolean hasJobWithWindow(String tag, long startTimeMs, long endTimeMs) {
		final Set<JobRequest> requests
			= JobManager.instance().getAllJobRequestsForTag(tag);

		if (requests.size() == 1) {
			JobRequest existing = requests.iterator().next();
			// For periodic requests the window is compared against interval and flex instead of
			// start and end.
			return existing.isPeriodic() ? existing.getIntervalMs() == startTimeMs && existing.getFlexMs() == endTimeMs
				: existing.getStartMs() == startTimeMs && existing.getEndMs() == endTimeMs;
		} else {
			return false;
		}
	}

	/**
	 * Compares the interval even for one-off requests, and also requires the network type and
	 * enforced requirements to match.
	 */
	static boolean hasJobWithNetwork(String tag, long startTimeMs, JobRequest.NetworkType network) {
		final Set<JobRequest> requests
			= JobManager.instance().getAllJobRequestsForTag(tag);

		if (requests.size() == 1) {
			JobRequest existing = requests.iterator().next();
			return existing.getIntervalMs() == startTimeMs
				&& existing.requiredNetworkType() == network
				&& existing.requirementsEnforced();
		} else {
			return false;
		}
	}
}
