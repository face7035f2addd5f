package io.papermc.paper.threadedregions;

/**
 * Stand-in for Folia's region threading class. Plugins look for it by name to tell Folia apart, so
 * it lives off the default class path: the Folia start adds stubs/target/folia-classes.
 */
public final class ThreadedRegionizer {
    private ThreadedRegionizer() {
    }
}
