/*
 * Animates chunks of ground thrown up by a rupture, on the client only. Each accepted packet
 * becomes a plate: an 8x4x8 volume of blocks that lifts, tilts and spins away from the epicenter,
 * then breaks into shards that orbit and climb around the epicenter before fading. receive builds
 * a plate's visible faces and textures once. tick advances a shared clock, shatters plates into
 * shards, expires both lists and spawns smoke and trail particles. render draws both lists each
 * frame as textured cube faces. All state is static and tied to one client level; a level change
 * or turning the visual off clears it.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketShrineRupture;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineGroundWave {
    /**
     * Caps the live plates; receive drops packets once this many exist.
     */
    private static final int MAX_PLATES = 14;
    /**
     * Caps the live shards; shattering stops adding shards at this count, so a later plate may
     * shatter into fewer shards or none.
     */
    private static final int MAX_SHARDS = 224;

    /**
     * Texture and packed RGB colour for one face; colour 0xFFFFFFFF leaves the texture unchanged.
     */
    private record Skin(TextureAtlasSprite sprite, int tint) {}

    /**
     * One visible cube face of a plate: its packed cell index in the 8x4x8 volume, its side and
     * its skin.
     */
    private record Face(int cell, Direction direction, Skin skin) {}

    /**
     * State for one lifted volume; born is the clock value at receipt, and every animation value
     * is derived from the clock minus born.
     */
    private static final class Plate {
        /**
         * out is the horizontal unit direction from the epicenter to the volume centre; the plate
         * drifts along it and tilts about an axis perpendicular to it.
         */
        Vec3 center, epicenter, out;
        long born, seed;
        float height, tilt, spin;
        boolean shattered;
        List<Face> faces;
        List<PacketShrineRupture.Cell> cells;
        /**
         * Default skin per cell index, 256 slots; air cells stay null and are skipped when shards
         * are picked.
         */
        Skin[] skins;
    }

    /**
     * A flying fragment: start is where it left the plate, life is its lifetime in ticks, and
     * speed, rise and phase drive its orbit, climb and tumble.
     */
    private record Shard(
        Vec3 start, Vec3 epicenter, Skin skin, long born, int life, float size, float speed,
        float rise, float phase) {}

    private static final List<Plate> PLATES = new ArrayList<>();
    private static final List<Shard> SHARDS = new ArrayList<>();
    /**
     * Private buffer source with its own 256 KiB builder; render flushes it itself at the end of
     * each frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109898_(new BufferBuilder(262144));
    /**
     * Single render type on the block atlas texture, shared by every plate and shard face.
     */
    private static final RenderType MATERIAL = RenderType.m_110458_(TextureAtlas.f_118259_);
    /**
     * Level the lists belong to; compared by identity to detect a level change.
     */
    private static ClientLevel world;
    /**
     * Counts unpaused client ticks since the last reset; all ages are measured against it.
     */
    private static long clock;
    /**
     * With received, limits intake per tick; -1 never equals the clock, so the first packet after
     * a reset always starts a fresh count.
     */
    private static long receivedAt = -1;
    private static int received;

    private ShrineGroundWave() {}

    /**
     * Drops every plate and shard and restarts the clock for the given level, which may be null.
     */
    private static void reset(ClientLevel next) {
        PLATES.clear();
        SHARDS.clear();
        world = next;
        clock = 0;
        receivedAt = -1;
        received = 0;
    }

    public static int plates() {
        return PLATES.size();
    }

    public static int shards() {
        return SHARDS.size();
    }

    /**
     * Turns a rupture packet into a plate. The packet is ignored without a level and player, for
     * another dimension, with the visual off, more than 144 blocks from the player, beyond two in
     * one tick, or when 14 plates already exist.
     */
    public static void receive(PacketShrineRupture packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || !JslopGamerules.isClientShrineVisualEnabled()) return;
        // A packet that arrives before tick has seen the new level rebinds the state here.
        if (world != mc.f_91073_) reset(mc.f_91073_);

        // The origin is the volume's lower corner; adding (4, 2, 4) gives the middle of the 8x4x8
        // box, e.g. origin (10, 64, -20) becomes (14, 66, -16).
        Vec3 center = Vec3.m_82528_(packet.origin()).m_82520_(4, 2, 4);
        // The squared distance is compared with 144 squared, so no square root is needed.
        if (center.m_82557_(mc.f_91074_.m_20182_()) > 144 * 144) return;
        // At most two plates are accepted per client tick.
        if (receivedAt != clock) {
            receivedAt = clock;
            received = 0;
        }
        if (received >= 2 || PLATES.size() >= MAX_PLATES) return;
        received++;

        Plate p = new Plate();
        p.center = center;
        p.epicenter = packet.epicenter();
        p.born = clock;
        p.seed = packet.seed();
        p.out = center.m_82546_(p.epicenter).m_82542_(1, 0, 1).m_82541_();
        // Seeding from the packet fixes height (6 to 13 blocks), tilt (0.28 to 0.78 rad) and spin
        // (-0.275 to 0.275 rad) for a given seed.
        RandomSource random = RandomSource.m_216335_(packet.seed());
        p.height = 6 + random.m_188501_() * 7;
        p.tilt = 0.28F + random.m_188501_() * 0.5F;
        p.spin = (random.m_188501_() - 0.5F) * 0.55F;
        p.cells = packet.cells();
        p.faces = new ArrayList<>();
        // 8 * 4 * 8 = 256 slots, one per possible cell index.
        p.skins = new Skin[8 * 4 * 8];

        // All non-air cells are marked before any face is built, so a face can be culled against a
        // neighbour listed later.
        BitSet occupied = new BitSet(p.skins.length);
        for (PacketShrineRupture.Cell cell : p.cells)
            if (!Block.m_49803_(cell.state()).m_60795_()) occupied.set(cell.index());
        for (PacketShrineRupture.Cell cell : p.cells) {
            BlockState state = Block.m_49803_(cell.state());
            if (state.m_60795_()) continue;
            BakedModel model = mc.m_91289_().m_110910_(state);
            // Block colour at the cell's world position for tint index 0.
            int tint = mc.m_91298_().m_92577_(state, world,
                packet.origin().m_7918_(cell.x(), cell.y(), cell.z()), 0);
            // The particle sprite is the fallback for a side that has no quads.
            Skin defaultSkin = new Skin(model.getParticleIcon(ModelData.EMPTY), tint);
            p.skins[cell.index()] = defaultSkin;
            for (Direction d : Direction.values()) {
                // Neighbour coordinates one step along d; outside the volume there is no neighbour
                // to hide the face, so boundary faces are always kept.
                int x = cell.x() + d.m_122429_();
                int y = cell.y() + d.m_122430_();
                int z = cell.z() + d.m_122431_();
                // Only faces not covered by a neighbouring cell of the 8x4x8 volume are kept.
                if (x >= 0 && x < 8 && y >= 0 && y < 4 && z >= 0 && z < 8
                        && occupied.get(x | (z << 3) | (y << 6))) continue;
                // A fixed seed makes quad selection repeatable. Only the first quad's sprite is
                // used, and untinted quads get white so the block colour does not affect them.
                List<BakedQuad> quads = model.m_213637_(state, d, RandomSource.m_216335_(42));
                Skin skin = quads.isEmpty() ? defaultSkin : new Skin(quads.get(0).m_173410_(),
                    quads.get(0).m_111304_() ? tint : 0xFFFFFFFF);
                p.faces.add(new Face(cell.index(), d, skin));
            }
        }
        PLATES.add(p);
    }

    /**
     * Moves the plate out along out by up to 3.5 blocks (t squared) and up by height (t to the
     * 0.85), reaching the end pose at age 19 and holding it. For example, age 9.5 gives t 0.5,
     * 0.875 blocks out and about 0.55 of height up.
     */
    private static Vec3 platePosition(Plate p, double age) {
        double t = Mth.m_14008_(age / 19.0, 0, 1);
        return p.center.m_82549_(p.out.m_82490_(t * t * 3.5))
            .m_82520_(0, p.height * Math.pow(t, 0.85), 0);
    }

    /**
     * Tilts about the horizontal axis (out.z, 0, -out.x) by up to tilt radians, then yaws by up to
     * spin; both grow linearly until age 19.
     */
    private static Quaternionf plateRotation(Plate p, double age) {
        float t = (float) Mth.m_14008_(age / 19.0, 0, 1);
        return new Quaternionf()
            .rotateAxis(p.tilt * t, (float) p.out.f_82481_, 0, (float) -p.out.f_82479_)
            .rotateY(p.spin * t);
    }

    /**
     * Maps a packed index to its offset from the volume centre: bits 0-2 are x, 3-5 are z and 6-7
     * are y. For example, 0 gives (-3.5, -1.5, -3.5) and 90 gives (-1.5, -0.5, -0.5).
     */
    private static Vec3 cellOffset(int index) {
        return new Vec3((index & 7) - 3.5, ((index >> 6) & 3) - 1.5, ((index >> 3) & 7) - 3.5);
    }

    private static Vec3 rotate(Vec3 v, Quaternionf q) {
        return new Vec3(q.transform(new Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)));
    }

    /**
     * Runs once per client tick, in the END phase. The steps are shatter and plate smoke, expiry,
     * then shard trails.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A level change, or leaving the world, clears everything; nothing else runs this tick, so
        // the clock starts on the next one.
        if (mc.f_91073_ != world || mc.f_91073_ == null) {
            reset(mc.f_91073_);
            return;
        }
        if (!JslopGamerules.isClientShrineVisualEnabled()) {
            reset(mc.f_91073_);
            return;
        }
        // While paused the clock stops, so animations freeze and nothing expires.
        if (mc.m_91104_()) return;
        clock++;
        for (Plate p : PLATES) {
            double age = clock - p.born;
            // Shattering happens once, at age 14, from the plate's pose at that moment; the plate
            // keeps rendering until it expires at 22.
            if (age >= 14 && !p.shattered) {
                p.shattered = true;
                // A seed derived from the plate seed makes shard choice and motion repeatable per
                // plate.
                RandomSource random = RandomSource.m_216335_(p.seed ^ 0xA53E19L);
                Quaternionf q = plateRotation(p, age);
                Vec3 at = platePosition(p, age);
                int count = Math.min(28, p.cells.size());
                for (int i = 0; i < count && SHARDS.size() < MAX_SHARDS; i++) {
                    // Stratified pick of at most 28 cells: shard i comes from the i-th of count
                    // equal slices of the list. For example, 56 cells with i 3 and random 0.5 give
                    // index 3.5 * 56 / 28 = 7.
                    PacketShrineRupture.Cell cell = p.cells.get(
                        (int) ((i + random.m_188501_()) * p.cells.size() / count));
                    Skin skin = p.skins[cell.index()];
                    // Air cells have no skin and give no shard, so fewer than count shards may be
                    // added.
                    if (skin == null) continue;
                    Vec3 start = at.m_82549_(rotate(cellOffset(cell.index()), q));
                    // Lifetimes run 48 to 83 ticks, size 0.30 to 1.15, speed 0.65 to 1.8, rise
                    // 0.25 to 0.67 per tick, and phase up to about 2 pi.
                    SHARDS.add(new Shard(start, p.epicenter, skin, clock, 48 + random.m_188503_(36),
                        0.30F + random.m_188501_() * 0.85F, 0.65F + random.m_188501_() * 1.15F,
                        0.25F + random.m_188501_() * 0.42F, random.m_188501_() * 6.28F));
                }
                smoke(mc, at, 2.4F, 5);
            }
            // Every third tick until age 15, one puff appears 2 blocks behind the plate on the
            // epicenter side and 1 block below it.
            if (age < 15 && clock % 3 == 0) {
                smoke(mc, platePosition(p, age).m_82520_(
                    -p.out.f_82479_ * 2, -1, -p.out.f_82481_ * 2), 1.4F, 1);
            }
        }
        // Expiry runs after the loop, because removing inside the for-each would break the
        // iteration; plates live 22 ticks and shards their own life.
        PLATES.removeIf(p -> clock - p.born >= 22);
        SHARDS.removeIf(s -> clock - s.born >= s.life);

        // Each tick a rotating fifth of the shards emits trail particles.
        int trail = 0;
        // Starting at clock % 5 and stepping by 5 visits each shard once every five ticks, at most
        // 12 per tick. trail also counts shards skipped for distance, so smoke goes on every
        // fourth visited slot.
        for (int i = (int) (clock % 5); i < SHARDS.size() && trail < 12; i += 5, trail++) {
            Shard s = SHARDS.get(i);
            Vec3 at = shardPosition(s, clock - s.born);
            if (mc.f_91074_ == null || at.m_82557_(mc.f_91074_.m_20182_()) > 112 * 112) continue;
            // Horizontal direction from the epicenter; the velocity (-z, x) below is perpendicular
            // to it, along the orbit.
            Vec3 tangent = at.m_82546_(s.epicenter).m_82542_(1, 0, 1).m_82541_();
            Particle particle = mc.f_91061_.m_107370_(ParticleTypes.f_123783_,
                at.f_82479_, at.f_82480_, at.f_82481_, -tangent.f_82481_ * 0.20, 0.08, tangent.f_82479_ * 0.20);
            // The call can return null, so the particle is only styled when it was created.
            if (particle != null) {
                particle.m_107253_(0.23F, 0.20F, 0.20F);
                particle.m_6569_(1.6F);
                particle.m_107257_(20);
            }
            if (trail % 4 == 0) smoke(mc, at, 0.85F, 1);
        }
    }

    /**
     * Spawns count smoke particles drifting upward, spread up to 2 blocks either way horizontally,
     * only within 112 blocks of the player; it draws on the level's random, so world must be set.
     */
    private static void smoke(Minecraft mc, Vec3 at, float scale, int count) {
        if (mc.f_91074_ == null || at.m_82557_(mc.f_91074_.m_20182_()) > 112 * 112) return;
        for (int i = 0; i < count; i++) {
            RandomSource r = world.f_46441_;
            Particle particle = mc.f_91061_.m_107370_(ParticleTypes.f_123777_,
                at.f_82479_ + (r.m_188500_() - 0.5) * 4, at.f_82480_,
                at.f_82481_ + (r.m_188500_() - 0.5) * 4,
                (r.m_188500_() - 0.5) * 0.15, 0.15 + r.m_188500_() * 0.10,
                (r.m_188500_() - 0.5) * 0.15);
            if (particle != null) {
                particle.m_107253_(0.19F, 0.155F, 0.15F);
                particle.m_6569_(scale);
                particle.m_107257_(24 + r.m_188503_(18));
            }
        }
    }

    // Shards orbit the epicenter while rising, drifting inward over their lifetime.
    private static Vec3 shardPosition(Shard s, double age) {
        Vec3 offset = s.start.m_82546_(s.epicenter);
        // The radius is at least 4, so shards that start near the epicenter still circle it.
        double r = Math.max(4, offset.m_165924_());
        double t = age / s.life;
        // Angular speed is speed over the radius, with the radius floored at 14; e.g. speed 1 at
        // radius 10 turns 1/14 rad per tick.
        double angle = Math.atan2(offset.f_82481_, offset.f_82479_) + age * s.speed / Math.max(14, r);
        // The radius shrinks 28 percent over the life and bulges up to 3 blocks at mid-life; e.g.
        // r 10 at t 0.5 gives 8.6 + 3 = 11.6.
        double radius = r * (1 - 0.28 * t) + Math.sin(t * Math.PI) * 3.0;
        // Height climbs rise per tick plus 0.0035 times age squared; e.g. 24 ticks at rise 0.3
        // gives 7.2 + 2.0 blocks.
        return new Vec3(s.epicenter.f_82479_ + Math.cos(angle) * radius,
            s.start.f_82480_ + age * s.rise + 0.0035 * age * age,
            s.epicenter.f_82481_ + Math.sin(angle) * radius);
    }

    /**
     * Draws after entities each frame, adding the partial tick to the clock so motion is smooth
     * between ticks.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || PLATES.isEmpty() && SHARDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_ || !JslopGamerules.isClientShrineVisualEnabled()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        double time = clock + event.getPartialTick();
        pose.m_85836_();
        // Shifting by the negative camera position lets every later translation use world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        VertexConsumer vertices = BUFFERS.m_6299_(MATERIAL);
        try {
            for (Plate p : PLATES) {
                double age = time - p.born;
                if (age < 0 || age >= 22) continue;
                Vec3 at = platePosition(p, age);
                // Plates more than 160 blocks from the camera are skipped; shards use 176.
                if (at.m_82557_(camera) > 160 * 160) continue;
                // From age 14 to 22, fracture goes from 0 to 1: cells spread up to 20 percent
                // apart and faces shrink by 1 - fracture squared. For example, age 18 gives a
                // spread of 1.1 and a size of 0.75.
                float fracture = (float) Mth.m_14008_((age - 14) / 8.0, 0, 1);
                float size = 1 - fracture * fracture;
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                pose.m_252781_(plateRotation(p, age));
                // Faces use fixed block light 5 and sky light 13, whatever the real light at that
                // spot.
                for (Face f : p.faces)
                    face(vertices, pose.m_85850_(), cellOffset(f.cell)
                        .m_82490_(1 + fracture * 0.20), size, f.direction, f.skin,
                        LightTexture.m_109885_(5, 13));
                pose.m_85849_();
            }
            for (Shard s : SHARDS) {
                double age = time - s.born;
                Vec3 at = shardPosition(s, age);
                double distance = at.m_82557_(camera);
                if (distance > 176 * 176) continue;
                // dissolve shrinks a shard over its last 12 ticks. clearance shrinks it within 4
                // blocks of the camera and reaches 0 at 1 block; e.g. 2.5 blocks gives 0.5.
                float dissolve = (float) Mth.m_14008_((s.life - age) / 12.0, 0, 1);
                float clearance = (float) Mth.m_14008_((Math.sqrt(distance) - 1.0) / 3.0, 0, 1);
                float size = s.size * dissolve * clearance;
                // Shards too small to see are skipped.
                if (size < 0.015F) continue;
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                // Two rotations driven by phase and age, at different rates, tumble each shard.
                pose.m_252781_(Axis.f_252436_.m_252961_(s.phase + (float) age * 0.085F));
                pose.m_252781_(Axis.f_252529_.m_252961_(s.phase + (float) age * 0.067F));
                // A shard is a whole cube of six faces around its own centre.
                for (Direction d : Direction.values())
                    face(vertices, pose.m_85850_(), Vec3.f_82478_, size, d, s.skin,
                        LightTexture.m_109885_(5, 13));
                pose.m_85849_();
            }
        } finally {
            // Flushing and popping in finally keeps the pose stack balanced and the buffer drained
            // even if drawing throws.
            BUFFERS.m_109911_();
            pose.m_85849_();
        }
    }

    /**
     * Emits one quad for a unit cube face, scaled by size around center. Its colour is the skin
     * tint times a fixed side shade: top 1.0, bottom 0.5, north and south 0.78, east and west
     * 0.65.
     */
    private static void face(
        VertexConsumer out, PoseStack.Pose pose, Vec3 center, float size,
        Direction direction, Skin skin, int light) {
        float[][] corners = switch (direction) {
            case UP -> UP;
            case DOWN -> DOWN;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
        float shade = switch (direction) {
            case UP -> 1.0F;
            case DOWN -> 0.50F;
            case NORTH, SOUTH -> 0.78F;
            default -> 0.65F;
        };
        int tint = skin.tint;
        float red = ((tint >> 16) & 255) / 255F * shade;
        float green = ((tint >> 8) & 255) / 255F * shade;
        float blue = (tint & 255) / 255F * shade;
        // Corners 0 and 3 take the sprite's first u edge and corners 1 and 2 the second; corners 0
        // and 1 take the first v edge and 2 and 3 the second, matching the corner order in the
        // tables.
        for (int i = 0; i < 4; i++) {
            float[] v = corners[i];
            out.m_252986_(pose.m_252922_(),
                    (float) center.f_82479_ + v[0] * size,
                    (float) center.f_82480_ + v[1] * size,
                    (float) center.f_82481_ + v[2] * size)
                .m_85950_(red, green, blue, 1.0F)
                .m_7421_(i == 0 || i == 3
                    ? skin.sprite.m_118409_() : skin.sprite.m_118410_(),
                    i < 2 ? skin.sprite.m_118411_() : skin.sprite.m_118412_())
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), direction.m_122429_(),
                    direction.m_122430_(), direction.m_122431_())
                .m_5752_();
        }
    }

    /**
     * Corner offsets of a unit cube face, four per side, in the order face assigns UVs.
     */
    private static final float[][] UP = {
        {-0.5F, 0.5F, -0.5F}, {-0.5F, 0.5F, 0.5F},
        {0.5F, 0.5F, 0.5F}, {0.5F, 0.5F, -0.5F}};
    private static final float[][] DOWN = {
        {-0.5F, -0.5F, 0.5F}, {-0.5F, -0.5F, -0.5F},
        {0.5F, -0.5F, -0.5F}, {0.5F, -0.5F, 0.5F}};
    private static final float[][] NORTH = {
        {0.5F, 0.5F, -0.5F}, {0.5F, -0.5F, -0.5F},
        {-0.5F, -0.5F, -0.5F}, {-0.5F, 0.5F, -0.5F}};
    private static final float[][] SOUTH = {
        {-0.5F, 0.5F, 0.5F}, {-0.5F, -0.5F, 0.5F},
        {0.5F, -0.5F, 0.5F}, {0.5F, 0.5F, 0.5F}};
    private static final float[][] WEST = {
        {-0.5F, 0.5F, -0.5F}, {-0.5F, -0.5F, -0.5F},
        {-0.5F, -0.5F, 0.5F}, {-0.5F, 0.5F, 0.5F}};
    private static final float[][] EAST = {
        {0.5F, 0.5F, 0.5F}, {0.5F, -0.5F, 0.5F},
        {0.5F, -0.5F, -0.5F}, {0.5F, 0.5F, -0.5F}};
}
