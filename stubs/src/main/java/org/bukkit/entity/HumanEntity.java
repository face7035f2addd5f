package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for the server API: a human with an inventory and a game mode. */
public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();

    GameMode getGameMode();
}
