package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;

import java.util.Locale;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
	private int selected;
	private int guideMaxScroll;
	private double guideScroll;
	private double energy;
	private double capacity;
	private double experience;
	private boolean available;
	private float pointerX = 225;
	private float pointerY = 222;
	private float scale;
	private float ox;
	private float oy;
	private boolean nested;
	private long switched = opened;

	private void fundamentals(final GuiGraphics g, final double t, final int c) {
		final boolean physical = HeavenlyRestrictionGuide.active();
		// In the physical mode the ring shows an allocation out of 20; when not nested, or when
		// the selected index is 6 or above, index 0 is used. Otherwise it shows energy over
		// capacity, clamped to 0..1, and 0 when capacity is not positive, so a zero capacity never
		// divides.
		final double percent = physical ? allocation(nested && selected < 6 ? selected : 0) / 20.0
				: capacity > 0 ? Mth.m_14008_(energy / capacity, 0, 1) : 0;
		ring(g, 224, 224, 65, 0, Math.PI * 2, -14664893);
		if (percent > 0) ring(g, 224, 224, 65, -Math.PI / 2, Math.PI * 2 * percent, c);
		for (int s = 0; s < 3; s++) for (int x = 44; x < 406; x += 3) {
			final double ya = Math.sin(x * .037 + t * (s == 1 ? -1 : 1) + s * 2.1) * (16 + s * 10);
			final double yb = Math.sin((x + 3) * .037 + t * (s == 1 ? -1 : 1) + s * 2.1) * (16 + s * 10);
			line(g, x, 224 + ya, x + 3, 224 + yb, 1431097289);
		}
		g.m_280509_(176, 210, 272, 242, -301460707);
		// Until player variables have been applied the percentage reads "--" instead of a stale
		// 0%.
		centered(g, available ? Math.round(percent * 100) + "%" : "--", 224, 213, -1708043);
		centered(g, physical ? "RESTRICTION" : "RESERVES", 224, 229, c);
		centered(g, physical ? PacketProgressionSnapshot.client.m_128471_("hrComplete") ? "ZERO CURSED ENERGY" : "AWAKENING THE BODY"
				: number(energy) + " / " + number(capacity) + " CE", 224, 302, -1708043);
		centered(g, nested ? itemName(selected).toUpperCase(Locale.ROOT) + " / " + allocation(selected) + " OF 20"
				: physical ? "PHYSICAL TRAINING / LIVE" : "CURSED ENERGY / LIVE", 224, 317, -7627857);
		// Twenty 7-pixel segments on a 10-pixel pitch span 126 to 323; the first
		// allocation(selected) segments are lit.
		if (nested) for (int segment = 0; segment < 20; segment++) {
			final int segmentX = 126 + segment * 10;
			g.m_280509_(segmentX, 333, segmentX + 7, 335, segment < allocation(selected) ? c : -14404286);
		}
	}

	private void breakthroughs(final GuiGraphics g, final double t, final int c) {
		if (HeavenlyRestrictionGuide.active()) {
			fundamentals(g, t, c);
			return;
		}
		final int cx = 225;
		final int cy = 226;
		ring(g, cx, cy, 48, t * .08, 4.71238898038469, -10333314);
		ring(g, cx, cy, 40, -t * .14, 3.9269908169872414, c);
		final int path = 5;
		for (int i = 0; i < path; i++) {
			// Five nodes are spaced 72 degrees apart starting at the top; x uses radius 115 and y
			// uses 66, giving an ellipse.
			final double a = -Math.PI / 2 + i * Math.PI * 2 / path;
			final int x = cx + (int) (Math.cos(a) * 115);
			final int y = cy + (int) (Math.sin(a) * 66);
			final int color = selected == i ? c : -10596242;
			line(g, cx + Math.cos(a) * 47, cy + Math.sin(a) * 47, x, y, 1430139737);
			diamond(g, x, y, selected == i ? 10 : 6, color);
			if (selected == i) ring(g, x, y, 14 + Math.sin(t) * 2, 0, Math.PI * 2, -8821612);
			// Each spoke carries a particle whose position p cycles 0..1 every 4 seconds of t,
			// offset by an eighth per spoke.
			final double p = (t * .25 + i * .125) % 1;
			g.m_280509_((int) (cx + (x - cx) * p), (int) (cy + (y - cy) * p), (int) (cx + (x - cx) * p) + 2,
					(int) (cy + (y - cy) * p) + 2, -2002942004);
		}
		g.m_280509_(192, 214, 259, 237, -16052192);
		centered(g, "INSIGHT", cx, 216, -1708043);
		final CompoundTag state = PacketProgressionSnapshot.client;
		// Indices below 5 show REALIZED once known, otherwise insight out of 100; higher indices
		// are the field guide entry.
		centered(g, selected < 5 ? state.m_128471_("known" + selected) ? "REALIZED" : state.m_128451_("insight" + selected) + " / 100"
				: "FIELD GUIDE", cx, 230, c);
		if (selected == 2) centered(g, "RCT STAGE " + state.m_128451_("rctStage") + " / 2", cx, 292, -7627857);
	}

	private void orbitSeals(final GuiGraphics g, final int x, final int y, final double t, final int c) {
		for (int i = 0; i < 6; i++) {
			final double a = i * Math.PI / 3 + t * .055;
			final int sx = x + (int) (Math.cos(a) * 164);
			final int sy = y + (int) (Math.sin(a) * 67);
			diamond(g, sx, sy, 4, 1430152060);
			line(g, sx - 7, sy + 7, sx + 7, sy + 7, 859726716);
		}
		for (int i = 0; i < 12; i++) {
			final double a = i * Math.PI / 6 - t * .09;
			final int sx = x + (int) (Math.cos(a) * 143);
			final int sy = y + (int) (Math.sin(a) * 74);
			line(g, sx, sy, sx + Math.cos(a) * 8, sy + Math.sin(a) * 4, 1147704492);
			final double drift = (t * .15 + i / 12.0) % 1.0;
			diamond(g, x + (int) (Math.cos(a) * (100 + drift * 50)), y + (int) (Math.sin(a) * (50 + drift * 25)), 2, 1718991311);
		}
		// The sweep line runs from y 150 to 319 and wraps every 170/13, about 13 time units.
		final int sweepY = 150 + (int) ((t * 13) % 170);
		g.m_280024_(28, sweepY - 4, 430, sweepY, 0, 272531612);
		g.m_280509_(28, sweepY, 430, sweepY + 1, 406749340);
		for (int i = 0; i < 4; i++) {
			final int sx = i % 2 == 0 ? 28 : 430;
			final int sy = i < 2 ? 147 : 324;
			final int dx = i % 2 == 0 ? 10 : -10;
			final int dy = i < 2 ? 10 : -10;
			line(g, sx, sy, sx + dx, sy, c);
			line(g, sx, sy, sx, sy + dy, c);
		}
	}

	private void missions(final GuiGraphics g, final double t, final int c) {
		final int cx = 225;
		final int cy = 222;
		if (!calamity()) {
			for (int i = 0; i < 7; i++) {
				final double a = -Math.PI / 2 + i * Math.PI * 2 / 7;
				// 1.795 radians is 2 of the 7 steps, so each line joins every second vertex and
				// draws a seven-pointed star.
				final double b = a + 1.7951958020513104;
				line(g, cx + Math.cos(a) * 68, cy + Math.sin(a) * 68, cx + Math.cos(b) * 68, cy + Math.sin(b) * 68, -13943211);
				diamond(g, cx + (int) (Math.cos(a) * 68), cy + (int) (Math.sin(a) * 68), 4, i <= selected ? c : -13614509);
			}
			ring(g, cx, cy, 76, t * .09, 4.39822971502571, c);
			ring(g, cx, cy, 52, -t * .12, 5.183627878423159, -12162935);
			g.m_280509_(161, 210, 289, 239, -16117216);
			centered(g, ITEMS[3][selected].toUpperCase(Locale.ROOT), cx, 215, -1708043);
			centered(g, "SEALED ARCHIVE", cx, 232, c);
			centered(g, "Commission archive available.", cx, 309, -7627857);
			return;
		}
		g.m_280024_(27, 146, 431, 326, -15201252, -16250607);
		for (int i = 0; i < 24; i++) {
			final int x = 39 + i * 16;
			// Stalk tops are fixed per index and bottoms move with t, so only the lower ends sway.
			final int top = 150 + (int) (16 * (1 + Math.sin(i * 4.7)));
			final int bottom = 248 + (int) (26 * Math.sin(t * .35 + i * .8));
			g.m_280024_(x, top, x + 1, bottom, 945564500, 4990539);
		}
		// Soft halo: outer rings are fainter than inner ones.
		for (int i = 12; i > 0; i--) ring(g, cx, cy, 45 + i * 1.6, 0, Math.PI * 2, (8 + (12 - i) * 2) << 24 | 0xde829e);
		for (int i = 0; i < 12; i++) {
			final double a = i * Math.PI / 6 + t * .025;
			final double r = i % 3 == 0 ? 88 : 74;
			line(g, cx + Math.cos(a - .035) * 58, cy + Math.sin(a - .035) * 58, cx + Math.cos(a) * r, cy + Math.sin(a) * r * .8, -8565655);
			line(g, cx + Math.cos(a) * r, cy + Math.sin(a) * r * .8, cx + Math.cos(a + .035) * 58, cy + Math.sin(a + .035) * 58, -12243897);
		}
		ring(g, cx, cy, 66, -t * .07, 3.7699111843077517, -4617050);
		ring(g, cx, cy, 71, Math.PI - t * .07, 2.0420352248333655, -9418398);
		// Rows filled with half-width sqrt(44^2 - y^2) paint a solid disc of radius 44 under the
		// eye.
		for (int y = -44; y <= 44; y++) {
			final int half = (int) Math.sqrt(44 * 44 - y * y);
			g.m_280509_(cx - half, cy + y, cx + half + 1, cy + y + 1, -16579574);
		}
		ring(g, cx, cy, 45, 0, Math.PI * 2, -2708285);
		ring(g, cx, cy, 46, t * .11, 2.356194490192345, -531475);
		// The eye starts opening 2.5 seconds after the tab switch and is fully open 2.5 seconds later.
		final double stampPulse = Mth.m_14008_(((System.nanoTime() - switched) / 1e9 - 2.5) / 2.5, 0, 1);
		final double openAmount = (9 + 3 * Math.sin(t * .32)) * stampPulse;
		for (int x = -35; x <= 35; x++) {
			// The lid opening is a half sine over x from -35 to 35, so it is 0 at both corners and
			// openAmount at the centre.
			final double y = openAmount * Math.sin((x + 35) * Math.PI / 70);
			g.m_280509_(cx + x, cy - (int) y, cx + x + 1, cy + (int) y + 1, -10931133);
			g.m_280509_(cx + x, cy - (int) y, cx + x + 1, cy - (int) y + 1, -1984312);
			g.m_280509_(cx + x, cy + (int) y, cx + x + 1, cy + (int) y + 1, -5475958);
		}
		// The iris follows the pointer, clamped to ±9 horizontally and ±2 vertically; a pointer
		// 100 units right moves it 3.5, truncated to 3.
		final int irisX = cx + (int) Mth.m_14008_((pointerX - cx) * .035, -9, 9);
		final int irisY = cy + (int) Mth.m_14008_((pointerY - cy) * .02, -2, 2);
		// The iris appears only once the eye is more than half open.
		if (stampPulse > .5) {
			ring(g, irisX, irisY, 7, 0, Math.PI * 2, -930598);
			g.m_280509_(irisX - 2, irisY - 7, irisX + 2, irisY + 8, -16645624);
			g.m_280509_(irisX + 3, irisY - 3, irisX + 4, irisY - 2, -1708043);
		}
		for (int i = 0; i < 28; i++) {
			// 2.39996 radians is close to the golden angle, which spreads the 28 motes evenly
			// around the circle.
			final double a = i * 2.39996 + t * .035;
			// Radius falls from 98 toward 53 and wraps, so the motes drift inward over and over.
			final double r = 98 - (t * 8 + i * 13) % 46;
			final int x = cx + (int) (Math.cos(a) * r);
			final int y = cy + (int) (Math.sin(a) * r * .68);
			line(g, x, y, x + Math.cos(a) * 4, y + Math.sin(a) * 3, -2005973669);
		}
		text(g, "RESTRICTED / OMEGA", 39, 155, -4423014);
		text(g, "THREAT", 39, 238, -7627857);
		text(g, "UNBOUNDED", 39, 252, c);
		text(g, "SURVIVAL", 336, 238, -7627857);
		text(g, "UNKNOWN", 336, 252, c);
		centered(g, "C A L A M I T Y", cx, 292, -467737);
		for (int i = 0; i < 4; i++) {
			final int x = i < 2 ? 31 : 426;
			final int y = i % 2 == 0 ? 161 : 298;
			diamond(g, x, y, 3, c);
			line(g, x, y + 6, x, y + 13, -9157802);
		}
	}

	private void metric(final GuiGraphics g, final int x, final int y, final String label, final String value, final int c) {
		g.m_280509_(x, y, x + 124, y + 36, -15919582);
		g.m_280509_(x, y, x + 2, y + 36, c);
		text(g, label, x + 10, y + 6, -7627857);
		text(g, value, x + 10, y + 21, -1708043);
	}

	private void text(final GuiGraphics g, final String s, final int x, final int y, final int c) {
		g.m_280056_(f_96547_, s, x, y, c, false);
	}

	private void centered(final GuiGraphics g, final String s, final int x, final int y, final int c) {
		text(g, s, x - f_96547_.m_92895_(s) / 2, y, c);
	}

	private void large(final GuiGraphics g, final String s, final int x, final int y, final float factor, final int c) {
		// The push and pop keep the scale from leaking into later draws; the text is drawn at 0,0
		// after the translate so the scale grows out from x,y.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0);
		g.m_280168_().m_85841_(factor, factor, 1);
		text(g, s, 0, 0, c);
		g.m_280168_().m_85849_();
	}

	/**
	 * Draws four 1-pixel edges inside the w by h box; the corners are painted twice.
	 */
	private static void border(final GuiGraphics g, final int x, final int y, final int w, final int h, final int c) {
		g.m_280509_(x, y, x + w, y + 1, c);
		g.m_280509_(x, y + h - 1, x + w, y + h, c);
		g.m_280509_(x, y, x + 1, y + h, c);
		g.m_280509_(x + w - 1, y, x + w, y + h, c);
	}

	// Plots a line one pixel at a time, with one step per pixel along the longer axis.
	private static void line(final GuiGraphics g, final double ax, final double ay, final double bx, final double by, final int c) {
		// At least one step, so a zero-length line still plots a single pixel.
		final int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
		for (int i = 0; i <= steps; i++) g.m_280509_(
				(int) Math.round(ax + (bx - ax) * i / steps), (int) Math.round(ay + (by - ay) * i / steps),
				(int) Math.round(ax + (bx - ax) * i / steps) + 1, (int) Math.round(ay + (by - ay) * i / steps) + 1, c);
	}

	private static void ring(final GuiGraphics g, final int cx, final int cy, final double radius, final double start, final double arc, final int c) {
		// About one segment per pixel of arc length: a radius of 65 over a full turn gives 408
		// segments.
		final int steps = Math.max(1, (int) (radius * Math.abs(arc)));
		for (int i = 0; i < steps; i++) {
			final double a = start + arc * i / steps;
			final double b = start + arc * (i + 1) / steps;
			line(g, cx + Math.cos(a) * radius, cy + Math.sin(a) * radius, cx + Math.cos(b) * radius, cy + Math.sin(b) * radius, c);
		}
	}

	private static void diamond(final GuiGraphics g, final int cx, final int cy, final int r, final int c) {
		line(g, cx, cy - r, cx + r, cy, c);
		line(g, cx + r, cy, cx, cy + r, c);
		line(g, cx, cy + r, cx - r, cy, c);
		line(g, cx - r, cy, cx, cy - r, c);
	}

	@Override
	public boolean m_6050_(final double x, final double y, final double delta) {
		// The opening animation swallows scroll input for its first 0.78 seconds.
		if (openingSeconds() < .78) return true;
		// Pointer coordinates arrive in window space; subtracting the origin and dividing by scale
		// maps them into the 450-unit layout space the guide bounds are written in.
		if (referenceOpen() && (x - ox) / scale >= 28 && (x - ox) / scale <= 692
				&& (y - oy) / scale >= 178 && (y - oy) / scale <= 434) {
			scrollGuide(-delta * 33);
			return true;
		}
		// Every forwarded pointer event gets the same window-to-layout mapping so widgets placed
		// in layout units receive matching coordinates.
		return super.m_6050_((x - ox) / scale, (y - oy) / scale, delta);
	}

	@Override
	public boolean m_6375_(final double x, final double y, final int b) {
		return openingSeconds() < .78 || super.m_6375_((x - ox) / scale, (y - oy) / scale, b);
	}

	@Override
	public boolean m_6348_(final double x, final double y, final int b) { return super.m_6348_((x - ox) / scale, (y - oy) / scale, b); }

	@Override
	public void m_94757_(final double x, final double y) { super.m_94757_((x - ox) / scale, (y - oy) / scale); }

	@Override
	public boolean m_7933_(final int key, final int scan, final int modifiers) {
		// During the opening animation only Escape (256) or the status menu binding is honoured,
		// so the menu can still be dismissed; every other key is swallowed.
		if (openingSeconds() < .78) {
			if (key == 256 || KeyBindings.OPEN_STATUS_MENU.m_90832_(key, scan)) m_7379_();
			return true;
		}
		// Tab (258) clears focus instead of cycling it between buttons.
		if (key == 258) {
			m_7522_(null);
			return true;
		}
		// Keys 49..52 are the digits 1 to 4 and map to tabs 0 to 3.
		if (key >= 49 && key <= 52) {
			switchTab(key - 49);
			return true;
		}
		// Backspace (259) leaves a nested view; outside one it falls through.
		if (key == 259 && nested) {
			back();
			return true;
		}
		// Guide scrolling: Down and Page Down (264, 267) move forward by 22 and 220, Up and Page
		// Up (265, 266) move back, Home (268) jumps to the top and End (269) to guideMaxScroll.
		if (referenceOpen()) {
			if (key == 264 || key == 267) {
				scrollGuide(key == 264 ? 22 : 220);
				return true;
			}
			if (key == 265 || key == 266) {
				scrollGuide(key == 265 ? -22 : -220);
				return true;
			}
			if (key == 268) {
				guideScroll = 0;
				return true;
			}
			if (key == 269) {
				guideScroll = guideMaxScroll;
				return true;
			}
		}
		// The key that opens this menu also closes it, checked after the guide keys so those are
		// not shadowed.
		if (KeyBindings.OPEN_STATUS_MENU.m_90832_(key, scan)) {
			m_7379_();
			return true;
		}
		// Arrow keys are consumed here so the base screen does not act on them.
		if (key == 263 || key == 262 || key == 265 || key == 264) return true;
		return super.m_7933_(key, scan, modifiers);
	}

	@Override
	public boolean m_7043_() { return false; }

	private void applyPlayerVariables(final JujutsucraftModVariables.PlayerVariables v) {
		// Each value passes through finite() before use, so the display never reads a raw field
		// directly.
		energy = finite(v.PlayerCursePower);
		capacity = finite(v.PlayerCursePowerMAX);
		experience = finite(v.PlayerFame);
		// Marks the values as real so the fundamentals view stops showing "--".
		available = true;
	}

	private final class DossierButton extends Button {
		private final boolean navigation;
		private final int index;
		private ProgressionGuide.Entry guide;

		DossierButton(final int x, final int y, final int w, final int h, final String label, final Runnable action,
				final boolean navigation, final int index) {
			super(x, y, w, h, Component.m_237113_(label), b -> action.run(), f_252438_);
			this.navigation = navigation;
			this.index = index;
			// Index -2 marks an action button; its guide text depends on the label prefix, INVEST,
			// BEGIN or anything else (the stop action), and on whether the physical mode is
			// active.
			if (index == -2) guide = new ProgressionGuide.Entry(label, "", label.startsWith("INVEST")
					? HeavenlyRestrictionGuide.active()
					? "Buy one physical upgrade. " + ProgressionRules.clientCostDescription()
					+ " Awakening removes residual CE; the other tracks train power, toughness and mobility. Hover the description card for this upgrade's effects."
					: "Buy one upgrade for this stat with training points. " + ProgressionRules.clientCostDescription()
					+ " This does not spend Experience. Increasing maximum Cursed Energy does not refill it."
					: label.startsWith("BEGIN")
					? "Study this ability for three minutes. Meet its listed requirements and use Survival mode. You cannot start while another Study is active or on cooldown. Study temporarily reduces Output and Reinforcement."
					: "Stop studying and restore your usual stats. You must study for at least ten seconds before stopping. Afterward, wait 60 seconds before starting again. Closing the menu does not stop Study.");
		}
	}
}
