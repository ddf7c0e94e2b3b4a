/*
 * Runs a full-screen choice: the player either holds a press on a circular seal for two seconds to
 * accept the pact, or clicks a refuse bar or presses Escape to decline. Each render frame advances
 * one clock. It computes the frame delta, moves the hold meter and paces a heartbeat sound, then
 * draws the background, vow text, whispers, seal, controls and particles inside a 720 by 440
 * canvas mapped by the viewport. Input handlers only flip the holding flag or call seal/refuse,
 * and the render loop completes the seal when the meter fills. Seal and refuse each send one
 * response packet, stamp a time that ends deciding mode, and let the screen close itself after its
 * aftermath animation.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.PactFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPactResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

public class PactDialogueScreen extends Screen {
	/**
	 * Virtual canvas size; every hard-coded coordinate below is in this space, not in real screen
	 * pixels.
	 */
	private static final int CW = 720, CH = 440;
	/**
	 * HOLD_TIME is the seconds of continuous hold needed to fill the meter; UNLOCK is the seconds
	 * after opening before clicks, hold keys and tooltips take effect.
	 */
	private static final double HOLD_TIME = 2.0, UNLOCK = 2.8;
	private static final int CRIMSON = 0xFFD8263A, BONE = 0xFFE6DCCF, VIOLET = 0xFFB9A2E8, ASH = 0xFF8A7A80;

	private final CelestialViewport viewport = new CelestialViewport();
	private int sw, sh;
	/**
	 * Nanosecond timestamp from which all animation times are measured through since().
	 */
	private final long opened = System.nanoTime();
	private long lastFrame;
	/**
	 * Nanosecond stamps, with -1 meaning the event hasn't happened yet; since() turns -1 into -1
	 * seconds.
	 */
	private long sealAt = -1L, refuseAt = -1L, lastBeat = -1L;
	/**
	 * sent makes sure at most one response packet leaves this screen.
	 */
	private boolean holding, sent;
	/**
	 * hold is the meter in 0..1; mx and my are the pointer in canvas coordinates; sealBurst is a
	 * 0/1 flag so the shatter burst spawns only once.
	 */
	private double hold, mx, my, sealBurst;

	private final Random random = new Random();
	/**
	 * Each particle is a double array laid out as x, y, vx, vy, age, lifetime, size, kind, colour.
	 */
	private final List<double[]> particles = new ArrayList<>();
	private static final int ASHK = 0, BLOOD = 1, SPARK = 2;

	private static final String[] CLAUSES = {
		"He will reach into your soul and rework it.",
		"Your body will be remade: four arms, built for slaughter.",
		"In exchange, he lives.",
		"There is no undoing it."
	};
	private static final String[] WHISPERS = {
		"Hey. Let's make a deal.",
		"I've touched a lot of souls. Yours is... promising.",
		"Four arms. You'd be perfect for killing.",
		"All you have to do is let me live.",
		"Go on. Give me your hand."
	};

	public PactDialogueScreen() { super(Component.m_237113_("")); }

	/**
	 * Keeps the real window size for the background and has the viewport fit the canvas into it.
	 * It then overwrites width and height with the canvas size before the superclass init runs, so
	 * the base screen works at 720 by 440.
	 */
	@Override
	protected void m_7856_() {
		this.sw = this.f_96543_;
		this.sh = this.f_96544_;
		this.viewport.layout(this.f_96543_, this.f_96544_, CW, CH);
		this.f_96543_ = CW;
		this.f_96544_ = CH;
		super.m_7856_();
	}

	/**
	 * Seconds since a stamp, or -1 for an unset stamp; callers test < 0 or >= 0 to tell the two
	 * cases apart.
	 */
	private double since(long at) { return at < 0L ? -1D : (System.nanoTime() - at) / 1e9; }

	private void play(SoundEvent s, float pitch, float vol) {
		this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(s, pitch, vol));
	}

	// ---------- decision ----------

	private boolean deciding() { return sealAt < 0L && refuseAt < 0L; }

	/**
	 * Accepts the pact. The sent check turns this into a no-op after either choice, and setting
	 * sealAt ends deciding mode for every later frame.
	 */
	private void seal() {
		if (sent) return;
		sent = true;
		holding = false;
		sealAt = System.nanoTime();
		ModNetwork.CHANNEL.sendToServer(new PacketPactResponse(true));
		play(SoundEvents.f_215769_, 0.55F, 0.7F);
		play(SoundEvents.f_12601_, 0.5F, 0.8F);
		play(SoundEvents.f_11668_, 0.45F, 0.5F);
	}

	/**
	 * Uses the same single-send guard as seal(); refuseAt ends deciding mode and starts the 1 s
	 * close countdown.
	 */
	private void refuse() {
		if (sent) return;
		sent = true;
		holding = false;
		refuseAt = System.nanoTime();
		ModNetwork.CHANNEL.sendToServer(new PacketPactResponse(false));
		play(SoundEvents.f_11794_, 0.6F, 1.0F);
		play(SoundEvents.f_11794_, 1.0F, 0.8F);
		play(SoundEvents.f_215771_, 0.7F, 0.3F);
	}

	/**
	 * Not a pause screen. The default background is suppressed because PactFx.background paints
	 * the whole window each frame.
	 */
	@Override public boolean m_7043_() { return false; }
	@Override public void m_280273_(GuiGraphics g) { }

	@Override
	public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
		long now = System.nanoTime();
		// The frame delta is 0 on the first frame and capped at 0.05 s, so a stall can't jump the
		// hold meter or fling particles; at 60 fps it is about 0.0167.
		double dt = lastFrame == 0L ? 0D : Math.min(0.05D, (now - lastFrame) / 1e9);
		lastFrame = now;
		double t = since(opened);
		this.mx = this.viewport.x(rawX);
		this.my = this.viewport.y(rawY);

		if (this.deciding()) {
			// The meter rises at 1/HOLD_TIME per second and drains at 1.2 per second, so a full
			// meter empties about 0.83 s after release. Reaching 1 seals from here, not from the
			// input handlers.
			this.hold = this.holding
				? Math.min(1D, this.hold + dt / HOLD_TIME)
				: Math.max(0D, this.hold - dt * 1.2D);
			if (this.hold >= 1D) this.seal();
		}

		// The seal's heartbeat: slow while deciding, quickening with the hold.
		double interval = this.deciding() ? 1.15D - 0.8D * this.hold
			: this.sealAt >= 0L ? 0.3D : 1.2D;
		// Interval example: hold 0 gives 1.15 s between beats and hold 1 gives 0.35 s; after a
		// seal it is 0.3 s, after a refusal 1.2 s with the sound muted. lastBeat still updates
		// when no sound plays, because beat decays from it.
		if (this.lastBeat < 0L || (now - this.lastBeat) / 1e9 >= interval) {
			this.lastBeat = now;
			if (t > 0.6D && this.refuseAt < 0L) {
				play(SoundEvents.f_215762_, 0.9F + (float) this.hold * 0.3F, 0.35F + (float) this.hold * 0.65F);
			}
		}
		// beat is 1 at the instant of a beat and falls as e^(-7s), to about 0.5 after 0.1 s; it
		// drives the background and the seal's pulse.
		double beat = Math.exp(-((now - this.lastBeat) / 1e9) * 7D);
		double se = since(this.sealAt), rf = since(this.refuseAt);
		// Closes the screen 3.8 s after sealing or 1 s after refusing, returning before anything
		// is drawn this frame.
		if (se > 3.8D || rf > 1D) { this.m_7379_(); return; }

		// Here the pointer is passed in window pixels normalised to -1..1 with y flipped, unlike
		// mx and my.
		PactFx.background(g, this.sw, this.sh, t, this.hold, se, rf,
			(t), (double) rawX / Math.max(1, this.sw) * 2D - 1D,
			-((double) rawY / Math.max(1, this.sh) * 2D - 1D), beat);

		// Everything between begin and end draws in canvas coordinates. The pushed translation
		// jitters only the main panel, so particles and aftermath text stay steady.
		this.viewport.begin(g);
		// Brief shake after the seal; otherwise a tremor that grows with the hold.
		double shake = se >= 0 && se < 1D ? (1D - se) * 7D : this.hold * 1.2D;
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(Math.sin(t * 53D) * shake, Math.cos(t * 47D) * shake, 0);

		this.header(g, t);
		this.inscription(g, t);
		this.whispers(g, t);
		this.seal(g, t, beat);
		this.refuseControl(g, t);
		this.warning(g, t);
		g.m_280168_().m_85849_();
		this.particles(g, dt, t, se);
		this.sealed(g, se);
		this.refused(g, rf);
		this.tooltip(g);
		this.viewport.end(g);
	}

	/** Letter-spaced text; advance = glyph width + spacing. */
	private void spaced(GuiGraphics g, String str, double x, double y, int color, double spacing, double sc) {
		// Scale is applied after translation, so x and y are canvas positions while glyph advances
		// and spacing are multiplied by sc.
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(x, y, 0);
		g.m_280168_().m_85841_((float) sc, (float) sc, 1F);
		double cx = 0;
		for (int i = 0; i < str.length(); i++) {
			String ch = str.substring(i, i + 1);
			// Glyphs with alpha 6 or less are skipped but still advance, so a fading word keeps
			// its width.
			if (color >>> 24 > 6) g.m_280056_(this.f_96547_, ch, (int) Math.round(cx), 0, color, false);
			cx += this.f_96547_.m_92895_(ch) + spacing;
		}
		g.m_280168_().m_85849_();
	}

	private int spacedW(String str, double spacing, double sc) {
		double w = 0;
		for (int i = 0; i < str.length(); i++) w += this.f_96547_.m_92895_(str.substring(i, i + 1)) + spacing;
		// Sums the same advances that spaced uses, trailing spacing included, then multiplies by
		// the scale.
		return (int) (w * sc);
	}

	private void centred(GuiGraphics g, String str, double cx, double y, int color, double spacing, double sc) {
		spaced(g, str, cx - spacedW(str, spacing, sc) / 2D, y, color, spacing, sc);
	}

	/** Characters of prose revealed t seconds after the typewriter starts. */
	private static String typed(String s, double t, double at, double rate) {
		// Example: at t 2.0 with at 1.4 and rate 38, 0.6*38 = 22.8 gives the first 22 characters.
		// Before at it yields an empty string, and it never exceeds the full length.
		return s.substring(0, (int) Math.max(0D, Math.min(s.length(), (t - at) * rate)));
	}

	private void header(GuiGraphics g, double t) {
		double in = DefenseFx.ease((t - 0.6D) / 1D);
		String title = Component.m_237115_("dialogue.jujutsuslop.pact_title").getString();
		// Splits the localised title at its first colon into a large top line and a smaller
		// crimson subtitle; without a colon the subtitle is empty and skipped.
		String[] parts = title.contains(":") ? title.split(":", 2) : new String[] { title, "" };
		centred(g, parts[0].trim().toUpperCase(Locale.ROOT), CW / 2D, 16D, DefenseFx.alpha(BONE, 0.85D * in), 6D, 1.6D);
		if (!parts[1].isBlank())
			centred(g, parts[1].trim().toUpperCase(Locale.ROOT), CW / 2D, 34D, DefenseFx.alpha(CRIMSON, in), 4D, 1D);
		String line1 = Component.m_237115_("dialogue.jujutsuslop.pact_line_1").getString();
		g.m_280137_(this.f_96547_, typed(line1, t, 1.4D, 38D), CW / 2, 50, DefenseFx.alpha(ASH, in));
	}

	private void inscription(GuiGraphics g, double t) {
		// Fades in from 1.2 s to 2.0 s; while in is below 1 the sheet sits up to 30 px above its
		// resting place.
		double in = DefenseFx.ease((t - 1.2D) / 0.8D);
		if (in <= 0) return;
		double x = 22D, y = 84D, w = 176D, h = 150D;
		// The vow sheet slides down into place as it fades in.
		double drop = (1D - in) * -30D;
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(0, drop, 0);
		for (int yy = 0; yy < h; yy += 2) {
			// Only the top 6 rows get a ragged, inset edge; rows below span the full width.
			double rag = yy < 6 ? (6 - yy) * 0.8D * (Math.sin(yy * 7.3D) * 0.5D + 0.5D) : 0D;
			g.m_280509_((int) (x + rag), (int) (y + yy), (int) (x + w - rag), (int) (y + yy + 2D),
				DefenseFx.alpha(DefenseFx.mix(0xFF231517, 0xFF2E1C1E, Math.sin(yy * 0.21D) * 0.5D + 0.5D), 0.9D * in));
		}
		// Iron eyelets.
		for (double sy = y + 6D; sy < y + h - 4D; sy += 8D) {
			g.m_280509_((int) x - 3, (int) sy, (int) x + 4, (int) sy + 1, DefenseFx.alpha(0xFF5E4A4C, in));
			g.m_280509_((int) (x + w) - 4, (int) sy, (int) (x + w) + 3, (int) sy + 1, DefenseFx.alpha(0xFF5E4A4C, in));
		}
		DefenseFx.beginGlow(g);
		DefenseFx.line(x, y, x + w, y, 1.2D, DefenseFx.alpha(CRIMSON, 0.6D * in));
		DefenseFx.endGlow();

		spaced(g, "THE VOW", x + 12D, y + 10D, DefenseFx.alpha(CRIMSON, in), 4D, 1.2D);
		int ly = (int) y + 32;
		for (int i = 0; i < CLAUSES.length; i++) {
			String num = new String[] { "I", "II", "III", "IV" }[i];
			// Clauses appear 0.55 s apart starting at 1.9 s. The loop stops at the first clause
			// not yet due, so later clauses stay hidden.
			double at = 1.9D + i * 0.55D;
			if (t < at) break;
			g.m_280056_(this.f_96547_, num, (int) x + 12, ly, DefenseFx.alpha(CRIMSON, 0.9D), false);
			List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
				Component.m_237113_(typed(CLAUSES[i], t, at, 50D)), (int) w - 40);
			// Vertical spacing uses the wrapped line count of the complete clause, so lines below
			// don't shift while the typed text grows.
			int full = this.f_96547_.m_92923_(Component.m_237113_(CLAUSES[i]), (int) w - 40).size();
			for (int l = 0; l < lines.size(); l++)
				g.m_280649_(this.f_96547_, lines.get(l), (int) x + 32, ly + l * 10,
					i == 3 ? 0xFFE08C96 : BONE, false);
			ly += full * 10 + 10;
		}
		g.m_280168_().m_85849_();
	}

	private void whispers(GuiGraphics g, double t) {
		if (!this.deciding()) return;
		double start = 2.2D, each = 3.2D;
		if (t < start) return;
		// Whispers cycle every 3.2 s from 2.2 s. At t 10, 7.8/3.2 selects index 2 with local 1.4,
		// which is fully visible: the fade-in lasts 0.4 s and the fade-out starts 0.6 s before the
		// slot ends.
		int i = (int) ((t - start) / each) % WHISPERS.length;
		double local = (t - start) % each;
		double a = Math.min(1D, local / 0.4D) * Math.min(1D, (each - local) / 0.6D);
		String s = typed(WHISPERS[i], local, 0D, 34D);
		// Right-aligned at x 700 using the full line's width, so the typed text grows rightward
		// from a fixed start; each whisper sits 26 px lower than the one before.
		double x = 700 - this.f_96547_.m_92895_(WHISPERS[i]) - 6;
		double y = 110 + i * 26D;
		double jx = Math.sin(t * 29D + i) * 0.6D;
		DefenseFx.beginGlow(g);
		DefenseFx.line(x - 6, y + 4D, x + this.f_96547_.m_92895_(s) + 6D, y + 4D, 12D, DefenseFx.alpha(VIOLET, 0.06D * a));
		DefenseFx.endGlow();
		g.m_280056_(this.f_96547_, "MAHITO", 700 - this.f_96547_.m_92895_("MAHITO"), (int) y - 11, DefenseFx.alpha(0xFF8C7AB8, 0.7D * a), false);
		g.m_280056_(this.f_96547_, s, (int) (x + jx), (int) y, DefenseFx.alpha(0xFFE2D8FF, a), false);
	}

	// ---------- the seal ----------

	private boolean overSeal(double x, double y) { return Math.hypot(x - 360D, y - 386D) < 36D; }

	/**
	 * The refuse hit box matches the slanted bar drawn in refuseControl. The seal hit circle,
	 * radius 36 around 360,386, is a little wider than the drawn ring of about 30.
	 */
	private boolean overRefuse(double x, double y) { return x >= 26D && x < 196D && y >= 398D && y < 422D; }

	private void seal(GuiGraphics g, double t, double beat) {
		double in = DefenseFx.ease((t - 2.8D) / 0.6D);
		if (in <= 0 || !this.deciding()) return;
		double cx = 360D, cy = 386D;
		boolean hov = this.overSeal(this.mx, this.my) || this.holding;
		// At each beat the radius swells by at most 6% times (0.3 + hold), so the pulse is
		// stronger as the meter fills.
		double r = 30D * (1D + 0.06D * beat * (0.3D + this.hold));

		// Palm glass: fills red from the bottom up as the hold builds.
		if (this.hold > 0D) {
			// The fill line rises from the bottom at hold 0 to the top at hold 1; at hold 0.5 it
			// sits at cy and fills the lower half. Each 1 px row is clipped to the circle's chord.
			double level = cy + r - 2D * r * this.hold;
			for (double yy = Math.max(level, cy - r); yy < cy + r; yy += 1D) {
				double half = Math.sqrt(Math.max(0D, r * r - (yy - cy) * (yy - cy)));
				double wave = Math.sin(t * 6D + yy * 0.3D) * 1.5D;
				// Rows within 2 px of the fill line are left empty, leaving a small gap at the
				// surface.
				if (yy < level + 2D) continue;
				g.m_280509_((int) (cx - half), (int) yy, (int) (cx + half), (int) yy + 1,
					DefenseFx.alpha(DefenseFx.mix(0xFF5A0610, CRIMSON, 0.3D + 0.3D * Math.sin(yy * 0.2D + wave)), 0.92D));
			}
		}
		DefenseFx.beginGlow(g);
		DefenseFx.arc(cx, cy, r - 1.5D, r + 1.5D, 0, Math.PI * 2D,
			DefenseFx.alpha(CRIMSON, (hov ? 0.95D : 0.6D) * in), DefenseFx.alpha(CRIMSON, (hov ? 0.6D : 0.3D) * in));
		DefenseFx.arc(cx, cy, r + 5D, r + 6D, t * 0.8D, t * 0.8D + Math.PI * 1.3D,
			DefenseFx.alpha(CRIMSON, 0.4D * in), DefenseFx.alpha(CRIMSON, 0));
		// The progress ring starts straight up and covers a full turn at hold 1.
		if (this.hold > 0D)
			DefenseFx.arc(cx, cy, r + 8D, r + 11D, -Math.PI / 2D, -Math.PI / 2D + Math.PI * 2D * this.hold,
				DefenseFx.alpha(0xFFFFE0E0, 0.95D), DefenseFx.alpha(CRIMSON, 0.9D));
		DefenseFx.dot(cx, cy, r * 2.4D + this.hold * 40D, DefenseFx.alpha(CRIMSON, (0.12D + 0.35D * this.hold) * in));
		DefenseFx.endGlow();

		// A hand pressed to the circle.
		int hc = DefenseFx.mix(0xFF1A0A0C, 0xFFFF6070, this.hold);
		double px = cx, py = cy + 4D;
		DefenseFx.solidArc(g, px, py, 0, 10D, 0, Math.PI * 2D, DefenseFx.alpha(hc, in));
		// Each finger is an offset from the palm centre, an angle added to straight up, and a
		// length in px.
		double[][] fingers = {{-8, -8, -0.55D, 9}, {-3.5D, -11, -0.18D, 13}, {1.5D, -11.5D, 0.05D, 14},
			{6.0D, -10, 0.25D, 12}, {10D, -2D, 1.0D, 9}};
		for (double[] f : fingers) {
			double fx = px + f[0], fy = py + f[1], a = -Math.PI / 2D + f[2];
			TechniqueSigilArt.stroke(g, fx, fy, fx + Math.cos(a) * f[3], fy + Math.sin(a) * f[3], 4.2D, DefenseFx.alpha(hc, in));
		}

		String label = this.holding ? "DON'T LET GO" : "HOLD: PRESS YOUR PALM TO HIS";
		centred(g, label, cx, cy + r + 12D, DefenseFx.alpha(this.holding ? 0xFFFFD0D6 : BONE, in * (0.75D + 0.25D * Math.sin(t * 4D))), 2D, 1D);
		String yes = Component.m_237115_("button.jujutsuslop.pact_confirm").getString().toUpperCase(Locale.ROOT);
		centred(g, yes, cx, cy - r - 16D, DefenseFx.alpha(CRIMSON, in), 3D, 1D);
	}

	private void refuseControl(GuiGraphics g, double t) {
		double in = DefenseFx.ease((t - 2.8D) / 0.6D);
		if (in <= 0 || !this.deciding()) return;
		boolean hr = this.overRefuse(this.mx, this.my);
		String no = Component.m_237115_("button.jujutsuslop.pact_cancel").getString().toUpperCase(Locale.ROOT);
		DefenseFx.slant(g, 26D, 398D, 170D, 24D, 8D, DefenseFx.alpha(hr ? 0xFF2A1016 : 0xFF0E0608, 0.85D * in));
		TechniqueSigilArt.stroke(g, 34D, 398D, 196D, 398D, 1D, DefenseFx.alpha(0xFF8A6A70, (hr ? 1D : 0.5D) * in));
		spaced(g, no, 44D, 406D, DefenseFx.alpha(hr ? 0xFFFFE0E6 : 0xFFB89AA0, in), 2D, 1D);
	}

	private void warning(GuiGraphics g, double t) {
		double a = DefenseFx.ease((t - 3.4D) / 0.6D);
		if (a <= 0 || !this.deciding()) return;
		String warn = Component.m_237115_("dialogue.jujutsuslop.pact_warning").getString().toUpperCase(Locale.ROOT);
		double pulse = 0.6D + 0.4D * Math.sin(t * 3D);
		// Right-aligned so the text ends at x 694, 34 px above the canvas bottom.
		spaced(g, warn, 694 - spacedW(warn, 3D, 1D), CH - 34D, DefenseFx.alpha(CRIMSON, a * pulse), 3D, 1D);
	}

	private void tooltip(GuiGraphics g) {
		// Tooltips are hidden during a hold and before UNLOCK, matching when input is accepted.
		if (!this.deciding() || this.holding || since(this.opened) < UNLOCK) return;
		if (this.overSeal(this.mx, this.my)) {
			JslopTooltip.render(g, (int) this.mx, (int) this.my, CW, CH, CRIMSON, "Make the Pact",
				"Hold for two seconds. Mahito reworks your soul: you gain Perfect Body, four arms, and he lives. This cannot be undone.");
		} else if (this.overRefuse(this.mx, this.my)) {
			JslopTooltip.render(g, (int) this.mx, (int) this.my, CW, CH, CRIMSON, "Resume the Fight",
				"Refuse him. The offer will not come again, and the fight resumes.");
		}
	}

	// ---------- aftermath ----------

	private void sealed(GuiGraphics g, double se) {
		if (se < 0) return;
		// Shatter.
		if (this.sealBurst == 0 && se > 0.45D) {
			this.sealBurst = 1D;
			for (int i = 0; i < 140; i++) {
				double a = this.random.nextDouble() * Math.PI * 2D, v = 60D + this.random.nextDouble() * 320D;
				this.particles.add(new double[] { 360D + (this.random.nextDouble() - 0.5D) * 60D, 210D,
					Math.cos(a) * v, Math.sin(a) * v - 80D, 0, 0.8D + this.random.nextDouble() * 1.2D,
					1.5D + this.random.nextDouble() * 2.5D, i % 4 == 0 ? SPARK : BLOOD, i % 4 == 0 ? 0xFFFFD0C0 : CRIMSON });
			}
			play(SoundEvents.f_12601_, 0.6F, 0.9F);
			play(SoundEvents.f_12388_, 0.5F, 1F);
			play(SoundEvents.f_11794_, 0.7F, 1F);
		}
		// The title card starts 1.1 s after sealing. Alpha ramps in over 0.1 s and out between 3.2
		// s and 3.7 s, before the close at 3.8 s.
		double u = se - 1.1D;
		if (u < 0) return;
		double a = Math.min(1D, u / 0.1D) * (se > 3.2D ? Math.max(0D, 1D - (se - 3.2D) / 0.5D) : 1D);
		// The scale slams from 2.6 down to 1 over the first 0.16 s.
		double sc = u < 0.16D ? 2.6D - 1.6D * DefenseFx.ease(u / 0.16D) : 1D;
		g.m_280168_().m_85836_();
		// Depth 400 lifts the card above everything else drawn this frame.
		g.m_280168_().m_85837_(360D, 372D, 400D);
		g.m_280168_().m_85841_((float) sc, (float) sc, 1F);
		DefenseFx.beginGlow(g);
		DefenseFx.line(-220D, 10D, 220D, 10D, 30D, DefenseFx.alpha(CRIMSON, 0.12D * a));
		DefenseFx.endGlow();
		centred(g, "PERFECT BODY", 0, -8D, DefenseFx.alpha(0xFFFFF0F0, a), 6D, 2.6D);
		centred(g, "A BODY BUILT FOR SLAUGHTER", 0, 22D, DefenseFx.alpha(CRIMSON, a * Math.min(1D, u / 0.6D)), 4D, 1D);
		g.m_280168_().m_85849_();
	}

	private void refused(GuiGraphics g, double rf) {
		if (rf < 0) return;
		// Fully opaque by 0.1 s after refusal and gone by 0.95 s, just before the 1 s close.
		double a = Math.min(1D, rf / 0.1D) * Math.max(0D, 1D - (rf - 0.55D) / 0.4D);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0F, 0F, 400F);
		centred(g, "THE FIGHT RESUMES", 360D, 380D, DefenseFx.alpha(CRIMSON, a), 5D, 1.8D);
		g.m_280168_().m_85849_();
	}

	// ---------- particles ----------

	private void particles(GuiGraphics g, double dt, double t, double se) {
		// With probability dt*16 per frame this spawns about 16 ash motes a second, just below the
		// canvas, drifting upward.
		if (this.random.nextDouble() < dt * 16D) {
			this.particles.add(new double[] { this.random.nextDouble() * CW, CH + 5D,
				(this.random.nextDouble() - 0.5D) * 8D, -14D - this.random.nextDouble() * 20D, 0,
				4D + this.random.nextDouble() * 3D, 0.8D + this.random.nextDouble() * 1.2D, ASHK,
				this.random.nextBoolean() ? 0xFFB04050 : 0xFF8A7A80 });
		}
		// While holding, blood drops fall from the top at about 10*(0.3 + hold) drops a second.
		if (this.holding && this.random.nextDouble() < dt * 10D * (0.3D + this.hold))
			this.particles.add(new double[] { this.random.nextDouble() * CW, -4D, 0, 20D, 0, 3D,
				1.4D + this.random.nextDouble(), BLOOD, CRIMSON });
		// Iterates backwards so that removing an entry doesn't skip the next one. Particles die at
		// their lifetime or once they are 20 px below the canvas.
		for (int i = this.particles.size() - 1; i >= 0; i--) {
			double[] p = this.particles.get(i);
			p[4] += dt;
			if (p[4] >= p[5] || p[1] > CH + 20D) {
				this.particles.remove(i);
				continue;
			}
			int kind = (int) p[7];
			// Blood falls under 380 px/s² gravity. Sparks keep 20% of their velocity per second,
			// whatever the frame rate.
			if (kind == BLOOD) p[3] += 380D * dt;
			if (kind == SPARK) { p[2] *= Math.pow(0.2D, dt); p[3] *= Math.pow(0.2D, dt); }
			p[0] += p[2] * dt;
			p[1] += p[3] * dt;
		}
		// Blood is drawn first, outside the glow pass; ash and sparks follow inside it.
		for (double[] p : this.particles) {
			if ((int) p[7] != BLOOD) continue;
			double f = p[4] / p[5], a = 1D - f * f;
			// Streak length follows speed with a 2 px minimum; dividing by max(1, speed) avoids a
			// division by zero for a still drop.
			double len = Math.max(2D, Math.hypot(p[2], p[3]) * 0.02D), nx = p[2] / Math.max(1D, Math.hypot(p[2], p[3])), ny = p[3] / Math.max(1D, Math.hypot(p[2], p[3]));
			TechniqueSigilArt.stroke(g, p[0] - nx * len, p[1] - ny * len, p[0], p[1], p[6], DefenseFx.alpha(0xFF6A0814, 0.9D * a));
			TechniqueSigilArt.stroke(g, p[0] - nx * len * 0.5D, p[1] - ny * len * 0.5D, p[0], p[1], p[6] * 0.5D, DefenseFx.alpha(CRIMSON, 0.9D * a));
		}
		DefenseFx.beginGlow(g);
		for (double[] p : this.particles) {
			int kind = (int) p[7];
			if (kind == BLOOD) continue;
			// Ash fades in and out along a sine over its life, while sparks only fade out.
			double f = p[4] / p[5], fade = Math.sin(Math.PI * Math.min(1D, f));
			int color = (int) (long) p[8];
			if (kind == SPARK) {
				DefenseFx.line(p[0] - p[2] * 0.03D, p[1] - p[3] * 0.03D, p[0], p[1], p[6],
					DefenseFx.alpha(color, 0.9D * (1D - f)));
			} else {
				DefenseFx.dot(p[0], p[1], p[6] * 2.5D, DefenseFx.alpha(color, 0.18D * fade));
				DefenseFx.dot(p[0], p[1], p[6] * 0.7D, DefenseFx.alpha(color, 0.6D * fade));
			}
		}
		DefenseFx.endGlow();
	}

	@Override
	public boolean m_6375_(double rawX, double rawY, int button) {
		// Clicks are mapped to canvas coordinates first. Refuse is tested before the seal, and
		// every click is consumed, including those before UNLOCK or after a choice.
		double x = this.viewport.x(rawX), y = this.viewport.y(rawY);
		if (this.deciding() && button == 0 && since(this.opened) >= UNLOCK) {
			if (this.overRefuse(x, y)) this.refuse();
			else if (this.overSeal(x, y)) {
				// Pressing only starts the hold; seal() is reached once the render loop fills the
				// meter.
				this.holding = true;
				play(SoundEvents.f_12470_, 0.6F, 0.8F);
				play(SoundEvents.f_11744_, 0.5F, 0.7F);
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean m_6348_(double rawX, double rawY, int button) {
		// Release always clears holding, and plays a sound only if a hold was under way.
		if (this.holding && this.deciding()) {
			play(SoundEvents.f_11746_, 0.7F, 0.6F);
		}
		this.holding = false;
		return true;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Escape refuses the pact instead of simply closing the screen.
		if (keyCode == 256) {
			// Escape refuses even before UNLOCK and does nothing after a choice has been made.
			if (this.deciding()) this.refuse();
			return true;
		}
		// These two keys start a hold just like the mouse. Every key press returns true without
		// calling the superclass, so its key handling never runs.
		if ((keyCode == 32 || keyCode == 257) && this.deciding() && since(this.opened) >= UNLOCK) this.holding = true;
		return true;
	}

	@Override
	public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 32 || keyCode == 257) this.holding = false;
		return true;
	}
}
