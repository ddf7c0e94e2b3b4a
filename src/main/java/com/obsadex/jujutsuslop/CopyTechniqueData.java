/*
 * Reads and applies the fields of a copied technique snapshot. The skill value encodes a group in
 * its hundreds and a variant in the remainder, and both cooldownTicks and domainCompatible branch
 * on these. apply copies the snapshot's skill, cooldown, effect and shikigami fields into
 * persistent data under upper-case or renamed keys.
 */
package com.obsadex.jujutsuslop;

import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

/** Helpers for Yuta's copied technique snapshots. */
public final class CopyTechniqueData {

    /**
     * Example: skill 1905 gives type 19 and variant 5. A few exact pairs return a one-tick
     * cooldown, and variant 20 of any group returns twenty, before any stored value is read.
     */
    public static int cooldownTicks(CompoundTag data, ServerPlayer player) {
        int type = (int) Math.floor(data.m_128459_("skill") / 100.0);
        int variant = (int) Math.floor(data.m_128459_("skill") % 100.0);
        if ((type == 2 && variant == 5) || (type == 9 && variant == 10)
                || (type == 18 && variant >= 10 && variant < 15)) return 1;
        if (variant == 20) return 20;
        double raw = data.m_128459_("cooldown_ticks");
        if (!Double.isFinite(raw) || raw < 0.0) raw = 0.0;
        // Half the stored cooldown, at least one second.
        long cooldown = Math.round(Math.max(raw / 2.0, 20.0));
        // Basic attacks use fixed cadences, matched by their translated name.
        String name = data.m_128461_("name");
        String[] basicAttacks = {"attack1", "attack2", "attack3", "attack4", "attack5",
                "attack6", "flying_kick", "attack7"};
        int[] basicCadence = {5, 15, 20, 100, 200, 100, 100, 100};
        for (int i = 0; i < basicAttacks.length; i++) {
            // Each name is compared with the resolved translation of its key. The group overrides
            // below still replace a matched basic-attack cadence.
            if (name.equals(Component.m_237115_("jujutsu.technique." + basicAttacks[i]).getString())) {
                cooldown = basicCadence[i];
                break;
            }
        }
        // Group 19 variants below 5 drop to five ticks only when LogicStartPassiveProcedure
        // succeeds.
        if (type == 19 && variant < 5 && LogicStartPassiveProcedure.execute(player)) cooldown = 5;
        if (type == 39 && variant >= 8) cooldown = 20;
        if (type == 40 && (variant == 6 || variant == 7)) cooldown = 20;
        // Because && binds tighter than ||, this reads as group 5 variant 5, or group 7 variant 5
        // or 10.
        if (type == 5 && variant == 5 || type == 7 && (variant == 5 || variant == 10)) cooldown = 20;
        if (type == 6 && variant >= 5 && variant < 20
                && !name.equals(Component.m_237115_("jujutsu.technique.choso3").getString())) cooldown = 5;
        return (int) Math.min(Integer.MAX_VALUE, cooldown);
    }

    /**
     * Non-finite or non-positive skills are rejected. A named shikigami decides the result alone:
     * it must parse as an id, be a registered entity type and have a finite hp. Otherwise the
     * group and variant must fit the rules below.
     */
    public static boolean domainCompatible(CompoundTag data) {
        double skill = data.m_128459_("skill");
        if (!Double.isFinite(skill) || skill <= 0.0) return false;
        String shikigami = data.m_128461_("shikigami_name");
        if (!shikigami.isEmpty()) {
            ResourceLocation id = ResourceLocation.m_135820_(shikigami);
            return id != null
                    && ForgeRegistries.ENTITY_TYPES.containsKey(id)
                    && Double.isFinite(data.m_128459_("shikigami_hp"));
        }
        // Only variants 0–20 of the listed technique groups are accepted.
        if (skill % 100.0 > 20.0) return false;
        return switch ((int) (skill / 100.0)) {
            case 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                 18, 19, 20, 21, 23, 24, 25, 26, 35, 36, 40, 43 -> true;
            default -> false;
        };
    }

    public static void apply(CompoundTag data, CompoundTag target) {
        target.m_128347_("skill", data.m_128459_("skill"));
        target.m_128347_("COOLDOWN_TICKS", data.m_128459_("cooldown_ticks"));
        target.m_128347_("effect", data.m_128459_("effect"));
        target.m_128359_("SHIKIGAMI_NAME", data.m_128461_("shikigami_name"));
        target.m_128347_("SHIKIGAMI_HP", data.m_128459_("shikigami_hp"));
    }

    private CopyTechniqueData() {}
}
