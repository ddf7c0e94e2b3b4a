package com.obsadex.jujutsuslop.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.ActiveAbilityHud;
import com.obsadex.jujutsuslop.client.defense.DefenseArt;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * HUD widgets for guard strain, dodge charges, the active ability and domain
 * clashes. Each widget sits on a shader-drawn panel (hud_widget); when the
 * shader is unavailable the panel falls back to flat chamfered polygons and
 * the rest of the widget draws as usual.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HudWidgets {

	// Shared palette.
	private static final int MINT = 0xFF75F3D1;
	private static final int IRIS = 0xFFB6A0FF;
	private static final int PEARL = 0xFFF0EBFA;
	private static final int MUTED = 0xFFAAA7BB;
	private static final int DIM = 0xFF8D97A2;
	private static final int GOLDW = 0xFFFFE6B0;
	private static final int RED = 0xFFFF5A66;
	private static final int ASH = 0xFF8B96A0;
	private static final int ICE = 0xFFD6DCE2;

	private static ShaderInstance material;

	@SubscribeEvent
	public static void onRegisterShaders(RegisterShadersEvent event) {
		try {
			// Registration failure only logs; material stays null and every plate falls back to
			// flat polygons.
			event.registerShader(
					new ShaderInstance(event.getResourceProvider(),
							new ResourceLocation("jujutsuslop", "hud_widget"),
							DefaultVertexFormat.f_85817_),
					s -> material = s);
		} catch (IOException e) {
			JujutsuSlop.LOGGER.error(
					"[JSlop] HUD widget material unavailable; widgets keep their geometry: {}", e.getMessage());
		}
	}

	/**
	 * The shared panel drawn by the hud_widget shader. When the shader is
	 * unavailable, a flat panel with the same chamfer shape is drawn instead.
	 */
	private static void plate(GuiGraphics g, int mode, double w, double h, double t, double level, int state,
			double impulse, int color, double coreX, double coreY) {
		// Without the shader, three polygons form an octagon with 7 px chamfered corners; the
		// panel must be at least 14 px in each dimension for that shape to hold.
		if (material == null) {
			DefenseFx.poly(g, 0xD8070911, 7, 0, w - 7, 0, w, 7, 0, 7);
			DefenseFx.poly(g, 0xD8070911, 0, 7, w, 7, w, h - 7, 0, h - 7);
			DefenseFx.poly(g, 0xD8070911, 0, h - 7, w, h - 7, w - 7, h, 7, h);
			return;
		}
		g.m_280262_();
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		// Time is wrapped at 4096 s so the float uniform keeps sub-frame precision in long
		// sessions.
		material.m_173356_("iTime").m_5985_((float) (t % 4096.0));
		material.m_173356_("iMode").m_5985_((float) mode);
		// The current shader color alpha is passed through so the panel fades with whatever
		// opacity the caller set.
		material.m_173356_("iOpacity").m_5985_(RenderSystem.getShaderColor()[3]);
		// Level and impulse are clamped to 0..1 here, so callers may pass unclamped values.
		material.m_173356_("iLevel").m_5985_((float) Math.max(0, Math.min(1, level)));
		material.m_173356_("iState").m_5985_((float) state);
		material.m_173356_("iImpulse").m_5985_((float) Math.max(0, Math.min(1, impulse)));
		material.m_173356_("iSize").m_7971_((float) w, (float) h);
		material.m_173356_("iCore").m_7971_((float) coreX, (float) coreY);
		material.m_173356_("iColor").m_5889_(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F,
				(color & 0xFF) / 255F);
		// The panel's quad carries UVs 0..1 over the w×h rectangle; the shader gets the pixel size
		// separately through iSize.
		RenderSystem.setShader(() -> material);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
		b.m_252986_(m, 0, 0, 0).m_7421_(0, 0).m_5752_();
		b.m_252986_(m, 0, (float) h, 0).m_7421_(0, 1).m_5752_();
		b.m_252986_(m, (float) w, (float) h, 0).m_7421_(1, 1).m_5752_();
		b.m_252986_(m, (float) w, 0, 0).m_7421_(1, 0).m_5752_();
		BufferUploader.m_231202_(b.m_231175_());
		// Restores the position/color shader and depth test so later GUI drawing is not left on
		// this material.
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableDepthTest();
	}

	// --- shared 3D helpers: rotation and perspective projection

	private static double[] rot(double x, double y, double z, double yaw, double pitch) {
		// Yaw turns about the vertical axis first, then pitch about the horizontal axis.
		double c = Math.cos(yaw), s = Math.sin(yaw);
		double x1 = x * c + z * s, z1 = -x * s + z * c;
		c = Math.cos(pitch);
		s = Math.sin(pitch);
		return new double[]{x1, y * c - z1 * s, y * s + z1 * c};
	}

	private static double[] proj(double[] p, double cx, double cy, double r) {
		// Gentle perspective so the tilt reads.
		double k = 3.4 / (3.4 + p[2]);
		// Screen y grows downward, so model y is negated. Depth is kept in the third slot so seg
		// can dim far edges.
		return new double[]{cx + p[0] * r * k, cy - p[1] * r * k, p[2]};
	}

	/** Glow edge between two depth points, dimmed on the far side. */
	private static void seg(double[] a, double[] b, double width, int color, double al) {
		double depth = a[2] + b[2];
		// An edge whose summed depth is positive lies on the far side and draws at 45% alpha.
		DefenseFx.beam(a[0], a[1], b[0], b[1], width, color, al * (depth > 0 ? 0.45 : 1.0));
	}

	private static double frac(double v) { return v - Math.floor(v); }

	/**
	 * Returns a value in [0,1) that is a fixed function of v, so the same input always picks the
	 * same crack vertex or glitch frame.
	 */
	private static double hash(double v) { return frac(Math.sin(v * 12.9898) * 43758.5453); }

	/** Draws text from its top-left corner at the given scale. */
	private static void text(GuiGraphics g, String s, double x, double y, int color, double scale) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(x, y, 0);
		g.m_280168_().m_85841_((float) scale, (float) scale, 1);
		g.m_280056_(Minecraft.m_91087_().f_91062_, s, 0, 0, color, false);
		g.m_280168_().m_85849_();
	}

	/** The scale that fits text within width, capped at max. */
	private static double fit(String s, double width, double max) {
		// The width is floored at 1 so an empty string cannot divide by zero.
		return Math.min(max, width / Math.max(1, Minecraft.m_91087_().f_91062_.m_92895_(s)));
	}

	/** Small particle pool with its own clock; each widget owns one. */
	private static final class Motes {
		final List<double[]> live = new ArrayList<>();
		final Random random = new Random();
		double last = -1, carry;

		double step(double t) {
			// The step is zero on the first call and when the clock goes backwards, and is capped
			// at 50 ms so a stalled frame does not fling particles far in one jump.
			double dt = last < 0 || t < last ? 0 : Math.min(0.05, t - last);
			last = t;
			// Iterates from the end so removing an expired particle does not skip the next one.
			for (int i = live.size() - 1; i >= 0; i--) {
				double[] p = live.get(i);
				p[4] += dt;
				if (p[4] >= p[5]) {
					live.remove(i);
					continue;
				}
				// Velocity decays to a quarter per second regardless of frame rate, since the
				// factor is 0.25 raised to dt; a 50 ms step keeps about 93%.
				p[2] *= Math.pow(0.25, dt);
				p[3] *= Math.pow(0.25, dt);
				p[0] += p[2] * dt;
				// The drift in p[7] is added on top of velocity and never decays, so negative
				// values keep embers rising after their push fades.
				p[1] += p[3] * dt + p[7] * dt;
			}
			return dt;
		}

		void emit(double x, double y, double vx, double vy, double life, int color, double rise) {
			if (live.size() < 90) {
				// Particle layout: x, y, vx, vy, age, lifetime, packed color, constant vertical
				// drift. The pool is capped at 90; emits past the cap are dropped silently.
				live.add(new double[]{x, y, vx, vy, 0, life, color, rise});
			}
		}

		void burst(double x, double y, int n, double speed, int color) {
			for (int i = 0; i < n; i++) {
				double a = random.nextDouble() * Math.PI * 2;
				double v = speed * (0.3 + random.nextDouble());
				emit(x, y, Math.cos(a) * v, Math.sin(a) * v, 0.35 + random.nextDouble() * 0.4, color, 0);
			}
		}

		void ambient(double dt, double rate, double x0, double x1, double y, int color, double rise, double vx) {
			// Fractional emissions carry over between frames; at rate 7 and 16 ms frames one mote
			// appears about every ninth frame.
			carry += dt * rate;
			while (carry >= 1) {
				carry -= 1;
				emit(x0 + random.nextDouble() * (x1 - x0), y, vx, 0, 0.8 + random.nextDouble() * 0.7, color,
						rise);
			}
		}

		void draw() {
			for (double[] p : live) {
				double f = p[4] / p[5];
				// The color is stored as a double; the cast through long restores the ARGB bits,
				// including colors whose int value is negative.
				int c = (int) (long) p[6];
				// Streaked embers: a short trail keeps motion legible.
				DefenseFx.line(p[0] - p[2] * 0.03, p[1] - p[3] * 0.03 - p[7] * 0.03, p[0], p[1],
						1.3, DefenseFx.alpha(c, 0.7 * (1 - f)));
				DefenseFx.dot(p[0], p[1], 1.8, DefenseFx.alpha(c, 0.35 * Math.sin(Math.PI * f)));
			}
		}
	}

	// ===================================================================
	// Guard strain module — hexagonal strain crystal
	// ===================================================================

	private static final Motes GUARD_MOTES = new Motes();
	private static double guardFlashSeen;
	/** Per-facet fracture thresholds: facets crack in a fixed order under strain. */
	private static final double[] CRACK_AT = {0.92, 0.18, 0.55, 0.33, 0.76, 0.45, 0.64};

	/**
	 * The crystal is a hexagonal ring of facets around a center facet, laid on
	 * a dome and turned as one rigid body. Facets crack as strain passes their
	 * thresholds; broken and recovering states pull the facets apart. The
	 * label, strain meter and hint sit to the right of the crystal.
	 */
	public static void guard(GuiGraphics g, double strain, String label, double t, int feedback, double flash,
			String hint) {
		// State comes from substrings of the label, in priority order: BROKEN 3, PERFECT 2,
		// GUARDING 1, RECOVER or RELEASE 4, anything else 0.
		int state = label.contains("BROKEN") ? 3
				: label.contains("PERFECT") ? 2
				: label.contains("GUARDING") ? 1
				: (label.contains("RECOVER") || label.contains("RELEASE")) ? 4 : 0;
		int color = state == 3 ? RED : state == 2 ? GOLDW : state == 4 ? ASH : MINT;
		double dt = GUARD_MOTES.step(t);
		// A rising flash triggers a burst.
		if (flash > guardFlashSeen + 0.3) {
			GUARD_MOTES.burst(26, 29, state == 3 ? 26 : 16, 70, state == 3 ? RED : state == 2 ? GOLDW : MINT);
		}
		guardFlashSeen = flash;

		// Panel backdrop; the shader receives strain and flash.
		plate(g, 1, 124, 58, t, strain, state, flash, state == 2 ? MINT : color, 26, 29);

		// --- Rigid-body rotation for the whole crystal ---
		double cx = 26, cy = 29, R = 13;
		double yaw = Math.sin(t * 0.7) * (state == 1 || state == 2 ? 0.12 : 0.32), pitch = 0.12;
		double bulge = state == 1 || state == 2 ? 1.08 : 1.0;

		// Facets are collected with their depth and drawn back-to-front so
		// nearer facets overdraw farther ones.
		List<double[]> faces = new ArrayList<>();
		List<double[][]> outlines = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			double hx = 0, hy = 0;
			if (i > 0) {
				// Ring facet centers sit at unit distance, offset by 30° so the six hexagons tile
				// around the center one.
				double a = Math.PI / 6 + (i - 1) * Math.PI / 3;
				hx = Math.cos(a);
				hy = Math.sin(a);
			}
			// Broken scatters facets with spin; recovery breathes instead.
			double off = 0, spin = 0;
			if (state == 3) {
				off = 0.75 + 0.15 * Math.sin(t * 3 + i);
				spin = Math.sin(t * 2 + i) * 0.6;
			} else if (state == 4) {
				off = 0.28 * (0.5 + 0.5 * Math.sin(t * 2.2 + i * 1.3));
				spin = off * 0.5;
			}
			double ox = i == 0 ? 0 : hx * off, oy = i == 0 ? (state == 3 ? -0.3 : 0) : hy * off;
			double[][] v = new double[6][];
			double depth = 0;
			for (int k = 0; k < 6; k++) {
				double a = k * Math.PI / 3 + spin;
				double px = hx + ox + 0.5 * Math.cos(a);
				double py = hy + oy + 0.5 * Math.sin(a);
				// Lifts each vertex onto a sphere of radius √5, shifted so the center sits at z =
				// 0 and the rim bulges toward the viewer.
				double pz = -Math.sqrt(Math.max(0, 5.0 - px * px - py * py)) + Math.sqrt(5.0);
				double[] w = rot(px * bulge, py * bulge, pz * bulge - 0.05, yaw, pitch);
				v[k] = proj(w, cx, cy, R);
				depth += w[2];
			}
			outlines.add(v);
			faces.add(new double[]{depth, i});
		}
		// Sorts by summed depth, largest first, so the farthest facet is filled first and nearer
		// ones overdraw it.
		faces.sort((a, b) -> Double.compare(b[0], a[0]));

		for (double[] f : faces) {
			int i = (int) f[1];
			double[][] v = outlines.get(i);
			boolean cracked = strain > CRACK_AT[i] || state == 3;
			int fill = cracked ? DefenseFx.alpha(DefenseFx.mix(0xFF200608, RED, 0.35), 0.55)
					: DefenseFx.alpha(DefenseFx.mix(0xFF06140F, color, 0.22 + (state == 1 ? 0.12 : 0)), 0.6);
			for (int k = 0; k < 6; k++) {
				double[] a = v[k], b = v[(k + 1) % 6];
				// The fill fans out from the midpoint of opposite vertices 0 and 3, which is the
				// projected hexagon's center.
				double mx = (v[0][0] + v[3][0]) / 2, my = (v[0][1] + v[3][1]) / 2;
				DefenseFx.poly(g, fill, mx, my, a[0], a[1], b[0], b[1]);
			}
		}

		// Glow layers draw over the finished body.
		DefenseFx.beginGlow(g);
		// (a) strain arc in the state color, amber past half, red past 80%,
		// with tick marks outside it.
		{
			// The arc opens at 135° and sweeps 270°, leaving the gap at the bottom.
			double a0 = 3 * Math.PI / 4, sweep = 3 * Math.PI / 2;
			DefenseFx.arc(cx, cy, 21.5, 23.5, a0, a0 + sweep, DefenseFx.alpha(0xFF9FB3BE, 0.1),
					DefenseFx.alpha(0xFF9FB3BE, 0.06));
			int strainColor = strain > 0.8 ? RED : strain > 0.5 ? 0xFFFFB45A : color;
			if (strain > 0.005) {
				DefenseFx.arc(cx, cy, 21.2, 23.8, a0, a0 + sweep * strain, DefenseFx.alpha(strainColor, 0.85),
						DefenseFx.alpha(strainColor, 0.55));
			}
			for (int k = 0; k <= 10; k++) {
				double a = a0 + sweep * k / 10;
				DefenseFx.line(cx + Math.cos(a) * 24.5, cy + Math.sin(a) * 24.5,
						cx + Math.cos(a) * (k % 5 == 0 ? 27 : 25.8), cy + Math.sin(a) * (k % 5 == 0 ? 27 : 25.8),
						1, DefenseFx.alpha(0xFFC0CCD4, 0.35));
			}
			if (strain > 0.005) {
				double a = a0 + sweep * strain;
				DefenseFx.dot(cx + Math.cos(a) * 22.5, cy + Math.sin(a) * 22.5, 4, DefenseFx.alpha(0xFFFFFFFF, 0.8));
			}
		}
		// (b) bezels: hairline glow along each facet's edges.
		for (int i = 0; i < 7; i++) {
			double[][] v = outlines.get(i);
			boolean cracked = strain > CRACK_AT[i] || state == 3;
			int edge = cracked ? RED : state == 2 ? GOLDW : color;
			double al = state == 0 ? 0.55 + 0.25 * Math.sin(t * 2 + i) : 0.9;
			for (int k = 0; k < 6; k++) {
				seg(v[k], v[(k + 1) % 6], 1, edge, al);
			}
			// (c) cracks on loaded facets.
			if (cracked) {
				double mx = (v[0][0] + v[3][0]) / 2, my = (v[0][1] + v[3][1]) / 2;
				// Each facet's crack vertex is fixed by hashing its index, so cracks do not jump
				// between frames.
				int j = (int) (hash(i * 7 + 1) * 6);
				DefenseFx.line(mx, my, (mx + v[j][0]) / 2 + 1, (my + v[j][1]) / 2 - 1, 1.1,
						DefenseFx.alpha(0xFFFFFFFF, 0.8));
				DefenseFx.line((mx + v[j][0]) / 2 + 1, (my + v[j][1]) / 2 - 1, v[j][0], v[j][1], 1.1,
						DefenseFx.alpha(RED, 0.9));
			}
		}

		// (d) perfect guard: a gold scanner sweeping around the crystal.
		if (state == 2) {
			double sweepA = t * 9.0;
			DefenseFx.arc(cx, cy, 13, 16, sweepA, sweepA + 1.1, DefenseFx.alpha(GOLDW, 0.9),
					DefenseFx.alpha(GOLDW, 0));
		}
		// (e) core glow, brighter while guarding and on flash.
		DefenseFx.dot(cx, cy, 16, DefenseFx.alpha(color, (state == 1 || state == 2 ? 0.22 : 0.1) + 0.3 * flash));
		// (f) shockwave ring that rolls out while the flash decays.
		if (flash > 0) {
			double rr = 14 + (1 - flash) * 18;
			DefenseFx.arc(cx, cy, rr - 1.5, rr + 1.5, 0, Math.PI * 2,
					DefenseFx.alpha(state == 3 ? RED : 0xFFFFFFFF, 0.8 * flash), DefenseFx.alpha(color, 0));
		}
		// Ambient embers: rising while guarding, falling when broken.
		if (state == 1 || state == 2) {
			GUARD_MOTES.ambient(dt, 7, 14, 38, 44, color, -22, 0);
		}
		if (state == 3) {
			GUARD_MOTES.ambient(dt, 10, 10, 42, 30, RED, 18, 0);
		}
		GUARD_MOTES.draw();
		DefenseFx.endGlow();

		// --- readout beside the crystal ---
		String shown = label.equals("GUARD") ? "READY" : label;
		text(g, shown, 54, 6, color, fit(shown, 66, 0.95));
		text(g, String.format(Locale.ROOT, "STRAIN %d%%", Math.round(strain * 100)), 54, 19, DIM, 0.72);
		// Ten always-present segments: a segment lights once strain crosses it.
		for (int k = 0; k < 10; k++) {
			double x = 54 + k * 6.6;
			// The 0.01 bias keeps a segment dark until strain is strictly past it; at 0.30
			// exactly, three segments light.
			boolean lit = strain * 10 > k + 0.01;
			int c = k >= 8 ? RED : k >= 5 ? 0xFFFFB45A : color;
			DefenseFx.slant(g, x, 29, 5.2, 3.5, 1, lit ? c : 0xFF262F38);
		}
		text(g, hint, 54, 38, state == 3 ? RED : DIM, fit(hint, 66, 0.68));

		if (state == 3 || state == 4) {
			DefenseArt.glitch(g, 52, 4, 68, 44, t, state == 3 ? 1 : 0.5);
		}
	}

	// ===================================================================
	// Dodge charges module — wireframe octahedra with charge rings
	// ===================================================================

	private static final Motes DODGE_MOTES = new Motes();
	private static double dodgeSpendSeen;
	private static double dodgeRestoreSeen;

	/**
	 * Each charge is a spinning octahedron: filled, outlined in iris and
	 * trailed by afterimages when ready; a dim, slow outline with a recharge
	 * arc when spent or unavailable.
	 */
	public static void dodge(GuiGraphics g, int count, double fraction, String status, String hint, double t,
			boolean unavailable, double spend, double restored) {
		int color = unavailable ? 0xFF7A8290 : IRIS;
		double dt = DODGE_MOTES.step(t);
		// Level is count / 2, so the shader reads 0, 0.5 or 1 for zero to two charges.
		plate(g, 2, 124, 58, t, count / 2.0, unavailable ? 1 : 0, spend, IRIS, 28, 25);
		double[] xs = {16, 39};
		// Rising spend and restore signals trigger bursts.
		if (spend > dodgeSpendSeen + 0.3) {
			for (double x : xs) {
				DODGE_MOTES.burst(x, 25, 10, 120, IRIS);
			}
		}
		if (restored > dodgeRestoreSeen + 0.3) {
			// The restore burst lands on the highest ready charge, clamped into the two slots so a
			// count of 0 or above 2 stays in bounds.
			DODGE_MOTES.burst(xs[Math.min(1, Math.max(0, count - 1))], 25, 14, 60, 0xFFFFFFFF);
		}
		dodgeSpendSeen = spend;
		dodgeRestoreSeen = restored;

		// Faces under the line layer: only those facing the viewer are filled.
		for (int i = 0; i < 2; i++) {
			boolean ready = i < count && !unavailable;
			double cx = xs[i], cy = 25, r = 8.5, yaw = t * 1.3 + i * 1.7, pitch = 0.45;
			// Vertices are computed before the ready check; spent charges skip the fill but draw
			// their outline in the glow pass.
			double[][] v = octa(cx, cy, r, yaw, pitch);
			if (!ready) {
				continue;
			}
			int[][] tri = {{0, 2, 4}, {0, 4, 3}, {0, 3, 5}, {0, 5, 2}, {1, 2, 4}, {1, 4, 3}, {1, 3, 5}, {1, 5, 2}};
			for (int[] f : tri) {
				double z = v[f[0]][2] + v[f[1]][2] + v[f[2]][2];
				// Only faces whose summed depth is negative, meaning they face the viewer, are
				// filled, so no back-to-front sort is needed.
				if (z < 0) {
					DefenseFx.poly(g, DefenseFx.alpha(DefenseFx.mix(0xFF120C24, IRIS, 0.35), 0.55),
							v[f[0]][0], v[f[0]][1], v[f[1]][0], v[f[1]][1], v[f[2]][0], v[f[2]][1]);
				}
			}
		}

		DefenseFx.beginGlow(g);
		for (int i = 0; i < 2; i++) {
			boolean ready = i < count && !unavailable;
			double cx = xs[i], cy = 25, r = 8.5, yaw = t * 1.3 + i * 1.7, pitch = 0.45;
			if (ready) {
				// Ready: afterimages trail to the left, the outline spins in
				// iris, with a soft disc and a bright center point.
				for (int echo = 3; echo >= 1; echo--) {
					double[][] e = octa(cx - echo * 4.5, cy, r * (1 - echo * 0.06), yaw - echo * 0.25, pitch);
					octaEdges(e, IRIS, 0.32 / echo);
				}
				octaEdges(octa(cx, cy, r, yaw, pitch), IRIS, 0.95);
				DefenseFx.dot(cx, cy, 11, DefenseFx.alpha(IRIS, 0.16));
				DefenseFx.dot(cx, cy, 2.2, DefenseFx.alpha(0xFFFFFFFF, 0.9));
			} else {
				// Spent: a dim, slow outline and a track ring; the charge that
				// refills next shows its progress as an arc.
				octaEdges(octa(cx, cy, r * 0.85, yaw * 0.2, pitch), 0xFF6D7584, 0.35);
				DefenseFx.arc(cx, cy, 11, 12.4, -Math.PI / 2, Math.PI * 3 / 2, DefenseFx.alpha(0xFF6D7584, 0.15),
						DefenseFx.alpha(0xFF6D7584, 0.1));
				// Only the first spent slot, index equal to count, shows refill progress, so with
				// count 0 the left charge fills first.
				if (i == count) {
					double a1 = -Math.PI / 2 + 2 * Math.PI * fraction;
					DefenseFx.arc(cx, cy, 10.8, 12.6, -Math.PI / 2, a1, DefenseFx.alpha(color, 0.9),
							DefenseFx.alpha(color, 0.6));
					DefenseFx.dot(cx + Math.cos(a1) * 11.7, cy + Math.sin(a1) * 11.7, 3.5,
							DefenseFx.alpha(0xFFFFFFFF, 0.85));
				}
			}
		}
		// Chevrons drifting right along the track under the charges.
		for (int k = 0; k < 5; k++) {
			double x = 6 + frac(t * 0.9 + k / 5.0) * 44;
			double a = Math.sin(Math.PI * frac(t * 0.9 + k / 5.0));
			DefenseFx.line(x, 43, x + 3, 45.5, 1.2, DefenseFx.alpha(color, 0.6 * a));
			DefenseFx.line(x + 3, 45.5, x, 48, 1.2, DefenseFx.alpha(color, 0.6 * a));
		}
		DefenseFx.line(4, 45.5, 52, 45.5, 1, DefenseFx.alpha(color, 0.18));
		// Spend flash: streaks fly right from the charges.
		if (spend > 0) {
			for (int k = 0; k < 4; k++) {
				double y = 18 + k * 4.5;
				double len = 30 + (1 - spend) * 60;
				DefenseFx.line(46, y, 46 + len, y, 1.4, DefenseFx.alpha(IRIS, 0.7 * spend * (1 - k * 0.15)));
			}
		}
		// Restore bloom on the charge that just came back.
		if (restored > 0) {
			double cx = xs[Math.min(1, Math.max(0, count - 1))];
			double rr = 11 + (1 - restored) * 9;
			DefenseFx.arc(cx, 25, rr - 1.2, rr + 1.2, 0, Math.PI * 2, DefenseFx.alpha(0xFFFFFFFF, 0.8 * restored),
					DefenseFx.alpha(IRIS, 0));
		}
		if (!unavailable) {
			DODGE_MOTES.ambient(dt, 9, 20, 44, 25, IRIS, 0, -60);
		}
		DODGE_MOTES.draw();
		DefenseFx.endGlow();

		// --- info beside the charges ---
		text(g, status, 58, 7, unavailable ? 0xFFA0A7B1 : 0xFFF0ECFF, fit(status, 62, 0.9));
		text(g, "CHARGES", 58, 20, DIM, 0.62);
		// Charge pips: lit ones glow in the charge color, spent ones stay grey.
		DefenseFx.beginGlow(g);
		for (int i = 0; i < 2; i++) {
			double x = 98 + i * 9, y = 22.5;
			boolean lit = i < count;
			DefenseFx.line(x - 3, y, x, y - 3, 1.2, DefenseFx.alpha(lit ? color : 0xFF5A6270, 0.9));
			DefenseFx.line(x, y - 3, x + 3, y, 1.2, DefenseFx.alpha(lit ? color : 0xFF5A6270, 0.9));
			DefenseFx.line(x + 3, y, x, y + 3, 1.2, DefenseFx.alpha(lit ? color : 0xFF5A6270, 0.9));
			DefenseFx.line(x, y + 3, x - 3, y, 1.2, DefenseFx.alpha(lit ? color : 0xFF5A6270, 0.9));
			if (lit) {
				DefenseFx.dot(x, y, 4, DefenseFx.alpha(color, 0.5));
			}
		}
		DefenseFx.endGlow();
		if (count < 2) {
			text(g, String.format(Locale.ROOT, "RECHARGE %d%%", Math.round(fraction * 100)), 58, 30, DIM, 0.62);
		}
		text(g, hint, 58, 41, unavailable ? 0xFF8D949E : DIM, fit(hint, 62, 0.68));

		if (unavailable) {
			DefenseArt.glitch(g, 3, 2, 118, 43, t, 1);
		}
	}

	/** Octahedron stretched vertically, rotated and projected. */
	private static double[][] octa(double cx, double cy, double r, double yaw, double pitch) {
		// The poles sit at ±1.25 and the equator is scaled by 0.8, stretching the shape
		// vertically.
		double[][] base = {{0, 1.25, 0}, {0, -1.25, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
		double[][] out = new double[6][];
		for (int i = 0; i < 6; i++) {
			out[i] = proj(rot(base[i][0] * 0.8, base[i][1], base[i][2] * 0.8, yaw, pitch), cx, cy, r);
		}
		return out;
	}

	private static void octaEdges(double[][] v, int color, double a) {
		int[][] e = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {2, 4}, {4, 3}, {3, 5}, {5, 2}};
		for (int[] p : e) {
			seg(v[p[0]], v[p[1]], 1, color, a);
		}
	}

	// ===================================================================
	// Active ability module — energy orbit, class core and info column
	// ===================================================================

	private static final Motes ABILITY_MOTES = new Motes();
	// Wrapped title lines, cached per name.
	private static String title = "";
	private static List<FormattedCharSequence> lines = List.of();
	private static double frozenAt = -1, impulseSeen;

	/**
	 * Draws the active-ability panel from the state handed over by
	 * {@link ActiveAbilityHud}: a class-themed core inside the energy orbit,
	 * the ability name, cost and gate chips, and the cursed-energy gauge. The
	 * core animation freezes while the ability cools down.
	 */
	public static void ability(GuiGraphics g, ActiveAbilityHud.State s, double t, double age) {
		Font font = Minecraft.m_91087_().f_91062_;
		boolean cooling = s.coolingDown();
		int kindColor = switch (s.kind()) {
			case TECHNIQUE -> 0xFFB9A8E1;
			case DOMAIN -> 0xFFE4CEA1;
			case PHYSICAL -> 0xFF9CCDD7;
		};
		int c = cooling ? 0xFF777B80 : kindColor;
		// Impulse decays over 0.7s of age; a fresh one bursts.
		double impulse = Math.max(0, 1 - age / 0.7);
		double dt = ABILITY_MOTES.step(t);
		if (impulse > impulseSeen + 0.3) {
			ABILITY_MOTES.burst(34, 33, 22, 110, kindColor);
		}
		impulseSeen = impulse;
		if (cooling) {
			// The freeze time is latched on the first cooling frame and held, so the core stops
			// mid-pose instead of restarting.
			if (frozenAt < 0) {
				frozenAt = t;
			}
		} else {
			frozenAt = -1;
		}
		// The max CE is estimated from the shown value and the fraction, to
		// size the cost wedge on the gauge.
		double energy = Math.max(0, Math.min(1, s.energyFraction()));
		double ceValue = lastNumber(s.energy());
		double costValue = lastNumber(s.cost());
		// Max CE is inferred from the displayed value divided by the fraction, e.g. 300 shown at
		// 0.6 gives 500. Below 0.1% the fraction is too small to divide by and the cost wedge is
		// hidden.
		double ceMax = energy > 0.001 && !Double.isNaN(ceValue) ? ceValue / energy : Double.NaN;
		double costFrac = !Double.isNaN(costValue) && !Double.isNaN(ceMax) && ceMax > 0
				? Math.min(1, costValue / ceMax) : 0;
		// Passive abilities never count as short, and short needs both numbers to parse.
		boolean shortCe = !s.passive() && !Double.isNaN(costValue)
				&& !Double.isNaN(ceValue) && costValue > ceValue;
		int ce = ceColor(energy, shortCe, t);

		plate(g, 0, 220, 68, t, energy, cooling ? 1 : s.blocked() ? 2 : 0, impulse, kindColor, 34, 33);

		// Key hints in a strip under the panel.
		hintStrip(g, s);

		// Class-themed core in the orb.
		double coreT = cooling ? frozenAt : t;
		double strength = cooling ? 0.35 : s.blocked() ? 0.55 : 1.0;
		switch (s.kind()) {
			case TECHNIQUE -> techniqueCore(g, 34, 33, 13, coreT, c, strength);
			case DOMAIN -> domainCore(g, 34, 33, 13, coreT, c, strength);
			case PHYSICAL -> physicalCore(g, 34, 33, 11, coreT, c, strength);
		}

		DefenseFx.beginGlow(g);
		// The orbit: a 270° track from the lower left. The reserve fraction
		// paints it, a bright head marks the boundary and a highlight flows
		// along the fill.
		double a0 = 3 * Math.PI / 4, sweep = 3 * Math.PI / 2;
		DefenseFx.arc(34, 33, 23, 28, a0, a0 + sweep, DefenseFx.alpha(0xFF9AA0B8, 0.14),
				DefenseFx.alpha(0xFF9AA0B8, 0.08));
		if (energy > 0.003) {
			DefenseFx.arc(34, 33, 22.6, 28.4, a0, a0 + sweep * energy, DefenseFx.alpha(ce, 0.95),
					DefenseFx.alpha(ce, 0.6));
			DefenseFx.arc(34, 33, 28.4, 32, a0, a0 + sweep * energy, DefenseFx.alpha(ce, 0.25),
					DefenseFx.alpha(ce, 0));
			// Flow mark: a bright dash creeping along the fill.
			double flow = a0 + sweep * energy * frac(t * 0.35);
			DefenseFx.arc(34, 33, 23, 27.5, flow - 0.25, flow, DefenseFx.alpha(0xFFFFFFFF, 0),
					DefenseFx.alpha(0xFFFFFFFF, 0.5));
			// Boundary head.
			double head = a0 + sweep * energy;
			DefenseFx.dot(34 + Math.cos(head) * 25.2, 33 + Math.sin(head) * 25.2, 4,
					DefenseFx.alpha(0xFFFFFFFF, 0.8));
		}
		if (impulse > 0) {
			double rr = 26 + (1 - impulse) * 40;
			DefenseFx.arc(34, 33, rr - 1.2, rr + 1.2, 0, Math.PI * 2, DefenseFx.alpha(kindColor, 0.7 * impulse),
					DefenseFx.alpha(kindColor, 0));
		}
		// Rising embers while not cooling down.
		if (!cooling) {
			ABILITY_MOTES.ambient(dt, 6, 24, 44, 48, kindColor, -18, 0);
		}
		ABILITY_MOTES.draw();
		DefenseFx.endGlow();

		// --- cursed-energy gauge, ruled into deciles ---
		ceGauge(g, energy, costFrac, shortCe, ce, t);

		// Cooldown countdown inside the orbit.
		if (cooling) {
			cooldownTimer(g, s.selectedTimer(), t);
		}

		// --- text column ---
		String category = s.kind() == ActiveAbilityHud.Kind.DOMAIN ? "DOMAIN"
				: s.kind() == ActiveAbilityHud.Kind.PHYSICAL ? "PHYSICAL" : "TECHNIQUE";
		text(g, category, 67, 7, c, 0.7);
		String status = s.blocked() ? (cooling ? "COOLDOWN" : "UNAVAILABLE") : s.passive() ? "PASSIVE" : "READY";
		int statusColor = cooling ? 0xFF85898F : s.blocked() ? 0xFFD7A99C : 0xFFB8CEC8;
		text(g, status, 210 - font.m_92895_(status) * 0.65, 7, statusColor, 0.65);
		// Name wraps at 143px; past two lines it scrolls over time.
		String name = s.name().isBlank() ? "No ability selected" : s.name();
		// Rewrapping happens only when the name changes; the cached lines are static and shared
		// across calls.
		if (!name.equals(title)) {
			title = name;
			lines = font.m_92923_(Component.m_237113_(name), 143);
		}
		// Past two lines, the title waits 2 s, then advances one line every 3 s, cycling through
		// lines.size() - 1 start rows so the last pair is always reachable.
		int first = lines.size() > 2 ? (int) (Math.max(0, age - 2) / 3) % (lines.size() - 1) : 0;
		for (int row = 0; row < Math.min(2, lines.size() - first); row++) {
			g.m_280649_(font, lines.get(first + row), 67, 19 + row * 10, cooling ? 0xFF96999E : PEARL, false);
		}

		text(g, s.cost(), 67, 41, cooling ? 0xFF75797E : MUTED,
				Math.min(0.75, 70.0 / Math.max(1, font.m_92895_(s.cost()))));

		// Gate chips right-aligned on the cost row, stacking leftward.
		double chipX = 210;
		if (s.bodyBlocked() && !s.bodyTimer().isBlank()) {
			chipX = chip(g, "BODY " + s.bodyTimer(), chipX, 40, 0xFF9CCDD7);
		}
		// The technique chip is hidden while the start-technique key is held.
		boolean held = JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.m_90857_();
		if (!held && s.techniqueBlocked() && !s.techniqueTimer().isBlank()) {
			chip(g, "CT " + s.techniqueTimer(), chipX, 40, 0xFFB9A8E1);
		}

		// CE line: the parsed numeral, or the raw text when none parses.
		String value = Double.isNaN(ceValue) ? s.energy()
				: String.valueOf((long) ceValue);
		text(g, "CE", 67, 51, DefenseFx.alpha(ce, 0.75), 0.6);
		text(g, value, 79, 49.5, ce, Math.min(0.95, 70.0 / Math.max(1, font.m_92895_(value))));
		// Right-aligned percentage, or a warning when CE is short.
		String share = shortCe ? "NOT ENOUGH CE" : Math.round(energy * 100) + "%";
		double shareScale = shortCe ? 0.62 : 0.85;
		text(g, share, 210 - font.m_92895_(share) * shareScale, shortCe ? 51 : 49.5, ce, shareScale);
	}

	/** Reserve color: blue from half up, yellow below, orange under a quarter, pulsing red when low or short. */
	private static int ceColor(double energy, boolean shortCe, double t) {
		// Short or under 10% takes priority and pulses between two reds at about 1.1 Hz.
		if (shortCe || energy < 0.1) {
			return DefenseFx.mix(0xFFFF4D5E, 0xFFFFB0B8, 0.5 + 0.5 * Math.sin(t * 7));
		}
		if (energy < 0.25) {
			return 0xFFFF8A3D;
		}
		if (energy < 0.5) {
			return 0xFFFFD166;
		}
		return 0xFF6FD3FF;
	}

	/** Ten-segment CE gauge with the ability's cost marked at the fill end. */
	private static void ceGauge(GuiGraphics g, double energy, double costFrac, boolean shortCe, int ce, double t) {
		double x0 = 67, x1 = 210, y0 = 59, y1 = 65;
		double w = x1 - x0;
		// Ten segments, filled up to the level.
		for (int k = 0; k < 10; k++) {
			// Segments after the first are inset 0.6 px on both sides to leave gaps; the first
			// starts flush at x0.
			double a = x0 + w * k / 10 + (k > 0 ? 0.6 : 0), b = x0 + w * (k + 1) / 10 - 0.6;
			g.m_280509_((int) Math.floor(a), (int) y0, (int) Math.ceil(b), (int) y1, 0xFF1C1F2A);
			double fillEnd = Math.min(b, x0 + w * energy);
			if (fillEnd > a) {
				DefenseFx.poly(g, ce, a, y0, fillEnd, y0, fillEnd, y1, a, y1);
			}
		}
		DefenseFx.beginGlow(g);
		double end = x0 + w * energy;
		// Soft bloom along the fill.
		DefenseFx.line(x0, (y0 + y1) / 2, end, (y0 + y1) / 2, 9, DefenseFx.alpha(ce, 0.16));
		// The cost wedge: a white span ending at the current level.
		if (costFrac > 0 && !shortCe) {
			// The wedge spans the cost backward from the fill end and is clamped at the gauge's
			// left edge.
			double start = Math.max(x0, end - w * costFrac);
			DefenseFx.line(start, y0 - 0.5, end, y0 - 0.5, 1.6, DefenseFx.alpha(0xFFFFFFFF, 0.85));
			DefenseFx.line(start, y1 + 0.5, end, y1 + 0.5, 1.6, DefenseFx.alpha(0xFFFFFFFF, 0.85));
			DefenseFx.line(start, y0 - 1.5, start, y1 + 1.5, 1.2, DefenseFx.alpha(0xFFFFFFFF, 0.9));
		}
		// Short-state pulse frames the whole gauge.
		if (shortCe) {
			double p = 0.5 + 0.5 * Math.sin(t * 7);
			DefenseFx.line(x0, y0 - 1, x1, y0 - 1, 1.4, DefenseFx.alpha(0xFFFF4D5E, 0.5 + 0.4 * p));
			DefenseFx.line(x0, y1 + 1, x1, y1 + 1, 1.4, DefenseFx.alpha(0xFFFF4D5E, 0.5 + 0.4 * p));
		}
		if (energy > 0.003) {
			DefenseFx.dot(end, (y0 + y1) / 2, 6, DefenseFx.alpha(0xFFFFFFFF, 0.7));
		}
		DefenseFx.endGlow();
	}

	// --- ability micro-helpers -----------------------------------------------

	private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");

	/** The last number in the string, or NaN when there is none. */
	private static double lastNumber(String s) {
		// A null string is treated as empty and yields NaN.
		Matcher m = NUMBER.matcher(s == null ? "" : s);
		String found = null;
		while (m.find()) {
			found = m.group();
		}
		if (found == null) {
			return Double.NaN;
		}
		try {
			// A comma decimal is normalised to a dot before parsing.
			return Double.parseDouble(found.replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * A small label chip right-aligned at {@code right}. Returns the left edge
	 * for the next chip so chips stack leftward without overlapping.
	 */
	private static double chip(GuiGraphics g, String label, double right, double y, int color) {
		Font font = Minecraft.m_91087_().f_91062_;
		double w = font.m_92895_(label) * 0.6 + 8;
		double x = right - w;
		DefenseFx.slant(g, x, y, w, 9, 2, DefenseFx.alpha(color, 0.18));
		DefenseFx.beginGlow(g);
		DefenseFx.line(x + 2, y + 0.5, x + w, y + 0.5, 1, DefenseFx.alpha(color, 0.7));
		DefenseFx.endGlow();
		text(g, label, x + 4, y + 2, color, 0.6);
		return x - 4;
	}

	/** Key hints for use, change and, when present, swap, each scaled to its cell. */
	private static void hintStrip(GuiGraphics g, ActiveAbilityHud.State s) {
		Font f = Minecraft.m_91087_().f_91062_;
		DefenseFx.poly(g, 0xE3070911, 8, 70, 212, 70, 208, 83, 12, 83);
		String[] hints = s.swap().isBlank() ? new String[]{s.use(), s.change()}
				: new String[]{s.use(), s.change(), s.swap()};
		double cell = 196.0 / hints.length;
		DefenseFx.beginGlow(g);
		DefenseFx.line(12, 82.5, 208, 82.5, 1, DefenseFx.alpha(0xFF6A6080, 0.5));
		for (int i = 1; i < hints.length; i++) {
			DefenseFx.line(12 + i * cell, 73, 12 + i * cell, 79, 1, DefenseFx.alpha(0xFF8A8098, 0.4));
		}
		DefenseFx.endGlow();
		for (int i = 0; i < hints.length; i++) {
			double scale = Math.min(0.72, (cell - 10) / Math.max(1, f.m_92895_(hints[i])));
			double x = 12 + i * cell + (cell - f.m_92895_(hints[i]) * scale) / 2;
			text(g, hints[i], x, 73, s.coolingDown() ? 0xFF85898E : 0xFFCBC6D7, scale);
		}
	}

	/**
	 * The cooldown numeral centered in the orbit, with an occasional
	 * chromatic split, and two counter-rotating sets of three arcs around it.
	 */
	private static void cooldownTimer(GuiGraphics g, String timer, double t) {
		Font font = Minecraft.m_91087_().f_91062_;
		// The numeral scales to fit 34 px, capped at 2.6x; vertical centering assumes a 7 px glyph
		// height.
		double scale = Math.min(2.6, 34.0 / Math.max(1, font.m_92895_(timer)));
		double x = 34 - font.m_92895_(timer) * scale / 2;
		double y = 33 - 7 * scale / 2;
		// Glitch frames are picked by hashing a 22 Hz frame index.
		double frame = Math.floor(t * 22);
		double noise = hash(frame + 17);
		// About 23% of frames glitch, each for one 45 ms frame.
		boolean glitch = noise > 0.77;
		if (glitch) {
			text(g, timer, x - 1.8 - noise, y + 0.6, DefenseFx.alpha(0xFFB0DFE5, 0.4), scale);
			text(g, timer, x + 1.5 + noise, y - 0.5, DefenseFx.alpha(0xFFC9B7E3, 0.38), scale);
		}
		text(g, timer, x, y, ICE, scale);

		DefenseFx.beginGlow(g);
		// Three rotating gates over two dial rings.
		for (int layer = 0; layer < 2; layer++) {
			for (int gate = 0; gate < 3; gate++) {
				double a = gate * Math.PI * 2 / 3 + t * (layer == 0 ? 0.24 : -0.17);
				double rr = 19 + layer * 2.5;
				DefenseFx.arc(34, 33, rr - 0.6, rr + 0.6, a, a + 1.2, DefenseFx.alpha(ICE, 0.45),
						DefenseFx.alpha(ICE, 0.15));
			}
		}
		DefenseFx.endGlow();
	}

	// --- per-class cores ------------------------------------------------------

	private static final double[][] ICO;
	private static final int[][] ICO_E;
	static {
		// The golden-ratio rectangle vertices are scaled by n onto the unit sphere.
		double p = (1 + Math.sqrt(5)) / 2;
		double n = Math.sqrt(1 + p * p);
		double[][] v = {{-1, p, 0}, {1, p, 0}, {-1, -p, 0}, {1, -p, 0}, {0, -1, p}, {0, 1, p},
				{0, -1, -p}, {0, 1, -p}, {p, 0, -1}, {p, 0, 1}, {-p, 0, -1}, {-p, 0, 1}};
		for (double[] q : v) {
			q[0] /= n;
			q[1] /= n;
			q[2] /= n;
		}
		// Edges are the vertex pairs at the shortest distance.
		java.util.List<int[]> e = new java.util.ArrayList<>();
		for (int i = 0; i < 12; i++) {
			for (int j = i + 1; j < 12; j++) {
				double d = Math.sqrt(Math.pow(v[i][0] - v[j][0], 2) + Math.pow(v[i][1] - v[j][1], 2)
						+ Math.pow(v[i][2] - v[j][2], 2));
				// Icosahedron edges have length 2 before normalising, so pairs at 2 / n are
				// exactly the 30 edges.
				if (Math.abs(d - 2 / n) < 1e-6) {
					e.add(new int[]{i, j});
				}
			}
		}
		ICO = v;
		ICO_E = e.toArray(new int[0][]);
	}

	private static void techniqueCore(GuiGraphics g, double cx, double cy, double r, double t, int c, double a) {
		DefenseFx.beginGlow(g);
		// Icosahedron wireframe in the class color.
		DefenseFx.dot(cx, cy, r * 1.4, DefenseFx.alpha(c, 0.12 * a));
		double[][] s = new double[12][];
		for (int i = 0; i < 12; i++) {
			s[i] = proj(rot(ICO[i][0], ICO[i][1], ICO[i][2], t * 0.5, 0.4), cx, cy, r);
		}
		for (int[] e : ICO_E) {
			seg(s[e[0]], s[e[1]], 1, c, 0.75 * a);
		}
		// Two counter-spun tetrahedra (pearl and class color) and a white center.
		double[][] tet = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};
		for (int k = 0; k < 2; k++) {
			double sign = k == 0 ? 1 : -1;
			double[][] q = new double[4][];
			for (int i = 0; i < 4; i++) {
				q[i] = proj(rot(tet[i][0] * sign * 0.33, tet[i][1] * sign * 0.33, tet[i][2] * sign * 0.33,
						-t * 0.9 * sign, 0.5), cx, cy, r);
			}
			for (int i = 0; i < 4; i++) {
				for (int j = i + 1; j < 4; j++) {
					seg(q[i], q[j], 1, k == 0 ? PEARL : c, 0.8 * a);
				}
			}
		}
		DefenseFx.dot(cx, cy, 2.4, DefenseFx.alpha(0xFFFFFFFF, 0.9 * a));
		DefenseFx.endGlow();
	}

	private static void domainCore(GuiGraphics g, double cx, double cy, double r, double t, int c, double a) {
		DefenseFx.beginGlow(g);
		// Dome glyph: four latitude rings and eight meridians over a slowly
		// turning hemisphere, far side dimmed.
		double yaw = t * 0.3, pitch = 0.5;
		double base = -0.35;
		DefenseFx.dot(cx, cy + 2, r * 1.3, DefenseFx.alpha(c, 0.12 * a));
		for (int lat = 0; lat < 4; lat++) {
			double phi = lat * Math.PI / 8;
			double[] prev = null;
			for (int i = 0; i <= 24; i++) {
				double th = i * Math.PI / 12;
				// Latitudes run from the equator up to 67.5°, lifted by base so the dome sits
				// centered in the orb.
				double[] p = proj(rot(Math.cos(phi) * Math.cos(th), Math.sin(phi) + base,
						Math.cos(phi) * Math.sin(th), yaw, pitch), cx, cy, r);
				if (prev != null) {
					seg(prev, p, 1, c, (lat == 0 ? 0.9 : 0.6) * a);
				}
				prev = p;
			}
		}
		for (int j = 0; j < 8; j++) {
			double th = j * Math.PI / 4;
			double[] prev = null;
			for (int i = 0; i <= 8; i++) {
				double phi = i * Math.PI / 16;
				double[] p = proj(rot(Math.cos(phi) * Math.cos(th), Math.sin(phi) + base,
						Math.cos(phi) * Math.sin(th), yaw, pitch), cx, cy, r);
				if (prev != null) {
					seg(prev, p, 1, c, 0.5 * a);
				}
				prev = p;
			}
		}
		// Glowing core inside the dome.
		double[] sun = proj(rot(0, base + 0.25, 0, yaw, pitch), cx, cy, r);
		DefenseFx.dot(sun[0], sun[1], 7, DefenseFx.alpha(c, (0.5 + 0.2 * Math.sin(t * 2)) * a));
		DefenseFx.dot(sun[0], sun[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.95 * a));
		DefenseFx.endGlow();
	}

	private static void physicalCore(GuiGraphics g, double cx, double cy, double r, double t, int c, double a) {
		DefenseFx.beginGlow(g);
		// Rotating tesseract: edges along the fourth axis in pearl.
		DefenseFx.dot(cx, cy, r * 1.6, DefenseFx.alpha(c, 0.12 * a));
		double[][] p = new double[16][];
		double aw = t * 0.8, bw = t * 0.5;
		for (int i = 0; i < 16; i++) {
			double x = (i & 1) == 0 ? -1 : 1, y = (i & 2) == 0 ? -1 : 1;
			double z = (i & 4) == 0 ? -1 : 1, w = (i & 8) == 0 ? -1 : 1;
			double x1 = x * Math.cos(aw) - w * Math.sin(aw);
			double w1 = x * Math.sin(aw) + w * Math.cos(aw);
			double z1 = z * Math.cos(bw) - w1 * Math.sin(bw);
			double w2 = z * Math.sin(bw) + w1 * Math.cos(bw);
			// Perspective from the fourth axis: a vertex at w2 = 1 scales by 1.6 / 1.8 and one at
			// -1 by 1.6 / 3.8, so the w = +1 cell draws larger.
			double k = 1.6 / (2.8 - w2);
			p[i] = proj(rot(x1 * k * 0.6, y * k * 0.6, z1 * k * 0.6, t * 0.25, 0.35), cx, cy, r);
			p[i] = new double[]{p[i][0], p[i][1], p[i][2], w2};
		}
		for (int i = 0; i < 16; i++) {
			for (int bit = 1; bit < 16; bit <<= 1) {
				// Setting each bit yields each neighbor once, from the lower index only, so every
				// edge draws once. Bit 8 edges are the ones along the fourth axis.
				int j = i | bit;
				if (j == i) {
					continue;
				}
				boolean inner = (i & 8) != 0 && (j & 8) != 0;
				seg(p[i], p[j], 1, bit == 8 ? PEARL : c, (inner ? 0.9 : 0.6) * a);
			}
		}
		DefenseFx.dot(cx, cy, 2.2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * a));
		DefenseFx.endGlow();
	}

	// ===================================================================
	// Domain clash module — tug-of-war rope between two domains
	// ===================================================================

	private static final Motes CLASH_MOTES = new Motes();
	private static final int OURS = 0xFFB9A4FF, THEIRS = 0xFFFF5A78, SHELL = 0xFF8FE3E8;

	// Layout: the rope runs between the two domain seals, the share track
	// sits below it.
	private static final double ROPE_L = 66, ROPE_R = 214, ROPE_Y = 44;
	private static final double SEAL_L = 34, SEAL_R = 246;
	private static final double TRACK_Y = 60;

	private static final int WARDS = 8;
	/** Rope knot trail: recent knot positions for the motion ghost. */
	private static final double[] KNOT_TRAIL = new double[10];
	private static double knotTrailAt = -1, snapAt = -9, lastImpact;
	private static int lastWards = -1;

	/** Maps a pressure share to an x position on the rope. */
	private static double ropeX(double share) {
		return ROPE_L + (ROPE_R - ROPE_L) * Math.max(0, Math.min(1, share));
	}

	/**
	 * Domain clash: both domains' strength rings at the ends, a rope whose
	 * knot sits at the pressure share, our barrier's wards when it is closed,
	 * and a readout with the pressure split and the current condition.
	 */
	public static void clash(GuiGraphics g, double t, double own, double other, double shell,
			double pressure, double momentum, double pull, String opponent, int count, double impact,
			double ownRate, double otherRate) {
		Font font = Minecraft.m_91087_().f_91062_;
		// A negative shell means our barrier is not closed; wards, barrier text and shell
		// conditions all key off this.
		boolean closed = shell >= 0;
		boolean danger = own < 30 || closed && shell < 25;
		boolean theyFalter = other < 30;
		// Contest intensity: highest at an even split.
		double strain = 1 - Math.abs(pressure - 0.5) * 2;
		double knot = ropeX(pressure);
		double dt = CLASH_MOTES.step(t);
		// Reset the snap if the clock ran backwards; a rising impact starts a new snap.
		if (t < snapAt) {
			snapAt = -9;
		}
		if (impact > lastImpact + 0.3) {
			snapAt = t;
		}
		lastImpact = impact;
		// Refill the trail when the clock starts or runs backwards.
		if (knotTrailAt < 0 || t < knotTrailAt) {
			Arrays.fill(KNOT_TRAIL, knot);
		}
		// Shift in a new sample every 30 ms.
		if (t - knotTrailAt > 0.03 || t < knotTrailAt) {
			// Shifts the trail right by one, dropping the oldest sample, then stores the newest at
			// index 0.
			System.arraycopy(KNOT_TRAIL, 0, KNOT_TRAIL, 1, KNOT_TRAIL.length - 1);
			KNOT_TRAIL[0] = knot;
			knotTrailAt = t;
		}

		plate(g, 3, 280, 100, t, pressure, danger ? 1 : 0, impact, OURS, knot, ROPE_Y);

		// Domain cores at the ends; a side in danger pulses.
		double beatL = danger ? 0.75 + 0.25 * Math.pow(Math.abs(Math.sin(t * 5)), 6) : 1;
		double beatR = theyFalter ? 0.75 + 0.25 * Math.pow(Math.abs(Math.sin(t * 5 + 1)), 6) : 1;
		domainCore(g, SEAL_L, ROPE_Y, 12 * beatL, t, danger ? DefenseFx.mix(OURS, RED, 0.6) : OURS, 0.9);
		domainCore(g, SEAL_R, ROPE_Y, 12 * beatR, -t, THEIRS, 0.9);

		// Grip marks: the rope reads as held at either anchor.
		DefenseFx.beginGlow(g);
		DefenseFx.line(56.4, ROPE_Y, ROPE_L, ROPE_Y, 1.4, DefenseFx.alpha(OURS, 0.7));
		DefenseFx.line(ROPE_R, ROPE_Y, 223.6, ROPE_Y, 1.4, DefenseFx.alpha(THEIRS, 0.7));

		// Two phase-shifted strands, each a faint wide glow under a brighter
		// line; a weak side's strand thins toward its end.
		double tension = 0.5 + 2.4 * strain * strain;
		// The snap amplitude falls linearly from 1 to 0 over 0.6 s after an impact.
		double snap = Math.max(0, 1 - (t - snapAt) / 0.6);
		for (int strand = 0; strand < 2; strand++) {
			double phase = strand * Math.PI;
			double px = 0, py = 0;
			for (int i = 0; i <= 64; i++) {
				double x = ROPE_L + (ROPE_R - ROPE_L) * i / 64;
				double u = (x - ROPE_L) / (ROPE_R - ROPE_L);
				double envelope = Math.sin(Math.PI * u);
				// Two off-sync harmonics weighted by tension, plus the snap
				// wave that rolls out from the knot and dies in 0.6s.
				double y = ROPE_Y + Math.sin(x * 0.32 - t * 6 + phase) * 1.5
						+ envelope * tension * (Math.sin(t * 31 + u * 9) * 0.6
						+ Math.sin(t * 47 - u * 13) * 0.4)
						+ snap * 5 * Math.sin((Math.abs(x - knot) - (t - snapAt) * 260) * 0.12)
						* Math.exp(-Math.abs(x - knot) * 0.02);
				if (i > 0) {
					boolean left = x <= knot;
					int c = left ? OURS : THEIRS;
					double weak = left ? (danger ? 0.45 : 0) : (theyFalter ? 0.45 : 0);
					double near = left ? 1 - u : u;
					double w = 1.5 * (1 - weak * near);
					DefenseFx.line(px, py, x, y, 5, DefenseFx.alpha(c, 0.12));
					DefenseFx.line(px, py, x, y, w, DefenseFx.alpha(DefenseFx.mix(c, 0xFFFFFFFF, 0.35),
							0.85 - 0.4 * weak * near));
				}
				px = x;
				py = y;
			}
		}
		// In danger, red sparks drop from our half of the rope.
		if (danger && CLASH_MOTES.random.nextDouble() < dt * 40) {
			double x = ROPE_L + CLASH_MOTES.random.nextDouble() * (knot - ROPE_L) * 0.6;
			CLASH_MOTES.emit(x, ROPE_Y, (CLASH_MOTES.random.nextDouble() - 0.5) * 20,
					10 + CLASH_MOTES.random.nextDouble() * 20, 0.6, RED, 18);
		}

		// Pull drives dots along the rope away from the knot, colored by the
		// side that is pulling.
		double drive = Math.max(-1, Math.min(1, pull * 8
				+ (momentum > 0.05 ? momentum : 0)));
		if (Math.abs(drive) > 0.08) {
			int dir = drive > 0 ? -1 : 1;
			for (int i = 0; i < 6; i++) {
				double f = frac(i / 6.0 + t * (0.4 + Math.abs(drive) * 1.2));
				double x = dir < 0 ? knot - f * (knot - ROPE_L) : knot + f * (ROPE_R - knot);
				DefenseFx.dot(x, ROPE_Y, 3, DefenseFx.alpha(drive > 0 ? OURS : THEIRS,
						0.8 * Math.sin(Math.PI * f) * Math.abs(drive)));
			}
		}
		// Ghost trail: where the knot was, decaying.
		for (int i = KNOT_TRAIL.length - 1; i >= 1; i--) {
			double a = 0.25 * (1 - (double) i / KNOT_TRAIL.length);
			if (Math.abs(KNOT_TRAIL[i] - knot) > 0.5) {
				DefenseFx.dot(KNOT_TRAIL[i], ROPE_Y, 5,
						DefenseFx.alpha(DefenseFx.mix(OURS, THEIRS, pressure < 0.5 ? 0.7 : 0.3), a));
			}
		}
		// The knot: two counter-spinning squares that grow with strain and impact.
		double spin = t * 1.4;
		double s = 7 + 1.5 * strain + 3 * impact;
		DefenseFx.dot(knot, ROPE_Y, 14 + 6 * strain, DefenseFx.alpha(0xFFFFFFFF, 0.12 + 0.1 * strain + 0.3 * impact));
		for (int k = 0; k < 2; k++) {
			double a0 = spin * (k == 0 ? 1 : -1) + k * Math.PI / 4;
			double r = s * (k == 0 ? 1 : 0.62);
			for (int e = 0; e < 4; e++) {
				double a1 = a0 + e * Math.PI / 2;
				double a2 = a1 + Math.PI / 2;
				DefenseFx.line(knot + Math.cos(a1) * r, ROPE_Y + Math.sin(a1) * r,
						knot + Math.cos(a2) * r, ROPE_Y + Math.sin(a2) * r, k == 0 ? 1.6 : 1.1,
						DefenseFx.alpha(k == 0 ? 0xFFFFFFFF : DefenseFx.mix(OURS, THEIRS, 1 - pressure), 0.95));
			}
		}
		DefenseFx.dot(knot, ROPE_Y, 2.2, DefenseFx.alpha(0xFFFFFFFF, 1));
		// Sparks off the knot, more when the contest is tight.
		CLASH_MOTES.ambient(dt, 10 + 30 * strain, knot - 2, knot + 2, ROPE_Y, 0xFFFFFFFF,
				(CLASH_MOTES.random.nextDouble() - 0.5) * 40,
				(CLASH_MOTES.random.nextDouble() - 0.5) * 50);

		ring(SEAL_L, ROPE_Y, own, danger ? DefenseFx.mix(RED, 0xFFFFFFFF, 0.3 + 0.3 * Math.sin(t * 9)) : OURS, 1);
		ring(SEAL_R, ROPE_Y, other, theyFalter ? DefenseFx.mix(RED, 0xFFFFFFFF, 0.3 + 0.3 * Math.sin(t * 9)) : THEIRS, -1);

		// Our barrier: eight ward segments around our ring, filled by the
		// shell value.
		if (closed) {
			double lit = Math.max(0, Math.min(WARDS, shell / 100 * WARDS));
			// The 0.001 bias keeps float error from lighting an extra ward; with shell 50, lit = 4
			// and whole = 4.
			int whole = (int) Math.ceil(lit - 0.001);
			// A lost ward bursts into motes.
			if (lastWards >= 0 && whole < lastWards) {
				double a = -Math.PI / 2 + (whole + 0.5) * Math.PI * 2 / WARDS;
				CLASH_MOTES.burst(SEAL_L + Math.cos(a) * 28, ROPE_Y + Math.sin(a) * 28, 8, 50, SHELL);
			}
			lastWards = whole;
			for (int i = 0; i < WARDS; i++) {
				double a = -Math.PI / 2 + i * Math.PI * 2 / WARDS + t * (0.15);
				double span = Math.PI * 2 / WARDS * 0.72;
				double fill = Math.max(0, Math.min(1, lit - i));
				int c = shell < 25 ? RED : SHELL;
				if (fill <= 0) {
					DefenseFx.arc(SEAL_L, ROPE_Y, 26.5, 28.5, a, a + span, DefenseFx.alpha(c, 0.06),
							DefenseFx.alpha(c, 0.04));
				} else {
					// A partially filled ward flickers.
					double flick = fill < 1 ? 0.45 + 0.45 * Math.sin(t * 20 + i) : 1;
					DefenseFx.arc(SEAL_L, ROPE_Y, 26, 29, a, a + span, DefenseFx.alpha(c, 0.75 * flick),
							DefenseFx.alpha(c, 0.4 * flick));
				}
			}
		} else {
			// Reset while open so the next closing counts as a fresh start.
			lastWards = -1;
		}

		// Share track under the rope.
		double y0 = TRACK_Y;
		DefenseFx.line(ROPE_L, y0, ROPE_R, y0, 1, DefenseFx.alpha(0xFFA0A4B8, 0.3));
		// Even-split band at the center.
		DefenseFx.line(ropeX(0.475), y0, ropeX(0.525), y0, 3, DefenseFx.alpha(0xFFFFFFFF, 0.22));
		// 2:1 zones at each end, with ticks at their edges.
		DefenseFx.line(ROPE_L, y0, ropeX(1.0 / 3.0), y0, 2, DefenseFx.alpha(THEIRS, 0.45));
		DefenseFx.line(ropeX(2.0 / 3.0), y0, ROPE_R, y0, 2, DefenseFx.alpha(OURS, 0.45));
		for (double share : new double[]{1.0 / 3.0, 2.0 / 3.0}) {
			DefenseFx.line(ropeX(share), y0 - 3, ropeX(share), y0 + 3, 1.2,
					DefenseFx.alpha(0xFFE0E2EE, 0.7));
		}
		// Center tick: x 140 is the rope midpoint between 66 and 214.
		DefenseFx.line(140, y0 - 2, 140, y0 + 2, 1, DefenseFx.alpha(0xFFE0E2EE, 0.5));

		// Dashed drop line from the rope down to the track under the knot.
		for (double y = 53; y < y0 - 2; y += 3) {
			DefenseFx.line(knot, y, knot, y + 1.4, 1, DefenseFx.alpha(0xFFFFFFFF, 0.35));
		}
		// Chevron marking the knot on the track.
		DefenseFx.line(knot - 3, y0 - 4, knot, y0 - 1, 1.3, DefenseFx.alpha(0xFFFFFFFF, 0.95));
		DefenseFx.line(knot + 3, y0 - 4, knot, y0 - 1, 1.3, DefenseFx.alpha(0xFFFFFFFF, 0.95));

		CLASH_MOTES.draw();
		DefenseFx.endGlow();

		// Header band: title and both sides.
		stext(g, "DOMAIN CLASH", 140 - font.m_92895_("DOMAIN CLASH") * 0.6 / 2, 4, 0xFFC9C4DA, 0.6);
		stext(g, "YOU", SEAL_L - font.m_92895_("YOU") * 0.7 / 2, 4, OURS, 0.7);
		// Opponent name, with a count of further opponents.
		String name = font.m_92834_(opponent, 200)
				+ (count > 1 ? " +" + (count - 1) : "");
		double ns = fit(name, 76, 0.7);
		// Centers the name under the right seal, but shifts it left when it would run past x 276.
		stext(g, name, Math.min(276 - font.m_92895_(name) * ns,
				SEAL_R - font.m_92895_(name) * ns / 2), 4, THEIRS, ns);

		// Values and rates under each ring.
		stat(g, SEAL_L, own, ownRate, danger ? RED : PEARL);
		stat(g, SEAL_R, other, otherRate, theyFalter ? RED : PEARL);
		if (closed) {
			// Barrier percentage under our ring.
			String bar = "BARRIER " + Math.round(shell) + "%";
			stext(g, bar, SEAL_L - font.m_92895_(bar) * 0.5 / 2, 88.5,
					shell < 25 ? DefenseFx.mix(RED, 0xFFFFFFFF, 0.5 + 0.5 * Math.sin(t * 9)) : SHELL, 0.5);
		}

		// Pressure split as two numbers that sum to 100, and the 2:1 labels
		// under the track ticks.
		int ours = (int) Math.round(pressure * 100);
		// The right-hand number is 100 minus ours, so the two always sum to 100.
		String l = String.valueOf(ours), sep = " : ", r = String.valueOf(100 - ours);
		double ps = 1.0;
		double pw = font.m_92895_(l + sep + r) * ps;
		double px0 = 140 - pw / 2;
		stext(g, l, px0, 66, OURS, ps);
		stext(g, sep, px0 + font.m_92895_(l) * ps, 66, DIM, ps);
		stext(g, r, px0 + font.m_92895_(l + sep) * ps, 66, THEIRS, ps);
		stext(g, "2:1", ropeX(1.0 / 3.0) - font.m_92895_("2:1") * 0.45 / 2, y0 + 4,
				DefenseFx.alpha(THEIRS, 0.85), 0.45);
		stext(g, "2:1", ropeX(2.0 / 3.0) - font.m_92895_("2:1") * 0.45 / 2, y0 + 4,
				DefenseFx.alpha(OURS, 0.85), 0.45);
		// Single condition: the most alarming true state wins.
		String condition = own < 20 || (closed && shell < 15) ? "NEAR COLLAPSE"
				: closed && shell < 35 ? "BARRIER FRACTURING"
				: pressure < 0.46 || own + 15 < other ? "UNDER PRESSURE"
				: momentum > 0.1 ? "GAINING GROUND"
				: pressure > 0.526 ? "PRESSURE ADVANTAGE"
				: "BALANCED";
		int cc = condition.startsWith("NEAR") || condition.startsWith("BARRIER")
				? DefenseFx.mix(RED, 0xFFFFFFFF, 0.5 + 0.5 * Math.sin(t * 9))
				: condition.startsWith("UNDER") ? 0xFFFFA46A
				: condition.startsWith("GAINING") || condition.startsWith("PRESSURE") ? OURS : 0xFFC8CCDA;
		String verdict = momentum > 0.05 ? condition + "  \u00b7  MOMENTUM "
				+ Math.round(momentum * 100) + "%" : condition;
		double vs = fit(verdict, 150, 0.7);
		stext(g, verdict, 140 - font.m_92895_(verdict) * vs / 2, 80, cc, vs);
	}

	/** Strength ring: an arc from the top sized by value / 100, turning by dir. */
	private static void ring(double cx, double cy, double value, int c, int dir) {
		double f = Math.max(0, Math.min(1, value / 100));
		double a0 = -Math.PI / 2;
		DefenseFx.arc(cx, cy, 19, 22, 0, Math.PI * 2, DefenseFx.alpha(0xFFA0A4B8, 0.12),
				DefenseFx.alpha(0xFFA0A4B8, 0.07));
		if (f > 0.005) {
			double a1 = a0 + dir * Math.PI * 2 * f;
			// Arc bounds are ordered because a dir of -1 sweeps counterclockwise, giving an end
			// angle below the start.
			DefenseFx.arc(cx, cy, 18.6, 22.4, Math.min(a0, a1), Math.max(a0, a1), DefenseFx.alpha(c, 0.9),
					DefenseFx.alpha(c, 0.5));
			DefenseFx.dot(cx + Math.cos(a1) * 20.5, cy + Math.sin(a1) * 20.5, 4,
					DefenseFx.alpha(0xFFFFFFFF, 0.85));
		}
	}

	private static void stat(GuiGraphics g, double cx, double value, double perSecond, int color) {
		Font font = Minecraft.m_91087_().f_91062_;
		String v = String.valueOf((int) Math.round(Math.max(0, value)));
		stext(g, v, cx - font.m_92895_(v) * 1.1 / 2, 70, color, 1.1);
		// Rates within ±0.05 per second read as steady.
		String s = Math.abs(perSecond) < 0.05 ? "steady" : String.format(Locale.ROOT, "%+.1f/s", perSecond);
		int c = perSecond < -0.05 ? 0xFFFF8C98 : perSecond > 0.05 ? 0xFF9FF0C4 : DIM;
		stext(g, s, cx - font.m_92895_(s) * 0.6 / 2, 81, c, 0.6);
	}

	/** Text with a soft drop shadow that follows the text's alpha. */
	private static void stext(GuiGraphics g, String s, double x, double y, int color, double scale) {
		// The shadow alpha is 75% of the text's own alpha, so faded text gets a faded shadow.
		text(g, s, x + 0.6, y + 0.6, DefenseFx.alpha(0xFF000000, 0.75 * ((color >>> 24) / 255.0)), scale);
		text(g, s, x, y, color, scale);
	}

	private HudWidgets() {
	}
}
