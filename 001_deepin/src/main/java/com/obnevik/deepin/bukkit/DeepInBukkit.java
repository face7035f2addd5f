/*
 * Holds the shared mod identifier and SLF4J logger, and init runs the legacy mod check.
 */
package com.obnevik.deepin.bukkit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeepInBukkit {
    public static final String MOD_ID = "deepin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private DeepInBukkit() {
    }

    public static void init() {
        LegacyModChecker.checkForLegacyMod();
    }
}
