/*
 * Keeps a shared pool of player afterimages, each a stored model pose with a transform, a capture
 * camera, a kind, a birth time and a lifetime, and redraws them as fading translucent figures.
 * capture runs while a player model renders in the level. stage synthesises the local player's
 * pose in first person at AFTER_SKY, expires and draws images at AFTER_PARTICLES, and ends the
 * level window at AFTER_LEVEL. due picks per player from its Track whether an image is due and of
 * which kind. add, chainFrame and streak append to the deque and trim the oldest past CAP. When
 * shaders and MaxSpeedFilter are both active, drawing moves to overFrame before the HUD.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.ProjectionGhostRenderer;
import com.obsadex.jujutsuslop.client.defense.DodgeClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Player afterimages: posed model snapshots left behind while moving, attacking or dashing,
 * all kept in one shared pool.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class Afterimages
{
    /**
     * Static holder only; every member is static.
     */
    private Afterimages() {}

    /**
     * Each kind is also an index into LIFE, so any new kind needs a LIFE entry at the same
     * position.
     */
    public static final int MOVE = 0, ATTACK = 1, DODGE = 2, SPEED = 3, DASH = 4,
            SEIZE = 5, CHAIN = 6, LEADER = 7;
    /**
     * Lifetimes per kind, in the units SuiteClient.now returns. stage drops an image once now -
     * born > life, so a CHAIN image born at 10.0 survives until now passes 90.0. LEADER images are
     * only kept in LEADERS, which is rebuilt every frame.
     */
    private static final int[] LIFE = {12, 14, 10, 16, 11, 9, 80, 1};
    /**
     * Every insertion path trims from the front after adding, so the oldest images are dropped and
     * the newest kept.
     */
    private static final int CAP = 240;

    /** One lingering afterimage: the captured pose, the camera position at capture and the
     *  world position it stands at. */
    static final class Image {
        UUID owner;
        ResourceLocation skin;
        boolean slim;
        boolean holo;
        /**
         * The render transform with the view rotation already taken out. draw re-applies it after
         * offsetting by how far the camera has moved since capture.
         */
        Matrix4f pose;
        Matrix3f normal;
        double cx, cy, cz;      // camera position at capture
        double wx, wy, wz;      // world position of the image
        double born;
        /**
         * Six floats per model part, in the order parts() returns them, written back onto the
         * drawing model by draw.
         */
        float[] parts;
        int kind;
        int life;
        /**
         * Random value in [0, 1) that shifts this image's glitch timing away from the others.
         */
        float seed;
        double consumedAt = -1; // negative while not consumed

        /**
         * The pose, normal and parts arrays are shared with the source image, not copied. The
         * capture camera moves by the same amount as the world position, so the camera-relative
         * pose lands at the new spot: a source with wx = 10 and cx = 8 copied to x = 15 gets cx =
         * 13. kind, life and consumedAt keep their defaults (0, 0 and -1), so callers must set
         * kind and life.
         */
        Image copyAt(Vec3 world, double born)
        {
            Image i = new Image();
            i.owner = owner; i.skin = skin; i.slim = slim; i.holo = holo;
            i.pose = pose; i.normal = normal; i.parts = parts;
            i.cx = cx + world.f_82479_ - wx; i.cy = cy + world.f_82480_ - wy; i.cz = cz + world.f_82481_ - wz;
            i.wx = world.f_82479_; i.wy = world.f_82480_; i.wz = world.f_82481_;
            i.born = born; i.seed = (float) Math.random();
            return i;
        }
    }

    /**
     * Per-player throttling state read and written by due and add. lastAt starts at -100 so the
     * first 0.5 interval check passes. A null lastPos lets the first step image through regardless
     * of distance.
     */
    private static final class Track
    {
        double lastAt = -100;
        double nextAttack;
        net.minecraft.world.phys.Vec3 lastPos;
        Image last;
    }

    /**
     * Oldest images sit at the front. chainFrame hands references to callers, who can later pass
     * them to consume.
     */
    private static final ArrayDeque<Image> IMAGES = new ArrayDeque<>();
    /**
     * Rebuilt on each AFTER_PARTICLES pass and drawn alongside the pool, but never expired by age.
     */
    private static final ArrayList<Image> LEADERS = new ArrayList<>();

    private record Posed(Matrix4f local, Matrix3f normal, float[] parts,
                         Vec3 cam, Vec3 at, double time)
    {}
    /**
     * Most recent render-time pose per player, stored only while SpeedChain.offset reports an
     * offset. snapshot reuses an entry up to 2.0 old, and stage drops entries older than 40.0.
     */
    private static final Map<UUID, Posed> LATEST = new HashMap<>();
    private static final Map<UUID, Track> TRACKS = new HashMap<>();

    /**
     * The model set the four models were built from, compared by identity so bake only rebuilds
     * when the set is replaced.
     */
    private static EntityModelSet models;
    private static PlayerModel<LivingEntity> wide, slim; // models the images are drawn with
    private static PlayerModel<LivingEntity> poser, poserSlim; // models posed for synthesised captures
    private static ResourceLocation white;
    /**
     * True between AFTER_SKY and AFTER_LEVEL. capture ignores model renders that happen outside
     * this window.
     */
    private static boolean inLevel;
    /**
     * A separate immediate buffer source for the occlusion mask, so the mask geometry is flushed
     * on its own between beginMask and endMask rather than mixed into the main buffers.
     */
    private static final net.minecraft.client.renderer.MultiBufferSource.BufferSource MASK_BUFFERS =
            net.minecraft.client.renderer.MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /**
     * Order matters: the speed view wins first, then an active dodge within travel() + 2
     * suppresses images, and MOVE is returned only when the view is max and usable. -1 means no
     * image, and both capture and synthetic stop on it before touching any model.
     */
    private static int kind(Player p)
    {
        SuiteClient.View view = SuiteClient.view(p.m_20148_());
        if (view != null && view.speed()) return SPEED;
        DodgeClient.Motion motion = DodgeClient.motion(p.m_20148_());
        if (motion != null && !motion.stopped && motion.frameTier > 0
                && motion.age(0) < motion.stats.travel() + 2) return -1; // mid-dodge: no afterimage
        if (view != null && view.max() && view.usable()) return MOVE;
        return -1;
    }

    /** Whether the pose reads as an attack: a swing in progress, or arms or leg raised far. */
    private static boolean attacking(PlayerModel<?> model, Player p)
    {
        // Absolute values are compared, so a limb raised far in either direction counts. The first
        // two terms report an attack whatever the limb angles are.
        return model.f_102608_ > 0 || p.f_20911_
                || Math.abs(model.f_102811_.f_104203_) > 1.05f
                || Math.abs(model.f_102812_.f_104203_) > 1.05f
                || Math.abs(model.f_102811_.f_104205_) > 0.9f
                || Math.abs(model.f_102812_.f_104205_) > 0.9f
                || Math.abs(model.f_102813_.f_104203_) > 1.0f;
    }

    /** Builds the wide/slim drawing models and posers, again whenever the entity model set changes. */
    private static void bake()
    {
        Minecraft mc = Minecraft.m_91087_();
        // Rebuilds only when the model set object has changed or nothing has been built yet.
        if (models == mc.m_167973_() && wide != null) return;
        models = mc.m_167973_();
        wide = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        slim = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
        // The posers are kept separate from the drawing models because draw rewrites every part of
        // wide and slim for each image. Posing a synthesised capture on them would be overwritten,
        // and would itself disturb the drawing.
        poser = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        poserSlim = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
    }

    /**
     * The fixed part order that read and draw both rely on when indexing six floats per part.
     */
    private static ModelPart[] parts(PlayerModel<?> model)
    {
        return new ModelPart[]{model.f_102808_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_};
    }

    /**
     * Returns a fresh 36-float array, so later changes to the model never alter a stored image.
     * Part k's values occupy indices k*6 to k*6+5.
     */
    private static float[] read(PlayerModel<?> model)
    {
        ModelPart[] modelParts = parts(model);
        float[] out = new float[modelParts.length * 6];
        for (int i = 0; i < modelParts.length; i++)
        {
            ModelPart part = modelParts[i];
            out[i * 6] = part.f_104200_;
            out[i * 6 + 1] = part.f_104201_;
            out[i * 6 + 2] = part.f_104202_;
            out[i * 6 + 3] = part.f_104203_;
            out[i * 6 + 4] = part.f_104204_;
            out[i * 6 + 5] = part.f_104205_;
        }
        return out;
    }

    /** Records an afterimage from a player's model while it is being rendered in the level. */
    public static void capture(AbstractClientPlayer player, PlayerModel<?> model,
                               PoseStack pose, float partial)
    {
        // Skips shadow passes and frames where FrameFx.capturing() is true, so extra renders of
        // the same frame do not add duplicate images or move the Track on.
        if (!inLevel || OculusCompat.isRenderingShadowPass() || FrameFx.capturing()) return;
        int kind = kind(player);
        if (kind < 0) return;
        // Timestamp shared by due, add and the Posed record, in the same units as LIFE.
        double now = SuiteClient.now(partial);
        net.minecraft.world.phys.Vec3 world = player.m_20318_(partial);
        // Premultiplying by the inverse view rotation takes the camera rotation out of the
        // render-time transform. The stored pose is then camera-relative in position only and can
        // be redrawn under a later view.
        Matrix3f inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        Matrix4f local = new Matrix4f().set(inv).mul(pose.m_85850_().m_252922_());
        Matrix3f normal = new Matrix3f(inv).mul(pose.m_85850_().m_252943_());
        // The capture camera position, stored so draw can offset the image by how far the camera
        // has moved since.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        float[] parts = read(model);

        // Latest pose for speed-chain snapshots, shifted back by the chain offset.
        net.minecraft.world.phys.Vec3 behind = SpeedChain.offset(player);
        // The pooled image keeps the unshifted transform but records its world position moved by
        // the offset. wx, wy and wz only feed the distance fade and the visibility checks, not
        // where the figure is placed.
        if (behind != null)
        {
            LATEST.put(player.m_20148_(), new Posed(
                    new Matrix4f().translation((float) -behind.f_82479_, (float) -behind.f_82480_,
                            (float) -behind.f_82481_).mul(local), normal, parts, cam, world, now));
        }

        // The chosen kind may differ from kind(player), since due can upgrade the image to SEIZE
        // or ATTACK.
        int chosen = due(player, model, kind, now, world);
        if (chosen >= 0) add(player, chosen, local, normal, cam,
                behind == null ? world : world.m_82549_(behind), parts, now);
    }

    /** The kind of afterimage due now, or -1: minimum interval, step spacing, seize and attack poses. */
    private static int due(Player player, PlayerModel<?> model, int kind, double now,
                           net.minecraft.world.phys.Vec3 world)
    {
        Track t = TRACKS.computeIfAbsent(player.m_20148_(), id -> new Track());
        // At least 0.5 must pass between any two images of one player, and this gate also applies
        // to seize and attack images.
        if (now - t.lastAt < 0.5) return -1;
        double spacing = kind == SPEED ? 0.9 : 1.15;
        int chosen = -1;
        // SPEED never takes this step branch, so a speed player gets images only through the seize
        // or attack checks below.
        if (kind != SPEED && (t.lastPos == null || world.m_82554_(t.lastPos) >= spacing))
            chosen = kind;
        // Later checks override earlier ones. Seize needs 1.0 since the last image; a MOVE player
        // who has moved 2 blocks and is seizing 1.2 after the last image gets SEIZE.
        if (SuiteClient.seizing(player) && now - t.lastAt >= 1.0) chosen = SEIZE;
        if (model != null && attacking(model, player) && now >= t.nextAttack)
        {
            chosen = ATTACK;
            // The next attack image can come 1.5 to 5.0 later, chosen at random. The timer
            // advances here even though lastAt only moves in add.
            t.nextAttack = now + 1.5 + Math.random() * 3.5;
        }
        return chosen;
    }

    private static void add(Player player, int kind, Matrix4f local, Matrix3f normal,
                            Vec3 cam, net.minecraft.world.phys.Vec3 world, float[] parts, double now)
    {
        Track t = TRACKS.computeIfAbsent(player.m_20148_(), id -> new Track());
        Image i = new Image();
        i.owner = player.m_20148_();
        // A Player that is not an AbstractClientPlayer gets no skin and the wide model, and is
        // always drawn with the ORIGINAL texture.
        i.skin = player instanceof AbstractClientPlayer acp ? acp.m_108560_() : null;
        i.slim = player instanceof AbstractClientPlayer acp2 && "slim".equals(acp2.m_108564_());
        i.holo = SuiteClient.hologram(player);
        i.pose = local; i.normal = normal; i.parts = parts;
        i.cx = cam.f_82479_; i.cy = cam.f_82480_; i.cz = cam.f_82481_;
        i.wx = world.f_82479_; i.wy = world.f_82480_; i.wz = world.f_82481_;
        i.born = now; i.kind = kind; i.life = LIFE[kind]; i.seed = (float) Math.random();
        // After the trim, the Track records this image, so the next due call measures time and
        // distance from it. streak copies t.last.
        IMAGES.addLast(i);
        while (IMAGES.size() > CAP) IMAGES.removeFirst();
        t.lastAt = now; t.lastPos = world; t.last = i;
    }

    /** Poses a spare model from the player's own state and records an afterimage from it,
     *  for players whose model is not rendered (the local player in first person). */
    private static void synthetic(AbstractClientPlayer p, float partial)
    {
        int kind = kind(p);
        if (kind < 0) return;
        // Must come before choosing a poser, since the posers are null until the first bake.
        bake();
        boolean isSlim = "slim".equals(p.m_108564_());
        PlayerModel<LivingEntity> model = isSlim ? poserSlim : poser;
        double now = SuiteClient.now(partial);
        net.minecraft.world.phys.Vec3 world = p.m_20318_(partial);
        float body = net.minecraft.util.Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        float head = net.minecraft.util.Mth.m_14189_(partial, p.f_20886_, p.f_20885_);
        model.f_102608_ = p.m_21324_(partial);
        model.f_102817_ = p.m_6047_();
        // Resets the posers' flags each time, because the same poser object is reused across calls
        // and players.
        model.f_102609_ = false;
        model.f_102610_ = false;
        // Poses the spare model from the player's interpolated motion values, so due can still
        // detect attack poses in first person.
        model.m_6973_(p, p.f_267362_.m_267590_(partial), p.f_267362_.m_267711_(partial),
                p.f_19797_ + partial, net.minecraft.util.Mth.m_14177_(head - body),
                net.minecraft.util.Mth.m_14179_(partial, p.f_19860_, p.m_146909_()));
        int chosen = due(p, model, kind, now, world);
        if (chosen < 0) return;
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The transform the player renderer applies before drawing the model.
        PoseStack ps = new PoseStack();
        // Starts from an identity stack that carries no view rotation. The result therefore
        // matches the camera-relative transform capture gets after removing the view rotation,
        // with cam stored alongside.
        ps.m_85837_(world.f_82479_ - cam.f_82479_, world.f_82480_ - cam.f_82480_,
                world.f_82481_ - cam.f_82481_);
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0f - body));
        ps.m_85841_(-1, -1, 1);
        ps.m_85841_(0.9375f, 0.9375f, 0.9375f);
        ps.m_85837_(0, -1.501, 0);
        add(p, chosen, new Matrix4f(ps.m_85850_().m_252922_()),
                new Matrix3f(ps.m_85850_().m_252943_()), cam, world, read(model), now);
    }

    /** Builds an image from the player's latest pose, placed at {@code at}, without adding it
     *  to the pool. Synthesises a pose when no recent one is known. */
    private static Image snapshot(Player p, net.minecraft.world.phys.Vec3 at, float partial)
    {
        double now = SuiteClient.now(partial);
        Posed latest = LATEST.get(p.m_20148_());
        // A pose older than 2.0, or none at all, is replaced by a synthesised one. A Player that
        // is not an AbstractClientPlayer then gets null.
        if (latest == null || now - latest.time() > 2.0)
        {
            // No recent captured pose: synthesise one at the target spot.
            if (!(p instanceof AbstractClientPlayer acp)) return null;
            bake();
            boolean isSlim = "slim".equals(acp.m_108564_());
            PlayerModel<LivingEntity> model = isSlim ? poserSlim : poser;
            float body = net.minecraft.util.Mth.m_14189_(partial, acp.f_20884_, acp.f_20883_);
            float head = net.minecraft.util.Mth.m_14189_(partial, acp.f_20886_, acp.f_20885_);
            model.f_102608_ = acp.m_21324_(partial);
            model.f_102817_ = false;
            model.f_102609_ = false;
            model.f_102610_ = false;
            model.m_6973_(acp, acp.f_267362_.m_267590_(partial),
                    acp.f_267362_.m_267711_(partial), acp.f_19797_ + partial,
                    net.minecraft.util.Mth.m_14177_(head - body),
                    net.minecraft.util.Mth.m_14179_(partial, acp.f_19860_, acp.m_146909_()));
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            PoseStack ps = new PoseStack();
            ps.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                    at.f_82481_ - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(180.0f - body));
            ps.m_85841_(-1, -1, 1);
            ps.m_85841_(0.9375f, 0.9375f, 0.9375f);
            ps.m_85837_(0, -1.501, 0);
            // The synthesised pose is built at the target point itself, so the shift d computed
            // below comes out as zero.
            latest = new Posed(new Matrix4f(ps.m_85850_().m_252922_()),
                    new Matrix3f(ps.m_85850_().m_252943_()), read(model), cam, at, now);
        }
        Image i = new Image();
        i.owner = p.m_20148_();
        i.skin = p instanceof AbstractClientPlayer acp ? acp.m_108560_() : null;
        i.slim = p instanceof AbstractClientPlayer acp2 && "slim".equals(acp2.m_108564_());
        i.holo = SuiteClient.hologram(p);
        // Moves the stored pose from where it was captured to at. Captured at x = 100 and asked
        // for x = 103, the transform is translated by 3 along x.
        net.minecraft.world.phys.Vec3 d = at.m_82546_(latest.at());
        i.pose = new Matrix4f().translation((float) d.f_82479_, (float) d.f_82480_,
                (float) d.f_82481_).mul(latest.local());
        // Normal and part arrays are shared with the Posed record rather than copied.
        i.normal = latest.normal(); i.parts = latest.parts();
        i.cx = latest.cam().f_82479_; i.cy = latest.cam().f_82480_; i.cz = latest.cam().f_82481_;
        i.wx = at.f_82479_; i.wy = at.f_82480_; i.wz = at.f_82481_;
        // kind and life stay at 0, so every caller must set them before the image is drawn or
        // pooled.
        i.born = now; i.seed = (float) Math.random();
        return i;
    }

    /** A single-frame image for a speed-chain leader; not added to the pool. */
    static Image leaderFrame(Player p, net.minecraft.world.phys.Vec3 at, float partial)
    {
        // LEADER images are drawn with age forced to 0, so they always pass the age check and
        // start at full alpha, reduced only by the near-camera fade.
        Image i = snapshot(p, at, partial);
        if (i != null) { i.kind = LEADER; i.life = LIFE[LEADER]; }
        return i;
    }

    /** Adds a chain image to the pool: {@code held} if given, otherwise a fresh snapshot at {@code at}. */
    static Image chainFrame(Player p, net.minecraft.world.phys.Vec3 at, Image held, float partial)
    {
        Image i = held != null ? held : snapshot(p, at, partial);
        if (i == null) return null;
        // Backdating by 1.0 makes the CHAIN fade-in factor min(1, age / 1.0) already 1, so a held
        // image reappears at full strength.
        if (held != null) i.born = SuiteClient.now(partial) - 1.0; // skip the fade-in
        i.kind = CHAIN; i.life = LIFE[CHAIN];
        IMAGES.addLast(i);
        while (IMAGES.size() > CAP) IMAGES.removeFirst();
        return i;
    }

    /** Marks an image as consumed; it fades out over the following 1.2 seconds. */
    static void consume(Image i, double now)
    {
        // Only the first call sets consumedAt, so repeated calls never restart the fade. The fade
        // factor in draw applies only to CHAIN images, but the 1.2 removal in stage applies to
        // every kind.
        if (i != null && i.consumedAt < 0) i.consumedAt = now;
    }

    /** Lays a row of images from {@code from} to {@code to}, copied from the player's last image
     *  and staggered in time. */
    public static void streak(Player player, net.minecraft.world.phys.Vec3 from,
                              net.minecraft.world.phys.Vec3 to, int kind)
    {
        Track t = TRACKS.get(player.m_20148_());
        // Outside a render event, the client's own partial tick supplies the time.
        double now = SuiteClient.now(Minecraft.m_91087_().m_91296_());
        Image last = t == null ? null : t.last;
        // synthetic adds to the pool and sets t.last only if kind and due allow it. Otherwise last
        // stays null and streak draws nothing. When it does succeed, the image is pulled back out
        // of the pool and kept only as a template.
        if (last == null && player instanceof AbstractClientPlayer acp)
        {
            // No image yet: synthesise one to copy from, but keep it out of the pool.
            synthetic(acp, Minecraft.m_91087_().m_91296_());
            t = TRACKS.get(player.m_20148_());
            last = t == null ? null : t.last;
            if (last != null) IMAGES.remove(last);
        }
        if (last == null) return;
        // One mark per 0.8 of distance, clamped to 3 to 10 and truncated. 4 blocks gives 5 marks,
        // 20 blocks gives 10, and 1 block still gives 3.
        int n = (int) Math.max(3, Math.min(10, from.m_82554_(to) / 0.8));
        for (int k = 0; k < n; k++)
        {
            // The fraction k / n runs from 0 up to (n-1)/n, so marks start at from and stop short
            // of to.
            net.minecraft.world.phys.Vec3 at = from.m_165921_(to, (double) k / n);
            // Each later mark is born 0.25 s later.
            Image mark = last.copyAt(at, now + k * 0.25);
            mark.kind = kind; mark.life = LIFE[kind];
            IMAGES.addLast(mark);
        }
        while (IMAGES.size() > CAP) IMAGES.removeFirst();
    }

    /** Whether the level is being rendered (between the sky and the end of the level stage). */
    static boolean inLevel() { return inLevel; }

    /**
     * Kept as an empty hook; all recording happens from render callbacks.
     */
    public static void tick() { /* capture happens at render time */ }

    public static void clear()
    {
        // SpeedChain state is cleared along with the local maps.
        IMAGES.clear(); TRACKS.clear(); LATEST.clear(); LEADERS.clear();
        SpeedChain.clear();
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent e)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
        {
            // Chains are advanced and the local player is synthesised here, before entities
            // render, so this frame's data is ready when capture and drawing run.
            inLevel = true;
            // Advance the speed chains of every player.
            if (mc.f_91073_ != null && !OculusCompat.isRenderingShadowPass())
                for (Player p : mc.f_91073_.m_6907_())
                    SpeedChain.frame(p, e.getPartialTick());
            // In first person the own model is not rendered, so its pose is synthesised.
            if (mc.f_91074_ != null && mc.f_91066_.m_92176_().m_90612_()
                    && !OculusCompat.isRenderingShadowPass())
                synthetic(mc.f_91074_, e.getPartialTick());
            // Returning early keeps the expiry and drawing below to the AFTER_PARTICLES stage.
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL)
        {
            inLevel = false;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (OculusCompat.isRenderingShadowPass()) return;
        double now = SuiteClient.now(e.getPartialTick());
        // Expire aged images, and consumed ones 1.2 s after consumption.
        IMAGES.removeIf(i -> now - i.born > i.life
                || (i.consumedAt >= 0 && now - i.consumedAt > 1.2));
        // Drop stale latest poses.
        LATEST.values().removeIf(posed -> now - posed.time() > 40.0);

        // Leaders are rebuilt from scratch every frame and never pooled.
        LEADERS.clear();
        for (Player p : SpeedChain.leaders(mc.f_91073_))
        {
            // Skip the own player's leader while in first person.
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            Image leader = SpeedChain.leader(p, e.getPartialTick());
            if (leader != null) LEADERS.add(leader);
        }
        if (IMAGES.isEmpty() && LEADERS.isEmpty()) return;
        // draw writes onto wide and slim, so they must exist before drawing.
        bake();
        Vec3 cam = e.getCamera().m_90583_();
        // With shaders and the max-speed filter active, drawing is deferred to the GUI pass.
        deferred = OculusCompat.isShadersActive() && MaxSpeedFilter.active();
        if (deferred)
        {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            PROJECTION.set(e.getProjectionMatrix());
            viewCam = cam; viewNow = now;
            return;
        }
        // Occlusion mask for the filter first, then the images themselves.
        if (MaxSpeedFilter.beginMask())
        {
            draw(e.getPoseStack(), cam, now, MASK_BUFFERS, true, false);
            // The mask buffers are flushed between beginMask and endMask, so the mask geometry
            // lands in the filter's pass before the visible images are drawn.
            MASK_BUFFERS.m_109911_();
            MaxSpeedFilter.endMask();
        }
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        draw(e.getPoseStack(), cam, now, buffers, false, false);
        buffers.m_109911_();
    }

    /**
     * Written at AFTER_PARTICLES when deferred, and read once by overFrame.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 viewCam;
    private static double viewNow;
    /**
     * Set per frame by stage and cleared by overFrame, so each stored frame is drawn over the GUI
     * at most once.
     */
    private static boolean deferred;

    /** Draws the deferred images over the finished frame, before the HUD. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void overFrame(net.minecraftforge.client.event.RenderGuiEvent.Pre e)
    {
        if (!deferred || viewCam == null || (IMAGES.isEmpty() && LEADERS.isEmpty())) return;
        deferred = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        e.getGuiGraphics().m_280262_(); // flush GUI draws queued so far
        // The projection and model-view changes are undone in the finally block, so GUI rendering
        // continues with its own matrices even if drawing throws.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(PROJECTION), VertexSorting.f_276450_);
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        // The model-view stack is set to identity because the stored view matrix is applied
        // through ps instead.
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // After the depth clear, deferred images are depth-tested only against each other. That is
        // why draw runs with over set and checks each image with seen.
        RenderSystem.clear(0x100, Minecraft.f_91002_); // clear depth
        RenderSystem.enableDepthTest();
        com.mojang.blaze3d.platform.Lighting.m_252756_(new Matrix4f(VIEW));
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(VIEW);
        // The normal matrix is taken from the upper 3x3 of the stored view.
        ps.m_85850_().m_252943_().set(new Matrix3f(VIEW));
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        try
        {
            draw(ps, viewCam, viewNow, buffers, false, true);
            buffers.m_109911_();
        }
        finally
        {
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            com.mojang.blaze3d.platform.Lighting.m_84931_();
        }
    }

    /** Whether the image can be seen from {@code cam} at any of three heights, checked against blocks. */
    private static boolean seen(Minecraft mc, Image i, Vec3 cam)
    {
        // An image counts as visible if any one of the three rays gets through, so a wall that
        // only hides the feet does not hide the whole figure.
        for (double up : new double[]{1.6, 1.0, 0.2})
        {
            net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(i.wx, i.wy + up, i.wz);
            net.minecraft.world.phys.BlockHitResult hit = mc.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(
                    cam, to, net.minecraft.world.level.ClipContext.Block.VISUAL,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mc.f_91074_));
            // A ray that misses, or hits only very close to its target point, counts as reaching
            // the image.
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                    || hit.m_82450_().m_82557_(to) < 0.3) return true;
        }
        return false;
    }

    private static void draw(PoseStack ps, Vec3 cam, double now, MultiBufferSource buffers,
                             boolean mask, boolean over)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Works on a copy, so the live pool and the leaders are never changed while drawing.
        ArrayList<Image> all = new ArrayList<>(IMAGES);
        all.addAll(LEADERS);
        for (Image i : all)
        {
            double age = i.kind == LEADER ? 0.0 : now - i.born;
            // A negative age means a streak mark whose birth is still ahead, so it stays hidden
            // until its turn.
            if (age < 0 || age > i.life) continue;
            double progress = age / i.life;
            // CHAIN fades in over 1.0 and out over the last 6 of its life, times the consume fade:
            // life 80 at age 77 gives 1 × 0.5 = 0.5. Other kinds fade in over 0.6, then by (1 -
            // progress)^1.4: MOVE at age 6 of 12 gives about 0.38.
            float alpha = i.kind == LEADER ? 1f
                    : i.kind == CHAIN
                    ? (float) (Math.min(1, age / 1.0) * Math.min(1, (i.life - age) / 6)
                       * (i.consumedAt < 0 ? 1 : Math.max(0, 1 - (now - i.consumedAt) / 1.2)))
                    : (float) (Math.min(1, age / 0.6) * Math.pow(1 - progress, 1.4));
            // Distance is measured to a point one unit above the image's stored world position.
            double near = Math.sqrt(Math.pow(i.wx - cam.f_82479_, 2)
                    + Math.pow(i.wy + 1 - cam.f_82480_, 2) + Math.pow(i.wz - cam.f_82481_, 2));
            // The factor rises from 0 at distance 1.6 to 1 at 4.0, so a distance of 2.8 halves
            // alpha.
            alpha *= net.minecraft.util.Mth.m_14008_((near - 1.6) / 2.4, 0.0, 1.0); // fade out near the camera
            if (alpha <= 0.01 || (over && !seen(mc, i, cam))) continue;
            // The two drawing models are shared by every image, so each loop rewrites all six
            // stored parts and hides every other layer.
            PlayerModel<LivingEntity> model = i.slim ? slim : wide;
            ModelPart[] pts = parts(model);
            for (int k = 0; k < pts.length; k++)
            {
                ModelPart part = pts[k];
                part.f_104200_ = i.parts[k * 6];
                part.f_104201_ = i.parts[k * 6 + 1];
                part.f_104202_ = i.parts[k * 6 + 2];
                part.f_104203_ = i.parts[k * 6 + 3];
                part.f_104204_ = i.parts[k * 6 + 4];
                part.f_104205_ = i.parts[k * 6 + 5];
                part.f_104207_ = true;
            }
            model.f_102610_ = false;
            model.f_102609_ = false;
            model.f_102817_ = false;
            model.f_102809_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;

            // Occasional sideways glitch offset, never on chain or leader images.
            double tear = 0;
            boolean route = i.kind == CHAIN || i.kind == LEADER;
            // beat changes three times per unit of now and is offset by the seed, so images glitch
            // out of step. The hash test passes for about one beat in sixteen, and the offset
            // stays within ±0.11.
            long beat = (long) Math.floor(now * 3 + i.seed * 17);
            if (!route && (beat * 2654435761L >>> 7 & 0xFL) == 0)
                tear = (((beat * 40503L) & 0xFF) / 255.0 - 0.5) * 0.22;
            ps.m_85836_();
            // Adds the camera's movement since capture before the stored pose, which keeps the
            // figure where it was captured while the viewer moves.
            ps.m_85837_(i.cx - cam.f_82479_, i.cy - cam.f_82480_, i.cz - cam.f_82481_);
            ps.m_85850_().m_252922_().mul(i.pose);
            ps.m_85850_().m_252943_().mul(i.normal);
            if (tear != 0) ps.m_85837_(tear, 0, 0);

            if (mask)
            {
                // The mask uses the white texture with alpha boosted by 1.6 and capped at 1, so
                // faint images still block the filter.
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_234338_(white())),
                        0xF000F0, OverlayTexture.f_118083_, 1, 1, 1,
                        Math.min(1f, alpha * 1.6f));
            }
            else if (route && i.holo && i.skin != null)
            {
                // Hologram: tinted skin plus the film layer.
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_110470_(i.skin)), 0xF000F0,
                        OverlayTexture.f_118083_, 0.44f, 0.77f, 0.92f, alpha * 0.5f);
                // The slight scale-up puts the film layer just outside the skin layer, so the two
                // do not fight for depth.
                ps.m_85841_(1.002f, 1.002f, 1.002f);
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_234338_(
                                ProjectionGhostRenderer.film())), 0xF000F0,
                        OverlayTexture.f_118083_, 0.35f, 0.82f, 1f, alpha * 0.22f);
            }
            else if (i.holo && i.skin != null)
            {
                // Speed, seize and dash images use a brighter tint and film.
                boolean speed = i.kind == SPEED || i.kind == SEIZE || i.kind == DASH;
                float r = speed ? 0.32f : 0.44f, g = speed ? 0.74f : 0.77f, b = speed ? 1f : 0.92f;
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_110470_(i.skin)), 0xF000F0,
                        OverlayTexture.f_118083_, r, g, b, alpha * (speed ? 0.5f : 0.42f));
                ps.m_85841_(1.003f, 1.003f, 1.003f);
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_234338_(
                                ProjectionGhostRenderer.film())), 0xF000F0,
                        OverlayTexture.f_118083_, 0.35f, 0.82f, 1f,
                        alpha * (speed ? 0.55f : 0.32f));
            }
            else
            {
                // Non-hologram images always use the ORIGINAL texture, whatever skin the player
                // has.
                model.m_7695_(ps, buffers.m_6299_(RenderType.m_110473_(ORIGINAL)), 0xF000F0,
                        OverlayTexture.f_118083_, 0.95f, 0.95f, 0.97f, alpha * 0.7f);
            }
            // Pops the per-image push, so the next image starts from the caller's matrix.
            ps.m_85849_();
        }
    }

    private static final ResourceLocation ORIGINAL =
            new ResourceLocation("jujutsucraft", "textures/entities/entity_projection_sorcery.png");

    /**
     * Creates and registers the 4x4 opaque white texture once, on first use, then returns the
     * cached location.
     */
    static ResourceLocation white()
    {
        if (white == null)
        {
            NativeImage img = new NativeImage(4, 4, false);
            for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) img.m_84988_(x, y, 0xFFFFFFFF);
            white = Minecraft.m_91087_().m_91097_().m_118490_(
                    "jujutsuslop_suite_white", new DynamicTexture(img));
        }
        return white;
    }

    /**
     * Counts pooled images only; leaders are not included.
     */
    public static int count() { return IMAGES.size(); }
}
