package org.bukkit.enchantments;

import com.obnevik.deepin.standin.StandInKeyed;

import org.bukkit.Keyed;

/** Stand-in for the server API: an enchantment; only efficiency is used. */
public abstract class Enchantment implements Keyed {
    public static final Enchantment EFFICIENCY = new StandInKeyed.StandInEnchantment("efficiency");
}
