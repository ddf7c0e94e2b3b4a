/*
 * Keeps a per-player list of registered copied techniques in persistent data, capped at 100
 * entries, along with the index of the entry chosen as the domain. Every read goes through
 * getList, which also fills in missing cost values on older entries. Domain indexes are checked
 * against the list and its compatibility test both when they are read and when they are set, and
 * remove shifts the stored index so it keeps pointing at the same entry. hasYutaCT reads the other
 * mod's player variables to check a technique value.
 */
package com.obsadex.jujutsuslop;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;

public class YutaTechniqueRegistry {

    public static final String KEY_LIST   = "jslop_yuta_registered";
    public static final String KEY_DOMAIN = "jslop_yuta_domain_idx";
    public static final int    MAX_COUNT  = 100;

    public static ListTag getList(ServerPlayer player) {
        ListTag list = player.getPersistentData().m_128437_(KEY_LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without the base_cost_v2 flag get a cost once and are then flagged. If the
            // scan returns a negative value, the fallback is cooldown / 4 clamped to 50–1000: for
            // example, 2000 ticks gives 500, 100 gives 50, and 8000 gives 1000.
            if (!entry.m_128471_("base_cost_v2")) {
                entry.m_128379_("base_cost_v2", true);
                double cost = AbilityScanHandler.getCostForSkill(player, entry.m_128459_("skill"));
                entry.m_128347_("ce_cost", cost >= 0 ? cost : Math.min(1000, Math.max(50, entry.m_128459_("cooldown_ticks") / 4.0)));
            }
        }
        return list;
    }

    public static int getCount(ServerPlayer player) {
        return getList(player).size();
    }

    public static boolean canRegister(ServerPlayer player) {
        // register appends without checking the cap, so MAX_COUNT is enforced only through this
        // check.
        return getCount(player) < MAX_COUNT;
    }

    public static int getDomainIdx(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY_DOMAIN)) return -1;
        int idx = data.m_128451_(KEY_DOMAIN);
        ListTag list = getList(player);
        // A stored index that is out of range or not domain-compatible is overwritten with -1 and
        // reported as -1.
        if (idx >= 0 && idx < list.size() && CopyTechniqueData.domainCompatible(list.m_128728_(idx))) return idx;
        data.m_128405_(KEY_DOMAIN, -1);
        return -1;
    }

    public static void register(ServerPlayer player, double skill, double cooldownTicks, String name, String shikigamiName, double shikigamiHp, double ceCost, double effect) {
        CompoundTag entry = new CompoundTag();
        entry.m_128347_("skill", skill);
        entry.m_128347_("cooldown_ticks", cooldownTicks);
        entry.m_128359_("name", name);
        entry.m_128359_("shikigami_name", shikigamiName);
        entry.m_128347_("shikigami_hp", shikigamiHp);
        entry.m_128347_("ce_cost", ceCost);
        entry.m_128347_("effect", effect);
        // The flag is set so that getList keeps the given ceCost instead of working one out.
        entry.m_128379_("base_cost_v2", true);
        CompoundTag data = player.getPersistentData();
        ListTag list = data.m_128437_(KEY_LIST, 10);
        list.add(entry);
        data.m_128365_(KEY_LIST, list);
    }

    public static void remove(ServerPlayer player, int idx) {
        CompoundTag data = player.getPersistentData();
        ListTag list = data.m_128437_(KEY_LIST, 10);
        if (idx < 0 || idx >= list.size()) return;

        // The domain index is read before the removal, so it refers to the old positions.
        int domainIdx = getDomainIdx(player);
        list.remove(idx);
        CopySelectionRepair.removed(player, idx);
        data.m_128365_(KEY_LIST, list);

        // An index after the removed entry moves down by one, so domain 4 becomes 3 when entry 2
        // is removed. If the domain entry itself is removed, the index is cleared.
        if (domainIdx == idx) setDomainIdx(player, -1);
        else if (domainIdx > idx) setDomainIdx(player, domainIdx - 1);
    }

    public static void setDomainIdx(ServerPlayer player, int idx) {
        ListTag list = getList(player);
        // Values other than -1 that are out of range or not domain-compatible are ignored, and the
        // previous index stays.
        if (idx == -1 || (idx >= 0 && idx < list.size() && CopyTechniqueData.domainCompatible(list.m_128728_(idx)))) {
            player.getPersistentData().m_128405_(KEY_DOMAIN, idx);
        }
    }

    // Reads the other mod's player variables through reflection.
    public static boolean hasYutaCT(ServerPlayer player) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            Field ct1Field = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct1Field.setAccessible(true);
            ct2Field.setAccessible(true);
            double ct1 = (double) ct1Field.get(vars);
            double ct2 = (double) ct2Field.get(vars);
            // Any failure, such as a missing class or field or a value that is not a double, gives
            // false.
            return ct1 == 5.0 || ct2 == 5.0;
        } catch (Exception e) {
            return false;
        }
    }
}
