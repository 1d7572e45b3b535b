package com.veldetia.smpl.jobs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evernote.android.job.i;
import com.evernote.android.job.m;

import java.util.Set;

/**
 * Helpers for scheduling Smpl jobs and checking already scheduled ones.
 */

public class JobScheduling {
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
		new m.b_2(tag)
			.a(1L).a()
			.f();
	}

	/**
	 * Schedule a job to run once, with a 1ms time value.
	 * Extras can be defined.
	 *
	 * @param tag    Job identifier label.
	 * @param config Job Extras.
	 */
	public static void scheduleOnceWithExtras(final String tag,
																						final com.evernote.android.job.a.a.b_2 config) {
		new m.b_2(tag)
			.a(config)
			.a(1L)
			.a()
			.f();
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
																				 final com.evernote.android.job.a.a.b_2 config, final m.a_2 policy) {
		m.b_2 builder = new m.b_2(tag)
			.a(config)
			.a(1L);
		builder.e = com.evernote.android.job.a.f.a(10L * 60L * 1000L, "backoffMs must be > 0");
		builder.f_3 = com.evernote.android.job.a.f.a(policy);
		builder.a().f();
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
																	 final com.evernote.android.job.a.a.b_2 config) {
		new m.b_2(tag)
			.a(startTime)
			.a(config)
			.a()
			.f();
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
																		final com.evernote.android.job.a.a.b_2 config) {
		m.b_2 builder = new m.b_2(tag)
			.a(config)
			.a(startTime, endTime);
		builder.i_2 = true;
		builder.a().f();
	}

	/**
	 * If the job periodicity is shorter than 15min, use 15min.
	 *
	 * @param period Job periodicity in ms.
	 * @return Adjusted job periodicity in ms.
	 */
	public static long clampPeriod(long period) {
		return period < 15L * 60L * 1000L
			|| period > Long.MAX_VALUE ? 15L * 60L * 1000L : period;
	}

	public static boolean hasJobWithStartTime(String tag, long startTimeMs) {
		final Set<m> jobExist
			= i.a().a(tag, false, true);

		if (jobExist.size() == 1) {
			m extJob = jobExist.iterator().next();
			return extJob.e_3.g == startTimeMs;
		} else {
			return false;
		}
	}

	public static boolean hasJobWithWindow(String tag, long startTimeMs, long endTimeMs) {
		final Set<m> jobExist
			= i.a().a(tag, false, true);

		if (jobExist.size() == 1) {
			m extJob = jobExist.iterator().next();
			return extJob.e_3.g == startTimeMs
				&& extJob.e_3.h == endTimeMs;
		} else {
			return false;
		}
	}

	static boolean hasJobWithNetwork(String tag, long startTimeMs, m.c_2 network) {
		final Set<m> jobExist
			= i.a().a(tag, false, true);

		if (jobExist.size() == 1) {
			m extJob = jobExist.iterator().next();
			return extJob.e_3.g == startTimeMs
				&& extJob.e_3.o == network
				&& extJob.e_3.i_2;
		} else {
			return false;
		}
	}
}
