/*
 * Gates the start of a melee action. canStart refuses while dodging or guard-blocked, on the
 * player-state and effect checks, or during a combat cooldown effect, then enforces a minimum tick
 * gap since the last accepted start. accepted records that tick in persistent data, so callers
 * check canStart first and call accepted once the start goes through.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.defense.GuardSystem;
import com.obsadex.jujutsuslop.projection.ProjectionSuite;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

public final class MeleeActivationGate {

    private static final String LAST = "jslop_melee_last_start";

    public static boolean basic(int select) { return select >= 0 && select <= 2; }

    public static boolean canStart(Player player) {
        if (DodgeSystem.active(player) || GuardSystem.blocksAction(player)) return false;
        if (!player.m_6084_() || player.m_5833_()
            || player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return false;
        MobEffectInstance cd = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        if (cd != null && cd.m_19564_() > 0) return false;
        long now = player.m_9236_().m_46467_();
        CompoundTag tag = player.getPersistentData();
        // Minimum ticks between melee starts; shorter at maximum momentum
        int gap = ProjectionSuite.maxMomentum(player) ? 2 : 5;
        // Passes when no start is stored, when the stored tick is later than now, or once the gap
        // has elapsed: last 100 and now 103 is refused at gap 5 but allowed at gap 2.
        return !tag.m_128441_(LAST) || now < tag.m_128454_(LAST)
            || now - tag.m_128454_(LAST) >= gap;
    }

    public static void accepted(Player player) {
        player.getPersistentData().m_128356_(LAST, player.m_9236_().m_46467_());
    }

    private MeleeActivationGate() {}
}
