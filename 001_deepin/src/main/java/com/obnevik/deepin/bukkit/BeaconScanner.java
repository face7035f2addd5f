package com.obnevik.deepin.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;

/**
 * The default beacon discovery: a scan of the world's loaded chunks. On Folia the region index takes
 * its place.
 */
public final class BeaconScanner {

    private BeaconScanner() {
    }

    /**
     * Every active beacon with beam access in the loaded chunks whose x and z lie within radius of the
     * center; y is not checked, as in the region index. No chunk is loaded by the scan.
     */
    public static List<BeaconInfo> findBeaconsNear(World world, int centerX, int centerY, int centerZ, int radius) {
        List<BeaconInfo> found = new ArrayList<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            // Chunks wholly outside the square cannot hold a beacon inside it.
            if (chunk.getX() < (centerX - radius) >> 4 || chunk.getX() > (centerX + radius) >> 4
                    || chunk.getZ() < (centerZ - radius) >> 4 || chunk.getZ() > (centerZ + radius) >> 4) {
                continue;
            }
            for (BlockState state : chunk.getTileEntities()) {
                if (state.getType() != Material.BEACON) continue;
                int x = state.getX(), y = state.getY(), z = state.getZ();
                if (Math.abs(x - centerX) > radius || Math.abs(z - centerZ) > radius) continue;
                if (!Validations.hasBeamAccess(world, x, y, z)) continue;
                BeaconNbtReader.BeaconData data = BeaconNbtReader.read(state);
                if (data == null || !data.isActive()) continue;
                found.add(new BeaconInfo(world.getKey(), x, y, z, data.power()));
            }
        }
        return found;
    }
}
