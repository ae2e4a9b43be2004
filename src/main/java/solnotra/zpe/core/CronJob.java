package solnotra.zpe.core;

import java.util.concurrent.Future;

/**
 * A command that has been scheduled to run later or repeatedly (the job behind a
 * ScheduledCommand object). Cancelling it stops any later run and interrupts a run in progress.
 */
public class CronJob {

    private final Future<?> task;

    /**
     * @param task The scheduled task, as returned by a ScheduledExecutorService
     */
    public CronJob(Future<?> task) {
        this.task = task;
    }

    /** Stops the job: no later run starts and a running one is interrupted. */
    public void cancel() {
        task.cancel(true);
    }
}
