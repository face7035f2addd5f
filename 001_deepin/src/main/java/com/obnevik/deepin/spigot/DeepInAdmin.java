package com.obnevik.deepin.spigot;

import com.obnevik.deepin.bukkit.BeaconCache;
import com.obnevik.deepin.bukkit.DeepInConfig;
import com.obnevik.deepin.bukkit.PermissionsBridge;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Admin operations on the config. After each change the permissions API is refreshed
 * and every online player is revalidated on their own scheduler.
 */
public final class DeepInAdmin {
    private DeepInAdmin() {}

    /** Reload the config from disk, refresh the permissions API and revalidate online players. */
    public static void reload(JavaPlugin plugin, Path path) {
        DeepInConfig.load(path);
        refreshAndRevalidate(plugin);
    }

    /**
     * Save the current config to disk, then reload it with the same refresh and player
     * revalidation as {@link #reload}.
     */
    public static void applyPresets(JavaPlugin plugin, Path path) {
        // Save runs first so the load inside reload reads back the config just written, not the
        // older file on disk.
        DeepInConfig.save(path);
        reload(plugin, path);
    }

    private static void refreshAndRevalidate(JavaPlugin plugin) {
        PermissionsBridge.refreshApi();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each online player's revalidation is queued on that player's own scheduler, not run
            // inline on the calling thread.
            Schedulers.get().runPlayerOnce(player, () -> BeaconCache.onPlayerJoin(player));
        }
    }
}
