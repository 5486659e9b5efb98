// Stand-in for com.google.android.gms.analytics.AnalyticsJobService: no analytics version that
// the registry serves and resolves has it. A plain JobService with no jobs of its own.
package com.google.android.gms.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AnalyticsJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
