/*
 * Turns party size into a threat multiplier, then plans body count and vitality, tags each spawned
 * mob and later rescales its modifier as the party shrinks. split plans a spawn; assign stores its
 * numbers on the mob and applies vitality; fameShare and killReward read those tags when a mob
 * dies. refresh reads the same tags through the mission data, so assign must run first for a mob
 * to be rescaled.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Co-op balance for shared missions. Mission hostiles are scaled to the present party:
 * undesignated ones are split into more bodies (at most 2.5x the base count) with extra
 * vitality covering the rest of the threat, while a designated target keeps its count and
 * takes the full threat as vitality. Fame from a split body is shared across the bodies.
 */
public final class PartyScaling {
    /**
     * Each sorcerer past the first adds this much threat: three give 1 + 0.75 × 2 = 2.5.
     */
    public static final double PER_SORCERER = 0.75;
    public static final double BODY_CAP = 2.5;
    /**
     * A fixed modifier id lets vitalize remove the previous modifier before adding one, so
     * repeated calls do not stack.
     */
    private static final UUID VITALITY = UUID.fromString("5b1e3c2a-7d0f-4f2e-9a8b-6c1d2e3f4a51");
    private static final String BASE = "jslop_party_base";
    private static final String BODIES = "jslop_party_bodies";
    private static final String DESIGNATED = "jslop_party_designated";

    public record Split(int bodies, double vitality) {}

    public static double threat(int sorcerers) {
        // Party size is clamped to 1–8, so threat ranges from 1.0 up to 6.25.
        return 1.0 + PER_SORCERER * (Math.max(1, Math.min(8, sorcerers)) - 1);
    }

    public static int present(ServerPlayer host) {
        // An empty participant list still counts as one sorcerer.
        return Math.max(1, PartyMissions.participants(host).size());
    }

    /** Plans body count and vitality; a designated target keeps its count and takes the full threat as vitality. */
    public static Split split(int base, int sorcerers, int freeSlots, boolean designated) {
        double t = threat(sorcerers);
        if (designated || sorcerers <= 1) return new Split(base, designated ? t : 1.0);
        // The tiny epsilon keeps a product such as 4 × 2.5 from flooring one short. Four
        // sorcerers: t = 3.25, wanted = floor(4 × 2.5) = 10.
        int wanted = (int) Math.floor(base * Math.min(t, BODY_CAP) + 1.0e-9);
        // Never fewer than the base count unless slots run out. With 6 free slots, bodies = max(4,
        // 6) = 6.
        int bodies = Math.max(Math.min(base, freeSlots), Math.min(wanted, freeSlots));
        if (bodies <= 0) return new Split(0, 1.0);
        // Spreads the threat left over after the extra bodies: 4 × 3.25 / 6 ≈ 2.17; with 10
        // bodies, 1.3.
        return new Split(bodies, Math.max(1.0, base * t / bodies));
    }

    public static double fameShare(Entity victim) {
        var tag = victim.getPersistentData();
        // Base 4 split into 10 bodies gives each kill 0.4 of the fame; untagged or designated mobs
        // give the full share.
        return tag.m_128441_(BASE) && !tag.m_128471_(DESIGNATED)
                ? Math.min(1.0, (double) Math.max(1, tag.m_128451_(BASE)) / Math.max(1, tag.m_128451_(BODIES))) : 1.0;
    }

    public static double killReward(Entity victim, double nativeReward) {
        boolean mission = victim.getPersistentData().m_128403_("jslop_promotion_contract")
                || MissionInstances.isInstance(victim.m_9236_().m_46472_());
        // Kills that are neither contract nor mission-instance kills pay double.
        return nativeReward * (mission ? 1 : 2) * fameShare(victim);
    }

    public static void assign(Mob mob, int base, int bodies, boolean designated, int sorcerers) {
        // Solo spawns get no tags, so fameShare returns 1.0 and refresh skips them.
        if (sorcerers <= 1) return;
        var tag = mob.getPersistentData();
        tag.m_128405_(BASE, base);
        tag.m_128405_(BODIES, Math.max(1, bodies));
        tag.m_128379_(DESIGNATED, designated);
        vitalize(mob, factor(tag.m_128451_(BASE), tag.m_128451_(BODIES), designated, sorcerers));
    }

    private static double factor(int base, int bodies, boolean designated, int sorcerers) {
        double t = threat(sorcerers);
        return designated ? t : Math.max(1.0, (double) base * t / Math.max(1, bodies));
    }

    public static void vitalize(Mob mob, double factor) {
        AttributeInstance attribute = mob.m_21051_(Attributes.f_22276_);
        if (attribute == null || !Double.isFinite(factor)) return;
        // The current-to-max ratio is taken before the modifier changes, so a wounded mob stays
        // equally wounded.
        double fraction = mob.m_21233_() <= 0.0F ? 1.0 : mob.m_21223_() / mob.m_21233_();
        attribute.m_22120_(VITALITY);
        // MULTIPLY_TOTAL with factor − 1 scales the total by factor; near 1 no modifier is left.
        if (factor > 1.001) attribute.m_22125_(new AttributeModifier(VITALITY,
                "Jujutsu Slop party threat", factor - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        mob.m_21153_((float) Math.max(1.0, Math.min(mob.m_21233_(), mob.m_21233_() * fraction)));
        // refresh compares against this stored factor to skip unchanged mobs.
        mob.getPersistentData().m_128347_("jslop_party_vitality", factor);
        mob.getPersistentData().m_128347_("jslop_contract_health", mob.m_21233_());
    }

    /** Every 40 ticks, rescales live mission targets when the party has shrunk below its peak. */
    static void refresh(ServerPlayer host) {
        if (host.f_19797_ % 40 != 0 || !RankProgression.active(host)) return;
        var data = RankProgression.data(host);
        var operation = MissionOperations.state(host);
        int sorcerers = present(host);
        int peak = Math.max(1, operation.m_128451_("partyPeak"));
        operation.m_128405_("partySize", sorcerers);
        // Growth only raises the peak; vitality is never scaled up here.
        if (sorcerers >= peak) { operation.m_128405_("partyPeak", sorcerers); return; }
        for (String key : RankProgression.targetKeys()) {
            if (!data.m_128403_(key)) continue;
            Entity entity = RankProgression.missionEntity(host, data.m_128342_(key));
            if (!(entity instanceof Mob mob) || !mob.m_6084_()) continue;
            var tag = mob.getPersistentData();
            if (!tag.m_128441_(BASE)) continue;
            // Body count stays as spawned; only vitality drops. Base 4, 10 bodies, party down to
            // 2: factor = max(1, 4 × 1.75 / 10) = 1.0.
            double now = factor(tag.m_128451_(BASE), tag.m_128451_(BODIES), tag.m_128471_(DESIGNATED), sorcerers);
            if (Math.abs(now - tag.m_128459_("jslop_party_vitality")) > 0.01) vitalize(mob, now);
        }
        // Lowering the peak makes later checks at the same size return early, so each shrink
        // rescales once.
        operation.m_128405_("partyPeak", sorcerers);
    }

    private PartyScaling() {}
}
