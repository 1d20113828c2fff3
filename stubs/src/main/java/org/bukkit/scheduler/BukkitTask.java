// Stands in for the Paper server API.
package org.bukkit.scheduler;

public final class BukkitTask {

    private final Runnable task;
    private final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(Runnable task, long nextRun, long period) {
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    void run() {
        // A one-shot task counts as cancelled once it has run; a timer is due again after its period.
        nextRun += period;
        cancelled = period <= 0;
        task.run();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
