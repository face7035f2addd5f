/*
 * Serves as the plugin entry point. start loads the config and initializes the core, then installs
 * a scheduler bridge for Folia or Spigot, detected once per class load. On Folia it also installs
 * the region beacon index. It then starts the global beacon tick and registers the event listener,
 * and a started flag lets onDisable notify the cache only after a successful start. The command
 * handler handles reload and a family of preset subcommands, checking permissions and writing
 * preset changes through PresetManager to the same config path. Tab completion follows the same
 * argument layout.
 */
package com.obnevik.deepin.spigot;

import com.obnevik.deepin.bukkit.BeaconCache;
import com.obnevik.deepin.bukkit.DeepInBukkit;
import com.obnevik.deepin.bukkit.DeepInConfig;
import com.obnevik.deepin.bukkit.PermissionsBridge;
import com.obnevik.deepin.bukkit.PresetCatalog;
import com.obnevik.deepin.bukkit.PresetManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeepInPlugin extends JavaPlugin {

    /**
     * Computed once when the class loads, by probing for a Folia-only class in isFolia.
     */
    private static final boolean FOLIA = isFolia();

    /**
     * Stays false if start throws, so onDisable skips the shutdown hook.
     */
    private boolean started;

    private Path configPath() {
        // Reload, preset edits and start all use this same file under the plugin data folder.
        return getDataFolder().toPath().resolve("config.json");
    }

    @Override
    public void onEnable() {
        start();
        // Only present when the JVM has this property; the rig runs 40 ticks after enable.
        if (System.getProperty("deepin.e2erig") != null) {
            getServer().getScheduler().runTaskLater(this, this::e2eRig, 40L);
        }
    }

    // Dev-only (system property deepin.e2erig): build a four-layer gold pyramid with a haste
    // beacon on top at (0,5,0) of the first world.
    private void e2eRig() {
        // The pyramid is built in the first loaded world.
        org.bukkit.World w = getServer().getWorlds().get(0);
        for (int y = 0; y < 4; y++) {
            // Layer y has radius 4 - y: 9x9 at height 1, 7x7 at 2, 5x5 at 3, 3x3 at 4, with the
            // beacon on top at height 5.
            int r = 4 - y;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    w.getBlockAt(dx, 1 + y, dz).setType(org.bukkit.Material.GOLD_BLOCK);
        }
        w.getBlockAt(0, 5, 0).setType(org.bukkit.Material.BEACON);
        // getState returns a snapshot; the effects only reach the world through update().
        org.bukkit.block.Beacon beacon = (org.bukkit.block.Beacon) w.getBlockAt(0, 5, 0).getState();
        org.bukkit.potion.PotionEffectType haste = org.bukkit.potion.PotionEffectType.getByKey(
                org.bukkit.NamespacedKey.minecraft("haste"));
        beacon.setPrimaryEffect(haste);
        beacon.setSecondaryEffect(haste);
        beacon.update();
        getLogger().info("E2E rig placed at (0,5,0); ground at (0,1,0) = "
                + w.getBlockAt(0, 1, 0).getType());
    }

    void start() {
        // The config is loaded before core init and scheduler install, so later steps see it.
        DeepInConfig.load(configPath());
        DeepInBukkit.init();

        if (FOLIA) {
            Schedulers.install(new FoliaSchedulerBridge(this));
            // Only Folia gets the chunk index; on Spigot beacon block changes are not indexed.
            RegionBeaconIndex.install(this);
        } else {
            Schedulers.install(new SpigotSchedulerBridge(this));
        }
        // The returned task is discarded, so the global tick runs until the server stops it.
        Schedulers.get().runGlobalTick(BeaconCache::onGlobalTick);
        getServer().getPluginManager().registerEvents(new DeepInListener(), this);
        started = true;
    }

    @Override
    public void onDisable() {
        if (started) BeaconCache.onServerStopping();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // reload needs exactly one argument; extra arguments fall through to the usage message.
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            if (!PermissionsBridge.reloadAllowed(sender)) {
                sender.sendMessage("You do not have permission to use this command");
                return true;
            }
            DeepInAdmin.reload(this, configPath());
            sender.sendMessage("DeepIn config reloaded from " + configPath());
            return true;
        }
        if (args.length >= 1 && "preset".equalsIgnoreCase(args[0])) {
            return onPresetCommand(sender, label, args);
        }
        // Returning false lets Bukkit also show the command's registered usage.
        sender.sendMessage("Usage: /" + label + " reload | " + presetUsage());
        return false;
    }

    private boolean onPresetCommand(CommandSender sender, String label, String[] args) {
        if (!PermissionsBridge.presetAllowed(sender)) {
            sender.sendMessage("You do not have permission to use this command");
            return true;
        }
        Path path = configPath();
        // A bare "preset" or "preset list" prints every preset's summary.
        if (args.length == 1 || (args.length == 2 && "list".equalsIgnoreCase(args[1]))) {
            for (PresetManager.PresetStatus s : PresetManager.list()) {
                String meta = "";
                // Sustainer count and tier are shown only when non-empty, e.g. ", 2 sustainers,
                // tier fast".
                if (!s.sustainers().isEmpty()) meta += ", " + s.sustainers().size() + " sustainers";
                if (!s.tier().isEmpty()) meta += ", tier " + s.tier();
                sender.sendMessage(s.name() + ": " + (s.enabled() ? "on" : "off")
                        + " (" + s.tools().size() + " tools, " + s.blocks().size() + " blocks" + meta + ")");
            }
            return true;
        }
        // "preset all" with no action prints the same listing; with an action, "all" is passed on
        // as a name below.
        if (args.length == 2 && "all".equalsIgnoreCase(args[1])) {
            for (PresetManager.PresetStatus s : PresetManager.list()) {
                String meta = "";
                if (!s.sustainers().isEmpty()) meta += ", " + s.sustainers().size() + " sustainers";
                if (!s.tier().isEmpty()) meta += ", tier " + s.tier();
                sender.sendMessage(s.name() + ": " + (s.enabled() ? "on" : "off")
                        + " (" + s.tools().size() + " tools, " + s.blocks().size() + " blocks" + meta + ")");
            }
            return true;
        }
        // Any other second argument is treated as a preset name and described.
        if (args.length == 2) {
            PresetManager.PresetStatus s = PresetManager.status(args[1]);
            if (s == null) {
                sender.sendMessage("Unknown preset: " + args[1]);
                return true;
            }
            // describe joins its lines with newlines; each one is sent as its own message.
            for (String line : describe(s).split("\n")) sender.sendMessage(line);
            return true;
        }
        // "on" passes true; "off" passes false.
        if (args.length == 3 && isToggle(args[2])) {
            sender.sendMessage(PresetManager.toggle(path, args[1], "on".equalsIgnoreCase(args[2])).message());
            return true;
        }
        if (args.length == 3 && "reset".equalsIgnoreCase(args[2])) {
            sender.sendMessage(PresetManager.reset(path, args[1]).message());
            return true;
        }
        if (args.length == 4 && "tier".equalsIgnoreCase(args[2])) {
            sender.sendMessage(PresetManager.setTier(path, args[1], args[3]).message());
            return true;
        }
        if (args.length == 5 && "set".equalsIgnoreCase(args[2])) {
            // A non-integer such as "abc" ends the command with a message, and nothing is written.
            int value;
            try {
                value = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Invalid number: " + args[4]);
                return true;
            }
            sender.sendMessage(PresetManager.setNumber(path, args[1], args[3], value).message());
            return true;
        }
        // The flag passed is true for "remove" and false for "add".
        if (args.length == 5 && (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove"))) {
            sender.sendMessage(PresetManager.addRemoveId(path, args[1], args[3], args[4],
                    args[2].equalsIgnoreCase("remove")).message());
            return true;
        }
        sender.sendMessage("Usage: /" + label + " " + presetUsage());
        return false;
    }

    private static boolean isToggle(String sub) {
        return sub.equalsIgnoreCase("on") || sub.equalsIgnoreCase("off");
    }

    private static String presetUsage() {
        return "preset [list] | preset <name|all> [on|off|reset] | preset <name> tier <fast|instant> | preset <name> set <key> <number> | preset <name> add|remove <block|tool|sustainer> <id>";
    }

    /**
     * Sustainers and tier lines appear only when non-empty; the four numeric fields are always
     * listed.
     */
    private static String describe(PresetManager.PresetStatus s) {
        StringBuilder sb = new StringBuilder();
        sb.append(s.name()).append(": ").append(s.enabled() ? "enabled" : "disabled");
        sb.append("\n  tools: ").append(String.join(", ", s.tools()));
        sb.append("\n  blocks: ").append(String.join(", ", s.blocks()));
        if (!s.sustainers().isEmpty()) sb.append("\n  sustainers: ").append(String.join(", ", s.sustainers()));
        if (!s.tier().isEmpty()) sb.append("\n  tier: ").append(s.tier());
        sb.append("\n  efficiencyRequirement: ").append(s.efficiencyRequirement())
                .append(", hasteRequirement: ").append(s.hasteRequirement())
                .append(", hasteAmplifier: ").append(s.hasteAmplifier())
                .append(", hasteDuration: ").append(s.hasteDuration());
        return sb.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Gate tab-completion by the same permission preset execution uses, so
        // preset names are not revealed to senders without it.
        if (!PermissionsBridge.presetAllowed(sender)) return super.onTabComplete(sender, command, label, args);
        // First argument: only the two top-level subcommands are offered.
        if (args.length == 1) return List.of("reload", "preset");
        if (args.length == 2 && args[0].equalsIgnoreCase("preset")) {
            List<String> opts = new ArrayList<>();
            opts.add("list");
            opts.addAll(PresetManager.suggestedNames());
            return opts;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("preset")) {
            if ("all".equalsIgnoreCase(args[1])) return List.of("on", "off", "reset");
            // Named presets also offer set, tier, add and remove, which "all" does not.
            return List.of("on", "off", "set", "tier", "add", "remove", "reset");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("preset")) {
            if ("set".equalsIgnoreCase(args[2])) return List.copyOf(PresetManager.numericKeys());
            if ("tier".equalsIgnoreCase(args[2])) {
                PresetCatalog.Preset p = PresetCatalog.byName(args[1]);
                // Tier names come from the preset's tier map; an unknown preset falls back to the
                // two default tiers.
                if (p != null) return List.copyOf(p.tierAmplifiersSafe().keySet());
                return List.of("fast", "instant");
            }
            if (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove")) return List.of("block", "tool", "sustainer");
        }
        // Only remove offers the preset's current ids; any type other than block or sustainer
        // lists tools.
        if (args.length == 5 && args[0].equalsIgnoreCase("preset") && args[2].equalsIgnoreCase("remove")) {
            PresetManager.PresetStatus s = PresetManager.status(args[1]);
            if (s != null) {
                if (args[3].equalsIgnoreCase("block")) return s.blocks();
                if (args[3].equalsIgnoreCase("sustainer")) return s.sustainers();
                return s.tools();
            }
        }
        return super.onTabComplete(sender, command, label, args);
    }

    /**
     * The class name checked belongs to Folia's region threading.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.ThreadedRegionizer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
