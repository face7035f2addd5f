package com.obnevik.deepin.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Beacon;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in server's console: starts the server in the current folder with the plugin jar given as the
 * first argument, then reads one action of the game or its console a line from standard input, until
 * {@code stop} or the end of input. Ticks pass only on {@code tick} lines, so a piped run prints the same
 * each time. The lines are listed in the README.
 */
public final class Console {
    private final StandInServer server;
    private final PrintStream out;

    public Console(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Console <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(""), System.out);
        server.load(Path.of(args[0]), Console.class.getClassLoader());
        Console console = new Console(server, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console.execute(line);
        }
        server.stop();
    }

    /** Carries out one line; a line that is not an action of the game is a console command. */
    public void execute(String line) {
        String[] w = line.trim().split(" +");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        try {
            switch (w[0]) {
                case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "join" -> server.join(w[1], num(w[2]), num(w[3]), num(w[4]));
                case "quit" -> server.quit(w[1]);
                case "respawn" -> server.respawn(player(w[1]));
                case "tp" -> server.teleport(player(w[1]), num(w[2]), num(w[3]), num(w[4]));
                case "op" -> server.op(w[1]);
                case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "hold" -> {
                    ItemStack item = new ItemStack(material(w[2]));
                    if (w.length > 3) {
                        item.addUnsafeEnchantment(Enchantment.EFFICIENCY, Integer.parseInt(w[3]));
                    }
                    player(w[1]).getInventory().setItemInMainHand(item);
                }
                case "effect" -> {
                    // The game's effect command takes the duration in seconds before the
                    // amplifier; this line reads the amplifier first and passes the next number
                    // straight through as ticks.
                    PotionEffect effect = new PotionEffect(effect(w[2]), Integer.parseInt(w[4]), Integer.parseInt(w[3]));
                    if (!player(w[1]).addPotionEffect(effect)) {
                        out.println("Unable to apply this effect (target has something stronger)");
                    }
                }
                case "perm" -> server.luckPerms().setPermission(StandInPlayer.uuidOf(w[1]), w[2], Boolean.parseBoolean(w[3]));
                case "setblock" -> block(w, 1).setType(material(w[4]));
                case "beacon" -> {
                    if (!(block(w, 1).getState() instanceof Beacon beacon)) {
                        out.println("No beacon at " + w[1] + " " + w[2] + " " + w[3]);
                        return;
                    }
                    beacon.setPrimaryEffect(effect(w[4]));
                    beacon.setSecondaryEffect(w.length > 5 ? effect(w[5]) : null);
                    beacon.update();
                }
                case "place" -> server.place(player(w[1]), (int) num(w[2]), (int) num(w[3]), (int) num(w[4]), material(w[5]));
                case "dig" -> server.dig(player(w[1]), (int) num(w[2]), (int) num(w[3]), (int) num(w[4]));
                case "break" -> {
                    if (!server.breakBlock(player(w[1]), (int) num(w[2]), (int) num(w[3]), (int) num(w[4]))) {
                        out.println("Break at " + w[2] + " " + w[3] + " " + w[4] + " was cancelled");
                    }
                }
                case "explode" -> server.explode((int) num(w[1]), (int) num(w[2]), (int) num(w[3]));
                case "unload" -> server.unloadWorld();
                case "status" -> out.println(status(player(w[1])));
                case "as" -> server.dispatch(player(w[1]), rest(w, 2));
                case "tab" -> {
                    boolean asPlayer = w.length > 2 && w[1].equals("as");
                    CommandSender sender = asPlayer ? player(w[2]) : server.console();
                    String typed = line.stripLeading().substring(asPlayer ? ("tab as " + w[2] + " ").length() : 4);
                    out.println(String.join(", ", server.tabComplete(sender, typed)));
                }
                default -> server.dispatch(server.console(), line.trim());
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            out.println("Bad line \"" + line.trim() + "\": " + e.getMessage());
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private static double num(String value) {
        return Double.parseDouble(value);
    }

    private Block block(String[] w, int from) {
        return server.world().getBlockAt((int) num(w[from]), (int) num(w[from + 1]), (int) num(w[from + 2]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    private static PotionEffectType effect(String name) {
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
        if (type == null) {
            throw new IllegalArgumentException("unknown effect " + name);
        }
        return type;
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    /** The player's haste, held item and position. */
    static String status(StandInPlayer player) {
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        ItemStack item = player.getInventory().getItemInMainHand();
        int efficiency = item.getEnchantmentLevel(Enchantment.EFFICIENCY);
        return player.getName() + ": "
                + (haste == null ? "no haste" : "haste " + haste.getAmplifier() + " (" + haste.getDuration() + " ticks left)")
                + ", holding " + item.getType() + (efficiency > 0 ? " efficiency " + efficiency : "")
                + ", at " + player.getLocation().getX() + " " + player.getLocation().getY() + " " + player.getLocation().getZ();
    }
}
