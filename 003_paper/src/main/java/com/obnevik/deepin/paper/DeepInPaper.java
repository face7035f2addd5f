/*
 * Plugin entry point. On enable it loads config from the data folder, initializes the core,
 * registers the event listener, starts a once-per-tick global beacon cache tick and, on Folia,
 * installs the region beacon index. The reload command re-reads the config and refreshes the
 * permissions API. It then re-runs the beacon cache's join handling for every online player on
 * that player's own scheduler. Disabling tells the beacon cache the server is stopping.
 */
package com.obnevik.deepin.paper;

import com.obnevik.deepin.BeaconCache;
import com.obnevik.deepin.DeepIn;
import com.obnevik.deepin.DeepInConfig;
import com.obnevik.deepin.PermissionsBridge;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * JavaPlugin entry point for Paper/Folia. Loads DeepIn with Bukkit delivery
 * (via {@link DeepInListener}) and handles the {@code reload} command.
 */
public final class DeepInPaper extends JavaPlugin {

    /** Resolved once: Folia is detected by the presence of its ThreadedRegionizer class. */
    private static final boolean FOLIA = isFolia();

    private Path configPath() {
        return getDataFolder().toPath().resolve("config.json");
    }

    @Override
    public void onEnable() {
        // The config is loaded before DeepIn.init and before any listener or tick task is
        // registered, so nothing runs ahead of it.
        DeepInConfig.load(configPath());
        DeepIn.init();

        DeepInListener listener = new DeepInListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // The global region scheduler is available on both Paper and Folia; the tick starts after
        // one tick and repeats every tick.
        getServer().getGlobalRegionScheduler()
                .runAtFixedRate(this, t -> BeaconCache.onGlobalTick(), 1L, 1L);

        // On Folia, swap the beacon cache's dimension-wide scan for a region-wise index.
        if (FOLIA) {
            getLogger().info("Folia detected: switching beacon discovery to the region-wise index");
            // install ignores repeat calls through its installed flag.
            RegionBeaconIndex.install(this);
        }
    }

    @Override
    public void onDisable() {
        BeaconCache.onServerStopping();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only exactly one argument equal to reload, in any letter case, is accepted. Anything
        // else prints usage and returns false, which also makes Bukkit show the command's own
        // usage text.
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            DeepInConfig.load(configPath());
            // Re-resolve the permissions API on reload.
            PermissionsBridge.refreshApi();
            for (Player p : getServer().getOnlinePlayers()) {
                // Each player's beacon state is rebuilt on that player's scheduler rather than on
                // the command sender's thread.
                p.getScheduler().run(this,
                        t -> BeaconCache.onPlayerJoin(NmsBridge.serverPlayer(p)), null);
            }
            sender.sendMessage(Component.text("DeepIn config reloaded from " + configPath()));
            return true;
        }
        sender.sendMessage(Component.text("Usage: /" + label + " reload"));
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        if (args.length == 1) {
            return List.of("reload");
        }
        // Beyond the first argument, the default Bukkit completion is used.
        return super.onTabComplete(sender, command, label, args);
    }

    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.ThreadedRegionizer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
