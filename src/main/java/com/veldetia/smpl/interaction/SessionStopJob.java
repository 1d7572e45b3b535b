package com.veldetia.smpl.interaction;

import com.evernote.android.job.Job;

public final class SessionStopJob extends Job {

    @Override
    protected final Job.Result onRunJob(Job.Params params) {
        // A missing extra yields an empty key, and the job always reports SUCCESS.
        String key = params.getExtras().getString("session_key", "");
        EventTracker.getInstance(getContext()).stopTrackingEvent(key);
        return Job.Result.SUCCESS;
    }
}
