/*
 * Marks projectiles as Dismantle slashes and streams their path to nearby players as
 * PacketDismantle messages, plus one PacketCleave hit effect per wounded target. launched runs
 * once per slash and stores the cast position, style, roll and length in the slash's persistent
 * data, where send and damaged read them later. For slashes that DismantleMotion does not move,
 * before and after wrap each movement step. They compare against a position snapshot, then send
 * movement and a single end phase.
 */
package com.obsadex.jujutsuslop.dismantle;

import com.obsadex.jujutsuslop.ModSounds;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCleave;
import com.obsadex.jujutsuslop.network.PacketDismantle;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Client-synchronized geometry for a Dismantle slash. */
public final class DismantleVisuals {
    public static final String MARKER = "jslop_dismantle_visual";
    private static final String X = "jslop_slash_x";
    private static final String Y = "jslop_slash_y";
    private static final String Z = "jslop_slash_z";

    public static void launched(Entity slash, Entity caster) {
        if (!(slash.m_9236_() instanceof ServerLevel)) return;
        CompoundTag data = slash.getPersistentData();
        // Returning when the marker is already set makes repeated launch calls harmless, so
        // gestures, cast position and the launch packet happen only once.
        if (data.m_128471_(MARKER)) return;
        data.m_128379_(MARKER, true);
        DismantleGestures.launched(caster);
        data.m_128347_("jslop_cast_x", caster.m_20185_()); data.m_128347_("jslop_cast_y", caster.m_20186_()); data.m_128347_("jslop_cast_z", caster.m_20189_());
        boolean nativeShot = DismantleCasting.nativeShot();
        boolean barrage = nativeShot ? caster.m_6144_() : caster.getPersistentData().m_128459_("cnt7") == 1.0;
        // Style is 1 for a barrage, else 2 when the slash's cnt6 is at least 5, else 0. For
        // example, a non-barrage slash with cnt6 = 7 gets 2.
        int style = barrage ? 1 : data.m_128459_("cnt6") >= 5.0 ? 2 : 0;
        data.m_128405_("jslop_slash_style", style);
        long flawBits = slash.m_20148_().getLeastSignificantBits();
        // The low 16 bits of the slash UUID give a stable per-slash roll. bits/65535 spans 0..1,
        // is shifted to -0.5..0.5 and is scaled by π/3, so the roll stays within ±π/6, and a
        // barrage adds a quarter turn.
        double flaw = ((flawBits & 0xFFFF) / 65535.0 - 0.5) * Math.PI / 3.0 + (barrage ? Math.PI / 2.0 : 0.0);
        data.m_128350_("jslop_slash_roll", (float) flaw);
        // Length is size × 1.2 clamped to 3..12. Size 5 gives 6, size 20 gives 12 and a missing
        // size (0) gives 3.
        data.m_128350_("jslop_slash_length", (float) Math.max(3, Math.min(12, data.m_128459_("size") * 1.2)));
        if (DismantleMotion.handles(slash)) {
            // Motion-driven slashes are put one unit ahead of the caster along direction(slash),
            // held still and freed from gravity, so that DismantleMotion alone moves them.
            slash.m_146884_(caster.m_146892_().m_82549_(direction(slash)));
            slash.m_20256_(Vec3.f_82478_);
            slash.m_20242_(true);
        }
        // Phase 0 with equal endpoints announces the slash where it stands. remember then seeds
        // the snapshot that after compares against.
        send(slash, slash.m_20182_(), slash.m_20182_(), 0);
        remember(slash);
    }

    /**
     * Must run before each movement step so that after sees a fresh snapshot. Null or unmarked
     * entities are ignored.
     */
    public static void before(Entity slash) { if (slash != null && slash.getPersistentData().m_128471_(MARKER)) remember(slash); }
    private static void remember(Entity slash) { CompoundTag d = slash.getPersistentData(); d.m_128347_(X, slash.m_20185_()); d.m_128347_(Y, slash.m_20186_()); d.m_128347_(Z, slash.m_20189_()); d.m_128347_("jslop_slash_stops", d.m_128459_("cnt2")); }

    public static void after(Entity slash) {
        if (slash == null || !(slash.m_9236_() instanceof ServerLevel) || !slash.getPersistentData().m_128471_(MARKER) || DismantleMotion.handles(slash)) return;
        CompoundTag d = slash.getPersistentData(); Vec3 old = new Vec3(d.m_128459_(X), d.m_128459_(Y), d.m_128459_(Z));
        boolean stopped = d.m_128459_("cnt2") > d.m_128459_("jslop_slash_stops");
        // A move shorter than 0.01 blocks (squared distance 1e-4) sends nothing.
        if (old.m_82557_(slash.m_20182_()) > 1.0E-4) moved(slash, old, slash.m_20182_());
        // A rise in cnt2 since the snapshot counts as stopping. The impact flag lets the end phase
        // fire at most once, even if cnt2 keeps rising.
        if (stopped && !d.m_128471_("jslop_slash_impact")) { d.m_128379_("jslop_slash_impact", true); ended(slash); }
    }

