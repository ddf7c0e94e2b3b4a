/*
 * Tracks which deployed unique spirit a player controls and, per record id, which ability index is
 * selected, keeping both in one compound in the player's persistent data and copying them into
 * CsmMeta. select checks the spirit through CsmDeploymentRegistry before writing. activeSpirit
 * resolves the stored id on each call and clears it once the spirit is gone. Each write puts the
 * compound back, since a missing compound reads as a fresh empty tag.
 */
package com.obsadex.jujutsuslop.csm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Server-authored player-local CSM control state, including per-source ability selection. */
public final class CsmControlSession {
    private static final String ROOT = "jslop_csm_control_session";
    private static final String ACTIVE = "active_record";
    private static final String ABILITIES = "ability_by_record";

    private CsmControlSession() {}

    /**
     * Returns false and changes nothing unless the record has a live deployed entity carrying
     * CSM_UNIQUE.
     */
    public static boolean select(ServerPlayer player, String recordId) {
        CsmDeploymentRegistry.deployedEntities(player); // Discover older owner-tagged deployments before selection.
        Entity spirit = CsmDeploymentRegistry.resolveDeployed(player, recordId);
        if (spirit == null || !spirit.getPersistentData().m_128471_("CSM_UNIQUE")) return false;
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        root.m_128359_(ACTIVE, recordId);
        player.getPersistentData().m_128365_(ROOT, root);
        CsmMeta.setActiveUnique(player, recordId);
        CsmMeta.setSelectedAbility(player, selectedAbility(player, recordId));
        return true;
    }

    public static String activeRecord(ServerPlayer player) {
        String id = player.getPersistentData().m_128469_(ROOT).m_128461_(ACTIVE);
        if (id.isEmpty()) id = CsmMeta.getActiveUnique(player); // Compatibility with pre-session saves.
        // An empty string, not null, means no active record.
        return id;
    }

    public static Entity activeSpirit(ServerPlayer player) {
        String id = activeRecord(player);
        Entity entity = id.isEmpty() ? null : CsmDeploymentRegistry.resolveDeployed(player, id);
        // A stored id whose entity is missing or dead clears the session, so later calls return
        // empty at once.
        if (entity == null && !id.isEmpty()) clear(player);
        return entity;
    }

    public static int selectedAbility(ServerPlayer player, String recordId) {
        CompoundTag map = player.getPersistentData().m_128469_(ROOT).m_128469_(ABILITIES);
        // Absent keys read as 0 and negative values are clamped, so the result is never below 0.
        return Math.max(0, map.m_128451_(recordId));
    }

    public static void setSelectedAbility(ServerPlayer player, String recordId, int index) {
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        CompoundTag map = root.m_128469_(ABILITIES);
        map.m_128405_(recordId, Math.max(0, index));
        root.m_128365_(ABILITIES, map);
        player.getPersistentData().m_128365_(ROOT, root);
        CsmMeta.setSelectedAbility(player, Math.max(0, index));
    }

    public static void unavailable(ServerPlayer player, String recordId) {
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        // Only the record held in the session compound is cleared; per-record ability choices
        // survive.
        if (recordId.equals(root.m_128461_(ACTIVE))) clear(player);
    }

    public static void clear(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        root.m_128473_(ACTIVE);
        player.getPersistentData().m_128365_(ROOT, root);
        CsmMeta.clearActiveUnique(player);
    }
}
