/*
 * Turns a jump into a backstep for eligible server players. When the PRESS_S flag is set and every
 * gate passes, it runs DecoyEscapeHelper.performLeapAnimation and schedules a backstep spawn
 * through DecoyEscapeEventHandler 6 ticks later. It then stacks a cooldown effect whose amplifier
 * acts as a use counter.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.defense.DodgeSystem;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoBackstepHandler {
    private GetoBackstepHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;
        if (!TechniqueSwitches.csmActive(player)) return;
        if (!player.getPersistentData().m_128471_("jslop_csm_decoy_unlocked")) return;
        if (!player.getPersistentData().m_128471_("jslop_csm_decoy_enabled")) return;
        if (TechniqueGate.blocked(player)) return;

        // PRESS_S is cleared on every jump that gets this far, even when a later check aborts, so
        // one press arms at most one backstep.
        boolean pressS = player.getPersistentData().m_128471_("PRESS_S");
        player.getPersistentData().m_128473_("PRESS_S");
        if (!pressS) return;
        if (DodgeSystem.active(player)) return;
        MobEffect cursedTech = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "cursed_technique"));
        if (cursedTech != null && player.m_21023_(cursedTech)) return;
        MobEffect damageEffect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "damage_effect"));
        if (damageEffect != null && player.m_21023_(damageEffect)) return;
        MobEffectInstance slowInst = player.m_21124_(MobEffects.f_19597_);
        // That effect at amplifier 7 or higher blocks the backstep.
        if (slowInst != null && slowInst.m_19564_() >= 7) return;

        MobEffect backstepCooldown = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "cooldown_time_back_step"));
        // Counts earlier uses: no cooldown effect gives 0 and amplifier 2 gives 3. Three uses are
        // allowed while the effect lasts, and the fourth is refused.
        int level = 0;
        if (backstepCooldown != null) {
            MobEffectInstance inst = player.m_21124_(backstepCooldown);
            if (inst != null) level = inst.m_19564_() + 1;
        }
        if (level >= 3) return;

        DecoyEscapeHelper.performLeapAnimation(player.m_9236_(), player);
        long spawnAt = player.m_20194_().m_129783_().m_46467_() + 6L;
        DecoyEscapeEventHandler.scheduleBackstepSpawn(player.m_20148_(), spawnAt);

        if (backstepCooldown != null && !player.m_9236_().m_5776_()) {
            // Reapplied for 100 ticks with amplifier equal to level, so each use raises it by one
            // and restarts the duration.
            player.m_7292_(new MobEffectInstance(backstepCooldown, 100, level, level >= 4, level >= 4));
        }
    }

    /**
     * Reads the mod's player capability by reflection and accepts the player if either technique
     * slot holds 18 or 51. A missing capability or any reflection error counts as not eligible.
     */
    private static boolean isCsmPlayer(ServerPlayer player) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            Object v = player.getCapability(c, null).orElse(null);
            if (v == null) return false;

            Field ct = v.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = v.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct.setAccessible(true); ct2.setAccessible(true);
            double primary = (double) ct.get(v);
            double secondary = (double) ct2.get(v);
            return primary == 18.0 || secondary == 18.0 || primary == 51.0 || secondary == 51.0;
        } catch (Exception e) {
            return false;
        }
    }

}
