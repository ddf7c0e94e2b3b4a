/*
 * Sends hit visuals for damage dealt by a shrine caster while a contact scope is open. contact()
 * sets a thread-local caster only when enabled() passes, and restores any outer caster afterwards.
 * damaged() then checks that the damage came from that caster and actually lowered the victim's
 * health. It rate-limits per victim by game time, and sends a packet to players within range.
 */
package com.obsadex.jujutsuslop.cleave;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.ShrinePresence;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCleave;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Hit visuals for damage dealt by a shrine caster, sent at most once per victim
 * every 3 game ticks while the shrine visual gamerule is on.
 */
public final class ShrineHitVisuals {
    /**
     * Caster of the innermost open scope on this thread, or unset when no scope is open or the
     * caster was not enabled.
     */
    private static final ThreadLocal<Entity> CASTER = new ThreadLocal<>();
    /**
     * Game time of the last visual sent per victim; weak keys let entries go once a victim entity
     * is no longer referenced elsewhere.
     */
    private static final Map<Entity, Long> LAST = new WeakHashMap<>();

    /**
     * Requires a server level, the shrine visual gamerule on, and ShrinePresence to accept the
     * caster; a null caster is never enabled.
     */
    public static boolean enabled(Entity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel level
                && level.m_46469_().m_46207_(JslopGamerules.SHRINE_VISUAL)
                && ShrinePresence.caster(caster);
    }

    public static boolean active(Entity caster) {
        return caster != null && CASTER.get() == caster;
    }

    public static void contact(Entity caster, Runnable damage) {
        Entity previous = CASTER.get();
        if (enabled(caster)) {
            CASTER.set(caster);
        } else {
            // Clears any outer caster so hits inside a disabled nested scope are not attributed to
            // it.
            CASTER.remove();
        }
        try {
            damage.run();
        } finally {
            if (previous == null) {
                CASTER.remove();
            } else {
                CASTER.set(previous);
            }
        }
    }

    public static boolean damaged(Entity victim, DamageSource source, float before) {
        Entity caster = CASTER.get();
        if (caster == null || source.m_7640_() != caster
                || !(victim instanceof LivingEntity living)
                || living.m_21223_() + living.m_6103_() >= before) {
            return false;
        }
        ServerLevel level = (ServerLevel) caster.m_9236_();
        long now = level.m_46467_();
        Long last = LAST.get(victim);
        // Skips when under 3 ticks have passed, e.g. last 100, now 102 skips and now 103 sends; if
        // game time went backwards (now < last) it sends and re-stamps.
        if (last != null && now >= last && now - last < 3L) return false;
        // Stamped only when a visual is sent, so skipped hits do not extend the 3-tick wait.
        LAST.put(victim, now);
        Vec3 center = living.m_20191_().m_82399_();
        PacketCleave packet = new PacketCleave(level.m_46472_().m_135782_(),
                caster.m_19879_(), living.m_19879_(), living.m_20148_(), center,
                living.m_20205_(), living.m_20206_(), level.f_46441_.m_188505_(),
                false, false, 0.48f, true);
        for (ServerPlayer player : level.m_6907_()) {
            // 9216 is 96 squared: only players within 96 blocks of the hit centre get the packet.
            if (player.m_20182_().m_82557_(center) < 9_216d) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
        return true;
    }

    private ShrineHitVisuals() {}
}
