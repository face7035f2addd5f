package org.bukkit;

/** Stand-in for the server API: something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
