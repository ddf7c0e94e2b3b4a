/*
 * Times a summoned, non-partial Rika2 and reports to its owner through PacketRikaContract. Kind 0
 * is sent on the first tick, kind 1 every 20 ticks, kind 2 once despawn_flag is set and kind 3
 * when the contract ends. Remaining time is DURATION minus cnt_connect, clamped. beforeRecovery
 * and recover must be called in that order, sharing the static departing and before fields, so the
 * owner's cooldown becomes the longer of the old one and the recovery time.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRikaContract;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends the timed Rika contract state to its owner.
 * Only summoned Rika2 entities that are not partial Rika are timed.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaContract {
    /**
     * 6000 ticks, which is five minutes at 20 ticks per second.
     */
    public static final int DURATION = 6_000;
    public static final int RECOVERY_FACTOR = 2;
    private static final String SENT = "jslop_contract_sent";
    private static final String SEVERED = "jslop_contract_severed";
    private static final String ENDED = "jslop_contract_ended";

    private RikaContract() {
    }

    public static boolean timed(Entity entity) {
        return entity instanceof Rika2Entity && RikaLifecycle.summon(entity)
            && !PartialRikaAppearance.active(entity);
    }

    public static int deployed(Entity rika) {
        double connect = rika.getPersistentData().m_128459_("cnt_connect");
        // cnt_connect clamped to 0..DURATION; NaN or infinite gives 0.
        return Double.isFinite(connect)
            ? (int) Math.max(0, Math.min(DURATION, connect)) : 0;
    }

    public static int recovery(ServerPlayer owner, int deployed) {
        // Zero when the owner's f_35937_ ability flag is set; otherwise twice the deployed ticks
        // with a floor of 20, e.g. 300 gives 600 and 5 gives 20.
        return owner.m_150110_().f_35937_ ? 0 : Math.max(20, deployed * RECOVERY_FACTOR);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Rika2Entity rika)
            || rika.m_9236_().m_5776_() || !timed(rika)) return;
        ServerPlayer owner = RikaLifecycle.owner(rika);
        // Only the Rika named by the owner's RIKA_UUID is reported.
        if (owner == null
            || !rika.m_20149_().equals(owner.getPersistentData().m_128461_("RIKA_UUID"))) return;
        CompoundTag data = rika.getPersistentData();
        if (data.m_128471_(ENDED)) return;
        // E.g. cnt_connect 1500 gives 4500 remaining; values past DURATION give 0.
        int remaining = (int) Math.max(0, Math.min(DURATION,
            DURATION - data.m_128459_("cnt_connect")));
        // While despawning, kind 2 is sent once (guarded by SEVERED), with remaining 0 when
        // despawn_flag is 1.
        if (data.m_128459_("despawn_flag") > 0) {
            if (data.m_128471_(SEVERED)) return;
            data.m_128379_(SEVERED, true);
            send(owner, (byte) 2, data.m_128459_("despawn_flag") == 1 ? 0 : remaining,
                recovery(owner, deployed(rika)));
            return;
        }
        // Once the full duration has elapsed, Rika's skill is reset.
        if (data.m_128459_("cnt_connect") >= DURATION) data.m_128347_("skill", 0);
        // The SENT flag makes the first tick send kind 0; afterwards kind 1 goes out whenever
        // tickCount is a multiple of 20.
        if (!data.m_128471_(SENT)) {
            data.m_128379_(SENT, true);
            send(owner, (byte) 0, remaining, 0);
        } else if (rika.f_19797_ % 20 == 0) {
            send(owner, (byte) 1, remaining, 0);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Reacts only to removal reasons for which m_146965_() holds; -1 tells end() to compute
        // recovery itself.
        if (!(event.getEntity() instanceof Rika2Entity rika)
            || rika.m_9236_().m_5776_() || rika.m_146911_() == null
            || !rika.m_146911_().m_146965_()) return;
        end(rika, -1);
    }

    /**
     * Single static slot, so only one Rika can be pending between the two calls; recover ignores
     * any other entity.
     */
    private static Entity departing;
    private static int before;

    /** Remembers the owner's current cooldown before Rika's recovery runs. */
    public static void beforeRecovery(Entity rika) {
        departing = null;
        if (!timed(rika)) return;
        ServerPlayer owner = RikaLifecycle.owner(rika);
        if (owner == null) return;
        MobEffectInstance cooldown = owner.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        departing = rika;
        // Remaining cooldown duration, or 0 when the owner has no cooldown effect.
        before = cooldown == null ? 0 : cooldown.m_19557_();
    }

    /**
     * Applies the owner's recovery cooldown, keeping the longer of the
     * remembered cooldown and the recovery time, then ends the contract.
     */
    public static void recover(Entity rika) {
        if (rika != departing) return;
        departing = null;
        ServerPlayer owner = RikaLifecycle.owner(rika);
        if (owner == null) return;
        int ticks = recovery(owner, deployed(rika));
        // Applied only when Rika and owner share the same nonzero friend_num.
        if (ticks > 0
            && rika.getPersistentData().m_128459_("friend_num") != 0
            && rika.getPersistentData().m_128459_("friend_num")
                == owner.getPersistentData().m_128459_("friend_num")) {
            MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
            // COOLDOWN_TICKS is saved and written back so replacing the effect leaves that value
            // unchanged.
            double stored = owner.getPersistentData().m_128459_("COOLDOWN_TICKS");
            owner.m_21195_(effect);
            // Keeps the longer cooldown, e.g. before 100 and ticks 600 gives 600.
            owner.m_7292_(new MobEffectInstance(effect, Math.max(before, ticks), 0, false, false));
            owner.getPersistentData().m_128347_("COOLDOWN_TICKS", stored);
        }
        end(rika, ticks);
    }

    private static void end(Entity rika, int recovery) {
        if (!timed(rika)) return;
        CompoundTag data = rika.getPersistentData();
        // Ends at most once, and only after the kind 0 packet was sent.
        if (data.m_128471_(ENDED) || !data.m_128471_(SENT)) return;
        ServerPlayer owner = RikaLifecycle.owner(rika);
        if (owner == null) return;
        data.m_128379_(ENDED, true);
        // A negative recovery means it is computed from the deployed time here.
        send(owner, (byte) 3, 0,
            recovery < 0 ? recovery(owner, deployed(rika)) : recovery);
    }

    private static void send(ServerPlayer owner, byte kind, int remaining, int recovery) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner),
            new PacketRikaContract(kind, remaining, DURATION, recovery));
    }
}
