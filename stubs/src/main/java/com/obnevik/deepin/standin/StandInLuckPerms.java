package com.obnevik.deepin.standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

/**
 * Stand-in for the LuckPerms plugin, behind the real LuckPerms API: permission nodes set per player,
 * answered TRUE or FALSE, and UNDEFINED for every other node. As LuckPerms does, it has a user only for
 * a player who is online. Only the API calls that DeepIn makes are answered.
 */
public final class StandInLuckPerms {
    private final Map<UUID, Map<String, Boolean>> nodes = new HashMap<>();
    private final Set<UUID> loadedUsers = new HashSet<>();

    /** Hands this instance to LuckPermsProvider, as the LuckPerms plugin does when it enables. */
    void register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api());
    }

    public void setPermission(UUID player, String node, boolean value) {
        nodes.computeIfAbsent(player, k -> new HashMap<>()).put(node, value);
    }

    void loadUser(UUID player) {
        loadedUsers.add(player);
    }

    void unloadUser(UUID player) {
        loadedUsers.remove(player);
    }

    private Tristate check(UUID player, String node) {
        Boolean value = nodes.getOrDefault(player, Map.of()).get(node);
        return value == null ? Tristate.UNDEFINED : Tristate.of(value);
    }

    private LuckPerms api() {
        UserManager users = answering(UserManager.class, "getUser", args -> {
            UUID player = (UUID) args[0];
            if (!loadedUsers.contains(player)) {
                return null;
            }
            CachedPermissionData permissions = answering(CachedPermissionData.class, "checkPermission",
                    node -> check(player, (String) node[0]));
            CachedDataManager cached = answering(CachedDataManager.class, "getPermissionData", none -> permissions);
            return answering(User.class, "getCachedData", none -> cached);
        });
        return answering(LuckPerms.class, "getUserManager", none -> users);
    }

    /** An implementation of one API interface that answers one method (with any arguments) and no other. */
    private static <T> T answering(Class<T> type, String method, Function<Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "StandIn" + type.getSimpleName();
                default:
                    if (m.getName().equals(method)) {
                        return answer.apply(args == null ? new Object[0] : args);
                    }
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not part of the stand-in");
            }
        }));
    }
}
