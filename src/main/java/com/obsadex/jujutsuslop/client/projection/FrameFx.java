package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.projection.ProjectionOwner;
import com.obsadex.jujutsuslop.projection.SuiteRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Gives each projection frame a pane showing a captured portrait of its subject, and shatters
 * the pane when the frame dies or a break is requested; a pane whose frame or subject is gone
 * fades out instead.
 *
 * <p>The subject is rendered once per face into offscreen targets through an orthographic
 * camera sized to the pane. The frame entity itself, and any subject a whole pane holds, are
 * not drawn while the pane is up.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class FrameFx {
  private FrameFx() {}

  // Portrait resolution.
  private static final int TEX_W = 256;
  /**
   * The orthographic capture maps the whole board onto this 256 by 512 target whatever the board's
   * shape, so the portrait's pixels are stretched to fit the board rather than cropped.
   */
  private static final int TEX_H = 512;

  /**
   * Shared and unseeded, so each pane's crack web, fragments and glow phase come out different.
   */
  private static final Random RANDOM = new Random();

  /** One captured panel: its image, the board it is planted on, and any in-progress break. */
  private static final class Cel {
    final int frame;
    /**
     * -1 means no subject yet; the tick loop keeps trying to fill it until the pane is captured.
     */
    int target = -1;
    TextureTarget front;
    TextureTarget back;
    boolean captured;      // both faces have been drawn once
    Vec3 at;               // where it sits in space
    final Quaternionf rot = new Quaternionf();  // how it sits in space -- the board's roll
    final Vector3f spinAxis = new Vector3f(1, 0, 0);  // the axis a roll turns about
    double spinRate;       // the pace it is turning at, rad per tick -- coasts down on its own
    /**
     * -1 means follow has not run since the last capture, so the next follow uses a step of 0 and
     * adds no spin.
     */
    double lastT = -1;
    double handoffAt = -1; // when the hand-off back to the subject began
    Vec3 handoff;          // offset from the subject when a holder let go -- eased out rather than jumped
    double w, h;
    double lift;     // how far the board's bottom edge sits below its anchor
    double born;
    double broke = -1;   // when it came apart
    double released = -1; // when it let go instead of breaking
    double ix, iy;   // where the impact was
    int side = 1;    // which way fragments are thrown out of the board

    // Fragments, built once at the break.
    final List<Shard> shards = new ArrayList<>();
    final List<Rod> rods = new ArrayList<>();
    final List<double[]> cracks = new ArrayList<>();  // sx, sy, ex, ey, delay
    /**
     * Offsets the pulse and sweep phases so panes side by side do not glow in step.
     */
    final float seed = RANDOM.nextFloat();

    Cel(int frame, double now) {
      this.frame = frame;
      this.born = now;
    }

    /**
     * A pane is whole only while neither break time nor release time has been set; both start at
     * -1.
     */
    boolean holding() { return broke < 0 && released < 0; }

    // Height of the board's centre above its anchor.
    double cy() { return h / 2 - lift; }

    // The board's own axes in the world.  Everything is worked out in board space -- x along
    // the board, y up the board, z through it -- and mapped out through this.
    Vec3 axis(float x, float y, float z) {
      // Board space is x along the board, y up the board and z through it.
      var v = new Vector3f(x, y, z).rotate(rot);
      return new Vec3(v.x, v.y, v.z);
    }
    Vec3 right() { return axis(1, 0, 0); }
    Vec3 up()  { return axis(0, 1, 0); }
    Vec3 normal() { return axis(0, 0, 1); }

    // The point the board turns about.
    Vec3 pivot() { return at.m_82520_(0, cy(), 0); }

    // A point that is (x, y, d) in board space, rotated about the pivot.
    Vec3 world(double x, double y, double d) {
      // y is measured from the anchor, so cy is taken off before rotating and added back after;
      // the board therefore turns about its centre, not its bottom edge.
      var v = new Vector3f((float) x, (float) (y - cy()), (float) d).rotate(rot);
      return at.m_82520_(v.x, v.y + cy(), v.z);
    }

    void destroy() {
      // Afterwards both targets are null; face and burst skip a null face, so a destroyed pane
      // draws no portrait.
      if (front != null) front.m_83930_();
      if (back != null) back.m_83930_();
      front = back = null;
    }
  }

  /** A wedge of the pane, cracked out from the impact point. */
  private static final class Shard {
    // Corners in board space, plus where each one reads on the texture.
    final float[] x = new float[3], y = new float[3];
    final float[] u = new float[3], v = new float[3];
    double cx, cy;     // centre, so it spins about itself
    double vx, vy, vd; // board-space drift, plus how far out of the board it is thrown
    double spin;       // rad per tick
    double life;
    final Vector3f axis = new Vector3f();
  }

  /** A slice of the frame's edge, thrown out on its own. */
  private static final class Rod {
    double x0, y0, x1, y1; // board space
    double vx, vy, vd;
    double spin;
    final Vector3f axis = new Vector3f();
  }

  private static final Map<Integer, Cel> CELS = new HashMap<>();

  /** Frame id -> {target id, time bound}, set by {@link #bind}; dropped after 60 ticks. */
  private static final Map<Integer, int[]> BINDS = new HashMap<>();
  // Subject id -> frame id for every whole, captured pane.
  private static final Map<Integer, Integer> HELD = new HashMap<>();

  private static boolean capturing;
  /** When the last impact flash began. */
  private static double impactAt = -100;
  // How hard that impact hits -- a near break jars the lens, one across the street barely.
  private static double impactStrength;

  public static boolean capturing() { return capturing; }
  public static int cels() { return CELS.size(); }
  public static int captured() {
    int n = 0;
    for (var c : CELS.values()) if (c.captured) n++;
    return n;
  }

  /** Count of panes broken so far. */
  private static int bursts;
  public static int bursts() { return bursts; }

  // Outcome of the last break request on this client.
  public static String lastBreak = "";

  /** Whether a whole pane holds this entity's image. */
  public static boolean holds(int entity) { return HELD.containsKey(entity); }

  /** Tilt of the live panel in degrees -- 0 upright, 90 lying flat; -1 if there is none. */
  public static double tilt(int entity) {
    var f = HELD.get(entity);
    var c = f == null ? null : CELS.get(f);
    if (c == null) return -1;
    // Between the board's up axis and world up.
    return Math.toDegrees(Math.acos(Mth.m_14008_(c.up().f_82480_, -1.0, 1.0)));
  }

  /** Binds a frame to a target; a target of -1 shatters the frame's pane instead. */
  public static void bind(int frame, int target) {
    if (target == -1) {
      var c = CELS.get(frame);
      // The outcome is recorded first. A pane that is whole but not yet captured is still marked
      // broken below, with no fragments; it is then dropped by the 40-tick rule in tick.
      lastBreak = c == null ? "no pane"
          : !c.holding() ? "pane already let go" : !c.captured ? "pane not captured" : "shattered";
      if (c != null && c.holding()) shatter(c, SuiteClient.now(0));
      return;
    }
    // The time is stored as an int so it fits the int array; BINDS entries expire 60 ticks after
    // this.
    BINDS.put(frame, new int[]{target, (int) SuiteClient.now(0)});
    // A pane that already has a subject keeps it.
    var c = CELS.get(frame);
    if (c != null && c.target < 0) c.target = target;
  }

  // --- tracking ----------------------------------------------------------

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent e) {
    // Runs once per tick, at the end phase.
    if (e.phase != TickEvent.Phase.END) return;
    var mc = Minecraft.m_91087_();
    // With no level loaded, every pane and its targets is dropped.
    if (mc.f_91073_ == null) { clear(); return; }
    // While paused nothing advances, and no pane times out.
    if (mc.m_91104_()) return;
    double now = SuiteClient.now(0);

    // Pick up new frames, taking the target of a pending bind if there is one.
    for (var en : mc.f_91073_.m_104735_()) {
      if (en instanceof FrameEntity f) {
        if (f.m_6084_() && !CELS.containsKey(f.m_19879_())) {
          // A frame for which AirFreezeFx.isAir is true never gets a pane.
          if (AirFreezeFx.isAir(f.m_19879_())) continue;
          var c = new Cel(f.m_19879_(), now);
          var b = BINDS.get(f.m_19879_());
          if (b != null) c.target = b[0];
          CELS.put(f.m_19879_(), c);
        }
      }
    }

    for (var c : CELS.values()) {
      var f = mc.f_91073_.m_6815_(c.frame);
      if (c.target < 0) {
        var b = BINDS.get(c.frame);
        if (b != null) c.target = b[0];
        else if (f != null && now - c.born >= 3) c.target = nearest(mc.f_91073_, f);
      }
      // Released and broken panes are only waiting to be dropped; the checks below apply only to
      // whole ones.
      if (!c.holding()) continue;

      var t = c.target >= 0 ? mc.f_91073_.m_6815_(c.target) : null;
      // Order matters: a frame that has been removed fades out, and only one still present but
      // dead shatters.
      if (f == null || f.m_213877_()) { release(c, now); continue; }
      if (f instanceof LivingEntity lf && lf.m_21224_()) { shatter(c, now); continue; }
      // The subject is gone -- a panel cannot track someone who is no longer there.
      if (c.captured && t == null) { release(c, now); continue; }
    }

    // Drop finished panes, and ones that never managed a capture.
    CELS.values().removeIf(c -> {
      // A broken pane is kept 40 ticks: 2.4 of cracking plus fragments that live at most 36, so
      // 38.4 in all. A released pane is kept 6 ticks, past its 5-tick fade.
      boolean done = (AirFreezeFx.isAir(c.frame) && c.holding())
          || (c.broke >= 0 && now - c.broke > 40)
          || (c.released >= 0 && now - c.released > 6)
          || (!c.captured && c.holding() && now - c.born > 40);
      if (done) c.destroy();
      return done;
    });

    // Rebuilt from scratch every tick, so a subject stops being hidden the tick its pane breaks or
    // lets go. Only one frame id is kept per subject.
    HELD.clear();
    for (var c : CELS.values()) if (c.holding() && c.captured && c.target >= 0) HELD.put(c.target, c.frame);

    BINDS.values().removeIf(b -> now - b[1] > 60);
  }

  public static void clear() {
    for (var c : CELS.values()) c.destroy();
    CELS.clear();
    BINDS.clear();
    HELD.clear();
  }

  /** The nearest living thing that could plausibly be in frame of it. */
  private static int nearest(Level level, Entity frame) {
    LivingEntity best = null;
    // Squared distance, between the two entities' positions, so nothing farther than 2.6 blocks is
    // picked even inside the 2.5-inflated box.
    double bestD = 2.6 * 2.6;
    for (var l : level.m_45976_(LivingEntity.class, frame.m_20191_().m_82400_(2.5))) {
      // The cast to Object lets the instanceof test compile, because Java rejects instanceof
      // between types it can prove unrelated.
      if ((Object) l instanceof FrameEntity || l instanceof ProjectionOwner) continue;
      if (!l.m_6084_()) continue;
      double d = l.m_20182_().m_82557_(frame.m_20182_());
      if (d < bestD) { bestD = d; best = l; }
    }
    return best == null ? -1 : best.m_19879_();
  }

  // --- break -------------------------------------------------------------

  private static void release(Cel c, double now) { c.released = now; }

  private static void shatter(Cel c, double now) {
    c.broke = now;
    // An uncaptured pane gets a break time but no fragments, sound or flash; drawAll never draws
    // it anyway.
    if (!c.captured) return;
    var mc = Minecraft.m_91087_();

    var eye = mc.f_91063_.m_109153_().m_90583_();
    var rel = eye.m_82546_(c.pivot());
    // Fragments are thrown away from the side the camera is on.
    c.side = c.normal().m_82526_(rel) >= 0 ? -1 : 1;

    // Where the impact lands: under the camera's position for a near break, somewhere random
    // near the middle for a far one.
    double px = rel.m_82526_(c.right());
    // The projection onto up is measured from the pivot, so cy is added back to make it measured
    // from the anchor, like the rest of board space.
    double py = rel.m_82526_(c.up()) + c.cy();
    // Near means within 12 blocks, compared squared.
    boolean near = rel.m_82556_() < 12 * 12;
    // A near hit is kept to the middle 60% of the width and between 20% and 78% up the board. A
    // far one lands within the middle 40% of the width, at 55% up.
    c.ix = near ? Mth.m_14008_(px, -c.w * 0.3, c.w * 0.3) : (RANDOM.nextDouble() - 0.5) * c.w * 0.4;
    c.iy = near ? Mth.m_14008_(py - 0.2, c.h * 0.2 - c.lift, c.h * 0.78 - c.lift) : (c.h * 0.55 - c.lift);

    cracks(c);
    shards(c);
    rods(c);

    bursts++;
    double dist = Math.sqrt(eye.m_82557_(c.at));
    // Example: 5.5 blocks or closer gives full strength, 11 gives 0.75, and 27.5 or more gives 0.
    // A zero-strength break leaves impactAt alone, and the overlay then stays off.
    impactStrength = Mth.m_14008_(1.25 - dist / 22.0, 0.0, 1.0);
    if (impactStrength > 0) impactAt = now;
    // Steel on steel, and a fracture.
    float pitch = 0.5f + RANDOM.nextFloat() * 0.1f;
    mc.f_91073_.m_7785_(c.at.f_82479_, c.at.f_82480_ + 1, c.at.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.5f, pitch, false);
    mc.f_91073_.m_7785_(c.at.f_82479_, c.at.f_82480_ + 1, c.at.f_82481_, SoundEvents.f_12313_, SoundSource.PLAYERS, 1.2f, 0.55f, false);
    mc.f_91073_.m_7785_(c.at.f_82479_, c.at.f_82480_ + 1, c.at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.35f, 1.9f, false);
  }

  /** The web: jittered spokes from the impact to the edge, plus rings, generated once per break. */
  private static void cracks(Cel c) {
    // 9 to 12 spokes of 3 to 5 segments each. Spokes reach 1.2 times the longer side, so they run
    // off the board; panel clamps them to its edges.
    int rays = 9 + RANDOM.nextInt(4);
    double reach = Math.max(c.w, c.h) * 1.2;
    for (int i = 0; i < rays; i++) {
      double ang = (i + RANDOM.nextDouble() * 0.7) / rays * Math.PI * 2;
      double x = c.ix, y = c.iy;
      int segs = 3 + RANDOM.nextInt(3);
      for (int s = 0; s < segs; s++) {
        double len = reach / segs * (0.6 + RANDOM.nextDouble() * 0.7);
        double a = ang + RANDOM.nextGaussian() * 0.35;
        double nx = x + Math.cos(a) * len, ny = y + Math.sin(a) * len;
        // The delay is the segment's index over the count, from 0 to at most 0.8, so inner
        // segments grow first.
        c.cracks.add(new double[]{x, y, nx, ny, s / (double) segs});
        x = nx; y = ny;
      }
    }
    // A couple of rings, which is what makes it read as glass failing.
    for (int ring = 0; ring < 2; ring++) {
      double r0 = (0.16 + ring * 0.22) * Math.min(c.w, c.h);
      int n = 9;
      for (int i = 0; i < n; i++) {
        double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
        double ra = r0 * (0.8 + RANDOM.nextDouble() * 0.4);
        double rb = r0 * (0.8 + RANDOM.nextDouble() * 0.4);
        c.cracks.add(new double[]{c.ix + Math.cos(a0) * ra, c.iy + Math.sin(a0) * ra,
            c.ix + Math.cos(a1) * rb, c.iy + Math.sin(a1) * rb, 0.15 + ring * 0.3});
      }
    }
  }

  /** Cut the face into fragments around the impact, and give each its throw. */
  private static void shards(Cel c) {
    // 4 by 8 cells, two triangles each: 64 fragments.
    int cols = 4, rows = 8;
    // Jittered grid of points, so no two panes break the same way.
    double[][] px = new double[cols + 1][rows + 1], py = new double[cols + 1][rows + 1];
    double x0 = -c.w / 2, y0 = -c.lift;
    for (int i = 0; i <= cols; i++) for (int j = 0; j <= rows; j++) {
      boolean edgeX = i == 0 || i == cols, edgeY = j == 0 || j == rows;
      // Edge points are not jittered, so the fragments together still tile the exact rectangle.
      // Inner points move by up to 40% of a cell.
      px[i][j] = x0 + c.w * i / cols + (edgeX ? 0 : (RANDOM.nextDouble() - 0.5) * c.w / cols * 0.8);
      py[i][j] = y0 + c.h * j / rows + (edgeY ? 0 : (RANDOM.nextDouble() - 0.5) * c.h / rows * 0.8);
    }
    double diag = Math.hypot(c.w, c.h);
    for (int i = 0; i < cols; i++) for (int j = 0; j < rows; j++) {
      var tris = RANDOM.nextBoolean()
          ? new double[][]{{px[i][j], py[i][j], px[i + 1][j], py[i + 1][j], px[i + 1][j + 1], py[i + 1][j + 1]},
                           {px[i][j], py[i][j], px[i + 1][j + 1], py[i + 1][j + 1], px[i][j + 1], py[i][j + 1]}}
          : new double[][]{{px[i][j], py[i][j], px[i + 1][j], py[i + 1][j], px[i][j + 1], py[i][j + 1]},
                           {px[i + 1][j], py[i + 1][j], px[i + 1][j + 1], py[i + 1][j + 1], px[i][j + 1], py[i][j + 1]}};
      for (var t : tris) {
        var s = new Shard();
        for (int k = 0; k < 3; k++) {
          s.x[k] = (float) t[k * 2]; s.y[k] = (float) t[k * 2 + 1];
          // Board position 0..1, which is also where it reads on the texture.
          s.u[k] = (float) ((t[k * 2] - x0) / c.w);
          s.v[k] = (float) ((t[k * 2 + 1] - y0) / c.h);
        }
        s.cx = (s.x[0] + s.x[1] + s.x[2]) / 3; s.cy = (s.y[0] + s.y[1] + s.y[2]) / 3;
        double dx = s.cx - c.ix, dy = s.cy - c.iy;
        // The 0.05 floor keeps a fragment centred on the impact from dividing by zero.
        double d = Math.max(0.05, Math.hypot(dx, dy));
        // Thrown away from where it was hit, fast near the impact and slow at the edge.
        double burst = 0.10 + RANDOM.nextDouble() * 0.28 + 0.32 * Math.max(0, 1 - d / diag * 1.6);
        s.vx = dx / d * burst;
        s.vy = dy / d * burst + 0.06;
        // Thrown out of the board, the way the hit goes.
        s.vd = c.side * (0.12 + RANDOM.nextDouble() * 0.42 + 0.25 * Math.max(0, 1 - d / diag * 2));
        s.axis.set((float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian()).normalize();
        s.spin = (0.25 + RANDOM.nextDouble() * 0.7) * (RANDOM.nextBoolean() ? 1 : -1);
        // 22 to 36 ticks; the last 8 of them fade out.
        s.life = 22 + RANDOM.nextDouble() * 14;
        c.shards.add(s);
      }
    }
  }

  /** Break the frame's own border into a few members that fly apart. */
  private static void rods(Cel c) {
    double hw = c.w / 2;
    double b = -c.lift, t = c.h - c.lift, m = (b + t) / 2;
    // Eight members: each of the four sides is split in two.
    double[][] segs = {
        // top, bottom
        {-hw, t, 0, t}, {0, t, hw, t}, {-hw, b, 0, b}, {0, b, hw, b},
        // the two sides, split so they come apart
        {-hw, b, -hw, m}, {-hw, m, -hw, t}, {hw, b, hw, m}, {hw, m, hw, t},
    };
    for (var s : segs) {
      var r = new Rod();
      r.x0 = s[0]; r.y0 = s[1]; r.x1 = s[2]; r.y1 = s[3];
      double mx = (s[0] + s[2]) / 2 - c.ix, my = (s[1] + s[3]) / 2 - c.iy;
      // The 0.1 floor keeps a member centred on the impact from dividing by zero.
      double d = Math.max(0.1, Math.hypot(mx, my));
      r.vx = mx / d * (0.2 + RANDOM.nextDouble() * 0.25);
      r.vy = my / d * (0.2 + RANDOM.nextDouble() * 0.25) + 0.05;
      r.vd = c.side * (0.05 + RANDOM.nextDouble() * 0.2);
      r.axis.set((float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian(), (float) RANDOM.nextGaussian()).normalize();
      r.spin = (0.3 + RANDOM.nextDouble() * 0.6) * (RANDOM.nextBoolean() ? 1 : -1);
      c.rods.add(r);
    }
  }

  // --- capture -----------------------------------------------------------

  /** Frames, and subjects whose image a whole pane holds, are not drawn -- the pane stands in
      for them. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void hide(RenderLivingEvent.Pre<?, ?> e) {
    // During capture the subject has to render into the texture, so nothing is hidden then.
    if (capturing) return;
    var en = e.getEntity();
    // This only cancels living renders, so a pane's subject is hidden only if it is a
    // LivingEntity.
    if ((Object) en instanceof FrameEntity || HELD.containsKey(en.m_19879_())) e.setCanceled(true);
  }

  /** Capture pending portraits during the GUI pass, after the level has been drawn. */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void gui(RenderGuiEvent.Pre e) {
    captureDue(e.getPartialTick());
  }

  @SubscribeEvent
  public static void stage(RenderLevelStageEvent e) {
    var mc = Minecraft.m_91087_();
    // With the GUI hidden the GUI pass does not run, so capture at the end of the level instead.
    if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && mc.f_91066_.f_92062_) {
      captureDue(e.getPartialTick());
    }
    if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && !OculusCompat.isRenderingShadowPass()) {
      draw(e);
    }
  }

  private static void captureDue(float partial) {
    var mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    int done = 0;
    for (var c : CELS.values()) {
      if (c.captured || !c.holding()) continue;
      // Panes skipped here, past the three per pass, or whose subject is not alive, are tried
      // again next pass until the 40-tick limit.
      if (c.target < 0 || done >= 3) continue;  // a few per pass, so it never spikes
      if (mc.f_91073_.m_6815_(c.target) instanceof LivingEntity t && t.m_6084_()) {
        capture(c, t, partial);
        done++;
      }
    }
  }

  /** Render the subject straight into the offscreen targets, through an orthographic camera
      sized to the panel, once facing front and once facing back. */
  private static void capture(Cel c, LivingEntity t, float partial) {
    var mc = Minecraft.m_91087_();

    // Size the board around the subject's bounding box, at least 1.55 times taller than wide.
    double bw = t.m_20205_(), bh = t.m_20206_();
    // Example: a 0.6 by 1.8 subject gives h 2.35 and w 1.4. Since 2.35 is not under 1.4 × 1.55 =
    // 2.17, h stays, and lift is 0.22. A 1.4 by 0.9 subject gives w 2.2, so h is raised to 3.41.
    c.h = bh + 0.55;
    c.w = Math.max(bw + 0.8, c.h * 0.46);
    if (c.h < c.w * 1.55) c.h = c.w * 1.55;
    c.lift = (c.h - bh) * 0.4;

    var frameEntity = mc.f_91073_.m_6815_(c.frame);
    c.at = t.m_20318_(partial);
    // Face the way the frame faces, or the subject if the frame is gone.
    float yaw = frameEntity instanceof FrameEntity fe ? fe.m_146908_() : t.m_146908_();
    // This sets the rotation outright, so any roll left from an earlier capture is dropped.
    c.rot.rotationY((float) Math.toRadians(-yaw));
    c.lastT = -1;  // the first follow does not get to invent a velocity

    // Targets are made once per pane and reused if it is captured again.
    if (c.front == null) {
      c.front = new TextureTarget(TEX_W, TEX_H, true, Minecraft.f_91002_);
      c.front.m_83931_(0f, 0f, 0f, 0f);
    }
    if (c.back == null) {
      c.back = new TextureTarget(TEX_W, TEX_H, true, Minecraft.f_91002_);
      c.back.m_83931_(0f, 0f, 0f, 0f);
    }

    // Swap the projection and model matrices for the duration, so the real entity renderer
    // can be reused as is.
    var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    // Saved so the finally block can restore exactly what the level pass had.
    var sorting = RenderSystem.getVertexSorting();
    var view = RenderSystem.getModelViewStack();
    view.m_85836_();
    // The entity is drawn with a fresh PoseStack at the origin, so its feet sit at y 0 of the
    // capture.
    view.m_166856_();
    RenderSystem.applyModelViewMatrix();
    // An orthographic "framing" camera: the body fills the panel edge to edge.
    RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
        (float) (-c.w / 2), (float) (c.w / 2), (float) (-c.lift), (float) (c.h - c.lift), -64, 64), VertexSorting.f_276633_);

    Lighting.m_166384_();
    // Lets hide() pass the subject through. The finally block resets it even if a renderer throws.
    capturing = true;
    try {
      // Front face at yaw 0, back face turned round at 180.
      c.captured = stamp(c.front, t, partial, 0f) & stamp(c.back, t, partial, 180f);
    } finally {
      capturing = false;
      view.m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.setProjectionMatrix(projection, sorting);
      Lighting.m_84931_();
      // Rebinds the client's target that stamp's binds replaced; without this, later drawing in
      // the frame would land in the last stamped texture.
      mc.m_91385_().m_83947_(true);
    }
  }

  /** Draw one face.  Returns false if the subject could not be drawn at all. */
  private static boolean stamp(TextureTarget into, LivingEntity t, float partial, float facing) {
    var mc = Minecraft.m_91087_();
    // Cleared each time, to the transparent colour set at creation, so a recapture does not draw
    // over the old image and unpainted texels stay see-through.
    into.m_83954_(Minecraft.f_91002_);
    into.m_83947_(true);

    // Turn the subject to the given facing, keeping the head's turn relative to the body.
    float bodyO = t.f_20884_, body = t.f_20883_, headO = t.f_20886_, head = t.f_20885_;
    float yRotO = t.f_19859_, yRot = t.m_146908_();
    // Wrapped, so a head at 170 and a body at -170 give -20 rather than 340.
    float look = Mth.m_14177_(Mth.m_14189_(partial, headO, head) - Mth.m_14189_(partial, bodyO, body));
    // Previous and current values are both set, so interpolating at any partial tick gives exactly
    // the facing.
    t.f_20883_ = t.f_20884_ = facing;
    t.f_20885_ = t.f_20886_ = facing + look;
    t.f_19859_ = facing;
    t.m_146922_(facing);

    boolean ok;
    try {
      var buffers = mc.m_91269_().m_110104_();
      // Name tags, shadows and leashes are left out of the portrait.
      MultiBufferSource body3d = type -> {
        if (isText(type)) return NOOP;
        return buffers.m_6299_(type);
      };
      var renderer = mc.m_91290_().m_114382_(t);
      // Drawn at full block and sky light, so the portrait does not depend on where the subject
      // stands.
      renderer.m_7392_(t, facing, partial, new PoseStack(), body3d, 0xF000F0);
      // Flushed here, while the ortho matrices and this target are still bound.
      buffers.m_109911_();
      ok = true;
    } catch (RuntimeException ignored) {
      ok = false;
    } finally {
      // Restored whatever happened, so the live entity is not left turned to the capture facing.
      t.f_20884_ = bodyO;
      t.f_20883_ = body;
      t.f_20886_ = headO;
      t.f_20885_ = head;
      t.f_19859_ = yRotO;
      t.m_146922_(yRot);
    }
    return ok;
  }

  /** Whether a render type is text, a shadow or a leash, judged by its name. */
  private static boolean isText(RenderType type) {
    String full = type.toString();
    int open = full.indexOf('['), colon = full.indexOf(':', open + 1);
    // Example: "X[foo_shadow:...]" gives "foo_shadow". A string with no bracket is matched whole.
    String name = open >= 0 && colon > open ? full.substring(open + 1, colon) : full;
    return name.startsWith("text") || name.contains("shadow") || name.contains("leash");
  }

  /** Swallows whatever is drawn into it. */
  private static final VertexConsumer NOOP = new VertexConsumer() {
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override
    public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override
    public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override
    public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override
    public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override
    public void m_5752_() {}
    public void m_7404_(int r, int g, int b, int a) {}
    public void m_141991_() {}
  };

  /** Keep a whole pane with its subject: held in front of a seizing player while one holds it,
      eased back onto the subject afterwards, and rolled by how fast it is carried. */
  private static void follow(Cel c, Minecraft mc, float partial, double now) {
    if (!(mc.f_91073_.m_6815_(c.target) instanceof LivingEntity t)) return;
    var to = t.m_20318_(partial);
    // Clamped to 0..2 ticks, so a long stall cannot make one step invent a huge velocity.
    double dt = c.lastT < 0 ? 0 : Mth.m_14008_(now - c.lastT, 0.0, 2.0);
    c.lastT = now;

    var hold = holder(mc, c, now, partial);
    if (hold != null) {
      double[] o = SuiteRules.seizeHold(now - hold.cue().start(), hold.cue().yaw(), t.m_20205_());
      var held = hold.at().m_82520_(o[0], o[1], o[2]);
      // The pane turns to face along the hold offset only when that offset is over 1 cm
      // horizontally (1e-4 squared), so a near-zero offset cannot flip it.
      if (o[0] * o[0] + o[2] * o[2] > 1e-4) c.rot.rotationY((float) -Math.atan2(-o[0], o[2]));
      c.spinRate = 0;
      // Recorded every held frame. The ease timer is reset so the ease-out starts when the hold
      // ends, not when it began.
      c.handoff = held.m_82546_(to);
      c.handoffAt = -1;
      c.at = held;
      return;
    }

    // Ease the leftover offset away over 3 ticks (smoothstep).
    if (c.handoff != null) {
      if (c.handoffAt < 0) c.handoffAt = now;
      double u = Mth.m_14008_((now - c.handoffAt) / 3.0, 0.0, 1.0);
      // Smoothstep: u 0.5 gives 0.5, and the ends have zero slope, so the pane leaves the holder
      // and settles without a jolt.
      u = u * u * (3 - 2 * u);
      to = to.m_82549_(c.handoff.m_82490_(1 - u));
      if (u >= 1) c.handoff = null;
    }

    if (dt > 1e-4) {
      // Velocity in blocks per tick, taken from where the pane is drawn, not where the subject
      // was.
      var vel = to.m_82546_(c.at).m_82490_(1 / dt);
      double speed = vel.m_82553_();
      if (speed > 0.3) {
        // Roll about the horizontal axis across the motion, tipped a little along it.
        var across = new Vec3(0, 1, 0).m_82537_(vel);
        if (across.m_82556_() < 1e-6) across = c.right();
        across = across.m_82541_();
        var along = vel.m_82490_(1 / speed);
        c.spinAxis.set((float) (across.f_82479_ + along.f_82479_ * 0.3),
            (float) (across.f_82480_ + along.f_82480_ * 0.3),
            (float) (across.f_82481_ + along.f_82481_ * 0.3)).normalize();
        // Example: 1 block per tick gives 0.3 rad per tick; the 0.85 cap is reached at about 2.83.
        c.spinRate = Math.min(0.85, speed * 0.3);
      } else {
        // Keeps 35% of the spin per tick: 0.3 falls to about 0.037 in two ticks.
        c.spinRate *= Math.pow(0.35, dt);
      }
      if (c.spinRate > 0.001) {
        // Premultiplied, so the roll is about a world axis applied on top of the current
        // orientation.
        c.rot.premul(new Quaternionf().fromAxisAngleRad(c.spinAxis, (float) (c.spinRate * dt)));
      }
    }
    c.at = to;
  }

  private record Hold(Vec3 at, SuiteClient.Cue cue) {}

  /** The player currently seizing this pane's subject, if any, and their seize. */
  private static Hold holder(Minecraft mc, Cel c, double now, float partial) {
    for (Map.Entry<UUID, SuiteClient.Cue> e : SuiteClient.SEIZES.entrySet()) {
      var q = e.getValue();
      // Whiffed seizes, seizes of another subject, and seizes 13 ticks old or more are ignored.
      // The first matching player present wins.
      if (q.whiff() || q.target() != c.target || now - q.start() >= 13) continue;
      Player p = mc.f_91073_.m_46003_(e.getKey());
      if (p != null) return new Hold(p.m_20318_(partial), q);
    }
    return null;
  }

  // --- draw --------------------------------------------------------------

  /**
   * Under shaders with the MaxSpeed filter active, panes are not drawn at the level stage but
   * from the GUI pass ({@link #overFrame}); the view needed for that is saved here.
   */
  private static boolean deferred;
  private static final Matrix4f VIEW = new Matrix4f();
  private static final Matrix4f PROJECTION = new Matrix4f();
  private static Vec3 camera;
  private static float partialTick;

  private static void draw(RenderLevelStageEvent e) {
    // Cleared so overFrame draws nothing once the last pane is gone.
    if (CELS.isEmpty()) { deferred = false; return; }
    var mc = Minecraft.m_91087_();
    // The render pass is the frame's one steady beat, so follow from here.
    for (var c : CELS.values()) {
      if (c.captured && c.holding()) follow(c, mc, e.getPartialTick(), SuiteClient.now(e.getPartialTick()));
    }

    deferred = OculusCompat.isShadersActive() && MaxSpeedFilter.active();
    if (deferred) {
      // Copied, so overFrame can use this frame's view after the event is over.
      VIEW.set(e.getPoseStack().m_85850_().m_252922_());
      PROJECTION.set(e.getProjectionMatrix());
      camera = e.getCamera().m_90583_();
      partialTick = e.getPartialTick();
      return;
    }
    drawAll(e.getPoseStack().m_85850_().m_252922_(), e.getCamera().m_90583_(), e.getPartialTick(), false);
  }

  /** Draw the deferred panes over the finished frame, with the saved view and a cleared depth
   *  buffer; panes hidden behind blocks are skipped by a ray test instead. */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void overFrame(RenderGuiEvent.Pre e) {
    if (!deferred || CELS.isEmpty() || camera == null) return;
    // Flushes what the GUI has queued so far.
    e.getGuiGraphics().m_280262_();
    RenderSystem.backupProjectionMatrix();
    RenderSystem.setProjectionMatrix(new Matrix4f(PROJECTION), VertexSorting.f_276450_);
    var stack = RenderSystem.getModelViewStack();
    stack.m_85836_();
    stack.m_166856_();
    RenderSystem.applyModelViewMatrix();
    // The world's depth is gone after this, which is why seen() replaces depth testing for
    // whole-pane occlusion.
    RenderSystem.clear(256, Minecraft.f_91002_);  // depth buffer bit
    try {
      // Copies again, so drawAll cannot alter the saved matrices.
      drawAll(new Matrix4f(VIEW), camera, partialTick, true);
    } finally {
      stack.m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.restoreProjectionMatrix();
    }
  }

  /** Whether the pane's pivot can be seen from the camera past the blocks in between. */
  private static boolean seen(Minecraft mc, Cel c, Vec3 cam) {
    var to = c.pivot();
    BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
        cam, to, ClipContext.Block.VISUAL,
        ClipContext.Fluid.NONE, mc.f_91074_));
    return hit.m_6662_() == HitResult.Type.MISS
        || hit.m_82450_().m_82557_(to) < 1.0;
  }

  private static void drawAll(Matrix4f m, Vec3 cam, float partial, boolean overFrame) {
    var mc = Minecraft.m_91087_();
    final double now = SuiteClient.now(partial);
    final boolean hand = mc.f_91066_.m_92176_().m_90612_();
    RenderSystem.enableDepthTest();
    RenderSystem.disableCull();
    RenderSystem.enableBlend();

    // Mark the whole panes, and panes still cracking, in the MaxSpeed filter's mask.
    if (!overFrame && MaxSpeedFilter.beginMask()) {
      RenderSystem.setShader(GameRenderer::m_172811_);
      RenderSystem.defaultBlendFunc();
      var b = begin(DefaultVertexFormat.f_85815_);
      for (var c : CELS.values()) {
        if (!c.captured) continue;
        if (own(c, mc, hand)) continue;
        double age = now - (c.broke >= 0 ? c.broke : c.born);
        if (!c.holding() && !(c.broke >= 0 && age < 2.4)) continue;
        quad(b, m, cam, c, -c.w / 2 - 0.1, -c.lift - 0.1, c.w / 2 + 0.1, c.h - c.lift + 0.1, 0, 1, 1, 1, 1);
      }
      Tesselator.m_85913_().m_85914_();
      MaxSpeedFilter.endMask();
    }

    for (var c : CELS.values()) {
      if (!c.captured) continue;
      if (own(c, mc, hand)) continue;
      if (overFrame && !seen(mc, c, cam)) continue;  // wall-occluded portrait: skip in composite

      if (c.holding()) {
        panel(m, cam, c, now - c.born, 1.0, 1.0, null);
      } else if (c.released >= 0) {
        // A released pane fades and shrinks slightly over 5 ticks.
        double u = (now - c.released) / 5.0;
        if (u < 1) panel(m, cam, c, now - c.born, 1.0 - u, 1.0 - 0.12 * u, null);
      } else {
        // A broken pane cracks for 2.4 ticks, then bursts.
        double t = now - c.broke;
        if (t < 2.4) panel(m, cam, c, now - c.born, 1, 1, t / 2.4);
        else burst(m, cam, c, t - 2.4);
      }
    }

    RenderSystem.depthMask(true);
    RenderSystem.defaultBlendFunc();
    RenderSystem.enableCull();
  }

  /** First-person exclusion: the local player's own pane is not drawn in their face. */
  private static boolean own(Cel c, Minecraft mc, boolean hand) {
    return hand && mc.f_91074_ != null && c.target == mc.f_91074_.m_19879_();
  }

  // --- helpers -------------------------------------------------------------

  private static BufferBuilder begin(VertexFormat format) {
    var b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.QUADS, format);
    return b;
  }

  private static void vertex(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p,
                             float r, float g, float bl, float a) {
    b.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
        .m_85950_(r, g, bl, a).m_5752_();
  }

  /** A board-space quad at depth {@code d} from the centre of the pane. */
  private static void quad(BufferBuilder b, Matrix4f m, Vec3 cam, Cel c,
                           double x0, double y0, double x1, double y1, double d, float r, float g, float bl, float a) {
    vertex(b, m, cam, c.world(x0, y0, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x1, y0, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x1, y1, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x0, y1, d), r, g, bl, a);
  }

  /** A strip of the board along (x0,y0)-(x1,y1), {@code width} across -- which is what a crack
      is, and what a seam is drawn as. */
  private static void line(BufferBuilder b, Matrix4f m, Vec3 cam, Cel c,
                           double x0, double y0, double x1, double y1, double width, double d,
                           float r, float g, float bl, float a) {
    double dx = x1 - x0, dy = y1 - y0;
    double l = Math.max(1e-4, Math.hypot(dx, dy));
    // The normal to the strip, at half the width either side.
    double nx = -dy / l * width / 2, ny = dx / l * width / 2;
    vertex(b, m, cam, c.world(x0 + nx, y0 + ny, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x1 + nx, y1 + ny, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x1 - nx, y1 - ny, d), r, g, bl, a);
    vertex(b, m, cam, c.world(x0 - nx, y0 - ny, d), r, g, bl, a);
  }

  /** A rectangle outline made of four strips. */
  private static void rect(BufferBuilder b, Matrix4f m, Vec3 cam, Cel c,
                           double x0, double y0, double x1, double y1, double width, double d,
                           float r, float g, float bl, float a) {
    line(b, m, cam, c, x0 - width / 2, y0, x1 + width / 2, y0, width, d, r, g, bl, a);
    line(b, m, cam, c, x0 - width / 2, y1, x1 + width / 2, y1, width, d, r, g, bl, a);
    line(b, m, cam, c, x0, y0, x0, y1, width, d, r, g, bl, a);
    line(b, m, cam, c, x1, y0, x1, y1, width, d, r, g, bl, a);
  }

  /** A strip through the pane's thickness along one edge. */
  private static void edge(BufferBuilder b, Matrix4f m, Vec3 cam, Cel c,
                           double x0, double y0, double x1, double y1, float a) {
    vertex(b, m, cam, c.world(x0, y0, -0.035), 0.8f, 0.94f, 1f, a);
    vertex(b, m, cam, c.world(x1, y1, -0.035), 0.8f, 0.94f, 1f, a);
    vertex(b, m, cam, c.world(x1, y1, 0.035), 0.8f, 0.94f, 1f, a);
    vertex(b, m, cam, c.world(x0, y0, 0.035), 0.8f, 0.94f, 1f, a);
  }

  /** Draws a whole pane: wash, both portrait faces and trim.  {@code crack} is the 0..1
      progress of a break under way, or null. */
  private static void panel(Matrix4f m, Vec3 cam, Cel c, double age, double fade, double scale, Double crack) {
    // A slight pop over the first 3 ticks as the pane appears.
    double intro = Mth.m_14008_(age / 3.0, 0, 1);
    // Example: it starts at 1.10 times the size, is 1.025 at 1.5 ticks, and is 1 from 3 ticks on.
    double pop = 1.0 + 0.10 * (1 - intro) * (1 - intro);
    double s = scale * pop;

    double hw = c.w / 2 * s, b0 = -c.lift * s, t0 = (c.h - c.lift) * s;
    float a = (float) fade;

    RenderSystem.setShader(GameRenderer::m_172811_);
    RenderSystem.defaultBlendFunc();
    // The wash does not write depth, so it cannot hide the portrait drawn after it.
    RenderSystem.depthMask(false);
    var b = begin(DefaultVertexFormat.f_85815_);

    // A faint blue wash across the pane.
    quad(b, m, cam, c, -hw, b0, hw, t0, 0, 0.72f, 0.9f, 1f, 0.13f * a);
    Tesselator.m_85913_().m_85914_();

    // --- the portrait, each face at its own depth, dimmed a little as it cracks.
    float ca = a * (float) (crack == null ? 1 : 1 - 0.15 * crack);
    // The faces sit at ±0.035, trim at ±0.039, the sweep at ±0.041 and cracks at ±0.043. Each
    // layer is just outside the one before, so it wins the depth test over it.
    face(m, cam, c, c.front, hw, b0, t0, 0.035, false, ca);
    face(m, cam, c, c.back, hw, b0, t0, -0.035, true, ca);

    // --- trim, drawn additively over the portrait.
    RenderSystem.setShader(GameRenderer::m_172811_);
    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    RenderSystem.depthMask(false);
    b = begin(DefaultVertexFormat.f_85815_);

    // A pulsing glow around the board.
    double pulse = 0.85 + 0.15 * Math.sin(age * 0.5 + c.seed * 6.0f);
    for (int k = 0; k < 3; k++) {
      double g = 0.05 + k * 0.07;
      rect(b, m, cam, c, -hw - g, b0 - g, hw + g, t0 + g, 0.07, 0, 0.55f, 0.85f, 1f, (float) (0.16 / (k + 1) * pulse * a));
    }

    // The pane's edges.
    edge(b, m, cam, c, -hw, b0, hw, b0, 0.55f * a);
    edge(b, m, cam, c, -hw, t0, hw, t0, 0.55f * a);
    edge(b, m, cam, c, -hw, b0, -hw, t0, 0.55f * a);
    edge(b, m, cam, c, hw, b0, hw, t0, 0.55f * a);

    // On both faces: a border, an inset frame, and a column of small squares down each side.
    double inset = Math.min(0.13, c.w * 0.13) * s;
    // Example: w 1.4 gives an inset of 0.13, squares 0.055 across, and a step of 0.14.
    double hole = inset * 0.42, step = hole * 2.6;
    for (int f = -1; f <= 1; f += 2) {
      double d = f * 0.039;
      rect(b, m, cam, c, -hw, b0, hw, t0, 0.05, d, 1, 1, 1, (float) (0.95 * pulse) * a);
      rect(b, m, cam, c, -hw + inset, b0 + inset * 0.6, hw - inset, t0 - inset * 0.6, 0.018, d, 0.62f, 0.9f, 1, 0.8f * a);
      for (double y = b0 + inset; y + hole < t0 - inset * 0.6; y += step) {
        for (int side = -1; side <= 1; side += 2) {
          double cx = side * (hw - inset / 2);
          rect(b, m, cam, c, cx - hole / 2, y, cx + hole / 2, y + hole, 0.012, d, 0.85f, 0.95f, 1, 0.7f * a);
        }
      }
    }

    // Crosses at the four corners, breathing slowly.
    for (int sx = -1; sx <= 1; sx += 2) for (int sy = 0; sy <= 1; sy++) {
      double x = sx * hw, y = sy == 0 ? b0 : t0;
      double l = 0.16 + 0.06 * Math.sin(age * 0.7 + sx + sy * 2);
      line(b, m, cam, c, x - l, y, x + l, y, 0.022, 0, 1, 1, 1, 0.9f * a);
      line(b, m, cam, c, x, y - l, x, y + l, 0.022, 0, 1, 1, 1, 0.9f * a);
    }

    // A skewed highlight sweeping across the pane now and then.
    double sweep = (age * 0.045 + c.seed) % 1.6;
    if (sweep < 1.0) {
      double cx = -hw - 0.4 + (hw * 2 + 0.8) * sweep;
      double skew = 0.35, half = 0.14;
      float aa = (float) (0.22 * a * Math.sin(Math.PI * sweep));
      for (int f = -1; f <= 1; f += 2) {
        double d = f * 0.041;
        for (int k = 0; k < 2; k++) {
          double off = k == 0 ? -half : 0;
          // Two quads per face: the first fades in from the trailing edge and the second fades out
          // to the leading edge. Vertices are clamped to the board's width.
          vertex(b, m, cam, c.world(Mth.m_14008_(cx + off - skew * 0.5, -hw, hw), b0, d), 1, 1, 1, k == 0 ? 0 : aa);
          vertex(b, m, cam, c.world(Mth.m_14008_(cx + off + half - skew * 0.5, -hw, hw), b0, d), 1, 1, 1, k == 0 ? aa : 0);
          vertex(b, m, cam, c.world(Mth.m_14008_(cx + off + half + skew * 0.5, -hw, hw), t0, d), 1, 1, 1, k == 0 ? aa : 0);
          vertex(b, m, cam, c.world(Mth.m_14008_(cx + off + skew * 0.5, -hw, hw), t0, d), 1, 1, 1, k == 0 ? 0 : aa);
        }
      }
    }

    // A white flash over the pane as it appears, fading over 3 ticks.
    if (age < 3.0) {
      double flash = 1.0 - age / 3.0;
      quad(b, m, cam, c, -hw, b0, hw, t0, 0, 1, 1, 1, (float) (0.85 * flash));
    }
    if (crack != null) {
      // A white wash that fades as the crack runs.
      quad(b, m, cam, c, -hw, b0, hw, t0, 0, 1, 1, 1, (float) (0.35 * (1 - crack)));
      // The cracks grow out from the impact before the board lets go, each segment after its delay.
      for (var k : c.cracks) {
        // Example: a delay of 0.8 starts at crack 0.5 and is full by about 0.78. Every delay is
        // 0.8 or less, so the whole web has grown before the burst.
        double grow = Mth.m_14008_((crack * 1.6 - k[4]) * 2.2, 0, 1);
        if (grow <= 0) continue;
        double x1 = k[0] + (k[2] - k[0]) * grow, y1 = k[1] + (k[3] - k[1]) * grow;
        double cx0 = Mth.m_14008_(k[0], -c.w / 2, c.w / 2), cy0 = Mth.m_14008_(k[1], -c.lift, c.h - c.lift);
        double cx1 = Mth.m_14008_(x1, -c.w / 2, c.w / 2), cy1 = Mth.m_14008_(y1, -c.lift, c.h - c.lift);
        for (int f = -1; f <= 1; f += 2) {
          double d = f * 0.043;
          line(b, m, cam, c, cx0, cy0, cx1, cy1, 0.028, d, 1, 1, 1, 0.95f);
          line(b, m, cam, c, cx0, cy0, cx1, cy1, 0.09, d, 0.6f, 0.88f, 1, 0.25f);
        }
      }
    }

    Tesselator.m_85913_().m_85914_();
  }

  /** One textured face of the portrait at depth {@code d}; the back face is mirrored in u. */
  private static void face(Matrix4f m, Vec3 cam, Cel c, TextureTarget tex,
                           double hw, double b0, double t0, double d, boolean back, float a) {
    if (tex == null) return;
    RenderSystem.setShader(GameRenderer::m_172820_);
    RenderSystem.setShaderTexture(0, tex.m_83975_());
    RenderSystem.defaultBlendFunc();
    // Writes depth, so the portrait is occluded like a solid pane.
    RenderSystem.depthMask(true);
    // The back face's winding is reversed, so with culling each face shows only from its own side.
    // Culling is turned off again after, since the rest of the drawing runs with it off.
    RenderSystem.enableCull();
    var b = begin(DefaultVertexFormat.f_85819_);
    // u is flipped on the back face so the portrait reads the right way round from behind.
    if (!back) {
      celVertex(b, m, cam, c.world(-hw, b0, d), 0, 0, a);
      celVertex(b, m, cam, c.world(hw, b0, d), 1, 0, a);
      celVertex(b, m, cam, c.world(hw, t0, d), 1, 1, a);
      celVertex(b, m, cam, c.world(-hw, t0, d), 0, 1, a);
    } else {
      celVertex(b, m, cam, c.world(-hw, t0, d), 1, 1, a);
      celVertex(b, m, cam, c.world(hw, t0, d), 0, 1, a);
      celVertex(b, m, cam, c.world(hw, b0, d), 0, 0, a);
      celVertex(b, m, cam, c.world(-hw, b0, d), 1, 0, a);
    }
    Tesselator.m_85913_().m_85914_();
    RenderSystem.disableCull();
  }

  private static void celVertex(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, float u, float v, float a) {
    b.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
        .m_7421_(u, v).m_85950_(0.94f, 0.98f, 1f, a).m_5752_();
  }

  /** Where a surviving fragment has got to at {@code t} ticks after the break. */
  private static Vec3 shardPoint(Cel c, Shard s, int k, double t, double depth) {
    var q = new Quaternionf().fromAxisAngleRad(s.axis, (float) (s.spin * t));
    var v = new Vector3f((float) (s.x[k] - s.cx), (float) (s.y[k] - s.cy), (float) depth).rotate(q);
    // Carried in board space, with a little gravity in world space on top.
    return c.world(s.cx + s.vx * t + v.x, s.cy + s.vy * t + v.y, s.vd * t + v.z)
        .m_82520_(0, -0.022 * t * t, 0);
  }

  private static void burst(Matrix4f m, Vec3 cam, Cel c, double t) {
    RenderSystem.setShader(GameRenderer::m_172811_);
    RenderSystem.defaultBlendFunc();
    RenderSystem.depthMask(false);

    // Fragments: a flat, glinting layer first.
    var b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    for (var s : c.shards) {
      if (t > s.life) continue;
      // Alpha falls from 1 to 0 over the fragment's last 8 ticks.
      float a = (float) Mth.m_14008_((s.life - t) / 8.0, 0, 1);
      float glint = (float) Math.abs(Math.sin(s.spin * t * 1.3 + s.cx * 3));
      for (int k = 0; k < 3; k++) {
        var p = shardPoint(c, s, k, t, 0);
        b.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
            .m_85950_(0.78f + 0.22f * glint, 0.92f + 0.08f * glint, 1f, a * (0.20f + 0.35f * glint)).m_5752_();
      }
    }
    Tesselator.m_85913_().m_85914_();

    // Then the same fragments again, textured with each face, so the shards still carry the image.
    for (int f = 0; f < 2; f++) {
      var tex = f == 0 ? c.front : c.back;
      if (tex == null) continue;
      RenderSystem.setShader(GameRenderer::m_172820_);
      RenderSystem.setShaderTexture(0, tex.m_83975_());
      RenderSystem.defaultBlendFunc();
      RenderSystem.depthMask(true);
      b = Tesselator.m_85913_().m_85915_();
      b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
      double depth = f == 0 ? 0.035 : -0.035;
      for (var s : c.shards) {
        if (t > s.life) continue;
        float a = (float) Mth.m_14008_((s.life - t) / 8.0, 0, 1);
        for (int k = 0; k < 3; k++) {
          var p = shardPoint(c, s, k, t, depth);
          // Mirrored in u, like the back face in face().
          float u = f == 0 ? s.u[k] : 1 - s.u[k];
          b.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
              .m_7421_(u, s.v[k]).m_85950_(0.94f, 0.98f, 1f, a).m_5752_();
        }
      }
      Tesselator.m_85913_().m_85914_();
    }

    RenderSystem.setShader(GameRenderer::m_172811_);
    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    RenderSystem.depthMask(false);

    // A fading additive glow over the fragments.
    if (t < 9) {
      b = Tesselator.m_85913_().m_85915_();
      b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
      float a = (float) (0.55 * (1 - t / 9));
      // No life check is needed: the glow stops at t 9, and no fragment dies before 22.
      for (var s : c.shards) for (int k = 0; k < 3; k++) {
        var p = shardPoint(c, s, k, t, 0.002);
        b.m_252986_(m, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
            .m_85950_(0.8f, 0.93f, 1f, a * (k == 0 ? 1f : 0.3f)).m_5752_();
      }
      Tesselator.m_85913_().m_85914_();
    }

    b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

    for (var r : c.rods) {
      // t is the same for every member, so this drops them all at once after 18 ticks.
      if (t > 18) break;
      float a = (float) (1 - t / 18.0);
      var q = new Quaternionf().fromAxisAngleRad(r.axis, (float) (r.spin * t));
      double mx = (r.x0 + r.x1) / 2 + r.vx * t, my = (r.y0 + r.y1) / 2 + r.vy * t, md = r.vd * t;
      // The strut is thrown out of the board as well as along it.
      var half = new Vector3f((float) ((r.x1 - r.x0) / 2), (float) ((r.y1 - r.y0) / 2), 0).rotate(q);
      // Perpendicular to the member within the board plane, 0.025 each way: a strut 5 cm wide.
      var thick = new Vector3f(-half.y, half.x, 0).normalize().mul(0.025f);
      double fall = -0.02 * t * t;
      vertex(b, m, cam, c.world(mx - half.x - thick.x, my - half.y - thick.y, md - half.z).m_82520_(0, fall, 0), 1, 1, 1, 0.95f * a);
      vertex(b, m, cam, c.world(mx + half.x - thick.x, my + half.y - thick.y, md + half.z).m_82520_(0, fall, 0), 1, 1, 1, 0.95f * a);
      vertex(b, m, cam, c.world(mx + half.x + thick.x, my + half.y + thick.y, md + half.z).m_82520_(0, fall, 0), 1, 1, 1, 0.95f * a);
      vertex(b, m, cam, c.world(mx - half.x + thick.x, my - half.y + thick.y, md - half.z).m_82520_(0, fall, 0), 1, 1, 1, 0.95f * a);
    }

    if (t < 3) {
      // A white flash that expands and fades.
      double s = 1.15 + t * 0.12;
      quad(b, m, cam, c, -c.w / 2 * s, -c.lift * s, c.w / 2 * s, (c.h - c.lift) * s, 0, 1, 1, 1, (float) (1 - t / 3));
    }

    // The pressure ring walking out of the hit.
    if (t < 9) {
      // Example: the radius grows 0.5 a tick, from 0.3 at the start to 4.8 at t 9.
      double rad = 0.3 + t * 0.5, w = 0.16 * (1 - t / 9) + 0.03;
      float a = (float) (0.75 * (1 - t / 9));
      int seg = 28;
      for (int i = 0; i < seg; i++) {
        double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
        line(b, m, cam, c, c.ix + Math.cos(a0) * rad, c.iy + Math.sin(a0) * rad,
            c.ix + Math.cos(a1) * rad, c.iy + Math.sin(a1) * rad, w, 0, 0.7f, 0.9f, 1, a);
      }
    }

    Tesselator.m_85913_().m_85914_();
  }

  // --- impact ------------------------------------------------------------

  /** Screen effect after a nearby break: a brief inversion, then a fading white wash, with a
      rumble once the pane bursts. */
  @SubscribeEvent
  public static void overlay(RenderGuiEvent.Post e) {
    double age = SuiteClient.now(e.getPartialTick()) - impactAt;
    if (age < 0 || age > 7 || impactStrength <= 0) return;
    // Rumble during the tick after the crack phase ends.
    if (age >= 2.4 && age < 3.4) SuiteClient.rumble(0.95 * impactStrength);
    GuiGraphics g = e.getGuiGraphics();
    g.m_280262_();
    int w = e.getWindow().m_85445_(), h = e.getWindow().m_85446_();
    var m = g.m_280168_().m_85850_().m_252922_();
    RenderSystem.setShader(GameRenderer::m_172811_);
    RenderSystem.enableBlend();
    // Drawn over everything: first inverting the screen, then as a plain wash that fades out.
    RenderSystem.disableDepthTest();
    float a;
    if (age < 1.1) {
      // White with these factors gives 1 minus the screen colour, which inverts it; alpha is
      // passed through unchanged.
      RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
          GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
      a = 1;
    } else {
      RenderSystem.defaultBlendFunc();
      // Example: at full strength, 0.5 at 1.1 ticks, 0.25 at 3.6, and 0 from 6.1.
      a = (float) (0.50 * impactStrength * Math.max(0, 1 - (age - 1.1) / 5.0));
    }
    var b = begin(DefaultVertexFormat.f_85815_);
    b.m_252986_(m, 0, 0, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
    b.m_252986_(m, 0, h, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
    b.m_252986_(m, w, h, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
    b.m_252986_(m, w, 0, 0).m_85950_(1f, 1f, 1f, a).m_5752_();
    Tesselator.m_85913_().m_85914_();
    RenderSystem.defaultBlendFunc();
    RenderSystem.enableDepthTest();
  }

}
