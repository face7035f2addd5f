package org.bukkit.inventory;

/** Stand-in for the server API: a player's inventory, as far as the main hand. */
public interface PlayerInventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
