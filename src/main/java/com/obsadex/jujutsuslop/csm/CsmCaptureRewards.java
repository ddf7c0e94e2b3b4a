/*
 * Gives fame to a player once per captured spirit, guarded by the RESOLVED flag on the spirit's
 * persistent data. The flag is set before the game-mode, game-rule and Sukuna-effect checks, so a
 * spirit captured where no fame applies is still marked and never pays out later.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.progression.PartyScaling;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.ProgressionRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

public final class CsmCaptureRewards {

    public static final String RESOLVED = "jslop_csm_capture_credit_resolved";

    public static void award(ServerPlayer player, LivingEntity spirit) {
        CompoundTag data = spirit.getPersistentData();
        if (data.m_128471_(RESOLVED)) {
            return;
        }
        data.m_128379_(RESOLVED, true);
        GameType mode = player.f_8941_.m_9290_();
        if ((mode != GameType.SURVIVAL && mode != GameType.ADVENTURE)
                || !player.m_9236_().m_46469_().m_46207_(JujutsucraftModGameRules.JUJUTSU_GAIN_FAME)
                || player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            return;
        }

        int strength = spirit.m_21023_(MobEffects.f_19600_)
                ? spirit.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        // Base reward is (amplifier + 1)² + 1, so Strength amplifier 2 gives 3² + 1 = 10 before
        // party scaling.
        double fame = PartyScaling.killReward(spirit, (strength + 1.0D) * (strength + 1.0D) + 1.0D);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> {
            v.PlayerFame += fame;
            v.syncPlayerVariables(player);
            if (PlayerProgression.enabled(player)) {
                CompoundTag root = PlayerProgression.data(player);
                // The earned total only ever rises, taking the larger of the stored value and the
                // one derived from the new fame.
                root.m_128405_("earned", Math.max(root.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame)));
                PlayerProgression.sync(player);
            }
            // The shown amount is truncated to a whole number; the label depends on whether
            // progression is enabled.
            player.m_5661_(Component.m_237113_("Cursed spirit absorbed. +"
                    + (long) fame + (PlayerProgression.enabled(player)
                    ? " Experience." : " Fame/Reputation.")), false);
        });
    }

    private CsmCaptureRewards() {
    }
}
