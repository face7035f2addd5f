/*
 * Maps named gates onto permission nodes built from a prefix and a suffix, and resolves them
 * through LuckPermsBridge. Ordinary checks fall back to a fixed default, or to operator status for
 * reload and preset. The bypass gates also accept a grant of the shared parent node and otherwise
 * deny. Senders that are not players, including null, pass reload and preset.
 */
package com.obnevik.deepin.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Permission gates and config-backed named node checks.
 * Nodes are resolved through {@link LuckPermsBridge}; when LuckPerms gives no
 * definitive answer, each gate uses its own fallback.
 */
public final class PermissionsBridge {

    private static final String DEFAULT_NODE_PREFIX = "deepin";

    private PermissionsBridge() {}

    public static boolean useAllowed(Player player) {
        // Use is allowed unless LuckPerms returns an explicit false for the node.
        return check(player, node("use"), true);
    }

    public static boolean bypassTool(Player player) {
        return bypass(player, node("bypass.tool"));
    }

    public static boolean bypassEnchants(Player player) {
        return bypass(player, node("bypass.enchants"));
    }

    public static boolean bypassBeacon(Player player) {
        return bypass(player, node("bypass.beacon"));
    }

    public static boolean reloadAllowed(CommandSender sender) {
        if (sender == null) {
            return true;
        }
        if (sender instanceof Player player) {
            return reloadAllowed(player);
        }
        return true;
    }

    public static boolean reloadAllowed(Player player) {
        return check(player, node("reload"), player.isOp());
    }

    public static boolean presetAllowed(CommandSender sender) {
        if (sender == null) {
            return true;
        }
        if (sender instanceof Player player) {
            return presetAllowed(player);
        }
        return true;
    }

    public static boolean presetAllowed(Player player) {
        return check(player, node("preset"), player.isOp());
    }

    private static String node(String suffix) {
        // A configured prefix replaces the default only when non-empty; with prefix deepin and
        // suffix bypass.tool the node is deepin.bypass.tool.
        String prefix = DEFAULT_NODE_PREFIX;
        DeepInConfig config = DeepInConfig.instance();
        if (config != null) {
            String configured = config.tuning().permissionNodePrefix();
            if (configured != null && !configured.isEmpty()) {
                prefix = configured;
            }
        }
        return prefix + "." + suffix;
    }

    private static boolean check(Player player, String node, boolean fallback) {
        if (player == null) {
            return fallback;
        }
        return LuckPermsBridge.check(player, node, fallback);
    }

    private static boolean bypass(Player player, String childNode) {
        if (player == null) {
            return false;
        }
        // The parent node is built per call, so an undefined child such as deepin.bypass.beacon
        // falls back to deepin.bypass being explicitly true.
        return LuckPermsBridge.bypass(player, childNode, node("bypass"));
    }

    /**
     * Drops cached LuckPerms API state so the next lookup resolves it again.
     */
    public static void refreshApi() {
        LuckPermsBridge.refreshApi();
    }
}
