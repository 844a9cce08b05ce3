/*
 * Keeps a repeating JobScheduler job that fetches alarms from the server through Alarms.fetch.
 * MainActivity calls schedule on each launch, and the JOB_ID check keeps that from adding a second
 * job. onStartJob runs the fetch on its own thread and reports completion with jobFinished.
 */
package in.galrifen.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * A periodic system job, separate from the alarm service.
 *
 * The system wakes it about every fifteen minutes when a network is
 * available, and it fetches the alarms from the server.
 */
public class RemindJob extends JobService {

    static final int JOB_ID = 4041;

    /** Schedules the job unless it is already pending. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js =
                (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // A pending job is left alone, so repeated launches neither replace it nor restart its
            // period.
            if (js.getPendingJob(JOB_ID) != null) return;
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, RemindJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context ctx = getApplicationContext();
        // The work runs off the main thread; returning true tells the system the job goes on until
        // jobFinished is called.
        new Thread(() -> {
            Alarms.fetch(ctx);
            jobFinished(params, false);    // no reschedule — the period handles that
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;                       // ask to be rescheduled
    }
}
