/*
 * Turns a spirit reference into the roster label "name ×count" of a matching live slot, and
 * records in CsmMeta whether a unique spirit is the current target. A reference with a CsmMeta
 * record is treated as a unique spirit's UUID: the entity is found in the manipulation dimension
 * and its display name is used for the slot search. Any other reference is used directly as the
 * slot name. setJjcSelectionName writes a chosen name into the jujutsucraft player variables
 * through reflection.
 */
package com.obsadex.jujutsuslop.csm;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;

public final class CsmSummonSelection {

    private static final ResourceKey<Level> CSM_DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")
    );

    private CsmSummonSelection() {}

    public static String resolveAndPrepare(ServerPlayer player, String spiritRef) {
        // A null or empty reference returns "" before any CsmMeta state is changed.
        if (spiritRef == null || spiritRef.isEmpty()) return "";
        if (CsmMeta.getRecord(player, spiritRef) != null) {
            // The target is set before the name lookup, so it stays set even when the lookup
            // returns "".
            CsmMeta.setTargetUnique(player, spiritRef);
            return resolveUniqueName(player, spiritRef);
        }
        // Clearing here keeps an earlier unique target from outliving a switch to a plain named
        // spirit.
        CsmMeta.clearTargetUnique(player);
        return findLiveSlotName(player.getPersistentData(), spiritRef);
    }

    public static void setJjcSelectionName(ServerPlayer player, String name) {
        if (name == null || name.isEmpty()) return;
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            // The field is static, so it is read with a null receiver. Any reflection failure is
            // ignored and leaves the name unchanged.
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            player.getCapability(cap, null).ifPresent(vars -> {
                try {
                    Field nameField = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
                    nameField.setAccessible(true);
                    nameField.set(vars, name);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    private static String resolveUniqueName(ServerPlayer player, String spiritRef) {
        // Returns "" when there is no server, the dimension is not loaded, no entity has that UUID
        // there, or the reference is not a UUID. UUID.fromString throws IllegalArgumentException
        // in that last case.
        if (player.m_20194_() == null) return "";
        ServerLevel csmDim = player.m_20194_().m_129880_(CSM_DIMENSION);
        if (csmDim == null) return "";
        try {
            Entity spirit = csmDim.m_8791_(UUID.fromString(spiritRef));
            if (spirit == null) return "";
            return findLiveSlotName(player.getPersistentData(), spirit.m_5446_().getString());
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static String findLiveSlotName(CompoundTag data, String baseName) {
        // Slots are scanned from 1 upward and the scan stops at the first slot that is missing or
        // truncates to 0. For example, with slots 1–2 filled and slot 3 at 0, slot 4 is never
        // checked.
        for (int n = 1; n <= 100; n++) {
            String slotKey = "data_cursed_spirit_manipulation" + n;
            if (!data.m_128441_(slotKey) || (int) data.m_128459_(slotKey) == 0) break;
            String slotName = data.m_128461_(slotKey + "_name");
            if (slotName.equals(baseName)) {
                // The count is stored as a double and rounded, so a value of 2.6 gives "Name ×3".
                int slotNum = (int) Math.round(data.m_128459_(slotKey + "_num"));
                return slotName + " ×" + slotNum;
            }
        }
        return "";
    }
}
