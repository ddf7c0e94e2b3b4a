/*
 * Draws photon effects on the client as camera-facing quads: palm charges, cast beams, side
 * barrages and light towers. render runs once per frame after entities. It first caches the camera
 * position, the camera axes and the pose matrix into static fields, then walks towers and players
 * and builds geometry through tube, ribbon, sprite and ring. All of those end in quad and vertex
 * and write into one shared buffer source. tick runs at the end of each client tick; it spawns the
 * one-time impact particles and clears client cast data once a cast has ended.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.dabura.DaburaAnimations;
import com.obsadex.jujutsuslop.dabura.DaburaBarrage;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.dabura.DaburaLightTower;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonCast;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonPose;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side drawing of photon charges, beams, barrages and light towers. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DaburaPhotonRenderer {
    /**
     * One buffer source built on a 262,144-byte builder holds every quad this class writes, so all
     * effects share it across render types.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(262_144));

    /**
     * Vertex colour triples with red, green and blue in the 0 to 1 range; alpha is passed
     * separately for each quad.
     */
    private static final float[] WHITE = {1.00F, 0.99F, 0.94F};
    private static final float[] GOLD = {1.00F, 0.79F, 0.42F};
    private static final float[] VIOLET = {0.57F, 0.51F, 1.00F};
    private static final float[] ICE = {0.72F, 0.88F, 1.00F};
    /**
     * Bar core colour used by lightTower in place of WHITE when OculusCompat reports shaders
     * active.
     */
    private static final float[] TOWER_SHADER_CORE = {0.58F, 0.63F, 0.75F};

    /**
     * Cast serials whose impact particles have already been spawned, so each hit bursts once; tick
     * empties it above 128 entries or when there is no level.
     */
    private static final Set<Long> IMPACTS = new HashSet<>();
    /** Upper bound on towers plus player casts drawn per frame. */
    private static final int MAX_CASTS = 16;
    /**
     * Camera position, on-screen right and up axes and the pose, written at the start of each
     * render; vertex, sprite and ribbon read them, so those helpers are valid only inside render.
     */
    private static Vec3 camera;
    private static Vec3 right;
    private static Vec3 up;
    private static PoseStack.Pose matrix;

    /**
     * Draws at most 8 towers within 192 blocks, then each player's photon cast, and counts both
     * toward MAX_CASTS.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        camera = event.getCamera().m_90583_();
        // The vector read from the camera is negated and used as the sprite right axis, so
        // billboards span the screen horizontally in the correct direction.
        right = new Vec3(event.getCamera().m_252775_()).m_82490_(-1.0D);
        up = new Vec3(event.getCamera().m_253028_());
        matrix = event.getPoseStack().m_85850_();
        float partial = event.getPartialTick();
        int drawn = 0;
        try {
            int towerDrawn = 0;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof DaburaLightTower tower && !tower.m_213877_()
                        && tower.base.m_82557_(camera) < 192.0D * 192.0D && towerDrawn++ < 8) {
                    lightTower(tower, partial);
                    drawn++;
                }
            }
            for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
                var state = DaburaAnimations.CLIENT.get(player.m_20148_());
                if (state == null || !state.photon() || !player.m_6084_() || player.m_20145_()
                        || !DaburaForm.CLIENT_FORMS.contains(player.m_20148_())) continue;
                // Age in ticks since the clip began, with the partial tick added so the animation
                // stays smooth between ticks.
                float age = mc.f_91073_.m_46467_() - state.start() + partial;
                // Only ages 7 to 63 can show anything: the charge begins at 7, and the beam
                // envelope is gone by about local 27, which is age 46 or later.
                if (state.clip() == DaburaAnimations.Clip.HOVER || age < 7.0F || age > 63.0F) continue;
                // drawn is incremented before the test, so once 16 have been counted every later
                // cast is skipped even though it is still counted.
                if (++drawn > MAX_CASTS) continue;
                if (state.clip() == DaburaAnimations.Clip.SIDE) {
                    barrage(player, state, age, partial);
                    continue;
                }
                Vec3 palm = palm(player, partial);
                if (palm.m_82557_(camera) > 192.0D * 192.0D) continue;
                var plan = DaburaPhotonCast.CLIENT_PLANS.get(player.m_20148_());
                // The plan must belong to this playback's serial; a plan left over from an earlier
                // cast is ignored.
                if (plan == null || plan.target().serial() != state.serial()) continue;
                Vec3 aim = Vec3.m_82498_(plan.pitch(), plan.yaw());
                // The charge fades in over ages 7 to 18 and fades out over 19 to 23; at age 21 it
                // is 1 × (1 − 0.5) = 0.5.
                float charge = smooth(7.0F, 18.0F, age) * (1.0F - smooth(19.0F, 23.0F, age));
                if (charge > 0.001F) charge(palm, aim, age, charge);
                var shot = DaburaPhotonCast.CLIENT.get(player.m_20148_());
                if (shot == null || shot.serial() != state.serial()) continue;
                // Until age 46 the shot is traced again each frame from the animated palm and
                // stored back, so the beam follows the hand; after that the stored origin is kept
                // fixed.
                if (age <= 46.0F) {
                    shot = DaburaPhotonCast.traceCommitted(player, palm, plan);
                    DaburaPhotonCast.CLIENT.put(player.m_20148_(), shot);
                }
                Vec3 target = shot.end();
                Vec3 source = age <= 46.0F ? palm : shot.origin();
                // The line from source to shot end is clipped against block colliders so the
                // visible beam stops at any block now in the way.
                BlockHitResult clipped = mc.f_91073_.m_45547_(new ClipContext(source, target,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                Vec3 end = clipped.m_82450_();
                beam(source, end, shot, age);
            }
        } finally {
            BUFFERS.m_109911_();
            if (drawn > 0) DaburaPhotonShaders.finishWorldBatch();
        }
    }


    /** World position of the animated palm, taken from the body and arm transforms of the animation layer. */
    public static Vec3 palm(AbstractClientPlayer player, float partial) { return palm(player, partial, false); }
    /**
     * Runs the animation layer for this partial tick, then reads rotation and position for the
     * body and for one arm. The arm defaults to an offset of (±5, 2, 0), which is +5 for the left
     * arm. Those six floats for each part go to DaburaPhotonPose.palm together with the
     * interpolated position and body yaw.
     */
    public static Vec3 palm(AbstractClientPlayer player, float partial, boolean left) {
        AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(player);
        stack.setupAnim(partial);
        float[][] values = new float[2][6];
        String[] parts = {"body", left ? "leftArm" : "rightArm"};
        for (int p = 0; p < parts.length; p++) {
            var r = stack.get3DTransform(parts[p], TransformType.ROTATION, partial, Vec3f.ZERO);
            var pos = stack.get3DTransform(parts[p], TransformType.POSITION, partial,
                    p == 0 ? Vec3f.ZERO : new Vec3f(left ? 5.0F : -5.0F, 2.0F, 0.0F));
            values[p] = new float[] {r.getX(), r.getY(), r.getZ(), pos.getX(), pos.getY(), pos.getZ()};
        }
        return DaburaPhotonPose.palm(player.m_20318_(partial),
                Mth.m_14189_(partial, player.f_20884_, player.f_20883_), values[0], values[1]);
    }

    /**
     * Draws each release of a side barrage on its own timeline, local = age − RELEASES[i]. Release
     * 0 starts at the left palm and later releases start at the plan's fixed origins. Each glows
     * from local −5 and fades by local 1.2. Its ray is drawn for local 0 to 15 through beam, which
     * runs at 3.1 times speed because age is passed as 19 + local × 3.1. A ray that is missing for
     * an index is skipped.
     */
    private static void barrage(AbstractClientPlayer player, DaburaAnimations.Playback state,
                                float age, float partial) {
        var plan = DaburaBarrage.CLIENT.get(player.m_20148_());
        if (plan == null || plan.serial() != state.serial()
                || player.m_20182_().m_82557_(camera) > 192.0D * 192.0D) return;
        var rays = DaburaBarrage.CLIENT_RAYS.getOrDefault(player.m_20148_(), Map.of());
        for (int i = 0; i < DaburaBarrage.RELEASES.length; i++) {
            float local = age - DaburaBarrage.RELEASES[i];
            Vec3 source = i == 0 ? palm(player, partial, true) : plan.origins().get(i);
            Vec3 dir = plan.target().m_82546_(source).m_82541_();
            float glow = smooth(-5.0F, -0.3F, local) * (1.0F - smooth(0.0F, 1.2F, local));
            // The age passed is shifted by 18 so that charge's mote phase, which is counted from
            // 7, lines up with the barrage timing.
            if (glow > 0.001D) charge(source, dir, local + 18.0F, glow);
            var ray = rays.get(i);
            if (ray == null || local < 0.0F || local > 15.0F) continue;
            Vec3 origin = i == 0 ? source : ray.origin();
            BlockHitResult clipped = player.m_9236_().m_45547_(new ClipContext(origin, ray.end(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            var shot = new DaburaPhotonCast.Shot(player.m_20148_(), ray.serial(), state.start(),
                    origin, ray.end(), ray.normal(), ray.hit());
            beam(origin, clipped.m_82450_(), shot, 19.0F + local * 3.1F);
        }
    }

    /** Draws the tower bars, the owner's hand beams while the bars are released, the crown,
     * the rising motes and the opening sigil. */
    private static void lightTower(DaburaLightTower tower, float partial) {
        // Ages past 416 (208 × 2) draw nothing; the whole tower fades out over ages 380 to 416
        // through fade.
        float age = tower.age(partial);
        if (age < 7.0F || age > 208.0F * 2.0F) return;
        float fade = 1.0F - smooth(380.0F, 416.0F, age);
        boolean shaders = OculusCompat.isShadersActive();
        // With shaders active the bar cores use a dimmer colour and the halo layers are weakened.
        float[] core = shaders ? TOWER_SHADER_CORE : WHITE;
        // Scale applied to the ribbon, twinkle and crown halo alphas, so halos drop to 24% while
        // shaders are on.
        float tunes = shaders ? 0.24F : 1.0F;
        Player ownerEntity = tower.m_9236_().m_46003_(tower.caster);
        AbstractClientPlayer owner = ownerEntity instanceof AbstractClientPlayer p ? p : null;
        // Each of the 48 bars appears at its own release tick. form moves both ends out from the
        // bar centre over 2.2 ticks, so at local 1.1 the bar spans half its length.
        for (int i = 0; i < 48; i++) {
            float local = age - DaburaLightTower.releaseTick(i);
            if (local < 0.0F) continue;
            Vec3[] bar = tower.bar(i);
            float form = smooth(0.0F, 2.2F, local);
            Vec3 center = bar[0].m_82549_(bar[1]).m_82490_(0.5D);
            Vec3 a = center.m_165921_(bar[0], form);
            Vec3 b = center.m_165921_(bar[1], form);
            Vec3 dir = b.m_82546_(a).m_82541_();
            // pulse stays between 0.76 and 1.0, and the phase offset i × 0.7 keeps neighbouring
            // bars out of step.
            float pulse = 0.88F + 0.12F * (float) Math.sin(age * 0.075D + i * 0.7D);
            float strength = fade * pulse;
            if (strength <= 0.005D || form <= 0.01D) continue;
            Vec3 u = axis(dir);
            Vec3 v = dir.m_82537_(u).m_82541_();
            // Core radius cycles 0.074, 0.086, 0.098 with i % 3 and narrows with the square root
            // of fade while the tower fades.
            tube(a, b, u, v, (0.074D + (i % 3) * 0.012D) * Math.sqrt(fade), core);
            ribbon(a, b, 0.27D, ICE, 0.38F * strength * tunes, age * 0.03D + i);
            ribbon(a, b, 0.52D, VIOLET, 0.052F * strength * tunes, age * 0.02D);
            // Position of a bright knot along the bar, looping from a to b; i × 0.137 staggers the
            // knots between bars.
            double phase = fract(age * 0.022F + i * 0.137F);
            Vec3 knot = a.m_165921_(b, phase);
            sprite(DaburaPhotonShaders.TWINKLE, knot, 0.042D, WHITE, 0.65F * strength * tunes);
            // During a bar's first 5 ticks both ends show a flash that fades over local 1 to 5.
            if (local < 5.0F) {
                sprite(DaburaPhotonShaders.TWINKLE, a, 0.18D, WHITE, (1.0F - smooth(1.0F, 5.0F, local)) * fade);
                sprite(DaburaPhotonShaders.TWINKLE, b, 0.18D, WHITE, (1.0F - smooth(1.0F, 5.0F, local)) * fade);
            }
        }
        // BUFFERS is given the CORE type after all bar tubes, before the hand beams are built.
        BUFFERS.m_109912_(DaburaPhotonShaders.CORE);
        // Hand beams are drawn only while the owner is loaded on this client and before age 94.
        // Each bar has a window of local −2.8 to 4.5; odd bars use the left hand and even bars the
        // right.
        if (owner != null && age < 94.0F) for (int i = 0; i < 48; i++) {
            float local = age - DaburaLightTower.releaseTick(i);
            if (local < -2.8F || local > 4.5F) continue;
            Vec3 hand = palm(owner, partial, i % 2 == 1);
            Vec3 target = tower.strike(i);
            Vec3 dir = target.m_82546_(hand).m_82541_();
            // The hand charge ramps up over local −2.8 to −0.2 and is gone by 0.9, so it peaks
            // just as the bar fires.
            float charge = smooth(-2.8F, -0.2F, local) * (1.0F - smooth(0.0F, 0.9F, local));
            if (charge > 0.01D) {
                sprite(DaburaPhotonShaders.TWINKLE, hand, 0.22D + 0.25D * charge, WHITE, charge * 0.85F);
                Vec3 u = axis(dir);
                Vec3 v = dir.m_82537_(u).m_82541_();
                ring(hand, u, v, 0.19D + 0.06D * charge, 0.008D, WHITE, charge * 0.6F, 32, 0.0D);
            }
            if (local < 0.0F) continue;
            BlockHitResult hit = tower.m_9236_().m_45547_(new ClipContext(hand, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            // The beam tip runs from the hand to the block-clipped strike point within 0.55 ticks.
            Vec3 tip = hand.m_165921_(hit.m_82450_(), smooth(0.0F, 0.55F, local));
            float env = smooth(0.0F, 0.25F, local) * (1.0F - smooth(1.7F, 4.5F, local));
            Vec3 u = axis(dir);
            Vec3 v = dir.m_82537_(u).m_82541_();
            tube(hand, tip, u, v, 0.065D * env, WHITE);
            BUFFERS.m_109912_(DaburaPhotonShaders.CORE);
            ribbon(hand, tip, 0.24D, ICE, 0.65F * env, local * 0.9D);
            ribbon(hand, tip, 0.48D, VIOLET, 0.055F * env, local * 0.7D);
            sprite(DaburaPhotonShaders.TWINKLE, hit.m_82450_(), 0.23D, WHITE, env * 0.7F);
            sprite(DaburaPhotonShaders.AURA, hit.m_82450_(), 0.48D, ICE, env * 0.2F);
            // The shock ring moves along the beam at 1.7 blocks per tick and widens as it goes; i
            // rotates where each ring's segments start.
            ring(hand.m_82549_(dir.m_82490_(local * 1.7D)), u, v, 0.13D + local * 0.05D, 0.009D, WHITE, env * 0.7F, 24, i);
        }
        // The crown fades in over ages 87 to 99 and fades out together with the tower.
        float crown = smooth(87.0F, 99.0F, age) * fade;
        if (crown > 0.001D) {
            Vec3 center = new Vec3(tower.base.f_82479_, tower.top() - 0.015D, tower.base.f_82481_);
            for (int i = 0; i < 9; i++) {
                double angle = i * Math.PI / 3.0D + Math.toRadians(tower.yaw);
                // Integer division groups bars 0–2, 3–5 and 6–8 at offsets −0.48, 0 and +0.48;
                // each bar reaches 2.25 blocks both ways from its middle.
                double ring = ((i / 3) - 1) * 0.48D;
                Vec3 d = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                Vec3 u = new Vec3(-d.f_82481_, 0.0D, d.f_82479_);
                Vec3 mid = center.m_82549_(u.m_82490_(ring));
                Vec3 a = mid.m_82546_(d.m_82490_(2.25D));
                Vec3 b = mid.m_82549_(d.m_82490_(2.25D));
                tube(a, b, u, new Vec3(0.0D, 1.0D, 0.0D), 0.055D * crown, core);
                ribbon(a, b, 0.22D, ICE, 0.30F * crown * tunes, age * 0.035D);
            }
            BUFFERS.m_109912_(DaburaPhotonShaders.CORE);
        }
        // Motes rise through a column whose height grows to 18 blocks over ages 24 to 88. The step
        // 2.39996 rad scatters the 40 motes around the base, and sin(phase × π) fades each mote at
        // the bottom and the top of its loop.
        double height = 18.0D * smooth(24.0F, 88.0F, age);
        if (height > 0.0D) for (int i = 0; i < 40; i++) {
            float phase = fract(age * 0.008F + i * 0.0247F);
            double angle = i * 2.39996D + age * 0.009D;
            double radius = 1.9D + 0.6D * Math.sin(i * 3.1D);
            Vec3 p = tower.base.m_82520_(Math.cos(angle) * radius, phase * height, Math.sin(angle) * radius);
            float a = fade * 0.55F * (float) Math.sin(phase * Math.PI);
            sprite(DaburaPhotonShaders.TWINKLE, p, 0.022D + (i % 3) * 0.009D, i % 4 == 0 ? GOLD : ICE, a);
        }
        // The opening sigil above the target anchor shows over ages 7 to 39, peaking at about 24
        // to 26.
        float sigil = smooth(7.0F, 24.0F, age) * (1.0F - smooth(26.0F, 39.0F, age));
        if (sigil > 0.001D) {
            Vec3 center = tower.targetAnchor.m_82520_(0.0D, 1.0D, 0.0D);
            sprite(DaburaPhotonShaders.TWINKLE, center, 0.5D + 0.5D * sigil, WHITE, sigil);
            sprite(DaburaPhotonShaders.AURA, center, 0.70D, ICE, 0.24F * sigil);
        }
    }

    /**
     * Draws a charge 0.035 along aim from p: two aura layers, a twinkle that grows with env
     * squared, and two rings facing the aim. Twelve motes spiral in along the aim, their radius
     * falling from 0.58 at phase 0 to 0.08 at phase 1 while they move forward from 0.18 behind the
     * centre.
     */
    private static void charge(Vec3 p, Vec3 aim, float age, float env) {
        Vec3 c = p.m_82549_(aim.m_82490_(0.035D));
        sprite(DaburaPhotonShaders.AURA, c, 0.38D + 0.17D * env, WHITE, 0.24F * env);
        sprite(DaburaPhotonShaders.AURA, c, 0.14D, WHITE, 0.90F * env);
        sprite(DaburaPhotonShaders.TWINKLE, c, 0.12D + 0.63D * Math.pow(env, 2.0D), WHITE, env);
        Vec3 u = axis(aim);
        Vec3 v = aim.m_82537_(u).m_82541_();
        ring(c, u, v, 0.12D + 0.15D * env, 0.009D, WHITE, 0.90F * env, 64, 0.0D);
        ring(c, u, v, 0.18D + 0.16D * env, 0.004D, ICE, 0.35F * env, 64, 0.08D);
        for (int i = 0; i < 12; i++) {
            float phase = fract((age - 7.0F) * 0.063F + i * 0.0833F);
            double a = i * 2.39996D + age * 0.08D;
            double r = 0.08D + 0.50D * (1.0F - phase) * (1.0F - phase);
            Vec3 q = c.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r))
                    .m_82549_(aim.m_82490_(-0.18D * (1.0F - phase)));
            sprite(DaburaPhotonShaders.TWINKLE, q, 0.018D + 0.013D * phase, WHITE, env * (float) Math.sin(phase * Math.PI));
        }
    }

    /**
     * Beam timing starts at age 19, so local is the time since firing. Beams shorter than 0.04 are
     * skipped, which also keeps the division by length below safe from zero. env fades in over 0.9
     * ticks and out over local 18 to 27. The front reaches the target in 1.4 ticks: at local 0.7
     * it covers half the length.
     */
    private static void beam(Vec3 start, Vec3 target, DaburaPhotonCast.Shot shot, float age) {
        float local = age - 19.0F;
        if (local < 0.0F) return;
        Vec3 delta = target.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.04D) return;
        Vec3 dir = delta.m_82490_(1.0D / length);
        Vec3 u = axis(dir);
        Vec3 v = dir.m_82537_(u).m_82541_();
        float env = smooth(0.0F, 0.9F, local) * (1.0F - smooth(18.0F, 27.0F, local));
        double front = length * smooth(0.0F, 1.4F, local);
        Vec3 tip = start.m_82549_(dir.m_82490_(front));

        if (env > 0.005D && front > 0.04D) {
            // The core radius is 0.105 at full env and wobbles by 5.5%.
            double radius = 0.105D * Math.pow(env, 0.7D) * (1.0D + 0.055D * Math.sin(local * 2.1D));
            tube(start, tip, u, v, radius, WHITE);
            // BUFFERS is given CORE here, after the tube quads and before the strand ribbons.
            BUFFERS.m_109912_(DaburaPhotonShaders.CORE);
            ribbon(start, tip, 0.25D * env, WHITE, 0.78F * env, local * 0.31D);
            ribbon(start, tip, 0.50D * env, ICE, 0.14F * env, local * 0.22D);
            ribbon(start, tip, 0.84D * env, VIOLET, 0.055F * env, local * 0.18D);
            for (int strand = 0; strand < 2; strand++) {
                Vec3 previous = start;
                // Each helix strand uses at least 8 segments, or 1.5 per block: a 10-block front
                // gives 15. The second strand is offset by π, and r grows over the first block so
                // the strands leave the start point tight.
                int segments = Math.max(8, (int) (front * 1.5D));
                for (int s = 1; s <= segments; s++) {
                    double d = front * s / segments;
                    double a = d * 0.67D - local * 0.24D + strand * Math.PI;
                    double r = 0.19D * env * smooth(0.0F, 1.0F, (float) d);
                    Vec3 q = start.m_82549_(dir.m_82490_(d)).m_82549_(u.m_82490_(Math.cos(a) * r))
                            .m_82549_(v.m_82490_(Math.sin(a) * r));
                    ribbon(previous, q, 0.023D, strand == 0 ? GOLD : VIOLET, 0.40F * env, 0.0D);
                    previous = q;
                }
            }
            // Three shock rings start 2.4 ticks apart, travel 1.65 blocks per tick and fade over
            // 14 ticks. A ring that is still ahead of the front is skipped.
            for (int i = 0; i < 3; i++) {
                float wave = local - i * 2.4F;
                if (wave <= 0.0F || wave > 14.0F) continue;
                double d = wave * 1.65D;
                if (d > front) continue;
                Vec3 center = start.m_82549_(dir.m_82490_(d));
                ring(center, u, v, 0.19D + wave * 0.041D, 0.012D, WHITE,
                        env * (1.0F - wave / 14.0F) * 0.62F, 48, i * 0.3D);
            }
            for (int i = 0; i < 9; i++) {
                // Nine sparks cycle along the beam on a 0.24 radius; i / 9 spaces them evenly
                // along its length.
                double d = fract(local * 0.115F + i / 9.0F) * front;
                double a = i * 2.399D + local * 0.17D;
                Vec3 p = start.m_82549_(dir.m_82490_(d)).m_82549_(u.m_82490_(Math.cos(a) * 0.24D))
                        .m_82549_(v.m_82490_(Math.sin(a) * 0.24D));
                sprite(DaburaPhotonShaders.TWINKLE, p, 0.026D, WHITE, 0.62F * env);
            }
            sprite(DaburaPhotonShaders.AURA, start, 0.29D, WHITE, 0.70F * env);
        }

        // The muzzle flash rises within 0.3 ticks and is gone by local 5.
        float flash = (1.0F - smooth(1.0F, 5.0F, local)) * smooth(0.0F, 0.3F, local);
        if (flash > 0.001D) {
            sprite(DaburaPhotonShaders.TWINKLE, start, 0.75D, WHITE, flash);
            ring(start.m_82549_(dir.m_82490_(0.08D)), u, v, 0.20D + local * 0.10D, 0.015D, WHITE, flash, 64, 0.0D);
        }

        // The impact is drawn only for a hit, and only if the clipped end lies within 0.2 blocks
        // of the shot end (0.04 squared), so a beam cut short by a block shows no impact.
        if (shot.hit() && local > 1.4D && local < 36.0F && target.m_82557_(shot.end()) < 0.04D) {
            Vec3 normal = Vec3.m_82528_(shot.normal().m_122436_());
            Vec3 center = target.m_82549_(normal.m_82490_(0.035D));
            Vec3 a = axis(normal);
            Vec3 b = normal.m_82537_(a).m_82541_();
            float impact = smooth(1.4F, 2.5F, local) * (1.0F - smooth(18.0F, 36.0F, local));
            sprite(DaburaPhotonShaders.AURA, center, 0.55D, WHITE, 0.85F * impact);
            sprite(DaburaPhotonShaders.TWINKLE, center, 0.34D, WHITE, 0.75F * impact);
            ring(center, a, b, 0.25D + 0.30D * smooth(2.0F, 14.0F, local), 0.014D, GOLD, 0.55F * impact, 64, 0.0D);
            for (int i = 0; i < 16; i++) {
                // Each of the 16 sparks loops its life from 0 to 1, moving outward, away from the
                // surface and upward while shrinking and fading.
                double life = fract((local - 2.0F) * 0.05F + i * 0.061F);
                double angle = i * 2.39996D;
                Vec3 p = center.m_82549_(a.m_82490_(Math.cos(angle) * life * 0.95D))
                        .m_82549_(b.m_82490_(Math.sin(angle) * life * 0.95D))
                        .m_82549_(normal.m_82490_(life * 0.25D)).m_82520_(0.0D, life * life * 0.25D, 0.0D);
                sprite(DaburaPhotonShaders.TWINKLE, p, 0.016D + 0.019D * (1.0D - life),
                        i % 3 == 0 ? VIOLET : WHITE, impact * (float) (1.0D - life));
            }
        }

        // After local 17 an ice trail of 18 motes, placed at even spots along the beam, drifts
        // outward and upward and fades over 22 ticks; each mote starts 0.22 ticks after the one
        // before.
        if (local > 17.0F && local < 43.0F) for (int i = 0; i < 18; i++) {
            float trail = local - 17.0F - i * 0.22F;
            if (trail < 0.0F) continue;
            float fade = 1.0F - smooth(2.0F, 22.0F, trail);
            double d = length * (i + 0.5D) / 18.0D;
            double a = i * 2.39996D;
            Vec3 p = start.m_82549_(dir.m_82490_(d)).m_82549_(u.m_82490_(Math.cos(a) * (0.13D + trail * 0.01D)))
                    .m_82549_(v.m_82490_(Math.sin(a) * (0.13D + trail * 0.01D))).m_82520_(0.0D, trail * 0.018D, 0.0D);
            sprite(DaburaPhotonShaders.TWINKLE, p, 0.024D, ICE, 0.40F * fade);
        }
    }

    /**
     * Picks a reference of world up unless the direction's Y part is 0.9 or more in size, then
     * world X, so the reference is never close to dir. The normalized result is the u axis;
     * callers build v from dir and u.
     */
    private static Vec3 axis(Vec3 dir) {
        return dir.m_82537_(Math.abs(dir.f_82480_) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
    }

    /**
     * Builds a 12-sided tube whose start is narrowed to 0.55 of r. Each side also adds cap
     * triangles at both ends as quads with a repeated vertex.
     */
    private static void tube(Vec3 a, Vec3 b, Vec3 u, Vec3 v, double r, float[] color) {
        VertexConsumer out = BUFFERS.m_6299_(DaburaPhotonShaders.CORE);
        final int sides = 12;
        for (int i = 0; i < sides; i++) {
            double pa = Math.PI * 2.0D * i / sides;
            double pb = Math.PI * 2.0D * (i + 1) / sides;
            Vec3 ra = u.m_82490_(Math.cos(pa) * r).m_82549_(v.m_82490_(Math.sin(pa) * r));
            Vec3 rb = u.m_82490_(Math.cos(pb) * r).m_82549_(v.m_82490_(Math.sin(pb) * r));
            quad(out, a.m_82549_(ra.m_82490_(0.55D)), a.m_82549_(rb.m_82490_(0.55D)), b.m_82549_(rb), b.m_82549_(ra), color, 1.0F, 0.0D, 1.0D);
            quad(out, a, a.m_82549_(rb.m_82490_(0.55D)), a.m_82549_(ra.m_82490_(0.55D)), a, color, 1.0F, 0.0D, 1.0D);
            quad(out, b, b.m_82549_(ra), b.m_82549_(rb), b, color, 1.0F, 0.0D, 1.0D);
        }
    }

    /**
     * Faces a strip toward the camera by building its side from the strip direction and the view
     * line to its midpoint. When that side nearly vanishes, as when looking along the strip, axis
     * supplies one instead. Texture u advances one unit per 3 blocks of length from uOffset.
     */
    private static void ribbon(Vec3 a, Vec3 b, double radius, float[] color, float alpha, double uOffset) {
        Vec3 d = b.m_82546_(a);
        if (d.m_82556_() < 1.0E-8D) return;
        Vec3 side = d.m_82541_().m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5D))).m_82541_();
        if (side.m_82556_() < 0.01D) side = axis(d.m_82541_());
        side = side.m_82490_(radius);
        VertexConsumer out = BUFFERS.m_6299_(DaburaPhotonShaders.STRAND);
        quad(out, a.m_82546_(side), a.m_82549_(side), b.m_82549_(side), b.m_82546_(side),
                color, alpha, uOffset, uOffset + d.m_82553_() / 3.0D);
    }

    /**
     * A square billboard of half-size radius built from the cached camera axes; near-zero alpha is
     * skipped before any vertex is written.
     */
    private static void sprite(RenderType type, Vec3 p, double radius, float[] color, float alpha) {
        if (alpha <= 0.001D) return;
        Vec3 r = right.m_82490_(radius);
        Vec3 u = up.m_82490_(radius);
        quad(BUFFERS.m_6299_(type), p.m_82546_(r).m_82546_(u), p.m_82549_(r).m_82546_(u),
                p.m_82549_(r).m_82549_(u), p.m_82546_(r).m_82549_(u), color, alpha, 0.0D, 1.0D);
    }

    /**
     * Writes a band between radius − width and radius + width in the u-v plane as sides quads;
     * phaseOffset turns where the segments begin.
     */
    private static void ring(Vec3 p, Vec3 u, Vec3 v, double radius, double width, float[] color,
                             float alpha, int sides, double phaseOffset) {
        VertexConsumer out = BUFFERS.m_6299_(DaburaPhotonShaders.STRAND);
        for (int i = 0; i < sides; i++) {
            double pa = phaseOffset + Math.PI * 2.0D * i / sides;
            double pb = phaseOffset + Math.PI * 2.0D * (i + 1) / sides;
            Vec3 aa = u.m_82490_(Math.cos(pa)).m_82549_(v.m_82490_(Math.sin(pa)));
            Vec3 bb = u.m_82490_(Math.cos(pb)).m_82549_(v.m_82490_(Math.sin(pb)));
            quad(out, p.m_82549_(aa.m_82490_(radius - width)), p.m_82549_(aa.m_82490_(radius + width)),
                    p.m_82549_(bb.m_82490_(radius + width)), p.m_82549_(bb.m_82490_(radius - width)),
                    color, alpha, 0.0D, 1.0D);
        }
    }

    /**
     * Vertex order a, b, c, d gets texture coordinates (u0,0), (u0,1), (u1,1), (u1,0).
     */
    private static void quad(VertexConsumer out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] color,
                             float alpha, double u0, double u1) {
        vertex(out, a, u0, 0.0D, color, alpha);
        vertex(out, b, u0, 1.0D, color, alpha);
        vertex(out, c, u1, 1.0D, color, alpha);
        vertex(out, d, u1, 0.0D, color, alpha);
    }

    /**
     * Positions are made relative to the cached camera before the pose matrix is applied. Alpha is
     * clamped to 0–1, light is the packed value 0xF000F0, and the normal is fixed at straight up.
     */
    private static void vertex(VertexConsumer out, Vec3 point, double u, double v, float[] color, float alpha) {
        Vec3 p = point.m_82546_(camera);
        out.m_252986_(matrix.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_7421_((float) u, (float) v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(matrix.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * Smoothstep: x is clamped into [a, b] and eased, so smooth(7, 18, 12.5) gives t = 0.5 and
     * returns 0.5. Callers must pass a ≠ b.
     */
    private static float smooth(float a, float b, float x) {
        float t = Mth.m_14036_((x - a) / (b - a), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Fractional part counted from the floor, so fract(−0.25) is 0.75, which keeps looping phases
     * positive.
     */
    private static float fract(float value) { return value - (float) Math.floor(value); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            IMPACTS.clear();
            return;
        }
        // The dedup set is emptied once it holds more than 128 serials, so it cannot grow without
        // end.
        if (IMPACTS.size() > 128) IMPACTS.clear();
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            var state = DaburaAnimations.CLIENT.get(player.m_20148_());
            if (state == null || !state.photon() || state.clip() == DaburaAnimations.Clip.HOVER) continue;
            long age = mc.f_91073_.m_46467_() - state.start();
            if (state.clip() == DaburaAnimations.Clip.SIDE) {
                // A barrage's client data is cleared once its age reaches the clip length.
                if (age >= state.clip().ticks) DaburaBarrage.clearClient(player.m_20148_());
                continue;
            }
            // Past age 64 the render window has closed, so the cast's client data is dropped.
            if (age > 64L) {
                DaburaPhotonCast.clearClient(player.m_20148_());
                continue;
            }
            var shot = DaburaPhotonCast.CLIENT.get(player.m_20148_());
            // The burst happens only for a hit at age 21 to 25, and IMPACTS.add returning false
            // blocks a repeat on later ticks of the same serial.
            if (shot == null || shot.serial() != state.serial() || !shot.hit() || age < 21L || age >= 26L
                    || !IMPACTS.add(state.serial())) continue;
            Vec3 p = shot.end();
            Vec3 normal = Vec3.m_82528_(shot.normal().m_122436_());
            // Twelve particles start 0.05 off the hit surface and move along its normal at 0.06,
            // spread around it by 2.39996 rad steps.
            for (int i = 0; i < 12; i++) {
                double a = i * 2.39996D;
                Vec3 d = normal.m_82490_(0.06D).m_82520_(Math.cos(a) * 0.018D, 0.015D + Math.sin(a) * 0.012D, Math.sin(a) * 0.018D);
                Vec3 s = p.m_82549_(normal.m_82490_(0.05D));
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, s.f_82479_, s.f_82480_, s.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_);
            }
        }
    }
}
