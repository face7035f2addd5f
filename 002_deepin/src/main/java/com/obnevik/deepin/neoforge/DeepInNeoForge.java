/*
 * Bootstraps the mod on NeoForge by loading the JSON config, initialising DeepIn, and wiring game
 * events and the /deepin command to the shared BeaconCache and MainListener logic. Each listener
 * narrows its event to server-side levels and players before forwarding. Block breaks first pass
 * through NeoForgeEventHooks, which may cancel them via BeltGuard. Only uncancelled breaks are
 * recorded as mining targets.
 */
package com.obnevik.deepin.neoforge;

import com.obnevik.deepin.BeaconCache;
import com.obnevik.deepin.DeepIn;
import com.obnevik.deepin.DeepInCommands;
import com.obnevik.deepin.DeepInConfig;
import com.obnevik.deepin.MainListener;
import com.obnevik.deepin.PermissionsBridge;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("deepin")
public final class DeepInNeoForge {

    /**
     * Resolved once at class load and reused by startup loading, the reload subcommand, the preset
     * subcommand and the reload message.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("deepin.json");

    public DeepInNeoForge() {
        // Config is loaded before DeepIn.init() and before any listener or command is registered.
        DeepInConfig.load(CONFIG_PATH);
        DeepIn.init();

        registerEvents();
        registerCommands();
    }

    private static void registerCommands() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(
                Commands.literal("deepin")
                        .requires(PermissionsBridge::reloadAllowed)
                        .then(Commands.literal("reload")
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // The file is re-read first, then the permissions API is
                                    // refreshed, then online players are revalidated, so
                                    // revalidation sees the new settings.
                                    DeepInConfig.load(CONFIG_PATH);
                                    PermissionsBridge.refreshApi();
                                    BeaconCache.revalidateOnlinePlayers(src.getServer());
                                    // The true flag also broadcasts the message to other
                                    // operators; returning 1 reports one success to Brigadier.
                                    src.sendSuccess(() -> Component.literal("DeepIn config reloaded from " + CONFIG_PATH), true);
                                    return 1;
                                }))
                        .then(DeepInCommands.presetCommand(CONFIG_PATH))
        ));
    }

    private static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> BeaconCache.onGlobalTick());

        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, e -> {
            // Level ticks also fire for client levels; only ServerLevel is forwarded.
            if (e.getLevel() instanceof ServerLevel level) MainListener.onLevelTickEnd(level);
        });

        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, e -> BeaconCache.onServerStopping());

        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.LeftClickBlock.class, e -> {
            // Only the START action counts, so a single click records one target rather than one
            // per stage.
            if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            // Reads the block still at the position, before any break happens.
            BeaconCache.recordMiningTarget(player.getUUID(), level.dimension(),
                    level.getBlockState(e.getPos()).getBlock());
        });

        NeoForgeEventHooks.onBlockBreak((level, player, state) ->
                BeaconCache.recordMiningTarget(player.getUUID(), level.dimension(), state.getBlock()));

        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, e -> {
            // The event exposes a LevelAccessor, so it is narrowed to Level to obtain the
            // dimension key.
            if (e.getLevel() instanceof Level level) BeaconCache.onDimensionUnload(level.dimension());
        });

        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) BeaconCache.onPlayerQuit(player);
        });

        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player) MainListener.onPlayerJoined(player);
        });
    }
}
