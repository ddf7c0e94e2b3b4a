package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.network.PacketSuiteTerrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Client-side terrain effects: real textured blocks thrown as tumbling debris, and surface blocks that
 *  briefly lift and settle (heaves). Both are spawned locally (from a terrain packet, a player's wake or
 *  an effect call), integrated each tick and drawn in world space after entities. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class TerrainFx {
    private TerrainFx() {}

    /** one ripped fragment in flight. */
    private static final class Debris {
        BlockState state;
        double x, y, z, px, py, pz, vx, vy, vz, rx, ry, rz, wx, wy, wz, scale;
        int age, life;
        boolean rested;
    }

    /** a resting surface block about to LIFT then settle (a wave passing under it). */
    private static final class Heave {
        BlockPos pos;
        BlockState state;
        double delay, amp, tilt;
        int age, life;
    }

    private static final List<Debris> DEBRIS = new ArrayList<>();
    private static final List<Heave> HEAVES = new ArrayList<>();
    private static final Map<UUID, Vec3> LAST = new HashMap<>();
    private static final Random RANDOM = new Random();
    /** upper bounds on live debris and heaves */
    private static final int DEBRIS_CAP = 820, HEAVE_CAP = 760;

    /** drops all debris, heaves and tracked player positions. */
    public static void clear() {
        DEBRIS.clear();
        HEAVES.clear();
        LAST.clear();
    }

    public static int debris() { return DEBRIS.size(); }

    public static int heaves() { return HEAVES.size(); }

    /** a terrain packet landed: throw its blocks as debris along the path, optionally heave the ground around it. */
    public static void receive(PacketSuiteTerrain p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 a = p.from().m_82520_(0, 1, 0), b = p.to().m_82520_(0, 1, 0);
        Vec3 dir = b.m_82546_(a);
        double len = dir.m_82553_();
        // A path shorter than 0.0001 falls back to +Z, which avoids a division by near-zero
        // length.
        Vec3 fwd = len < 0.0001 ? new Vec3(0, 0, 1) : dir.m_82490_(1.0 / len);

        // most non-air blocks become flying debris; the rest (or anything over the cap) only burst into block dust
        for (int i = 0; i < p.positions().length && i < p.states().length; i++) {
            BlockPos pos = BlockPos.m_122022_(p.positions()[i]);
            BlockState st = Block.m_49803_(p.states()[i]);
            if (st.m_60795_()) continue;
            // About 88% of blocks fly and the rest become dust. Once DEBRIS_CAP is reached, every
            // remaining block becomes dust.
            if (RANDOM.nextDouble() < 0.88 && DEBRIS.size() < DEBRIS_CAP) {
                Debris d = new Debris();
                d.state = st;
                d.x = d.px = pos.m_123341_() + 0.5;
                d.y = d.py = pos.m_123342_() + 0.5;
                d.z = d.pz = pos.m_123343_() + 0.5;
                // burst OUTWARD from the path line, with a lateral kick plus a forward lunge,
                // so the spray does not all go straight up
                Vec3 c = new Vec3(d.x, d.y, d.z);
                Vec3 axis = closest(a, b, c);
                Vec3 out = c.m_82546_(axis);
                // A block lying on the path line has no outward direction, so it gets a random
                // horizontal direction tilted upward.
                out = out.m_82556_() < 1e-4 ? new Vec3(RANDOM.nextGaussian(), 0.5, RANDOM.nextGaussian()).m_82541_()
                        : out.m_82541_();
                double kick = 0.60 + RANDOM.nextDouble() * 0.90;
                d.vx = out.f_82479_ * kick + fwd.f_82479_ * (0.50 + RANDOM.nextDouble() * 1.10);
                // The vertical speed uses the absolute outward component and always adds at least
                // 0.4, so debris always starts rising.
                d.vy = Math.abs(out.f_82480_) * kick * 0.70 + 0.40 + RANDOM.nextDouble() * 0.70;
                d.vz = out.f_82481_ * kick + fwd.f_82481_ * (0.50 + RANDOM.nextDouble() * 1.10);
                d.wx = RANDOM.nextGaussian() * 25;
                d.wy = RANDOM.nextGaussian() * 25;
                d.wz = RANDOM.nextGaussian() * 25;
                d.scale = 0.38 + RANDOM.nextDouble() * 0.55;
                d.life = 34 + RANDOM.nextInt(26);
                DEBRIS.add(d);
            } else { // dust of the ripped block instead of a flying replica
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st), pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, RANDOM.nextGaussian() * 0.3, 0.2 + RANDOM.nextDouble() * 0.3,
                        RANDOM.nextGaussian() * 0.3);
            }
        }
        // HEAVE: surface around random path blocks lifts and settles, farther ones later
        for (int k = 0; p.heave() && p.positions().length > 0 && k < Math.min(72, 12 + p.positions().length / 2); k++) {
            BlockPos at = BlockPos.m_122022_(p.positions()[RANDOM.nextInt(p.positions().length)]);
            double ang = RANDOM.nextDouble() * Math.PI * 2, r = 2.0 + RANDOM.nextDouble() * 6.5;
            heaveAt(mc.f_91073_, at.m_123341_() + Math.cos(ang) * r, at.m_123342_(),
                    at.m_123343_() + Math.sin(ang) * r, r * 1.1, 0.45 + RANDOM.nextDouble() * 0.65);
        }
        for (int k = 0; k < 10; k++) { // particles drifting along the path
            Vec3 c = a.m_165921_(b, RANDOM.nextDouble());
            mc.f_91073_.m_7106_(ParticleTypes.f_123777_, c.f_82479_ + RANDOM.nextGaussian() * 1.4,
                    c.f_82480_ + RANDOM.nextGaussian() * 0.8, c.f_82481_ + RANDOM.nextGaussian() * 1.4, fwd.f_82479_ * 0.05,
                    0.04, fwd.f_82481_ * 0.05);
        }
    }

    /**  nearest point on segment a-b to c (the axis used for the launch direction). */
    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ab = b.m_82546_(a);
        double l = ab.m_82556_();
        // h is the projection parameter clamped to 0..1, so the point stays on the segment. A
        // degenerate segment returns a.
        double h = l < 1e-9 ? 0 : Math.max(0, Math.min(1, c.m_82546_(a).m_82526_(ab) / l));
        return a.m_82549_(ab.m_82490_(h));
    }

    /**  queue the surface nearest (x,z) for a lift-and-settle (ignored if it is already moving or not surface-like). */
    private static void heaveAt(Level level, double x, double y, double z, double delay, double amp) {
        if (HEAVES.size() >= HEAVE_CAP) return;
        // Heaves are keyed by block position, so a point is reduced to its block column.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Scans from two above down to three below the given height and takes the first solid,
        // full-model block that has air on top.
        for (int dy = 2; dy >= -3; dy--) { // seek the surface a step above/below the source height
            BlockPos pos = new BlockPos(bx, (int) Math.floor(y) + dy, bz);
            BlockState st = level.m_8055_(pos);
            if (st.m_60795_() || st.m_60799_() != RenderShape.MODEL || !st.m_60838_(level, pos)
                    || !level.m_8055_(pos.m_7494_()).m_60795_()) continue; // needs air above to be the floor
            // Only a heave still in its active age is treated as a duplicate. A heave still
            // waiting out its delay past life also blocks a new one here.
            for (Heave h : HEAVES) if (h.pos.equals(pos) && h.age < h.life) return; // already in motion
            Heave h = new Heave();
            // An immutable copy is stored, since the position is kept in a list that outlives this
            // call.
            h.pos = pos.m_7949_();
            h.state = st;
            h.delay = delay;
            h.amp = amp;
            h.life = 16 + RANDOM.nextInt(8);
            h.tilt = RANDOM.nextGaussian() * 15;
            HEAVES.add(h);
            return;
        }
    }

    /**  the non-air block with a collision shape directly under a point (checking one block lower too), or null. */
    private static BlockState surface(Level level, Vec3 at) {
        for (int dy = 0; dy <= 1; dy++) {
            // The point is dropped by 0.05 so that feet resting exactly on a block top sample that
            // block and not the air above it.
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.05 - dy, at.f_82481_);
            BlockState st = level.m_8055_(pos);
            if (!st.m_60795_() && !st.m_60812_(level, pos).m_83281_()) return st;
        }
        return null;
    }

    /** wake of a fast-moving player: heaves the ground behind the movement, throws a few blocks
     *  sideways off the path and kicks up block dust at the current position. */
    private static void wake(Level level, Vec3 before, Vec3 now, BlockState under, double power) {
        Vec3 move = now.m_82546_(before);
        Vec3 fwd = move.m_82541_();
        // The heading points opposite to the movement, so the wake heaves fan out behind the
        // player with about 1.15 rad spread.
        double heading = Math.atan2(-fwd.f_82481_, -fwd.f_82479_);

        // heaves scattered around the direction opposite to the movement
        for (int k = 0; k < 11; k++) {
            double ang = heading + RANDOM.nextGaussian() * 1.15;
            double r = 0.9 + RANDOM.nextDouble() * 6.2;
            Vec3 c = before.m_165921_(now, RANDOM.nextDouble());
            heaveAt(level, c.f_82479_ + Math.cos(ang) * r, now.f_82480_ - 0.5, c.f_82481_ + Math.sin(ang) * r,
                    r * 0.55, power * (0.35 + RANDOM.nextDouble() * 0.60) * (1.15 - r / 9.0));
        }

        // a few single blocks thrown to either side
        for (int k = 0; k < 3 && DEBRIS.size() < DEBRIS_CAP; k++) {
            double side = RANDOM.nextBoolean() ? 1 : -1;
            double r = 0.6 + RANDOM.nextDouble() * 1.8;
            Vec3 c = before.m_165921_(now, RANDOM.nextDouble());
            // (-fwd.z, fwd.x) is the horizontal perpendicular to the movement, and side chooses
            // left or right.
            BlockPos pos = BlockPos.m_274561_(c.f_82479_ - fwd.f_82481_ * side * r, now.f_82480_ - 0.5,
                    c.f_82481_ + fwd.f_82479_ * side * r);
            BlockState st = level.m_8055_(pos);
            // When the sampled block is air or not a model, the block underfoot is thrown instead,
            // so the replica is always renderable.
            if (st.m_60795_() || st.m_60799_() != RenderShape.MODEL) st = under;
            Debris d = new Debris();
            d.state = st;
            d.x = d.px = pos.m_123341_() + 0.5;
            d.y = d.py = now.f_82480_ + 0.1;
            d.z = d.pz = pos.m_123343_() + 0.5;
            double kick = 0.25 + RANDOM.nextDouble() * 0.45;
            d.vx = -fwd.f_82481_ * side * kick + fwd.f_82479_ * (0.20 + RANDOM.nextDouble() * 0.60);
            d.vy = 0.45 + RANDOM.nextDouble() * 0.65 * power;
            d.vz = fwd.f_82479_ * side * kick + fwd.f_82481_ * (0.20 + RANDOM.nextDouble() * 0.60);
            d.wx = RANDOM.nextGaussian() * 30;
            d.wy = RANDOM.nextGaussian() * 30;
            d.wz = RANDOM.nextGaussian() * 30;
            d.scale = 0.28 + RANDOM.nextDouble() * 0.42;
            d.life = 24 + RANDOM.nextInt(18);
            DEBRIS.add(d);
        }
        for (int k = 0; k < 6; k++) { // block dust of the surface underneath
            level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                    now.f_82479_ + RANDOM.nextGaussian() * 1.2, now.f_82480_ + 0.1, now.f_82481_ + RANDOM.nextGaussian() * 1.2,
                    RANDOM.nextGaussian() * 0.25, 0.20 + RANDOM.nextDouble() * 0.35, RANDOM.nextGaussian() * 0.25);
        }
    }

    /** "bearing down" while charging: heave the ground around the player, raise dust and rumble,
     *  all growing with the charge. */
    private static void bearDown(Level level, Vec3 at, double charge) {
        // charge 0 gives 3 heaves and charge 1 gives 10. The rumble grows with the square of
        // charge, going from 0.10 to 0.45.
        int n = 3 + (int) (charge * 7);
        for (int k = 0; k < n; k++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = 0.7 + RANDOM.nextDouble() * (1.5 + charge * 3.5);
            heaveAt(level, at.f_82479_ + Math.cos(ang) * r, at.f_82480_ - 0.5, at.f_82481_ + Math.sin(ang) * r,
                    r * 0.35, (0.15 + 0.55 * charge) * (0.6 + RANDOM.nextDouble() * 0.6));
        }
        BlockState under = surface(level, at);
        if (under != null) { // dust tufts where the floor is pushed
            for (int k = 0; k < 2.0 + charge * 6; k++) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                        at.f_82479_ + RANDOM.nextGaussian() * 0.9, at.f_82480_ + 0.05, at.f_82481_ + RANDOM.nextGaussian() * 0.9,
                        0, 0.1 + charge * 0.3, 0);
            }
        }
        SuiteClient.rumble(0.10 + 0.35 * charge * charge);
    }

    /** SHOCKWAVE: a ring of heaves around the point, farther ones delayed, plus particles thrown outward. */
    public static void shockwave(Vec3 at, double radius, double strength) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // There is one heave per 1/7 block of radius. A radius under 1/7 yields no ring, and so no
        // division by zero n.
        int n = (int) (radius * 7);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            double r = radius * (0.6 + RANDOM.nextDouble() * 0.4);
            heaveAt(mc.f_91073_, at.f_82479_ + Math.cos(ang) * r, at.f_82480_, at.f_82481_ + Math.sin(ang) * r,
                    r * 1.6, 0.18 + 0.30 * strength * RANDOM.nextDouble());
            mc.f_91073_.m_7106_(ParticleTypes.f_123796_, at.f_82479_ + Math.cos(ang) * 0.8, at.f_82480_ + 0.15,
                    at.f_82481_ + Math.sin(ang) * 0.8, Math.cos(ang) * 0.45 * strength, 0.02, Math.sin(ang) * 0.45 * strength);
        }
    }

    /** AIR BURST: concentric rings of heaves around the ground point, surface blocks thrown upward and
     *  drifting along the horizontal direction, and a few particles. */
    public static void airBurst(Vec3 ground, Vec3 fwd, double radius, double power) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ClientLevel level = mc.f_91073_;
        // concentric rings of heaves, delayed with distance, weaker toward the edge
        for (double r = 0.7; r <= radius; r += 0.85) {
            int n = (int) Math.ceil(r * 4.2);
            for (int i = 0; i < n; i++) {
                double ang = (i + RANDOM.nextDouble() * 0.6) / n * Math.PI * 2;
                double rr = r + (RANDOM.nextDouble() - 0.5) * 0.6;
                heaveAt(level, ground.f_82479_ + Math.cos(ang) * rr, ground.f_82480_ - 0.5,
                        ground.f_82481_ + Math.sin(ang) * rr, rr * 0.8,
                        power * (0.5 + RANDOM.nextDouble() * 0.6) * (1.25 - r / radius * 0.8));
            }
        }
        // the fragments: thrown up and outward, with the horizontal direction added on top
        Vec3 flat = new Vec3(fwd.f_82479_, 0, fwd.f_82481_);
        // A vertical or zero direction gives no drift rather than a NaN from normalising a zero
        // vector.
        flat = flat.m_82556_() < 0.0001 ? Vec3.f_82478_ : flat.m_82541_();
        // The fragment count is 6 + 12 * power attempts, and columns with no exposed top block are
        // skipped.
        for (int k = 0; k < 6.0 + 12.0 * power && DEBRIS.size() < DEBRIS_CAP; k++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = RANDOM.nextDouble() * radius * 0.55;
            BlockPos top = null;
            BlockState st = null;
            for (int dy = 1; dy >= -2 && top == null; dy--) {
                BlockPos pos = BlockPos.m_274561_(ground.f_82479_ + Math.cos(ang) * r, ground.f_82480_ - 0.5 + dy,
                        ground.f_82481_ + Math.sin(ang) * r);
                BlockState s = level.m_8055_(pos);
                if (!s.m_60795_() && s.m_60799_() == RenderShape.MODEL && level.m_8055_(pos.m_7494_()).m_60795_()) {
                    top = pos;
                    st = s;
                }
            }
            if (top == null) continue;
            Debris d = new Debris();
            d.state = st;
            d.x = d.px = top.m_123341_() + 0.5;
            d.y = d.py = top.m_123342_() + 1;
            d.z = d.pz = top.m_123343_() + 0.5;
            double kick = (0.25 + RANDOM.nextDouble() * 0.5) * (0.6 + power);
            d.vx = Math.cos(ang) * kick + flat.f_82479_ * (0.3 + RANDOM.nextDouble() * 0.6);
            d.vy = 0.55 + RANDOM.nextDouble() * 0.8 * power;
            d.vz = Math.sin(ang) * kick + flat.f_82481_ * (0.3 + RANDOM.nextDouble() * 0.6);
            d.wx = RANDOM.nextGaussian() * 30;
            d.wy = RANDOM.nextGaussian() * 30;
            d.wz = RANDOM.nextGaussian() * 30;
            d.scale = 0.30 + RANDOM.nextDouble() * 0.45;
            d.life = 28 + RANDOM.nextInt(20);
            DEBRIS.add(d);
        }
        for (int k = 0; k < 8; k++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = RANDOM.nextDouble() * radius * 0.7;
            level.m_7106_(ParticleTypes.f_123777_, ground.f_82479_ + Math.cos(ang) * r, ground.f_82480_ + 0.3,
                    ground.f_82481_ + Math.sin(ang) * r, Math.cos(ang) * 0.04 + flat.f_82479_ * 0.03, 0.05,
                    Math.sin(ang) * 0.04 + flat.f_82481_ * 0.03);
        }
    }

    /** GROUND SLAM: rings of heaves from the crater edge out to the reach, blocks thrown up from the crater rim,
     *  block dust inside the crater and a ring of particles around it. */
    public static void groundSlam(Vec3 ground, double crater, double reach) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ClientLevel level = mc.f_91073_;
        // rings of heaves from just outside the crater out to the reach, with random short delays
        for (double r = crater + 0.30; r <= reach; r += 0.75) {
            int n = (int) Math.ceil(r * 3.4);
            // inner rings lift higher than outer ones
            double fall = 1.0 - (r - crater) / Math.max(0.001, reach - crater) * 0.6;
            for (int i = 0; i < n; i++) {
                double ang = (i + RANDOM.nextDouble() * 0.5) / n * Math.PI * 2;
                double rr = r + (RANDOM.nextDouble() - 0.5) * 0.35;
                heaveAt(level, ground.f_82479_ + Math.cos(ang) * rr, ground.f_82480_ - 0.5, ground.f_82481_ + Math.sin(ang) * rr,
                        RANDOM.nextDouble(), (0.5 + RANDOM.nextDouble() * 0.4) * fall);
            }
        }
        // shards: the crater rim throws blocks upward and outward
        for (int k = 0; k < 14 && DEBRIS.size() < DEBRIS_CAP; k++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = crater * (0.85 + RANDOM.nextDouble() * 0.3);
            BlockPos top = null;
            BlockState st = null;
            for (int dy = 2; dy >= -3 && top == null; dy--) {
                BlockPos pos = BlockPos.m_274561_(ground.f_82479_ + Math.cos(ang) * r, ground.f_82480_ - 0.5 + dy,
                        ground.f_82481_ + Math.sin(ang) * r);
                BlockState s = level.m_8055_(pos);
                if (!s.m_60795_() && s.m_60799_() == RenderShape.MODEL && level.m_8055_(pos.m_7494_()).m_60795_()) {
                    top = pos;
                    st = s;
                }
            }
            if (top == null) continue;
            Debris d = new Debris();
            d.state = st;
            d.x = d.px = top.m_123341_() + 0.5;
            d.y = d.py = top.m_123342_() + 0.8;
            d.z = d.pz = top.m_123343_() + 0.5;
            double out = 0.35 + RANDOM.nextDouble() * 0.55;
            d.vx = Math.cos(ang) * out;
            d.vz = Math.sin(ang) * out;
            d.vy = 0.7 + RANDOM.nextDouble() * 0.75;
            d.wx = RANDOM.nextGaussian() * 32;
            d.wy = RANDOM.nextGaussian() * 32;
            d.wz = RANDOM.nextGaussian() * 32;
            d.scale = 0.35 + RANDOM.nextDouble() * 0.50;
            d.life = 34 + RANDOM.nextInt(24);
            DEBRIS.add(d);
        }
        // block dust from the crater floor (or the rim if the floor is air)
        BlockState under = level.m_8055_(BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - crater * 0.5, ground.f_82481_));
        // When the point below the centre is air, the rim on the +X side is sampled instead. No
        // dust is spawned if both are air.
        if (under.m_60795_()) under = level.m_8055_(BlockPos.m_274561_(ground.f_82479_ + crater, ground.f_82480_ - 0.5, ground.f_82481_));
        if (!under.m_60795_()) for (int k = 0; k < 36; k++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = RANDOM.nextDouble() * crater;
            level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, under), ground.f_82479_ + Math.cos(ang) * r,
                    ground.f_82480_ + 0.2, ground.f_82481_ + Math.sin(ang) * r, Math.cos(ang) * 0.3, 0.45 + RANDOM.nextDouble() * 0.6,
                    Math.sin(ang) * 0.3);
        }
        for (int k = 0; k < 40; k++) { // a ring of particles around the crater, every other one with an inner burst
            double ang = k * Math.PI * 2 / 40 + RANDOM.nextDouble() * 0.2;
            double r = crater * (0.60 + RANDOM.nextDouble() * 0.5);
            level.m_7106_(ParticleTypes.f_123777_, ground.f_82479_ + Math.cos(ang) * r, ground.f_82480_ + 0.3,
                    ground.f_82481_ + Math.sin(ang) * r, Math.cos(ang) * 0.22, 0.03 + RANDOM.nextDouble() * 0.05,
                    Math.sin(ang) * 0.22);
            if (k % 2 == 0) level.m_7106_(ParticleTypes.f_123759_, ground.f_82479_ + Math.cos(ang) * r * 0.5, ground.f_82480_ + 0.4,
                    ground.f_82481_ + Math.sin(ang) * r * 0.5, Math.cos(ang) * 0.35, 0.12, Math.sin(ang) * 0.35);
        }
    }

    /** a thin blue dust line from one point to another. */
    public static void streak(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        DustParticleOptions blue = new DustParticleOptions(new Vector3f(0.35F, 0.80F, 1.0F), 1.4F);
        for (int i = 0; i < 24; i++) {
            Vec3 c = from.m_165921_(to, i / 24.0);
            mc.f_91073_.m_7106_(blue, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);
        }
    }

    /** a flat rectangle outline of blue dust around a point. */
    public static void frameFlash(Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        DustParticleOptions blue = new DustParticleOptions(new Vector3f(0.45F, 0.85F, 1.0F), 1.0F);
        for (int i = 0; i < 16; i++) {
            // u sweeps 0..4 around the four sides of a 1.2 by 2.2 rectangle, and side is which
            // edge and f is how far along it.
            double u = i / 16.0 * 4, x, y;
            int side = (int) u;
            double f = u - side;
            x = side == 0 ? -0.6 + 1.2 * f : side == 1 ? 0.6 : side == 2 ? 0.6 - 1.2 * f : -0.6;
            y = side == 0 ? 1.1 : side == 1 ? 1.1 - 2.2 * f : side == 2 ? -1.1 : -1.1 + 2.2 * f; // frame silhouette
            mc.f_91073_.m_7106_(blue, at.f_82479_ + x, at.f_82480_ + y, at.f_82481_, 0, 0, 0);
        }
    }

    /* ---------------------------- per-tick: birth + integration ---------------------------- */

    /** advances debris and heaves, and spawns wakes for fast-moving players. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // debris flight: gravity, drag, and ground contact with bounce until it rests
        for (Debris d : DEBRIS) {
            d.age++;
            // The previous position must be saved before the rested check, so that rested pieces
            // keep px equal to x for render interpolation.
            d.px = d.x;
            d.py = d.y;
            d.pz = d.z;
            if (d.rested) continue;
            d.vy -= 0.065;
            d.vx *= 0.975;
            d.vy *= 0.985;
            d.vz *= 0.975;
            double nx = d.x + d.vx, ny = d.y + d.vy, nz = d.z + d.vz;
            // The block under the bottom face is sampled (half the scale below the centre), so
            // that large pieces stop on their underside rather than their centre.
            BlockPos below = BlockPos.m_274561_(nx, ny - d.scale * 0.5, nz);
            // Contact is only checked while falling. This lets upward-launched debris pass through
            // block edges on the way up.
            if (d.vy < 0 && !mc.f_91073_.m_8055_(below).m_60812_(mc.f_91073_, below).m_83281_()) {
                // Snaps the piece so it sits on top of the block it hit. The bounce keeps 28% of
                // the speed, reversed, and a bounce slower than 0.06 per tick marks the piece as
                // rested.
                ny = below.m_123342_() + 1 + d.scale * 0.5;
                d.vy *= -0.28;
                d.vx *= 0.55;
                d.vz *= 0.55;
                d.wx *= 0.5;
                d.wy *= 0.5;
                d.wz *= 0.5;
                if (Math.abs(d.vy) < 0.06) d.rested = true;
            }
            d.x = nx;
            d.y = ny;
            d.z = nz;
            d.rx += d.wx;
            d.ry += d.wy;
            d.rz += d.wz;
        }
        // Removal happens after integration, so each piece is drawn for life + 1 ticks before
        // being dropped.
        DEBRIS.removeIf(d -> d.age > d.life);
        for (Heave h : HEAVES) h.age++;
        // Heaves live for life plus delay ticks, so a delayed heave is not removed before it has
        // finished its lift-and-settle window.
        HEAVES.removeIf(h -> h.age > h.life + h.delay);
        // wake: any player moving fast scuffs the floor behind them
        for (Player p : mc.f_91073_.m_6907_()) {
            // A player who is no longer fast is forgotten. This stops a later burst from measuring
            // its movement against a stale position.
            if (!SuiteClient.speed(p)) {
                LAST.remove(p.m_20148_());
                continue;
            }
            Vec3 now = p.m_20182_();
            // put returns the previous tick's position. That value is null on the first fast tick,
            // so no wake is spawned until a second sample exists.
            Vec3 before = LAST.put(p.m_20148_(), now);
            boolean local = p == mc.f_91074_;
            // the local player charging (but not yet plowing) bears down on the ground
            if (local && SuiteClient.plowCharge() > 0 && !SuiteClient.plowing()) {
                bearDown(mc.f_91073_, now, SuiteClient.plowCharge());
            }
            // Movement of 0.45 blocks or more per tick is required. Slower movement would also
            // make the normalised direction in wake unstable.
            if (before == null || now.m_82554_(before) < 0.45) continue; // wake only for real movement
            BlockState under = surface(mc.f_91073_, now);
            if (under == null) continue; // no ground to scuff
            wake(mc.f_91073_, before, now, under, local && SuiteClient.groundRunning() ? 1.0 : 0.80);
        }
    }

    /* ---------------------------- the world-space render ---------------------------- */

    /** draws debris and heaves after entities, skipped during the shader shadow pass. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Drawing in the shadow pass would cast shadows from debris twice, or in the wrong pass.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || OculusCompat.isRenderingShadowPass()) return;
        if (DEBRIS.isEmpty() && HEAVES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack ps = e.getPoseStack();
        Vec3 cam = e.getCamera().m_90583_();
        float pt = e.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        BlockRenderDispatcher blocks = mc.m_91289_();
        // flying debris: tumbling real block models about their centre, lit at their current position
        for (Debris d : DEBRIS) {
            // Blocks without a model, such as entity-rendered or invisible ones, cannot be drawn
            // through renderSingleBlock.
            if (d.state.m_60799_() != RenderShape.MODEL) continue;
            // Interpolates between the previous and current tick positions. px/py/pz are copied
            // every tick, including for rested debris, so a resting piece does not jitter.
            double x = d.px + (d.x - d.px) * pt;
            double y = d.py + (d.y - d.py) * pt;
            double z = d.pz + (d.z - d.pz) * pt;
            // every piece shrinks away over its last 10 ticks
            double fade = Math.min(1.0, (d.life - d.age - pt) / 10.0);
            float s = (float) (d.scale * Math.max(0.05, fade));
            ps.m_85836_();
            ps.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
            ps.m_252781_(Axis.f_252529_.m_252977_((float) (d.rx + d.wx * pt)));
            ps.m_252781_(Axis.f_252436_.m_252977_((float) (d.ry + d.wy * pt)));
            ps.m_252781_(Axis.f_252403_.m_252977_((float) (d.rz + d.wz * pt)));
            ps.m_85841_(s, s, s);
            // After scaling, the unit cube is shifted so that rotation and scale pivot on its
            // centre.
            ps.m_85837_(-0.5, -0.5, -0.5); // rotate about the centre, not the corner
            int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y, z));
            blocks.renderSingleBlock(d.state, ps, buffers, light, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            ps.m_85849_();
        }
        // resting surface caught by a heave: redrawn raised and tilted, so it lifts and settles
        for (Heave h : HEAVES) {
            // u runs from 0 to 1 over the heave's life once the delay has passed. Example: delay
            // 2.2, life 20, age 5, partial tick 0.5 gives (5.5 - 2.2) / 20 = 0.165.
            double u = (h.age + pt - h.delay) / h.life; // 0..1, after the delay
            if (u <= 0 || u >= 1) continue;
            // The lift is a half sine that peaks at u = 0.3125, since u * 1.6 reaches 0.5 there,
            // and is cut to zero from u = 0.62. After that a small negative sine dips it to -0.12
            // * amp at u = 0.81, and it returns to zero at u = 1.
            double lift = h.amp * (Math.sin(Math.PI * Math.min(1, u * 1.6)) * (u < 0.62 ? 1 : 0)
                    + (u >= 0.62 ? -0.12 * Math.sin(Math.PI * (u - 0.62) / 0.38) : 0)); // small overshoot back below rest
            // Near-zero lifts are not drawn, which avoids z-fighting with the real block at the
            // same spot.
            if (Math.abs(lift) < 0.025) continue;
            ps.m_85836_();
            ps.m_85837_(h.pos.m_123341_() - cam.f_82479_ + 0.5, h.pos.m_123342_() - cam.f_82480_ + lift,
                    h.pos.m_123343_() - cam.f_82481_ + 0.5);
            // The tilt scales with lift / amp, so the block leans most at the peak and is level at
            // rest. The divisor is kept at 0.05 or more so a tiny amp cannot blow up the angle.
            ps.m_252781_(Axis.f_252529_.m_252977_((float) (h.tilt * lift / Math.max(0.05, h.amp))));
            ps.m_252781_(Axis.f_252403_.m_252977_((float) (-h.tilt * 0.6 * lift / Math.max(0.05, h.amp))));
            // The raised copy is drawn 3.5% wider so it hides the real block's edges beneath it.
            ps.m_85841_(1.035f, 1.0f, 1.035f); // slightly wider than a block so it covers the real one beneath
            ps.m_85837_(-0.5, 0, -0.5);
            int light = LevelRenderer.m_109541_(mc.f_91073_, h.pos.m_7494_());
            blocks.renderSingleBlock(h.state, ps, buffers, light, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            ps.m_85849_();
        }
        // Flushes every buffered block draw once, after both loops.
        buffers.m_109911_();
    }
}
