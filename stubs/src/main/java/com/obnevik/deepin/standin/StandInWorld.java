package com.obnevik.deepin.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in server: the one world, {@code world} ({@code minecraft:overworld}), its blocks held in
 * memory (air where nothing was set) and the effects chosen at each beacon. A chunk loads once a
 * block in it is set or asked for.
 */
public final class StandInWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;

    private static final Set<Material> PYRAMID_BLOCKS = Set.of(Material.IRON_BLOCK, Material.GOLD_BLOCK,
            Material.DIAMOND_BLOCK, Material.EMERALD_BLOCK, Material.NETHERITE_BLOCK);

    record Pos(int x, int y, int z) {
    }

    /** The primary and secondary effect chosen at a beacon; either may be null. */
    record BeaconEffects(PotionEffectType primary, PotionEffectType secondary) {
    }

    private record ChunkPos(int x, int z) {
    }

    private final StandInServer server;
    private final NamespacedKey key = NamespacedKey.minecraft("overworld");
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, BeaconEffects> beacons = new HashMap<>();
    private final Set<ChunkPos> loaded = new LinkedHashSet<>();
    private final Set<ChunkPos> generated = new HashSet<>();

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public BlockState getBlockState(int x, int y, int z) {
        Material type = type(x, y, z);
        if (type == Material.BEACON) {
            return new StandInBeacon(this, x, y, z, beacons.get(new Pos(x, y, z)));
        }
        return new StandInBlockState(this, x, y, z, type);
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(c -> new StandInChunk(this, c.x(), c.z())).toArray(Chunk[]::new);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(new ChunkPos(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        load(new ChunkPos(x, z));
        return new StandInChunk(this, x, z);
    }

    Material type(int x, int y, int z) {
        load(new ChunkPos(x >> 4, z >> 4));
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    /** Sets a block, as /setblock does: a new beacon has no effects chosen, any other block drops them. */
    void set(int x, int y, int z, Material type) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return;
        }
        load(new ChunkPos(x >> 4, z >> 4));
        Pos pos = new Pos(x, y, z);
        Material before = blocks.getOrDefault(pos, Material.AIR);
        if (type == Material.AIR) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, type);
        }
        if (type != Material.BEACON) {
            beacons.remove(pos);
        } else if (before != Material.BEACON) {
            beacons.put(pos, new BeaconEffects(null, null));
        }
    }

    void setBeaconEffects(int x, int y, int z, BeaconEffects effects) {
        beacons.put(new Pos(x, y, z), effects);
    }

    /**
     * The pyramid's level under a beacon, as the game counts it: level n needs the full square of side
     * 2n+1, n blocks below, of iron, gold, diamond, emerald or netherite blocks, and every level under it.
     */
    int tier(int x, int y, int z) {
        for (int level = 1; level <= 4; level++) {
            int layer = y - level;
            if (layer < MIN_HEIGHT) {
                return level - 1;
            }
            for (int dx = -level; dx <= level; dx++) {
                for (int dz = -level; dz <= level; dz++) {
                    if (!PYRAMID_BLOCKS.contains(type(x + dx, layer, z + dz))) {
                        return level - 1;
                    }
                }
            }
        }
        return 4;
    }

    /** The beacon states of one chunk. */
    BlockState[] beaconStates(int chunkX, int chunkZ) {
        return beacons.keySet().stream()
                .filter(p -> p.x() >> 4 == chunkX && p.z() >> 4 == chunkZ)
                .map(p -> getBlockState(p.x(), p.y(), p.z()))
                .toArray(BlockState[]::new);
    }

    /** Unloads every chunk, as the world does when it unloads. */
    void unloadChunks() {
        for (ChunkPos chunk : List.copyOf(loaded)) {
            loaded.remove(chunk);
            server.getPluginManager().callEvent(new ChunkUnloadEvent(new StandInChunk(this, chunk.x(), chunk.z())));
        }
    }

    private void load(ChunkPos chunk) {
        if (loaded.add(chunk)) {
            // A chunk is new the first time it loads, when the game would generate it.
            boolean fresh = generated.add(chunk);
            server.getPluginManager().callEvent(new ChunkLoadEvent(new StandInChunk(this, chunk.x(), chunk.z()), fresh));
        }
    }
}
