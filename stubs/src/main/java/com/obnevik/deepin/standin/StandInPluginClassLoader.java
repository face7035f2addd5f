package com.obnevik.deepin.standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;

/**
 * Stand-in server: a plugin's own class loader. It looks in the plugin's jar before its parent, so
 * every load of a plugin has classes, and static state, of its own.
 */
public final class StandInPluginClassLoader extends URLClassLoader {
    private final Server server;
    private final String pluginName;
    private final File dataFolder;

    StandInPluginClassLoader(URL plugin, ClassLoader parent, Server server, String pluginName, File dataFolder) {
        super(new URL[] {plugin}, parent);
        this.server = server;
        this.pluginName = pluginName;
        this.dataFolder = dataFolder;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notInPlugin) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    public Server server() {
        return server;
    }

    public String pluginName() {
        return pluginName;
    }

    public File dataFolder() {
        return dataFolder;
    }
}
