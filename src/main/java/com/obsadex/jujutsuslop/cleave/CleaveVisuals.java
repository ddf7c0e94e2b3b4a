/*
 * Tracks, per thread, which caster is running a damage routine, so that damage hooks can tell
 * which hits belong to that contact. contact() opens a scope only when the caster is on a server
 * level with skill 106 and cnt2 of 0, and it restores any outer scope afterwards. damaged() is
 * meant to be called from inside that scope. It sends one cleave packet per victim per scope to
 * nearby players and plays the hit sound.
 */
package com.obsadex.jujutsuslop.cleave;

import com.obsadex.jujutsuslop.ModSounds;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCleave;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Sends one cleave visual per damaged victim while a skill 106 contact is running. */
public final class CleaveVisuals {
    /**
     * The victims set holds UUIDs already shown in this scope, so repeated hits on one entity
     * produce a single visual; finisher is fixed when the scope opens.
     */
    private record Contact(Entity caster, boolean finisher, Set<UUID> victims) {}
    /**
     * Thread-local, so damage running on other threads never sees this scope.
     */
    private static final ThreadLocal<Contact> CONTACT = new ThreadLocal<>();

    public static void contact(Entity caster, Runnable damage) {
        Contact previous = CONTACT.get();
        CompoundTag n = caster.getPersistentData();
        boolean eligible = caster.m_9236_() instanceof ServerLevel
                && n.m_128459_("skill") == 106d && n.m_128459_("cnt2") == 0d;
        if (eligible) {
            // finisher is true once cnt1 has reached 22, e.g. cnt1 = 22 or 30, and false at 21.
            CONTACT.set(new Contact(caster, n.m_128459_("cnt1") >= 22d, new HashSet<>()));
        } else {
            // Clears any outer scope, so an ineligible nested call never reports hits for an outer
            // caster.
            CONTACT.remove();
        }
        try {
            damage.run();
        } finally {
            // Restoring the prior value lets contact() nest; a scope opened inside another ends
            // without losing the outer one.
            if (previous == null) {
                CONTACT.remove();
            } else {
                CONTACT.set(previous);
            }
        }
    }

    public static boolean active(Entity caster) {
        Contact contact = CONTACT.get();
        return contact != null && contact.caster() == caster;
    }

    public static boolean damaged(Entity victim, DamageSource source, float before) {
        Contact contact = CONTACT.get();
        if (contact == null || source.m_7640_() != contact.caster()
                || !(victim instanceof LivingEntity living)
                || living.m_21223_() + living.m_6103_() >= before
                || !contact.victims().add(living.m_20148_())) {
            return false;
        }
        ServerLevel level = (ServerLevel) contact.caster().m_9236_();
        Vec3 center = living.m_20191_().m_82399_();
        ModSounds.playShrineHit(level, center);
        PacketCleave packet = new PacketCleave(level.m_46472_().m_135782_(),
                contact.caster().m_19879_(), living.m_19879_(), living.m_20148_(), center,
                living.m_20205_(), living.m_20206_(), level.f_46441_.m_188505_(),
                contact.finisher());
        for (ServerPlayer player : level.m_6907_()) {
            // 9216 is 96 squared, so only players within 96 blocks of the victim's box centre
            // receive the packet.
            if (player.m_20182_().m_82557_(center) < 9_216d) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
        return true;
    }

    private CleaveVisuals() {}
}
