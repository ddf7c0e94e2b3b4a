package com.obsadex.jujutsuslop.progression;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Strips promotion and contract data from a captured entity's NBT, including its passengers. */
public final class MissionCapturedSpirit {
    public static void sanitize(CompoundTag entityData) {
        // Only ForgeData is touched, and that compound is edited in place.
        CompoundTag runtime = entityData.m_128469_("ForgeData");
        runtime.m_128473_("jslop_promotion_contract");
        // Keys are copied first, because removing keys while iterating the live key set would
        // fail.
        for (String key : Set.copyOf(runtime.m_128431_())) {
            if (key.startsWith("jslop_contract_")) runtime.m_128473_(key);
        }
        for (Tag passenger : entityData.m_128437_("Passengers", 10)) sanitize((CompoundTag) passenger);
    }
}
