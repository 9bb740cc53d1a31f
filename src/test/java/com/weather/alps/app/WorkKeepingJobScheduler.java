package com.weather.alps.app;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The system's job scheduler as Robolectric plays it, which drops the work enqueued for a job
 * (JobIntentService work); this one also keeps that work, each intent addressed to the job's service.
 * Used by the tests of the start and by the start command.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> WORK = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    public int enqueue(final JobInfo job, final JobWorkItem work) {
        WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, work);
    }
}
