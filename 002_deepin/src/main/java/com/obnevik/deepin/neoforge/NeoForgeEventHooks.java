package com.obnevik.deepin.neoforge;

import com.obnevik.deepin.BeltGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * NeoForge binding for block break events; the cancel decision is made by {@link BeltGuard}.
 */
public final class NeoForgeEventHooks {

    private NeoForgeEventHooks() {}

    /**
     * Called only for breaks a server player makes in a server level.
     */
    public interface BreakListener {
        void onBreak(ServerLevel level, ServerPlayer player, BlockState state);
    }

    /**
     * Each call adds another bus listener, so calling it twice runs the check and listener twice.
     */
    public static void onBlockBreak(BreakListener listener) {
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, e -> {
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            if (!(e.getPlayer() instanceof ServerPlayer player)) return;
            if (BeltGuard.shouldCancelBreak(player, level, e.getPos(), e.getState())) {
                // Cancel the break and resend the block so the client shows it again.
                e.setCanceled(true);
                // Old and new state are the same because the block did not change; flag 3 makes
                // clients receive the update.
                level.sendBlockUpdated(e.getPos(), e.getState(), e.getState(), 3);
                return;
            }
            listener.onBreak(level, player, e.getState());
        });
    }
}
