package com.obnevik.deepin.standin;

import org.bukkit.Material;
import org.bukkit.block.Beacon;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in server: a snapshot of a beacon. Its tier is the pyramid's level when the snapshot was
 * taken; the primary effect is amplified (amplifier 1) when the secondary is the same effect.
 */
final class StandInBeacon extends StandInBlockState implements Beacon {
    private final int tier;
    private PotionEffectType primary;
    private PotionEffectType secondary;

    StandInBeacon(StandInWorld world, int x, int y, int z, StandInWorld.BeaconEffects effects) {
        super(world, x, y, z, Material.BEACON);
        this.tier = world.tier(x, y, z);
        this.primary = effects == null ? null : effects.primary();
        this.secondary = effects == null ? null : effects.secondary();
    }

    @Override
    public int getTier() {
        return tier;
    }

    @Override
    public PotionEffect getPrimaryEffect() {
        return primary == null ? null : new PotionEffect(primary, duration(), primary == secondary ? 1 : 0, true, true, true);
    }

    @Override
    public void setPrimaryEffect(PotionEffectType effect) {
        primary = effect;
    }

    @Override
    public PotionEffect getSecondaryEffect() {
        return secondary == null ? null : new PotionEffect(secondary, duration(), 0, true, true, true);
    }

    @Override
    public void setSecondaryEffect(PotionEffectType effect) {
        secondary = effect;
    }

    /** The game's beacon effect lasts 9 seconds plus 2 a level, in ticks. */
    private int duration() {
        return (9 + 2 * tier) * 20;
    }

    @Override
    void write() {
        world.setBeaconEffects(getX(), getY(), getZ(), new StandInWorld.BeaconEffects(primary, secondary));
    }
}
