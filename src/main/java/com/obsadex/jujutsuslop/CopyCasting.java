/*
 * Casts one of the copied technique snapshots held in YutaTechniqueRegistry's list for the player,
 * and only while technique switch 5 is active and a chain of state checks passes. The chosen
 * snapshot goes into TechniqueDecideProcedure with selection id 100 plus its index.
 * LogicStartProcedure then decides whether the cast may start. The cost is the selection cost
 * scaled by PlayerProgression.costFactor. After payment, the snapshot's fields are written into
 * the player's persistent data, the press flags, technique effect and cooldown are set, and the
 * variables are synced last.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.defense.GuardSystem;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Casts Yuta's snapshot through the server-authoritative technique path. */
public final class CopyCasting {

    /**
     * Early refusals change nothing. Once the snapshot has been passed to
     * TechniqueDecideProcedure, a later refusal still leaves the cleared PhysicalAttack and
     * PassiveTechnique flags and whatever that procedure changed, though no energy is taken.
     */
    public static boolean activate(ServerPlayer player, int index, boolean fromKeybind) {
        JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(player);
        if (vars == null || TechniqueSwitches.active(player) != 5 || player.m_5833_()
                || !player.m_6084_() || DodgeSystem.active(player) || GuardSystem.blocksAction(player)
                || TechniqueGate.refuse(player)) return false;
        ListTag entries = YutaTechniqueRegistry.getList(player);
        // The index must address an existing entry, so negative or past-the-end indexes fail, and
        // so does any index on an empty list.
        if (index < 0 || index >= entries.size()) return false;
        // Outside an active, non-failed domain, Rika has to be present.
        boolean engaged = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && !player.getPersistentData().m_128471_("Failed");
        if (!engaged && !LocateRikaProcedure.execute(player.m_9236_(), player)) {
            player.m_5661_(net.minecraft.network.chat.Component
                    .m_237115_("message.jujutsuslop.yuta_rika_required"), true);
            return false;
        }
        CompoundTag snapshot = entries.m_128728_(index);
        vars.PhysicalAttack = false;
        vars.PassiveTechnique = false;
        // The offset of 100 marks a copied entry: index 2 becomes selection 102, the same offset
        // CopySelectionRepair subtracts.
        TechniqueDecideProcedure.execute(player, false, false,
                snapshot.m_128459_("ce_cost"), 5.0, 100 + index, snapshot.m_128461_("name"));
        // The cast is refused unless LogicStartProcedure allows it and the persistent "skill" slot
        // is still zero, since apply overwrites that slot below.
        if (!LogicStartProcedure.execute(player) || player.getPersistentData().m_128459_("skill") != 0.0) return false;
        // Example: a cost of 40 with a factor of 1.5 gives 60. A NaN, infinite or negative product
        // is refused rather than paid.
        double cost = vars.PlayerSelectCurseTechniqueCost * PlayerProgression.costFactor(player);
        if (!Double.isFinite(cost) || cost < 0.0) return false;
        // When m_7500_ is true, the energy check, the deduction and the cooldown effect are all
        // skipped.
        if (!player.m_7500_() && vars.PlayerCursePower < cost) {
            player.m_5661_(Component.m_237113_("Not enough cursed energy."), true);
            return false;
        }
        if (!player.m_7500_()) vars.PlayerCursePower -= cost;
        ResetCounterProcedure.execute(player);
        CopyTechniqueData.apply(snapshot, player.getPersistentData());
        player.getPersistentData().m_128379_("PRESS_Z", true);
        player.getPersistentData().m_128379_("jslop_yuta_keybind_active", fromKeybind);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
        if (!player.m_7500_()) {
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    CopyTechniqueData.cooldownTicks(snapshot, player), 0, false, false));
        }
        // Syncing comes after every change, so the client receives the deducted energy and new
        // selection together.
        vars.syncPlayerVariables(player);
        return true;
    }

    private CopyCasting() {}
}
