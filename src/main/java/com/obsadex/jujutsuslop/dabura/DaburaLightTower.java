/*
 * Spawns a temporary light-tower entity that carries its caster up to a platform and pins an
 * optional target at a fixed anchor. validateAndBegin ray-casts for a target or ground, checks
 * clearance, headroom and the whole ascent path, then spawns the entity and records it in ACTIVE
 * by caster id. All timing comes from age, the level game time minus start, so ticks, moveCaster
 * and clients reading the spawn data share one schedule. The tick releases the tower when its
 * caster is gone or age reaches END, and protectRiders runs on dissolve and release.
 */
package com.obsadex.jujutsuslop.dabura;

import com.obsadex.jujutsuslop.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/** Server-driven light tower that lifts its caster to the top and holds an optional target at its anchor. */
public final class DaburaLightTower extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Timeline in ticks of age: 48 bars, caster lands at 100, the target hold ends and riders are
     * protected at 380, and the tower releases itself at 416.
     */
    public static final int SHOTS = 48;
    public static final int LAND = 100;
    public static final int END = 416;
    public static final int DISSOLVE = 380;
    public static final double HEIGHT = 18.0;
    public static final double HALF_WIDTH = 1.65;
    /**
     * One entry per caster id; validateAndBegin refuses new towers once eight are registered.
     */
    private static final Map<UUID, DaburaLightTower> ACTIVE = new HashMap<>();
    public UUID caster, targetId; public long start, serial; public float yaw;
    public Vec3 base = Vec3.f_82478_, departure = Vec3.f_82478_, targetAnchor = Vec3.f_82478_; private boolean releasing;

    public DaburaLightTower(EntityType<? extends DaburaLightTower> type, Level level) { super(type, level); m_20242_(true); m_20331_(true); }
    public static DaburaLightTower active(UUID id) { return ACTIVE.get(id); }
    public static void cancel(UUID id) { DaburaLightTower t = ACTIVE.get(id); if (t != null) t.release(); }
    /**
     * Copies the values first because release removes entries from ACTIVE during the loop.
     */
    public static void clear() { for (DaburaLightTower t : List.copyOf(ACTIVE.values())) t.release(); ACTIVE.clear(); }
    /**
     * start comes from the animation playback, so age 0 is the playback's start rather than the
     * spawn tick.
     */
    public float age(float partial) { return m_9236_().m_46467_() - start + partial; }
    /**
     * Integer division spreads the 48 release times over ticks 24 to 86: index 0 gives 24, index
     * 24 gives 24+1536/48=56, index 47 gives 24+3008/48=86.
     */
    public static int releaseTick(int index) { return 24 + index * 64 / SHOTS; }
    public double top() { return base.f_82480_ + HEIGHT; }

    /**
     * Clamped smoothstep, 0 at or below a and 1 at or above b; smooth(10, 64, 37) has t=0.5 and
     * returns 0.5. a must differ from b.
     */
    public static float smooth(float a, float b, float v) { float t = Math.max(0, Math.min(1, (v - a) / (b - a))); return t * t * (3 - 2 * t); }
    /** Deterministic caster path from the departure point to the tower top, driven by age. */
    public Vec3 casterPosition(float age) {
        // The horizontal move ends by age 64 while the climb runs from 12 to 96, so the caster
        // reaches the tower before most of the rise; at age 37 horizontal is 0.5 and vertical
        // about 0.21.
        double horizontal = smooth(10, 64, age), vertical = smooth(12, 96, age);
        // Ends .035 above top(), the same point moveCaster teleports to at the end.
        return new Vec3(departure.f_82479_ + (base.f_82479_ - departure.f_82479_) * horizontal, departure.f_82480_ + (top() + .035 - departure.f_82480_) * vertical, departure.f_82481_ + (base.f_82481_ - departure.f_82481_) * horizontal);
    }

    public Vec3[] bar(int i) {
        // Bar centres climb evenly, and each bar turns a further 2.399963 radians, about 137.5
        // degrees, so neighbours do not line up; radius wobbles between 2.05 and 3.15.
        double fraction = (i + .5) / SHOTS, rotation = Math.toRadians(yaw) + i * 2.399963, radius = 2.6 + .55 * Math.sin(i * 1.73);
        // Tilt alternates sign per bar and above 86% of the height shrinks to 12% of its size; bar
        // 0 has fraction 0.0104 and swing +1.05.
        double swing = (i % 2 == 0 ? 1 : -1) * (1.05 + .45 * Math.sin(i * .8)) * (1 - .88 * smooth(.86f, 1f, (float) fraction));
        Vec3 center = base.m_82520_(0, 1.3 + fraction * (HEIGHT - 1.4), 0);
        Vec3 direction = new Vec3(Math.cos(rotation) * radius, swing, Math.sin(rotation) * radius);
        // The two endpoints mirror each other across the bar centre.
        return new Vec3[] { center.m_82546_(direction), center.m_82549_(direction) };
    }

    /**
     * Points sit on a ring of radius .38 around the anchor, at heights .65, .89, 1.13 and 1.37
     * chosen by i % 4.
     */
    public Vec3 strike(int i) { double r = i * 2.399963; return targetAnchor.m_82520_(Math.cos(r) * .38, .65 + (i % 4) * .24, Math.sin(r) * .38); }

    /**
     * Returns a message for the player, or null once the tower is in the world; no failure path
     * adds anything to ACTIVE.
     */
    public static String validateAndBegin(ServerPlayer p, DaburaAnimations.Playback state) {
        if (ACTIVE.size() >= 8) return "Too many light towers are active. Wait for one to dissolve.";
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(28)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 point = hit.m_82450_(); LivingEntity victim = null; double best = eye.m_82557_(point);
        // Entities in the 28-block sweep, grown by one block, are tested against the segment from
        // eye to block hit with boxes grown by .15; the nearest one closer than the block becomes
        // the victim.
        for (Entity entity : p.m_9236_().m_6249_(p, p.m_20191_().m_82369_(look.m_82490_(28)).m_82400_(1), e -> e instanceof LivingEntity && e.m_6084_() && e.m_6087_() && !e.m_5833_())) {
            Optional<Vec3> clip = entity.m_20191_().m_82400_(.15).m_82371_(eye, point);
            if (clip.isPresent() && eye.m_82557_(clip.get()) < best) { point = clip.get(); best = eye.m_82557_(point); victim = (LivingEntity) entity; }
        }
        // A block miss is accepted only when an entity was hit.
        if (hit.m_6662_() == HitResult.Type.MISS && victim == null) return "Aim at a nearby enemy or ground within 28 blocks.";
        // The floor ray runs from .1 above the aim point to 8 below, so ground must lie at most 8
        // blocks down.
        Vec3 desired = victim == null ? point : victim.m_20182_(); BlockHitResult floor = p.m_9236_().m_45547_(new ClipContext(desired.m_82520_(0, .1, 0), desired.m_82520_(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (floor.m_6662_() != HitResult.Type.BLOCK) return "The light tower needs ground beneath its target.";
        DaburaLightTower t = new DaburaLightTower(ModEntities.DABURA_LIGHT_TOWER.get(), p.m_9236_());
        t.caster = p.m_20148_(); t.targetId = victim == null ? null : victim.m_20148_(); t.start = state.start(); t.serial = state.serial(); t.yaw = p.m_146908_();
        // With no victim the anchor is the base itself; the base sits .04 above the floor hit.
        t.base = new Vec3(desired.f_82479_, floor.m_82450_().f_82480_ + .04, desired.f_82481_); t.targetAnchor = victim == null ? t.base : victim.m_20182_(); t.departure = p.m_20182_();
        // The top is 18 above the base and needs three more blocks of headroom.
        if (t.top() + 3 >= p.m_9236_().m_151558_()) return "Not enough height above this target.";
        // Twenty one-block slabs, 6.6 wide, above the base must each be loaded and collision-free.
        for (int y = 1; y <= 20; ++y) {
            AABB box = new AABB(t.base.f_82479_ - 3.3, t.base.f_82480_ + y - .5, t.base.f_82481_ - 3.3, t.base.f_82479_ + 3.3, t.base.f_82480_ + y + .5, t.base.f_82481_ + 3.3);
            if (!p.m_9236_().m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)) || p.m_9236_().m_186434_(p, box).iterator().hasNext()) return "The tower needs an open clearing and sky above the target.";
        }
        // Samples all 101 integer ages up to LAND with the caster's own box shifted to each point;
        // moveCaster re-checks later, as terrain can change.
        for (int i = 0; i <= LAND; ++i) {
            Vec3 c = t.casterPosition(i);
            if (!p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(c)) || p.m_9236_().m_186434_(p, p.m_20191_().m_82383_(c.m_82546_(p.m_20182_()))).iterator().hasNext()) return "The ascent path is obstructed.";
        }
        t.m_6034_(t.base.f_82479_, t.top() - .18, t.base.f_82481_);
        if (!p.m_284548_().m_7967_(t)) return "The light construct could not form here.";
        // Registered only after the level accepted the entity.
        ACTIVE.put(p.m_20148_(), t); return null;
    }

    /**
     * Before LAND, places the caster on the path for the current age and zeroes motion and fall
     * distance; a collision there ends the animation and leaves the caster where they are.
     */
    public void moveCaster(ServerPlayer p) {
        if (age(0) >= LAND) return;
        Vec3 c = casterPosition(age(0));
        if (p.m_9236_().m_186434_(p, p.m_20191_().m_82383_(c.m_82546_(p.m_20182_()))).iterator().hasNext()) { DaburaAnimations.stop(p); return; }
        p.m_146884_(c); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0;
        // From age 99 the connection is also teleported to the exact top so the client lands where
        // the server does.
        if (age(0) >= 99) p.f_8906_.m_9774_(base.f_82479_, top() + .035, base.f_82481_, p.m_146908_(), p.m_146909_());
    }

    @Override public void m_8119_() {
        // Motion is cleared every tick, holding the tower in place.
        super.m_8119_(); m_20256_(Vec3.f_82478_);
        if (m_9236_().f_46443_) return; if (caster == null) { m_146870_(); return; }
        ServerLevel level = (ServerLevel) m_9236_(); ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(caster);
        // Logging out, dying, changing level or dropping the form all end the tower.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level || !DaburaForm.active(owner) || age(0) >= END) { release(); return; }
        // The hold covers ages 24 to 379.
        if (targetId != null && age(0) >= 24 && age(0) < DISSOLVE) {
            Entity e = level.m_8791_(targetId);
            if (e instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()) {
                // Straying over 8 blocks from the anchor (64 squared) or riding something ends the
                // hold for the rest of the tower's life.
                if (living.m_20182_().m_82557_(targetAnchor) > 64 || living.m_20159_()) { targetId = null; return; }
                // An obstructed anchor skips the hold instead of embedding the target into terrain.
                if (level.m_186434_(living, living.m_20191_().m_82383_(targetAnchor.m_82546_(living.m_20182_()))).iterator().hasNext()) { return; }
                // Players move through their connection so their client follows; other entities
                // are placed directly.
                if (living instanceof ServerPlayer sp) sp.f_8906_.m_9774_(targetAnchor.f_82479_, targetAnchor.f_82480_, targetAnchor.f_82481_, sp.m_146908_(), sp.m_146909_());
                else living.m_146884_(targetAnchor);
                living.m_20256_(Vec3.f_82478_); living.f_19789_ = 0; living.f_19864_ = true;
            }
        }
        // Runs once, at age 380, when dissolving starts.
        if (age(0) == DISSOLVE) protectRiders();
    }

    /** Clears fall distance and grants slow falling to entities on top of the tower and to a caster still mid-ascent. */
    private void protectRiders() {
        if (caster == null) return;
        if (!(m_9236_() instanceof ServerLevel level)) return; AABB lift = m_20191_().m_82377_(.5, 3, .5);
        // The box reaches .5 wider and 3 above and below the tower; only entities at or above top
        // minus .4 count as riders and get 160 ticks of slow falling.
        for (LivingEntity rider : level.m_45976_(LivingEntity.class, lift)) if (rider.m_20186_() >= top() - .4) { rider.f_19789_ = 0; rider.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, false, true)); }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(caster);
        // The caster is covered only before LAND and while more than .5 above the departure
        // height.
        if (age(0) < LAND && owner != null && owner.m_9236_() == level && owner.m_20186_() > departure.f_82480_ + .5) { owner.f_19789_ = 0; owner.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, false, true)); }
    }

    /**
     * The releasing flag stops a second pass, including the removal hook reached by discarding;
     * removing with this drops the entry only if it still maps to this tower.
     */
    public void release() { if (releasing) return; releasing = true; protectRiders(); ACTIVE.remove(caster, this); m_146870_(); }
    /**
     * Removal by any other route still protects riders and unregisters.
     */
    @Override public void m_142687_(RemovalReason reason) { if (!m_9236_().f_46443_) { if (!releasing) protectRiders(); ACTIVE.remove(caster, this); } super.m_142687_(reason); }
    /**
     * True only from age 97 to 407, and never after removal.
     */
    @Override public boolean m_5829_() { return !m_213877_() && age(0) >= 97 && age(0) < 408; }
    @Override public boolean m_6087_() { return false; }
    @Override protected void m_8097_() {}
    /**
     * Nothing is saved, so a reloaded tower has a null caster, which the tick treats as an end.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    private static void vec(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
    private static Vec3 vec(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    /**
     * readSpawnData must read in this order; targetId is not sent, so clients know only the
     * anchor.
     */
    @Override public void writeSpawnData(FriendlyByteBuf b) { b.m_130077_(caster); b.writeLong(start); b.writeLong(serial); b.writeFloat(yaw); vec(b, base); vec(b, departure); vec(b, targetAnchor); }
    @Override public void readSpawnData(FriendlyByteBuf b) { caster = b.m_130259_(); start = b.readLong(); serial = b.readLong(); yaw = b.readFloat(); base = vec(b); departure = vec(b); targetAnchor = vec(b); }
}
