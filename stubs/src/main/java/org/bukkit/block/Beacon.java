package org.bukkit.block;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for the server API: a beacon's state, its tier and chosen effects. */
public interface Beacon extends TileState {
    int getTier();

    PotionEffect getPrimaryEffect();

    void setPrimaryEffect(PotionEffectType effect);

    PotionEffect getSecondaryEffect();

    void setSecondaryEffect(PotionEffectType effect);
}
