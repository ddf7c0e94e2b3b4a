package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * A procedural level painted entirely in the {@code projection_reel} shader,
 * plus helpers that project world points through the same camera
 * ({@link #P}) so cels, cracks and the figure line up with the shaded level.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ReelFx {

    // ── Palette (ARGB) ──
    public static final int ICE      = 0xFFD9FAFF;
    public static final int CYAN     = 0xFF65DFFF;
    public static final int DIM      = 0xFF6495AA;
    public static final int PAPER    = 0xFFD8DDE4;
    public static final int WHITE    = 0xFFFFFFFF;
    public static final int FRAMES = 24;

    private static ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "projection_reel"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register projection_reel shader: {}", e.getMessage());
        }
    }

    // ── The level layout: route point (x, z) at progress s in 0..1 ──
    public static double[] route(double s) {
        // x runs linearly from -7 at s=0 to 7 at s=1; z swings 2.2 either side of 3.5 over one and
        // a quarter sine periods.
        double x = -7.0 + 14.0 * s;
        double z = 3.5 + 2.2 * Math.sin(s * 2.5 * Math.PI + 0.3);
        return new double[] { x, z };
    }

    /** Direction of travel along the route at s. */
    public static double heading(double s) {
        double[] a = route(Math.max(0.0, s - 0.01));
        double[] b = route(Math.min(1.0, s + 0.01));
        // Central difference over 0.01 each side, clamped at the ends, so s=0 and s=1 use a
        // one-sided step. atan2(dx, -dz) puts heading 0 along negative z.
        return Math.atan2(b[0] - a[0], -(b[1] - a[1]));
    }

    // ── Camera ──
    /** The level point the camera looks at, in local world coordinates. */
    public static double TX = 0.0, TY = 0.9, TZ = 3.5;

    /** Local world → screen point through the camera, relative to the target point. */
    public static double[] P(BlackFlashFx.Camera cam, double x, double y, double z) {
        // Positions are shifted by the target point before projection, matching the iTarget
        // uniform, so overlays land where the shader draws the same point.
        return cam.project(x - TX, y - TY, z - TZ);
    }

    /** Paints the procedural level into a panel with no monochrome blend. */
    public static void background(GuiGraphics g, int x, int y, int w, int h, double time,
                                  BlackFlashFx.Camera cam, double mouseX, double mouseY,
                                  double runner, boolean holo, double freeze, double page, int color) {
        background(g, x, y, w, h, time, cam, mouseX, mouseY, runner, holo, freeze, page, color, 0.0);
    }

    /** Paints the procedural level into a panel; a flat fill if the shader
     *  isn't loaded. {@code mono} is passed to the shader as {@code iMono}. */
    public static void background(GuiGraphics g, int x, int y, int w, int h, double time,
                                  BlackFlashFx.Camera cam, double mouseX, double mouseY,
                                  double runner, boolean holo, double freeze, double page, int color,
                                  double mono) {
        // Without the shader, such as when registration failed, a flat dark fill stands in so the
        // panel is never left empty.
        if (shader == null) {
            g.m_280509_(x, y, x + w, y + h, 0xFF030A17);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();
        // Time wraps every 3600 so the float uniform keeps its precision in long sessions.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        shader.m_173356_("iYaw").m_5985_((float) cam.yaw());
        shader.m_173356_("iPitch").m_5985_((float) cam.pitch());
        shader.m_173356_("iDist").m_5985_((float) cam.dist());
        shader.m_173356_("iFocal").m_5985_((float) cam.focal());
        shader.m_173356_("iPanel").m_7971_(w, h);
        // The camera centre is sent relative to the panel's top-left corner.
        shader.m_173356_("iCenter").m_7971_((float) (cam.cx() - x), (float) (cam.cy() - y));
        // The resolution is in physical pixels: panel size times the pose scale times the GUI
        // scale, so the shader's detail follows real screen density.
        shader.m_173356_("iResolution").m_7971_((float) (w * mat.m00() * gui), (float) (h * mat.m11() * gui));
        // Mouse is normalised to 0..1 across the panel and can fall outside that range when the
        // cursor is outside it.
        shader.m_173356_("iMouse").m_7971_((float) ((mouseX - x) / w), (float) ((mouseY - y) / h));
        shader.m_173356_("iTarget").m_5889_((float) TX, (float) TY, (float) TZ);
        shader.m_173356_("iRunner").m_5985_((float) runner);
        shader.m_173356_("iHolo").m_5985_(holo ? 1.0f : 0.0f);
        shader.m_173356_("iFreeze").m_5985_((float) freeze);
        shader.m_173356_("iPage").m_5985_((float) page);
        shader.m_173356_("iMono").m_5985_((float) mono);
        // Only the RGB bytes of the ARGB color are used; alpha is ignored.
        shader.m_173356_("iColor").m_5889_(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);

        RenderSystem.setShader(() -> shader);
        // Depth and blend are changed only around the quad; the three calls after the draw put
        // back the default state the rest of the GUI expects.
        RenderSystem.disableDepthTest();
        // POSITION_TEX has no colour attribute; the shader output is drawn opaque.
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Vertices go counter-clockwise from the top-left, with UV (0,0) at top-left and (1,1) at
        // bottom-right.
        bb.m_252986_(mat, x, y, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
        bb.m_252986_(mat, x, y + h, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, x + w, y + h, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
        bb.m_252986_(mat, x + w, y, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // ── Cels ──

    /** An upright card planted at a level point, turned to the camera yaw.
     *  Returns its four projected corners (tl, tr, br, bl). */
    public static double[][] cel(GuiGraphics g, BlackFlashFx.Camera cam, double wx, double wz,
                                 double width, double height, int color, double a, double fill,
                                 int number, double time) {
        // Each corner sits half a width either side of the plant point along the axis
        // perpendicular to the camera yaw, so the card always faces the camera.
        double c = Math.cos(cam.yaw()), s = Math.sin(cam.yaw());
        double hw = width / 2.0;
        double[] tl = P(cam, wx - c * hw, height, wz + s * hw);
        double[] tr = P(cam, wx + c * hw, height, wz - s * hw);
        double[] br = P(cam, wx + c * hw, 0.0, wz - s * hw);
        double[] bl = P(cam, wx - c * hw, 0.0, wz + s * hw);
        // The fill's alpha is fill times a, so fill=0 leaves only the glowing outline.
        DefenseFx.poly(g, DefenseFx.alpha(0xFF041424, fill * a),
                tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]);
        DefenseFx.beginGlow(g);
        int edge = DefenseFx.alpha(color, 0.75 * a);
        DefenseFx.line(tl[0], tl[1], tr[0], tr[1], 1.2, edge);
        DefenseFx.line(tr[0], tr[1], br[0], br[1], 1.2, edge);
        DefenseFx.line(br[0], br[1], bl[0], bl[1], 1.2, edge);
        DefenseFx.line(bl[0], bl[1], tl[0], tl[1], 1.2, edge);
        // Pips along each side.
        for (int side = 0; side < 2; side++) {
            double[] top = side == 0 ? tl : tr;
            double[] bot = side == 0 ? bl : br;
            double[] in  = side == 0 ? tr : tl;
            for (int k = 0; k < 7; k++) {
                // Seven pips per side sit at the centres of seven equal bands: 1/14, 3/14 … 13/14
                // down the edge.
                double f = (k + 0.5) / 7.0;
                double ix = 0.07; // pips sit just inside the edge
                double px = top[0] + (bot[0] - top[0]) * f + (in[0] - top[0]) * ix;
                double py = top[1] + (bot[1] - top[1]) * f + (in[1] - top[1]) * ix;
                // Pip size grows with the projected corner's fourth component, top[3], and never
                // drops below 0.8 pixels.
                double sz = Math.max(0.8, top[3] * 0.035);
                DefenseFx.line(px - sz, py, px + sz, py, sz * 1.6, DefenseFx.alpha(color, 0.45 * a));
            }
        }
        // A scan line sweeping down the card.
        double f = (time * 0.8 + number * 0.13) % 1.0;
        double lx0 = tl[0] + (bl[0] - tl[0]) * f, ly0 = tl[1] + (bl[1] - tl[1]) * f;
        double lx1 = tr[0] + (br[0] - tr[0]) * f, ly1 = tr[1] + (br[1] - tr[1]) * f;
        DefenseFx.line(lx0, ly0, lx1, ly1, 1.0, DefenseFx.alpha(color, 0.35 * a));
        DefenseFx.endGlow();
        return new double[][] { tl, tr, br, bl };
    }

    /** Draws the model with the local player's skin at a GUI point, posed with
     *  the given limb swing. No-op if the player or model is absent or the
     *  alpha is near zero. */
    public static void figure(GuiGraphics g, PlayerModel<LivingEntity> model, double x, double feet, double pixels,
                              float yawDeg, float limb, float r, float gr, float b, float a, boolean solid) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Alphas of 0.01 or less skip the draw entirely.
        if (player == null || model == null || a <= 0.01) return;
        g.m_280262_();
        // Clear depth so earlier draws can't hide the figure.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        float scale = (float) (pixels / 2.0);
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_85837_(x, feet, 120.0);
            // Negative z scale mirrors depth to suit GUI space; the scale is half the pixel
            // height, and the -1.5 shift lifts the model so its feet land on feet.
            g.m_280168_().m_85841_(scale, scale, -scale);
            g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yawDeg));
            g.m_280168_().m_85837_(0.0, -1.5, 0.0);
            model.m_8009_(true);
            // Pose flags and attack time are reset because the model instance may be shared and
            // carry state from an earlier render.
            model.f_102610_ = false;
            model.f_102609_ = false;
            model.f_102817_ = false;
            model.f_102608_ = 0.0f;
            model.m_6973_(player, limb, 0.85f, 0.0f, 0.0f, 0.0f);
            RenderType type = solid
                    ? RenderType.m_110473_(player.m_108560_())
                    : RenderType.m_234338_(player.m_108560_());
            model.m_7695_(g.m_280168_(), g.m_280091_().m_6299_(type),
                    15728880, // full bright
                    OverlayTexture.f_118083_, r, gr, b, a);
            g.m_280262_();
        } finally {
            // The pop is in finally so the pose stack stays balanced even if rendering throws.
            g.m_280168_().m_85849_();
            // Clear depth again so the figure can't hide later draws.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }
    }

    /** Seeded cracks radiating from the centre of a cel's corners. */
    public static void cracks(double[][] c, long seed, int color, double a) {
        // A fixed seed gives the same crack pattern on every frame.
        Random r = new Random(seed);
        // The centre is the midpoint of the top-left and bottom-right corners; width and height
        // come from the top edge and left edge.
        double cx = (c[0][0] + c[2][0]) / 2.0, cy = (c[0][1] + c[2][1]) / 2.0;
        double w = Math.abs(c[1][0] - c[0][0]), h = Math.abs(c[3][1] - c[0][1]);
        for (int k = 0; k < 7; k++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            double px = cx, py = cy;
            for (int s = 0; s < 4; s++) {
                ang += (r.nextDouble() - 0.5) * 0.9;
                double len = (0.10 + r.nextDouble() * 0.15) * Math.max(w, h);
                // The horizontal step is scaled by w/max(w,h), which pulls cracks inward on a card
                // taller than it is wide.
                double nx = px + Math.cos(ang) * len * (w / Math.max(w, h));
                double ny = py + Math.sin(ang) * len;
                // Each of the four segments fades by 0.18 more, down to 0.46 of a at the tip.
                DefenseFx.line(px, py, nx, ny, 1.2, DefenseFx.alpha(color, a * (1.0 - s * 0.18)));
                px = nx;
                py = ny;
            }
        }
    }

    private ReelFx() {}
}
