package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RctPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/*
 * C2S: start channeling recovery from technique burnout (JCM "unstable" effect).
 * The sixth use within one window gives brain damage instead of recovery.
 */
public class PacketUseBurnoutRecovery {

    public static PacketUseBurnoutRecovery decode(FriendlyByteBuf buf) {
        return new PacketUseBurnoutRecovery();
    }

    public void encode(FriendlyByteBuf buf) { /* no data */ }

    /**
     * The sender is read before the work is queued. A null sender still marks the packet handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }

        ctx.get().enqueueWork(() -> {
            if (!JslopGamerules.isEnabled(player, JslopGamerules.REVERSE_CURSED_TECHNIQUE)) return;
            if (!RctPoints.isBurnoutRecoveryUnlocked(player)) {
                player.m_213846_(Component.m_237113_("§cTeknik Yanma Iyilesmesi    not unlocked."));
                return;
            }
            // A second channel can't start while one is already pending.
            if (player.getPersistentData().m_128471_("rct_burnout_recovering")) {
                player.m_213846_(Component.m_237113_("§cAlready channeling technique recovery."));
                return;
            }

            MobEffect unstable = ForgeRegistries.MOB_EFFECTS.getValue(
                    new ResourceLocation("jujutsucraft", "unstable"));
            if (unstable == null || !player.m_21023_(unstable)) {
                player.m_213846_(Component.m_237113_("§cYour technique is not burnt out."));
                return;
            }

            long now = player.m_9236_().m_46467_();
            long windowStart = player.getPersistentData().m_128454_("rct_burnout_window_start");
            int uses = player.getPersistentData().m_128451_("rct_burnout_uses");
            // A new window starts at the first use, or once more than 6000 ticks have passed since
            // the last window started. For example, a window started at tick 1000 still counts a
            // use at tick 7000 but resets at tick 7001.
            if (windowStart == 0L || now - windowStart > 6000L) { // 5 minute window
                uses = 0;
                player.getPersistentData().m_128356_("rct_burnout_window_start", now);
            }
            uses++;
            player.getPersistentData().m_128405_("rct_burnout_uses", uses);

            // The sixth use in one window applies brain damage for 2400 ticks (120 s) and does not
            // start recovery. The count is not reset, so later uses in the same window also fail.
            if (uses >= 6) {
                var brainDamage = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "brain_damage"));
                if (brainDamage != null) {
                    player.m_7292_(new MobEffectInstance(brainDamage, 20 * 120, 0, false, true));
                }
                player.m_213846_(Component.m_237113_(
                        "§4Your mind shatters. You cannot force your technique back again."));
                RctPoints.sync(player);
                return;
            }

            player.getPersistentData().m_128379_("rct_burnout_recovering", true);
            // Recovery completes 240 ticks after now, which matches the 12 seconds in the message.
            player.getPersistentData().m_128356_("rct_burnout_recover_at", now + 240L);
            player.m_213846_(Component.m_237113_("§dChanneling technique recovery... (12 seconds)"));
            RctPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
