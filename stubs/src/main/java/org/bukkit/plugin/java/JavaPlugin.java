package org.bukkit.plugin.java;

import com.obnevik.deepin.standin.StandInPluginClassLoader;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API: the base of a plugin's main class. As on a server, it can only be
 * created by the plugin class loader, which hands it its name, server and data folder.
 */
public abstract class JavaPlugin implements Plugin {
    private final String name;
    private final Server server;
    private final File dataFolder;
    private final Logger logger;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof StandInPluginClassLoader loader)) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin class loader");
        }
        name = loader.pluginName();
        server = loader.server();
        dataFolder = loader.dataFolder();
        logger = Logger.getLogger(name);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** False makes the server send the command's usage. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Null leaves the completion to the server. */
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
