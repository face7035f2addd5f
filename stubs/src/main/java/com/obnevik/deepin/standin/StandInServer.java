package com.obnevik.deepin.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in server: does a server's part for one plugin and nothing more. It loads the plugin from its
 * jar through plugin.yml, holds one world and the online players, ticks the schedulers and the
 * players' effects, fires the game's events and passes commands on. The data folder is
 * {@code plugins/<name>/} under the server's root folder.
 */
public final class StandInServer implements Server {

    /** A command that plugin.yml declares. */
    private static final class PluginCommand extends Command {
        private final String usage;

        PluginCommand(String name, String usage) {
            super(name);
            this.usage = usage;
        }
    }

    private final Path root;
    private final PrintStream out;
    private final StandInWorld world;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInLuckPerms luckPerms = new StandInLuckPerms();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console;
    private JavaPlugin plugin;
    private StandInPluginClassLoader pluginLoader;

    public StandInServer(Path root, PrintStream out) throws ReflectiveOperationException {
        this.root = root;
        this.out = out;
        this.world = new StandInWorld(this);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                print(message);
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public boolean isOp() {
                return true;
            }
        };
        luckPerms.register();
    }

    /**
     * Loads and enables the plugin in a jar (or a classes folder), as a server does: plugin.yml names
     * the main class, which is created in a class loader of its own under the given parent.
     */
    public JavaPlugin load(Path pluginFile, ClassLoader parent) throws Exception {
        URL url = pluginFile.toUri().toURL();
        Map<String, Object> description;
        try (URLClassLoader jar = new URLClassLoader(new URL[] {url}, null);
             InputStream in = jar.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        File dataFolder = root.resolve("plugins").resolve(name).toFile();
        pluginLoader = new StandInPluginClassLoader(url, parent, this, name, dataFolder);
        plugin = pluginLoader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<?, ?> command = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
                String commandName = String.valueOf(entry.getKey());
                commands.put(commandName, new PluginCommand(commandName, (String) command.get("usage")));
            }
        }
        print("[server] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin, as a server does when it stops. */
    public void stop() throws Exception {
        if (plugin != null) {
            print("[server] Disabling " + plugin.getName());
            plugin.onDisable();
            pluginLoader.close();
            plugin = null;
        }
    }

    void print(String line) {
        out.println(line);
    }

    boolean isOp(String name) {
        return ops.contains(name);
    }

    public void op(String name) {
        ops.add(name);
    }

    public StandInWorld world() {
        return world;
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    public StandInLuckPerms luckPerms() {
        return luckPerms;
    }

    public CommandSender console() {
        return console;
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        return online.get(name);
    }

    /** One tick: the due tasks run, then every online player's effects count down. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (StandInPlayer player : List.copyOf(online.values())) {
                player.tickEffects();
            }
        }
    }

    public StandInPlayer join(String name, double x, double y, double z) {
        quit(name);
        StandInPlayer player = new StandInPlayer(this, name, x, y, z);
        online.put(name, player);
        luckPerms.loadUser(player.getUniqueId());
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(name);
        player.setOnline(false);
        luckPerms.unloadUser(player.getUniqueId());
    }

    /** The player died and comes back where it was; death took its effects. */
    public void respawn(StandInPlayer player) {
        player.clearEffects();
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    public void teleport(StandInPlayer player, double x, double y, double z) {
        player.moveTo(x, y, z);
    }

    /** A player places a block: it is set, then the event fires. */
    public void place(StandInPlayer player, int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        pluginManager.callEvent(new BlockPlaceEvent(block, player));
    }

    /** A player starts digging a block. */
    public void dig(StandInPlayer player, int x, int y, int z) {
        pluginManager.callEvent(new BlockDamageEvent(player, world.getBlockAt(x, y, z)));
    }

    /** A player breaks a block; false when a listener cancelled it and the block stays. */
    public boolean breakBlock(StandInPlayer player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    /** An explosion at a block destroys the blocks around it, 3 x 3 x 3, bedrock and air aside. */
    public void explode(int x, int y, int z) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    Material type = block.getType();
                    if (type != Material.AIR && type != Material.BEDROCK) {
                        blocks.add(block);
                    }
                }
            }
        }
        BlockExplodeEvent event = new BlockExplodeEvent(world.getBlockAt(x, y, z), blocks);
        pluginManager.callEvent(event);
        for (Block block : event.blockList()) {
            block.setType(Material.AIR);
        }
    }

    /** The world unloads, and with it every chunk. */
    public void unloadWorld() {
        pluginManager.callEvent(new WorldUnloadEvent(world));
        world.unloadChunks();
    }

    /**
     * Passes a command line (without the slash) to the plugin that declares it. When the plugin
     * returns false the sender gets the usage from plugin.yml.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || plugin == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!plugin.onCommand(sender, command, parts[0], args) && command.usage != null) {
            for (String usage : command.usage.replace("<command>", parts[0]).split("\n")) {
                sender.sendMessage(usage);
            }
        }
    }

    /**
     * The completions for a command line whose last word is being typed (an empty last word after a
     * trailing space). When the plugin leaves it to the server, the online players' names.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || plugin == null) {
            return List.of();
        }
        List<String> completions = plugin.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return completions != null ? completions : new ArrayList<>(online.keySet());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }
}
