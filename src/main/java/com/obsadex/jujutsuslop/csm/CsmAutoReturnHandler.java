/*
 * Checks a deployed spirit's persistent data and, once its counter reaches the threshold and its
 * owner is online, recalls it and resyncs the owner. Spirits with a non-empty JSLOP_CSM_RECORD_ID
 * take the dispatch path, reading JSLOP_CSM_OWNER and recalling through CsmNativeTechnique. Others
 * need CSM_YDATA, read OWNER_UUID and use CsmRecallHelper. The result tells whether a recall was
 * attempted, not whether it removed the spirit.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Recalls a deployed spirit once its native return counter reaches the threshold.
 */
public final class CsmAutoReturnHandler {

    private CsmAutoReturnHandler() {}

    /**
     * Returns false, with no side effects, whenever a check fails or the owner can't be found. It
     * returns true once a recall has been attempted.
     */
    public static boolean recallIfNaturalReturnDue(Entity spirit, int naturalReturnThreshold) {
        if (spirit == null || !spirit.m_6084_() || spirit.m_9236_().m_5776_()) return false;

        CompoundTag data = spirit.getPersistentData();
        if (!data.m_128471_("CSM_DEPLOYED")) return false;
        boolean dispatch = !data.m_128461_("JSLOP_CSM_RECORD_ID").isEmpty();
        if (!dispatch && !data.m_128441_("CSM_YDATA")) return false;
        // Spirits in movement mode 0 are not recalled.
        if (data.m_128459_("modement_mode") == 0.0d) return false;
        // The counter plus one is compared. With threshold 200, a cnt1 of 199 qualifies but 198
        // does not.
        if (data.m_128459_("cnt1") + 1.0d < naturalReturnThreshold) return false;

        String storedOwner = dispatch ? data.m_128461_("JSLOP_CSM_OWNER") : data.m_128461_("OWNER_UUID");
        ServerPlayer owner = findOnlineOwner(spirit, storedOwner);
        if (owner == null) return false;
        String spiritUuid = spirit.m_20149_();
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] AUTO_RETURN_CUSTOM threshold={} uuid={} yData={}",
                naturalReturnThreshold, spiritUuid, data.m_128459_("CSM_YDATA"));

        // Owner state is only updated after the recall succeeded.
        boolean removed = dispatch
                ? CsmNativeTechnique.recallAutoReturn(owner, spirit)
                : CsmRecallHelper.recallTrackedSpirit(owner, spirit);
        // A failed recall still returns true, leaving the active unique and the client sync
        // untouched.
        if (!removed) return true;
        // Only clears the owner's active unique when it is this spirit.
        if (spiritUuid.equals(CsmMeta.getActiveUnique(owner))) CsmMeta.clearActiveUnique(owner);

        // Sends the owner the CSM state after the active unique may have been cleared.
        CsmSync.send(owner);
        return true;
    }

    private static ServerPlayer findOnlineOwner(Entity spirit, String storedOwner) {
        // Gives null for a missing or empty owner string, when m_20194_ returns null, or when the
        // string is not a valid UUID, which UUID.fromString reports with IllegalArgumentException.
        if (storedOwner == null || storedOwner.isEmpty() || spirit.m_20194_() == null) return null;
        try {
            return spirit.m_20194_().m_6846_().m_11259_(UUID.fromString(storedOwner));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
