package com.obsadex.jujutsuslop;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records the exact game-tick each player last left the ground.
 *
 * Detection: when player.onGround() goes from true to false, we store the current tick.
 * isInJumpWindow(): true when airborne and (gameTime - jumpTick) <= JUMP_WINDOW_TICKS.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerJumpTracker {

    /**
     * Window is inclusive: a player who left the ground at tick 100 is in the window through tick
     * 122.
     */
    private static final int JUMP_WINDOW_TICKS = 22;

    private static final Map<UUID, Long>    JUMP_TIMES  = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> WAS_GROUNDED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;

        UUID id         = sp.m_20148_();
        boolean onGnd   = sp.m_20096_();
        // A player never seen before counts as grounded, so spawning or first sighting in midair
        // does not record a jump.
        boolean wasGnd  = WAS_GROUNDED.getOrDefault(id, true);

        // Only the grounded-to-airborne edge is recorded, so staying airborne keeps the original
        // takeoff tick.
        if (wasGnd && !onGnd) {
            JUMP_TIMES.put(id, sp.m_9236_().m_46467_());
        }

        WAS_GROUNDED.put(id, onGnd);
    }

    /**
     * Returns true if the player is currently airborne and within
     * JUMP_WINDOW_TICKS ticks of leaving the ground.
     */
    public static boolean isInJumpWindow(ServerPlayer player) {
        // Landing ends the window at once, even if the stored tick is recent.
        if (player.m_20096_()) return false;
        Long t = JUMP_TIMES.get(player.m_20148_());
        // No takeoff recorded yet means no window.
        if (t == null) return false;
        return player.m_9236_().m_46467_() - t <= JUMP_WINDOW_TICKS;
    }
}
