package com.obnevik.deepin.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Stand-in server: a player with a position, a 0.6 x 1.8 box, a main-hand item, a game mode, an op
 * flag and potion effects that count down a tick at a time. What it is sent is printed.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double x;
    private double y;
    private double z;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack mainHand = new ItemStack(Material.AIR);

    StandInPlayer(StandInServer server, String name, double x, double y, double z) {
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        moveTo(x, y, z);
    }

    /** The same id for the same name, as an offline-mode server gives. */
    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    void clearEffects() {
        effects.clear();
    }

    /** One tick: every effect has a tick less, and ends at 0. */
    void tickEffects() {
        // An effect of infinite duration, -1, ends on the first tick here, while in the game it
        // never runs out.
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PotionEffectType, PotionEffect> entry = it.next();
            int left = entry.getValue().getDuration() - 1;
            if (left <= 0) {
                it.remove();
            } else {
                entry.setValue(entry.getValue().withDuration(left));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), x, y, z);
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Always the standing size; the game shrinks the box while the player sneaks, swims or
        // sleeps.
        return new BoundingBox(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public PlayerInventory getInventory() {
        // Only the main hand is held here; a server's player inventory also has all the other
        // slots.
        return new PlayerInventory() {
            @Override
            public ItemStack getItemInMainHand() {
                return mainHand;
            }

            @Override
            public void setItemInMainHand(ItemStack item) {
                mainHand = item == null ? new ItemStack(Material.AIR) : item;
            }
        };
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /**
     * As the game applies an effect: it takes the place of the current one only when it is stronger,
     * or as strong and longer. False when the current one stays.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = effects.get(effect.getType());
        // The game also keeps a weaker but longer effect hidden, to come back when the stronger
        // one ends; here it is dropped.
        if (current != null && (effect.getAmplifier() < current.getAmplifier()
                || effect.getAmplifier() == current.getAmplifier() && effect.getDuration() <= current.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        server.print("[" + name + "] block change at " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + ": " + data.getMaterial());
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                server.print("[" + name + " " + position.name().toLowerCase(Locale.ROOT).replace('_', ' ') + "] "
                        + component.toPlainText());
            }
        };
    }

    /** Folia's entity scheduler: this player's tasks run while this player is online. */
    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return server.scheduler().runForEntity(StandInPlayer.this::isOnline, task, retired, 1L, 0L);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                // Folia refuses a delay or period below 1 with an exception; here both are raised
                // to 1 instead.
                return server.scheduler().runForEntity(StandInPlayer.this::isOnline, task, retired,
                        initialDelayTicks, Math.max(1L, periodTicks));
            }
        };
    }
}
