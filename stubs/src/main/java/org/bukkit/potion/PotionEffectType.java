package org.bukkit.potion;

import com.obnevik.deepin.standin.StandInKeyed;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for the server API: the kinds of potion effect; here the six a beacon offers. */
public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = StandInKeyed.effect("speed");
    public static final PotionEffectType HASTE = StandInKeyed.effect("haste");
    public static final PotionEffectType STRENGTH = StandInKeyed.effect("strength");
    public static final PotionEffectType JUMP_BOOST = StandInKeyed.effect("jump_boost");
    public static final PotionEffectType REGENERATION = StandInKeyed.effect("regeneration");
    public static final PotionEffectType RESISTANCE = StandInKeyed.effect("resistance");

    /** Null when no effect has this key. */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return StandInKeyed.effectByKey(key);
    }
}
