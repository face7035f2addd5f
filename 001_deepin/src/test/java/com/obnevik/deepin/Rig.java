package com.obnevik.deepin;

import com.obnevik.deepin.standin.Console;
import com.obnevik.deepin.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The stand-in server with the plugin loaded from its build output through plugin.yml, as a server
 * loads the jar; each rig has the plugin's classes, and so its static state, to itself.
 */
final class Rig implements AutoCloseable {
    private static final Path PLUGIN = Path.of("target/classes");
    private static final Path FOLIA_MARKER = Path.of("../stubs/target/folia-classes");

    final Path root;
    final StandInServer server;
    final JavaPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;

    private Rig(Path root, boolean folia) throws Exception {
        this.root = root;
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        server = new StandInServer(root, out);
        ClassLoader parent = Rig.class.getClassLoader();
        if (folia) {
            parent = new URLClassLoader(new URL[] {FOLIA_MARKER.toUri().toURL()}, parent);
        }
        plugin = server.load(PLUGIN, parent);
        console = new Console(server, out);
    }

    static Rig start(Path root) throws Exception {
        return new Rig(root, false);
    }

    static Rig startFolia(Path root) throws Exception {
        return new Rig(root, true);
    }

    /** Carries out console lines and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The player's haste amplifier, or -1 without haste. */
    int haste(String player) {
        PotionEffect effect = server.player(player).getPotionEffect(PotionEffectType.HASTE);
        return effect == null ? -1 : effect.getAmplifier();
    }

    int hasteTicks(String player) {
        return server.player(player).getPotionEffect(PotionEffectType.HASTE).getDuration();
    }

    Path configPath() {
        return root.resolve("plugins/DeepIn/config.json");
    }

    String config() throws Exception {
        return Files.readString(configPath());
    }

    /** A class of the loaded plugin, as the server's class loader holds it. */
    Class<?> pluginClass(String name) throws ClassNotFoundException {
        return plugin.getClass().getClassLoader().loadClass(name);
    }

    /**
     * Lines that build a full (tier 4) iron pyramid under a beacon at the given point, with haste as
     * primary and as secondary effect, then the given secondary. No event fires.
     */
    static String[] beacon(int x, int y, int z, String secondary) {
        List<String> lines = new ArrayList<>();
        for (int level = 1; level <= 4; level++) {
            for (int dx = -level; dx <= level; dx++) {
                for (int dz = -level; dz <= level; dz++) {
                    lines.add("setblock " + (x + dx) + " " + (y - level) + " " + (z + dz) + " iron_block");
                }
            }
        }
        lines.add("setblock " + x + " " + y + " " + z + " beacon");
        lines.add("beacon " + x + " " + y + " " + z + " haste " + secondary);
        return lines.toArray(String[]::new);
    }

    /**
     * The usual scene: a haste beacon at (0,0,0), deepslate at (5,0,5), tuff at (6,0,5) and end stone
     * at (7,0,5); alex at (3.5,1,3.5) holding a netherite pickaxe with efficiency 5, under Haste II.
     */
    String scene() {
        run(beacon(0, 0, 0, "haste"));
        return run("setblock 5 0 5 deepslate", "setblock 6 0 5 tuff", "setblock 7 0 5 end_stone",
                "join alex 3.5 1 3.5", "hold alex netherite_pickaxe 5", "effect alex haste 1 600");
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
