/*
 * Converts Bukkit Player, World and Block objects into server-internal ServerPlayer, ServerLevel
 * and BlockState by reflectively calling the no-argument getHandle on the runtime object, and
 * converts a ServerLevel back into a World. Methods are looked up by runtime class, name and
 * parameter types and cached in METHODS, so each lookup is paid once per class. A missing method
 * or a failed call surfaces as IllegalStateException.
 */
package com.obnevik.deepin.paper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Reaches the server's internal handles behind Bukkit objects reflectively,
 * caching each resolved method.
 */
final class NmsBridge {
    private NmsBridge() {}

    /**
     * The key holds the runtime class, so different implementation classes get separate cache
     * entries.
     */
    private static final Map<MethodKey, Method> METHODS = new ConcurrentHashMap<>();

    static ServerPlayer serverPlayer(Player player) {
        return (ServerPlayer) invoke(player, "getHandle");
    }

    static ServerLevel level(World world) {
        return (ServerLevel) invoke(world, "getHandle");
    }

    static BlockState blockState(Block block) {
        // getHandle is called on the block's state object from getState, not on the Block itself.
        return (BlockState) invoke(block.getState(), "getHandle");
    }

    static World world(ServerLevel level) {
        try {
            // Tries the level's own getWorld first. An IllegalStateException from a missing method
            // or a failed call sends control to the fallback.
            return (World) invoke(level, "getWorld");
        } catch (IllegalStateException ignored) {
            try {
                Object server = invoke(level, "getServer");
                // Fallback: asks the level's server object for getWorld(ServerLevel).
                Method getWorld = method(server.getClass(), "getWorld", ServerLevel.class);
                return (World) getWorld.invoke(server, level);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not bridge NMS ServerLevel to Bukkit World", e);
            }
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        // If the lookup throws inside computeIfAbsent, nothing is cached, so a later call tries
        // again and throws again.
        return METHODS.computeIfAbsent(new MethodKey(owner, name, List.of(parameterTypes)), key -> {
            try {
                // getMethod finds only public methods, including inherited ones.
                return key.owner().getMethod(key.name(), key.parameterTypes().toArray(Class<?>[]::new));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Could not bridge to NMS via " + key.name() + " on " + key.owner(), e);
            }
        });
    }

    private static Object invoke(Object target, String methodName) {
        try {
            // Access failures and exceptions thrown by the target method are wrapped in
            // IllegalStateException with the method name and class.
            return method(target.getClass(), methodName).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not bridge to NMS via " + methodName + " on "
                    + target.getClass(), e);
        }
    }

    /**
     * The record's equals and hashCode cover all three components, and List.of compares the
     * parameter types element by element, which makes it usable as the cache key.
     */
    private record MethodKey(Class<?> owner, String name, List<Class<?>> parameterTypes) {}
}
