package com.obnevik.deepin.bukkit;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

import org.bukkit.entity.Player;

/**
 * Internal bridge to LuckPerms. Any failure while resolving the API is
 * treated as LuckPerms being absent, and callers get their fallback answer.
 */
final class LuckPermsBridge {

    /**
     * resolveApi writes apiInstance before apiResolved, so a thread that reads apiResolved as true
     * also sees the instance.
     */
    private static volatile boolean apiResolved;
    private static volatile LuckPerms apiInstance;

    private LuckPermsBridge() {}

    /**
     * Check a node and return fallback when no definitive answer is available.
     */
    static boolean check(Player player, String node, boolean fallback) {
        if (player == null) return fallback;
        LuckPerms api = api();
        if (api == null) return fallback;
        // UNDEFINED, which includes a player LuckPerms has not loaded, returns the caller's
        // fallback.
        Tristate value = tristate(api, player, node);
        if (value == Tristate.TRUE) return true;
        if (value == Tristate.FALSE) return false;
        return fallback;
    }

    /**
     * Check a child node, falling back to a grant of the parent node when the child is undefined.
     */
    static boolean bypass(Player player, String childNode, String parentNode) {
        if (player == null) return false;
        LuckPerms api = api();
        if (api == null) return false;
        Tristate value = tristate(api, player, childNode);
        if (value == Tristate.TRUE) return true;
        if (value == Tristate.FALSE) return false;
        // An explicit FALSE on the child overrides a parent grant; the parent counts only when it
        // is explicitly TRUE.
        return tristate(api, player, parentNode) == Tristate.TRUE;
    }

    private static Tristate tristate(LuckPerms api, Player player, String node) {
        User user = api.getUserManager().getUser(player.getUniqueId());
        if (user == null) return Tristate.UNDEFINED;
        return user.getCachedData().getPermissionData().checkPermission(node);
    }

    private static LuckPerms api() {
        if (apiResolved) return apiInstance;
        return resolveApi();
    }

    /**
     * This repeats the unsynchronized check in api() so only one thread calls the provider. A null
     * result (LuckPerms absent or failing) stays cached until refreshApi.
     */
    private static synchronized LuckPerms resolveApi() {
        if (apiResolved) return apiInstance;
        try {
            apiInstance = LuckPermsProvider.get();
        } catch (Throwable ignored) {
            apiInstance = null;
        }
        apiResolved = true;
        return apiInstance;
    }

    /**
     * Drops cached API state so the next lookup resolves it again.
     */
    static void refreshApi() {
        synchronized (LuckPermsBridge.class) {
            apiInstance = null;
            apiResolved = false;
        }
    }
}
