package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for Paper's API: a task on one of Folia's schedulers. */
public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        ALREADY_EXECUTED,
        CANCELLED_ALREADY
    }
}
