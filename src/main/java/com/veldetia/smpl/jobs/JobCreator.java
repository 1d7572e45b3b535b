package com.veldetia.smpl.jobs;

import com.veldetia.smpl.interaction.SessionStopJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.evernote.android.job.Job;

/**
 * Maps a job tag to a new job instance. ClientNetworkJob tags are checked before the fixed tags.
 * Any unknown tag yields null.
 */
public final class JobCreator implements com.evernote.android.job.JobCreator {
	public JobCreator() {
	}
	@Override
	public final Job create(String tag) {
		if (ClientNetworkJob.isJobType(tag)){
			return new ClientNetworkJob();
		}
		switch (tag) {
			case "fire_periodic_notification":
				return new PeriodicNotificationJob();
			case "quick_buy_check":
				return new QuickBuyCheckJob();
			case "session_timed_out":
				return new SessionStopJob();
			case "upload_traffic_logs":
				return new TrafficLogUploadJob();
			case "fire_timed_notification":
				return new TimedNotificationJob();
			default:
				return null;
		}
	}
}
