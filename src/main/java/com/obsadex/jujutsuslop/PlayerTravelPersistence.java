package com.obsadex.jujutsuslop;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps JSlop's per-player persistent data alive when a player is cloned for a
 * reason other than death (e.g. dimension travel), so techniques, refinement
 * uses, points and other persistent state survive the trip.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PlayerTravelPersistence {

    /**
     * Static event holder only, never instantiated.
     */
    private PlayerTravelPersistence() {}

    /**
     * Copy custom persistent data on non-death clones.
     *
     * <p>Registered at HIGHEST so the copy happens before other clone
     * listeners run. Death clones are skipped; {@link BurnoutRecovery}
     * handles the death-only state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clone(PlayerEvent.Clone event) {
        // Death clones are left to the normal respawn path; copying everything there would also
        // carry over state that BurnoutRecovery decides about.
        if (event.isWasDeath()) return;

        // Merge a copy of the original player's data into the new player's.
        event.getEntity().getPersistentData().m_128391_(
                event.getOriginal().getPersistentData().m_6426_());
    }
}
