/*
 * Treats entities flagged as decoy or barrier clones as proxies. Right-clicking one, through
 * either interaction event, is cancelled as a success, and on the server the clone is handed to
 * DecoyEscapeEventHandler.recall. A proxy's death yields no item drops or experience. A saved
 * proxy is refused when it is loaded back from disk on the server. Interaction handlers run at
 * highest priority and drop handlers at lowest, so drops are emptied after other listeners have
 * added theirs.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Defensive CSM clones are recallable but expose no proxy-death drops or experience. */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class CsmDefensiveClones {
    private CsmDefensiveClones() {}

    public static boolean isProxy(Entity entity) {
        // A null entity is never a proxy; either flag alone is enough.
        return entity != null && (entity.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")
                || entity.getPersistentData().m_128471_("JSLOP_BARRIER_CLONE"));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!isProxy(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event is cancelled on both sides, but recall runs only for a server-side player.
        if (event.getEntity() instanceof ServerPlayer player) DecoyEscapeEventHandler.recall(player, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!isProxy(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) DecoyEscapeEventHandler.recall(player, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (isProxy(event.getEntity())) {
            // Drops are emptied before cancelling, so any listener that still receives the event
            // sees an empty list.
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void xp(LivingExperienceDropEvent event) {
        if (isProxy(event.getEntity())) event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Only entities restored from saved chunks are refused, so a proxy spawned during play
        // works but does not survive a reload.
        if (!event.getLevel().m_5776_() && event.loadedFromDisk() && isProxy(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
