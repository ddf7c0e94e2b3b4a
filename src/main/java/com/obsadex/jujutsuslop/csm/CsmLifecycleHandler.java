/*
 * Keeps the deployment registry in step for entities that carry both a JSLOP_CSM_OWNER tag and a
 * registry record id, listening on the Forge bus as they enter or leave server levels. A join
 * marks the spirit deployed with a fresh snapshot, but only while the owner's native technique is
 * active. A discarded removal is handed to recovery, and when recovery reports a change the
 * owner's technique state is refreshed and the roster is resent.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.network.CsmSync;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the deployment registry aligned when deployed CSM spirits join or leave a server level.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CsmLifecycleHandler {

    private CsmLifecycleHandler() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side levels are ignored, so registry changes happen only for server levels.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // Entities without an owner tag or a record id yield empty strings and are filtered out by
        // the check below.
        String ownerUuid = entity.getPersistentData().m_128461_("JSLOP_CSM_OWNER");
        String csmId = CsmDeploymentRegistry.recordId(entity);
        if (ownerUuid.isEmpty() || csmId.isEmpty()) {
            return;
        }
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed owner tag, and the
            // catch below drops such entities silently; a null owner also leaves the registry
            // untouched.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerUuid));
            if (owner != null && com.obsadex.jujutsuslop.csm.CsmNativeTechnique.isActive(owner)) {
                CsmDeploymentRegistry.markDeployed(owner, csmId,
                        CsmSpiritStorage.snapshot(entity), entity);
            }
        } catch (IllegalArgumentException ignored) { }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // Only DISCARDED removals are treated as possible unexpected losses; any other removal
        // reason returns early.
        if (entity.m_146911_() != Entity.RemovalReason.DISCARDED) {
            return;
        }
        String ownerUuid = entity.getPersistentData().m_128461_("JSLOP_CSM_OWNER");
        String csmId = CsmDeploymentRegistry.recordId(entity);
        if (ownerUuid.isEmpty() || csmId.isEmpty()) {
            return;
        }
        // Recovery is queued as a task on the server executor instead of running inside the leave
        // event, and the owner is resolved again when that task runs.
        level.m_7654_().execute(() -> {
            try {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerUuid));
                // The technique is refreshed and the roster is resent only when
                // recoverUnexpectedRemoval reports that it changed the registry.
                if (owner != null && CsmDeploymentRegistry.recoverUnexpectedRemoval(owner, csmId)) {
                    com.obsadex.jujutsuslop.csm.CsmNativeTechnique.refresh(owner);
                    CsmSync.sendRoster(owner);
                }
            } catch (IllegalArgumentException ignored) { }
        });
    }
}
