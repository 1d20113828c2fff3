// Stands in for the Paper server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Time moves only when tick is called, so runs repeat exactly.
 */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            // A copy, because a task may schedule or cancel tasks while it runs.
            for (BukkitTask task : List.copyOf(tasks)) {
                if (!task.isCancelled() && task.nextRun == currentTick) {
                    task.run();
                }
            }
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }
}
