/*
 * Asks the Fabric loader, through reflection, whether the mod id in LEGACY_MOD_ID is loaded, and
 * if so logs three error lines and throws a RuntimeException to the caller. If the loader class
 * cannot be found, or any other reflective step fails, the method returns without throwing.
 */
package com.obnevik.deepin.bukkit;

/**
 * Legacy mod checker.
 *
 * <p>Checks if the legacy DeepSlate-InstaMinable mod is present and refuses
 * to continue when it is.
 */
public class LegacyModChecker {

    private static final String LEGACY_MOD_ID = "deepslate-instaminable";

    public static void checkForLegacyMod() {
        boolean legacyModPresent;
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);

            // The cast unboxes the reflective result, so a null or non-Boolean result throws here
            // and ends up as a warning in the generic catch below.
            legacyModPresent = (Boolean) loader.getClass().getMethod("isModLoaded", String.class)
                    .invoke(loader, LEGACY_MOD_ID);

        } catch (ClassNotFoundException e) {
            // Not on Fabric — skip check
            return;
        } catch (Exception e) {
            DeepInBukkit.LOGGER.warn("Error verifying legacy mod: {}", e.getMessage());
            return;
        }

        if (legacyModPresent) {
            DeepInBukkit.LOGGER.error("CONFLICT DETECTED!");
            DeepInBukkit.LOGGER.error("Legacy mod '{}' is present. This mod is incompatible with DeepIn.", LEGACY_MOD_ID);
            DeepInBukkit.LOGGER.error("Please remove mod '{}' before using DeepIn.", LEGACY_MOD_ID);

            throw new RuntimeException(
                "Incompatible mod detected: " + LEGACY_MOD_ID +
                ". Remove this mod before using DeepIn."
            );
        }
    }
}