    public static void moved(Entity slash, Vec3 from, Vec3 to) { send(slash, from, to, 1); }
    public static void ended(Entity slash) { send(slash, slash.m_20182_(), slash.m_20182_(), 3); }

    /** Normalized power vector, or the look direction when no power is set. */
    public static Vec3 direction(Entity slash) {
        CompoundTag d = slash.getPersistentData();
        Vec3 v = new Vec3(d.m_128459_("x_power"), d.m_128459_("y_power"), d.m_128459_("z_power")).m_82541_();
        return v.m_82556_() < 0.5 ? slash.m_20154_() : v;
    }

    private static void send(Entity slash, Vec3 from, Vec3 to, int phase) {
        if (!(slash.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag d = slash.getPersistentData();
        float length = d.m_128457_("jslop_slash_length");
        net.minecraft.resources.ResourceLocation dimension = level.m_46472_().m_135782_();
        PacketDismantle packet = new PacketDismantle(dimension, slash.m_20148_(), from, to,
                direction(slash), length, d.m_128457_("jslop_slash_roll"), d.m_128451_("jslop_slash_style"), phase);
        Vec3 segment = to.m_82546_(from); double lengthSquared = segment.m_82556_();
        for (ServerPlayer player : level.m_6907_()) {
            // The player is projected onto the from→to segment and clamped to its ends, so the
            // 160-block test measures distance to the segment's nearest point. For example, from
            // (0,0,0) to (10,0,0) with the player at (20,5,0) gives ratio 1 and nearest point
            // (10,0,0).
            double ratio = lengthSquared < 1.0E-3 ? 0.0 : Math.max(0.0,
                    Math.min(1.0, player.m_20182_().m_82546_(from).m_82526_(segment) / lengthSquared));
            if (player.m_20182_().m_82557_(from.m_82549_(segment.m_82490_(ratio))) < 160.0 * 160.0)
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /** Impact intensity that eases down with caster-to-target distance. */
    public static float impactIntensity(double castDistance) {
        // Smoothstep over distances 4 to 48. A distance of 4 or less gives 0.65, 26 gives x = 0.5
        // and 0.465, and 48 or more gives 0.28.
        double x = Mth.m_14008_((castDistance - 4.0) / 44.0, 0.0, 1.0);
        return (float)(0.65 - 0.37 * x * x * (3.0 - 2.0 * x));
    }

    /** Sends the hit effect once per target when a marked slash actually lowered its health. */
    public static boolean damaged(Entity hit, DamageSource source, float healthBeforeDamage) {
        Entity projectile = source.m_7640_();
        if (projectile == null || !(projectile.m_9236_() instanceof ServerLevel level)
                || !projectile.getPersistentData().m_128471_(MARKER)
                || !(hit instanceof LivingEntity living) || living.m_21223_() + living.m_6103_() >= healthBeforeDamage) return false;
        CompoundTag data = projectile.getPersistentData(); String seenKey = "jslop_impact_seen_" + living.m_20149_();
        // The flag is keyed by the target's UUID string, so one slash triggers at most one hit
        // effect per entity.
        if (data.m_128471_(seenKey)) return false; data.m_128379_(seenKey, true);
        Entity owner = null;
        // A malformed OWNER_UUID makes fromString throw, and the catch leaves owner null.
        try { owner = level.m_8791_(UUID.fromString(data.m_128461_("OWNER_UUID"))); } catch (IllegalArgumentException ignored) {}
        // With a loaded owner, distance is measured from where the owner stands now. Otherwise it
        // uses the cast position saved at launch.
        Vec3 castPos = owner != null ? owner.m_20182_() : new Vec3(data.m_128459_("jslop_cast_x"),
                data.m_128459_("jslop_cast_y"), data.m_128459_("jslop_cast_z"));
        Vec3 impactPos = living.m_20191_().m_82399_(); float intensity = impactIntensity(castPos.m_82554_(living.m_20182_()));
        ModSounds.playShrineHit(level, impactPos);
        PacketCleave packet = new PacketCleave(level.m_46472_().m_135782_(), owner == null ? -1 : owner.m_19879_(),
                living.m_19879_(), living.m_20148_(), impactPos, living.m_20205_(), living.m_20206_(),
                level.f_46441_.m_188505_(), false, true, intensity);
        for (ServerPlayer player : level.m_6907_()) if (player.m_20182_().m_82557_(impactPos) < 96.0 * 96.0)
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        return true;
    }
    private DismantleVisuals() {}
}
