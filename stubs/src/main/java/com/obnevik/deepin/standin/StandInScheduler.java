package com.obnevik.deepin.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in server: the Bukkit scheduler and Folia's global, region and entity schedulers, all run
 * from one tick loop on one thread. A task is due at the earliest on the tick after it is scheduled.
 */
public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {

    /** A task that repeats when period is above 0. Alive false retires it: retired runs instead. */
    final class Entry {
        private final Runnable body;
        private final long period;
        private final BooleanSupplier alive;
        private final Runnable retired;
        private long due;
        private boolean ended;

        private Entry(Runnable body, long delay, long period, BooleanSupplier alive, Runnable retired) {
            this.body = body;
            this.due = tick + Math.max(1L, delay);
            this.period = period;
            this.alive = alive;
            this.retired = retired;
        }

        /** True when this call ended a task that was still pending. */
        boolean cancel() {
            boolean wasPending = !ended;
            ended = true;
            return wasPending;
        }

        ScheduledTask asScheduledTask() {
            return () -> cancel() ? ScheduledTask.CancelledState.CANCELLED_BY_CALLER
                    : ScheduledTask.CancelledState.CANCELLED_ALREADY;
        }
    }

    private final List<Entry> tasks = new ArrayList<>();
    private long tick;

    Entry schedule(Runnable body, long delay, long period, BooleanSupplier alive, Runnable retired) {
        Entry entry = new Entry(body, delay, period, alive, retired);
        tasks.add(entry);
        return entry;
    }

    private Entry schedule(Consumer<ScheduledTask> task, long delay, long period, BooleanSupplier alive, Runnable retired) {
        Entry[] self = new Entry[1];
        self[0] = schedule(() -> task.accept(self[0].asScheduledTask()), delay, period, alive, retired);
        return self[0];
    }

    /** Runs every task due on the next tick, in the order they were scheduled. */
    void tick() {
        tick++;
        for (Entry entry : List.copyOf(tasks)) {
            if (entry.ended) {
                continue;
            }
            if (!entry.alive.getAsBoolean()) {
                entry.ended = true;
                if (entry.retired != null) {
                    entry.retired.run();
                }
                continue;
            }
            if (entry.due != tick) {
                continue;
            }
            entry.body.run();
            if (entry.period > 0) {
                entry.due += entry.period;
            } else {
                entry.ended = true;
            }
        }
        tasks.removeIf(entry -> entry.ended);
    }

    /** How many tasks are still to run, repeating ones included. */
    public int pendingTasks() {
        return (int) tasks.stream().filter(entry -> !entry.ended).count();
    }

    private BukkitTask bukkitTask(Runnable task, long delay, long period) {
        Entry entry = schedule(task, delay, period, () -> true, null);
        return entry::cancel;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkitTask(task, 1L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkitTask(task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkitTask(task, delay, Math.max(1L, period));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, Math.max(1L, periodTicks), () -> true, null).asScheduledTask();
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(task, 1L, 0L, () -> true, null).asScheduledTask();
    }

    /** Folia's entity scheduler: tasks live while the entity does. */
    ScheduledTask runForEntity(BooleanSupplier alive, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        if (!alive.getAsBoolean()) {
            return null;
        }
        return schedule(task, delay, period, alive, retired).asScheduledTask();
    }
}
