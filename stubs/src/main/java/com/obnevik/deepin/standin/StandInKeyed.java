package com.obnevik.deepin.standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Stand-in server: the registry entries behind the server API's effect and enchantment constants. */
public final class StandInKeyed {
    private static final Map<NamespacedKey, PotionEffectType> EFFECTS = new HashMap<>();

    private StandInKeyed() {
    }

    /**
     * Each call makes a new object, replacing any earlier one of that key; a server's registry
     * keeps one object per effect.
     */
    public static PotionEffectType effect(String key) {
        PotionEffectType type = new StandInEffectType(NamespacedKey.minecraft(key));
        EFFECTS.put(type.getKey(), type);
        return type;
    }

    public static PotionEffectType effectByKey(NamespacedKey key) {
        return EFFECTS.get(key);
    }

    private static final class StandInEffectType extends PotionEffectType {
        private final NamespacedKey key;

        StandInEffectType(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }

    public static final class StandInEnchantment extends Enchantment {
        private final NamespacedKey key;

        public StandInEnchantment(String key) {
            this.key = NamespacedKey.minecraft(key);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }
}
