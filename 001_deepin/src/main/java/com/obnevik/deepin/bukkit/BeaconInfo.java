/*
 * Immutable dimension, block position and power of one beacon.
 */
package com.obnevik.deepin.bukkit;

import org.bukkit.NamespacedKey;

public record BeaconInfo(NamespacedKey dimension, int x, int y, int z, int power) {
}
