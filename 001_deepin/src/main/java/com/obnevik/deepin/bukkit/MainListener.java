/*
 * Decides each tick, for every player in a world, whether that player keeps a beacon-backed haste
 * effect. onPlayerTick runs a chain of gates (use permission, held tool against ToolConfigs,
 * mining target, efficiency level, beacon geometry and area). Any failing gate ends in
 * dropBeltIfAny, and passing them all ends in updatePlayerHaste. Grant state, the last-unlock
 * tick, grace windows and each player's cached beacon live in BeaconCache. The grant and removal
 * paths write that state, and the resolution path reads it.
 */
package com.obnevik.deepin.bukkit;

import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Per-tick evaluation of the beacon-backed haste grant for players.
 */
public final class MainListener {

    private MainListener() {}

    private static void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                new TextComponent(message)
        );
    }

    public static void onLevelTickEnd(World world) {
        if (world == null) {
            return;
        }

        for (Player player : world.getPlayers()) {
            onPlayerTick(player);
        }
    }

    public static void onPlayerJoined(Player player) {
        // The join is registered with BeaconCache first, then the player is evaluated at once
        // instead of waiting for the next world tick.
        BeaconCache.onPlayerJoin(player);
        onPlayerTick(player);
    }

    public static void onPlayerTick(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        DeepInConfig config = DeepInConfig.instance();
        if (config == null) {
            return;
        }

        // A player denied use loses any belt haste; the null ToolConfig makes hasBeltHaste compare
        // against the amplifier recorded in BeaconCache.
        if (!PermissionsBridge.useAllowed(player)) {
            dropBeltIfAny(player, null, config);
            return;
        }

        var heldItem = player.getInventory().getItemInMainHand();
        List<DeepInConfig.ToolConfig> candidates = config.toolConfigsForItem(heldItem);

        if (candidates.isEmpty()) {
            // With no ToolConfig matching the held item, only a tool-bypass holder continues, with
            // the first configured ToolConfig as sole candidate; otherwise belt haste is dropped.
            if (!PermissionsBridge.bypassTool(player)) {
                dropBeltIfAny(player, null, config);
                return;
            }
            DeepInConfig.ToolConfig first = config.firstToolConfig();
            if (first == null) {
                dropBeltIfAny(player, null, config);
                return;
            }
            candidates = List.of(first);
        }

        BeaconCache.MiningTarget targeted =
                BeaconCache.miningTarget(player.getUniqueId(), player.getWorld().getKey());
        ResolveResult resolved = resolveActive(candidates, targeted, player, config);
        if (resolved.config() == null) {
            DeepInConfig.ToolConfig dropConfig = candidates.isEmpty() ? null : candidates.get(0);
            dropBeltIfAny(player, dropConfig, config);
            return;
        }
        DeepInConfig.ToolConfig active = resolved.config();

        // Efficiency bypass skips the level check; otherwise a tool below the requirement, e.g.
        // level 3 against 5, drops the haste.
        if (!PermissionsBridge.bypassEnchants(player)
                && getEfficiencyLevel(heldItem) < active.efficiencyRequirement()) {
            dropBeltIfAny(player, active, config);
            return;
        }

        if (beltConditionsMet(player, active, config)) {
            updatePlayerHaste(player, active, config, resolved.isSustainer());
        } else {
            dropBeltIfAny(player, active, config);
        }
    }

    private record ResolveResult(DeepInConfig.ToolConfig config, boolean isSustainer, boolean sustainerTimeout) {}

    /**
     * A candidate whose blocks contain the targeted block wins first. Failing that, a sustainer
     * match counts only while a belt grant is recorded and the sustain timeout allows it. A null
     * target, no grant or no match gives a null config.
     */
    private static ResolveResult resolveActive(
            List<DeepInConfig.ToolConfig> candidates,
            BeaconCache.MiningTarget targeted,
            Player player,
            DeepInConfig config
    ) {
        if (targeted == null) {
            return new ResolveResult(null, false, false);
        }
        var block = targeted.block();
        for (DeepInConfig.ToolConfig c : candidates) {
            if (c.blocks().contains(block)) {
                return new ResolveResult(c, false, false);
            }
        }

        if (BeaconCache.beltAmplifier(player.getUniqueId()) < 0) {
            return new ResolveResult(null, false, false);
        }

        long lastUnlock = BeaconCache.lastUnlockTick(player.getUniqueId());
        int timeout = config.tuning().sustainTimeoutTicks();
        // A timeout of zero or less disables the window; otherwise an unlock must be recorded
        // (Long.MIN_VALUE means none) and at most timeout ticks old, e.g. timeout 100 and unlock
        // at 1000 pass at tick 1100 but fail at 1101.
        boolean timeoutOk = timeout <= 0
                || (lastUnlock != Long.MIN_VALUE
                        && (BeaconCache.currentTick() - lastUnlock) <= timeout);

        if (!timeoutOk) {
            return new ResolveResult(null, false, true);
        }
        for (DeepInConfig.ToolConfig c : candidates) {
            if (c.sustainers().contains(block)) {
                return new ResolveResult(c, true, false);
            }
        }
        return new ResolveResult(null, false, false);
    }

    private static void dropBeltIfAny(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config) {
        // Only an effect at the belt amplifier is removed; haste at a different amplifier is left
        // alone.
        if (hasBeltHaste(player, toolConfig)) {
            removePlayerHaste(player, toolConfig, config);
        }
    }

    /**
     * Beacon bypass skips all beacon checks. Otherwise the cached beacon is reused while it sits
     * in the player's current dimension, else a new one is searched for, and both haste geometry
     * and the player's position in range must hold.
     */
    private static boolean beltConditionsMet(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config) {
        if (PermissionsBridge.bypassBeacon(player)) {
            return true;
        }

        BeaconInfo beacon = BeaconCache.cachedPlayersBeacons.get(player.getUniqueId());
        if (beacon == null || !beacon.dimension().equals(player.getWorld().getKey())) {
            beacon = discoverBeacon(player, toolConfig, config);
            if (beacon == null) {
                return false;
            }
        }

        boolean geom = BeaconGeometryCache.providesRequiredHaste(
                player.getWorld(), beacon.x(), beacon.y(), beacon.z(),
                toolConfig.hasteRequirement()
        );
        boolean area = Validations.isPlayerOnBeaconArea(
                player, beacon.x(), beacon.y(), beacon.z(), beacon.power()
        );
        return geom && area;
    }

    private static BeaconInfo discoverBeacon(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config) {
        // A search only starts while the player is in grace or already has haste at the required
        // level, and only when BeaconCache's search throttle allows it.
        if (!BeaconCache.isInGrace(player.getUniqueId())
                && !Validations.playerHasHaste(player, toolConfig.hasteRequirement())) {
            return null;
        }

        long now = BeaconCache.currentTick();
        if (!BeaconCache.searchAllowed(player.getUniqueId(), now)) {
            return null;
        }

        World world = player.getWorld();
        Location position = player.getLocation();
        // The first covering beacon passing both checks is cached and returned; if none does, the
        // search is marked at the current tick for the throttle.
        for (BeaconInfo candidate : BeaconDiscovery.findCovering(
                world,
                position.getBlockX(),
                position.getBlockY(),
                position.getBlockZ(),
                config.tuning().beaconScanRange()
        )) {
            if (BeaconGeometryCache.providesRequiredHaste(
                            world, candidate.x(), candidate.y(), candidate.z(), toolConfig.hasteRequirement())
                    && Validations.isPlayerOnBeaconArea(
                            player, candidate.x(), candidate.y(), candidate.z(), candidate.power())) {
                BeaconCache.cachedPlayersBeacons.put(player.getUniqueId(), candidate);
                return candidate;
            }
        }

        BeaconCache.markSearch(player.getUniqueId(), now);
        return null;
    }

    private static int getEfficiencyLevel(ItemStack stack) {
        var efficiency = Validations.efficiencyEnchantment();
        // Without a resolvable efficiency enchantment every tool counts as level 0.
        if (efficiency == null) {
            return 0;
        }
        return stack.getEnchantmentLevel(efficiency);
    }

    private static boolean hasBeltHaste(Player player, DeepInConfig.ToolConfig toolConfig) {
        var effect = Validations.hasteEffect(player);
        if (effect == null || effect.getDuration() <= 0) {
            return false;
        }
        // A negative recorded amplifier means no grant is recorded, so nothing counts as belt
        // haste.
        int amp = toolConfig != null
                ? toolConfig.hasteAmplifier()
                : BeaconCache.beltAmplifier(player.getUniqueId());
        return amp >= 0 && effect.getAmplifier() == amp;
    }

    private static void updatePlayerHaste(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config, boolean isSustainer) {
        BeaconCache.clearGrace(player.getUniqueId());
        var current = Validations.hasteEffect(player);
        int amp = toolConfig.hasteAmplifier();
        int dur = toolConfig.hasteDuration();

        // A sustainer keeps the recorded grant's amplifier and duration instead of its own
        // config's, whenever a grant is recorded.
        if (isSustainer) {
            int grantAmp = BeaconCache.beltAmplifier(player.getUniqueId());
            int grantDur = BeaconCache.beltHasteDuration(player.getUniqueId(), dur);
            if (grantAmp >= 0) {
                amp = grantAmp;
                dur = grantDur;
            }
        }

        // An effect already at the target amplifier with more than renewSkipTicks left is not
        // reapplied, e.g. renewSkipTicks 40 with 41 ticks left skips; a primary match still
        // refreshes the unlock tick that feeds the sustain timeout.
        if (current != null && current.getAmplifier() == amp && current.getDuration() > config.tuning().renewSkipTicks()) {
            if (!isSustainer) {
                BeaconCache.recordUnlock(player.getUniqueId(), BeaconCache.currentTick());
            }
            return;
        }

        // freshGrant is read before recordBeltGrant overwrites the amplifier, so the on message
        // appears only for new grants, not renewals.
        boolean freshGrant = BeaconCache.beltAmplifier(player.getUniqueId()) < 0;
        Validations.addHaste(player, dur, amp, false, true, false);
        BeaconCache.recordBeltGrant(player.getUniqueId(), amp, toolConfig.hasteRequirement(), dur);
        if (!isSustainer) {
            BeaconCache.recordUnlock(player.getUniqueId(), BeaconCache.currentTick());
        }
        if (config.tuning().actionBarFeedback() && freshGrant) {
            sendActionBar(player, config.tuning().actionBarOnMessage());
        }
    }

    private static void updatePlayerHaste(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config) {
        updatePlayerHaste(player, toolConfig, config, false);
    }

    private static void removePlayerHaste(Player player, DeepInConfig.ToolConfig toolConfig, DeepInConfig config) {
        // The required level, haste check and grace amplifier are read before removeHaste and the
        // cache clears below remove what they depend on.
        int requiredLevel = toolConfig != null
                ? toolConfig.hasteRequirement()
                : BeaconCache.beltHasteRequirement(player.getUniqueId(), config.hasteRequirement());
        boolean hadQualifyingHaste = Validations.playerHasHaste(player, requiredLevel);
        int graceAmplifier = graceAmplifier(player);

        Validations.removeHaste(player);
        if (config.tuning().actionBarFeedback()) {
            sendActionBar(player, config.tuning().actionBarOffMessage());
        }

        BeaconCache.cachedPlayersBeacons.remove(player.getUniqueId());
        BeaconCache.clearBeltGrant(player.getUniqueId());

        // Players who held qualifying haste get grace ticks recorded and a replacement haste at
        // graceAmplifier for that long.
        if (hadQualifyingHaste) {
            int graceTicks = config.tuning().graceDurationTicks();
            BeaconCache.grantGrace(player.getUniqueId(), graceTicks);
            Validations.addHaste(player, graceTicks, graceAmplifier, false, false, true);
        }
    }

    private static int graceAmplifier(Player player) {
        BeaconInfo beacon = BeaconCache.cachedPlayersBeacons.get(player.getUniqueId());
        var world = player.getWorld();
        if (beacon == null || !beacon.dimension().equals(world.getKey())) {
            return 0;
        }

        var snapshot = BeaconGeometryCache.snapshot(world, beacon.x(), beacon.y(), beacon.z());
        if (snapshot == null || !snapshot.isValid() || (!snapshot.primaryIsHaste() && !snapshot.secondaryIsHaste())) {
            return 0;
        }

        // Grace haste is amplifier 1 when the snapshot qualifies for level 2, else 0; a missing,
        // cross-dimension or haste-less beacon also gives 0.
        return snapshot.qualifies(2) ? 1 : 0;
    }
}
