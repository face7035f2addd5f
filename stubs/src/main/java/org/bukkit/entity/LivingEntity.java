package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for the server API: an entity that has potion effects. */
public interface LivingEntity extends Entity {
    PotionEffect getPotionEffect(PotionEffectType type);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);
}
