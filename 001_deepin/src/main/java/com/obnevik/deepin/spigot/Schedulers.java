package com.obnevik.deepin.spigot;

/**
 * Holds the one scheduler bridge of this server, installed at start before anything schedules.
 */
public final class Schedulers {
    private static volatile SchedulerBridge bridge;

    private Schedulers() {
    }

    public static void install(SchedulerBridge newBridge) {
        bridge = newBridge;
    }

    public static SchedulerBridge get() {
        return bridge;
    }
}
