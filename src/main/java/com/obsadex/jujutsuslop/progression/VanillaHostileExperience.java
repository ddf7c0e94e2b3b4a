/*
 * When a vanilla-namespace hostile mob dies on the server, this handler gives the responsible
 * player 2 fame, once per victim. It then syncs the player's variables and raises the stored
 * "earned" value to match the new fame. The player is found from the damage source's entity
 * through RankProgression.owner, or else from the victim's kill credit.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class VanillaHostileExperience {
    /**
     * LOWEST priority makes this handler run after other handlers of the same drops event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDropsEvent event) {
        var victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim instanceof Enemy)) return;
        var key = ForgeRegistries.ENTITY_TYPES.getKey(victim.getType());
        // The persistent flag is set before any fame is added, so a second drops event for the
        // same victim returns here and cannot pay twice.
        if (key == null || !key.getNamespace().equals("minecraft") || victim.getPersistentData().getBoolean("jslop_aberration_reward")) return;
        ServerPlayer player = RankProgression.owner(event.getSource().getEntity());
        // This fallback covers kills where the damage source gives no owner but a server player
        // still holds kill credit.
        if (player == null && victim.getKillCredit() instanceof ServerPlayer credited) player = credited;
        if (player == null || player.isSpectator() || victim.isAlliedTo(player)) return;
        var v = PlayerProgression.vars(player);
        if (v == null) return;
        victim.getPersistentData().putBoolean("jslop_aberration_reward", true);
        // Negative fame is treated as 0 before adding, so -5 becomes 2, and the result is capped
        // at 1e9.
        v.PlayerFame = Math.min(1.0E9, Math.max(0.0, v.PlayerFame) + 2.0D);
        v.syncPlayerVariables(player);
        PlayerProgression.initialize(player);
        var d = PlayerProgression.data(player);
        // Math.max keeps the stored earned value from ever going down.
        d.putInt("earned", Math.max(d.getInt("earned"), ProgressionRules.earned(v.PlayerFame)));
        player.displayClientMessage(Component.literal("Aberration defeated. +2 Experience."), true);
    }
}
