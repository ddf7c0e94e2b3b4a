/*
 * Draws the animated dodge artwork from straight strokes and quad fills supplied by
 * TechniqueSigilArt. nerve is the main primitive: a cubic Bezier traced in 24 segments, with a
 * pulse of light running along it as t advances. pod draws one charge indicator. hud composes a
 * panel with eight leg-like nerves, a central spine and two pods driven by charge count and
 * recharge progress, and page lays out a larger figure at fixed coordinates. Both take t as an
 * animation clock and end with g.m_280262_().
 */
package com.obsadex.jujutsuslop.client.defense;

import com.obsadex.jujutsuslop.gui.ArchiveVisuals;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class DodgeParasiteArt {
	private static final int MINT = -5967143;
	private static final int VIOLET = -4414991;
	private static final int PEARL = -1572880;
	private static final int INK = -14409162;
	private static final double TAU = Math.PI * 2.0;

	/**
	 * Maps sin onto 0 to 1 so the result can scale alpha directly.
	 */
	private static double wave(double t) {
		return 0.5 + 0.5 * Math.sin(t);
	}

	/**
	 * (x,y) and (ex,ey) are the ends and (a,b), (c,d) the two control points; each of the 24 steps
	 * strokes from the previous point to the new one so the segments join without gaps.
	 */
	private static void nerve(GuiGraphics g, double x, double y, double a, double b, double c, double d, double ex, double ey, double t, double phase, double gain, double thickness) {
		double px = x;
		double py = y;
		for(int i = 1; i <= 24; ++i) {
			double u = i / 24.0;
			double v = 1 - u;
			double xx = v * v * v * x + 3 * v * v * u * a + 3 * v * u * u * c + u * u * u * ex;
			double yy = v * v * v * y + 3 * v * v * u * b + 3 * v * u * u * d + u * u * u * ey;
			// Raising to the 10th power narrows the wave to a short bright pulse that slides along
			// the curve as t grows.
			double flow = Math.pow(wave(u * TAU - t * 2.5 + phase), 10);
			// The alpha weight is 0.15 at the ends and 1.0 at the middle (u=0.5).
			double taper = 0.15 + 0.85 * Math.sin(Math.PI * u);
			TechniqueSigilArt.stroke(g, px, py, xx, yy, thickness * 3.8, ArchiveVisuals.alpha(VIOLET, 0.09 * gain * taper));
			TechniqueSigilArt.stroke(g, px, py, xx, yy, thickness, ArchiveVisuals.alpha(MINT, (0.24 + 0.68 * flow) * gain * taper));
			// The pearl highlight appears only near the pulse peak, where flow exceeds 0.55.
			if(flow > 0.55) TechniqueSigilArt.stroke(g, px, py, xx, yy, thickness * 0.42, ArchiveVisuals.alpha(PEARL, (flow - 0.4) * gain));
			px = xx;
			py = yy;
		}
	}

	private static void arc(GuiGraphics g, double x, double y, double rx, double ry, double from, double length, double width, int color) {
		// About twelve segments per radian and never fewer than one, so a half turn of length π
		// gives 37.
		int n = Math.max(1, (int) (Math.abs(length) * 12));
		for(int i = 0; i < n; ++i) {
			double a = from + length * i / n;
			double b = from + length * (i + 1) / n;
			TechniqueSigilArt.stroke(g, x + Math.cos(a) * rx, y + Math.sin(a) * ry, x + Math.cos(b) * rx, y + Math.sin(b) * ry, width, color);
		}
	}

	private static void pod(GuiGraphics g, double x, double y, double t, double progress, boolean ready, double impulse) {
		progress = Mth.m_14008_(progress, 0.0, 1.0);
		for(int layer = 0; layer < 3; ++layer) {
			double shift = (layer - 1) * 5;
			double lead = ready ? Math.sin(t * 2 - layer * 0.7) * 0.55 : 0.0;
			double xx = x + shift + lead;
			double yy = y + (layer - 1) * 2;
			// When not ready, a layer lights once progress passes layer/3: progress 0.5 lights
			// layers 0 and 1 at 0.45 and leaves layer 2 at 0.13.
			double light = ready ? 0.94 - layer * 0.16 : progress > layer / 3.0 ? 0.45 : 0.13;
			int c = ArchiveVisuals.alpha(layer == 1 ? MINT : VIOLET, light);
			for(int side : new int[] { -1, 1 }) {
				TechniqueSigilArt.stroke(g, xx - 5, yy + side * 8, xx + 4, yy + side * 4, 2.3, ArchiveVisuals.alpha(VIOLET, light * 0.1));
				TechniqueSigilArt.stroke(g, xx - 5, yy + side * 8, xx + 4, yy + side * 4, 0.85, c);
				TechniqueSigilArt.stroke(g, xx + 4, yy + side * 4, xx + 8, yy, 0.85, c);
				TechniqueSigilArt.stroke(g, xx - 7, yy + side * 5, xx - 2, yy + side * 2, 0.45, ArchiveVisuals.alpha(PEARL, light * 0.65));
			}
		}
		for(int i = 0; i < 12; ++i) {
			double xx = x - 16 + i * 2.7;
			// Twelve marks fill from left to right; progress 0.5 makes the first six mint.
			TechniqueSigilArt.stroke(g, xx, y + 11, xx + 1.7, y + 11, 0.8, ArchiveVisuals.alpha(i + 1 <= progress * 12 ? MINT : INK, 0.85));
		}
		TechniqueSigilArt.stroke(g, x - 18, y - 7, x - 18, y + 5, 0.55, ArchiveVisuals.alpha(VIOLET, 0.35));
		TechniqueSigilArt.stroke(g, x - 18, y - 7, x - 13, y - 11, 0.55, ArchiveVisuals.alpha(VIOLET, 0.35));
		TechniqueSigilArt.stroke(g, x + 18, y + 5, x + 13, y + 9, 0.55, ArchiveVisuals.alpha(VIOLET, 0.35));
		if(impulse > 0.0) {
			// At impulse 1 the streaks sit at dx 0; as impulse falls toward 0 they drift right
			// toward dx 12 and fade.
			double dx = (1.0 - impulse) * 12;
			TechniqueSigilArt.stroke(g, x - 12 + dx, y - 12, x + 8 + dx, y - 12, 0.7, ArchiveVisuals.alpha(PEARL, impulse * 0.55));
			TechniqueSigilArt.stroke(g, x - 8 + dx, y + 14, x + 12 + dx, y + 14, 0.5, ArchiveVisuals.alpha(MINT, impulse * 0.4));
		}
	}

	public static void hud(GuiGraphics g, double width, int charges, double progress, double t, double spend, double restored) {
		double mid = width / 2.0;
		// Three four-corner fills build a panel 43 units tall, with corners cut by 7 at the top
		// and by 8 at the bottom.
		TechniqueSigilArt.fill(g, -385283050, 0, 7, 7, 0, width - 7, 0, width, 7);
		TechniqueSigilArt.fill(g, -385283050, 0, 7, width, 7, width, 37, 0, 37);
		TechniqueSigilArt.fill(g, -385283050, 0, 37, width, 37, width - 8, 43, 8, 43);
		// The top edge line leaves a 30-unit gap around the centre.
		TechniqueSigilArt.stroke(g, 8, 0, mid - 15, 0, 0.5, 2002539117);
		TechniqueSigilArt.stroke(g, mid + 15, 0, width - 8, 0, 0.5, 2002539117);
		TechniqueSigilArt.stroke(g, 8, 43, width - 8, 43, 0.5, 1432113773);

		double flex = Math.sin(t * 1.2) * 1.3;
		for(int side : new int[] { -1, 1 }) {
			for(int leg = 0; leg < 4; ++leg) {
				double sy = 8 + leg * 5;
				double reach = width * (0.29 + leg * 0.035);
				// Legs alternate between ending near the top edge (y 3) and near the bottom edge
				// (y 37).
				double tipY = leg % 2 == 0 ? 3 : 37;
				nerve(g, mid + side * 2, sy, mid + side * reach * 0.3, sy - 10 + flex, mid + side * reach, tipY + side * 6, mid + side * (reach - 4), tipY, t, leg * 0.8 + side, 0.8, 0.62);
				double tipX = mid + side * (reach - 4);
				// The second nerve curls from the tip back into the panel: a top tip at y 3 ends
				// at 15, and a bottom tip at 37 ends at 25.
				double curl = tipY > 20 ? -1.0 : 1.0;
				nerve(g, tipX, tipY, tipX + side * 8, tipY + 7 * curl, tipX + side * 10, tipY + (9 + flex) * curl, tipX + side * 5, tipY + 12 * curl, t, leg + 2, 0.54, 0.4);
			}
		}
		for(int i = 0; i < 7; ++i) {
			double yy = 4 + i * 4;
			double spread = 1.2 + Math.sin(i * 0.52) * 1.5;
			TechniqueSigilArt.stroke(g, mid - spread, yy, mid, yy + 1.7, 0.7, ArchiveVisuals.alpha(VIOLET, 0.3 + 0.3 * wave(t * 2 - i * 0.7)));
			TechniqueSigilArt.stroke(g, mid, yy + 1.7, mid + spread, yy, 0.7, ArchiveVisuals.alpha(MINT, 0.4 + 0.35 * wave(t * 2 - i * 0.7)));
		}
		for(int i = 0; i < 2; ++i) {
			double x = mid + (i == 0 ? -1 : 1) * width * 0.245;
			boolean ready = i < charges;
			// Pods below index charges are full, the pod at index charges shows recharge progress,
			// and any further pod is empty; charges 1 fills pod 0 and shows progress on pod 1.
			double fraction = ready ? 1.0 : i == charges ? progress : 0.0;
			// Full pods animate with restored and the others with spend.
			pod(g, x, 19, t + i * 0.9, fraction, ready, ready ? restored : spend);
		}
		g.m_280262_();
	}

	public static void page(GuiGraphics g, double t) {
		for(int side : new int[] { -1, 1 }) {
			// The central spine runs at x 476 from y 375 up to 73, with one copy bowed to each
			// side.
			nerve(g, 476, 375, 470 + side * 15, 302, 480 + side * 10, 162, 476, 73, t, side, 0.7, 1.0);
			for(int i = 0; i < 4; ++i) {
				double y = 100 + i * 65;
				double far = side < 0 ? 18 : 742;
				// Four branches per side, at y 100, 165, 230 and 295, run out to x 18 or 742, and
				// each ends in the hook drawn by the next nerve.
				nerve(g, 476, y + 26, 476 + side * 38, y - 21, far - side * 80, y + 4, far, y + 4, t, i * 0.9, 0.6, 0.8);
				nerve(g, far, y + 4, far + side * 10, y + 22, far - side * 12, y + 45, far, y + 56, t, i * 0.7 + 2, 0.5, 0.6);
			}
		}
		for(int i = 0; i < 3; ++i) {
			// Three crown strands fan out each way from the spine top at (476, 76).
			nerve(g, 476, 76, 410, 61 - i * 3, 336, 96 + i * 2, 285 - i * 20, 87, t, i, 0.5, 0.65);
			nerve(g, 476, 76, 542, 58 - i * 2, 620, 99 + i * 2, 709 + i * 8, 81, t, i + 2, 0.5, 0.65);
		}
		for(int i = 0; i < 4; ++i) {
			// Small paired curls along the spine sway by up to 2 units.
			double x = 476 + Math.sin(t * 0.75 - i * 0.6) * 2.0;
			double y = 97 + i * 65;
			for(int s : new int[] { -1, 1 }) nerve(g, x, y, x + s * 9, y + 4, x + s * 8, y + 12, x + s * 3, y + 17, t, i, 0.65, 0.7);
		}
		// Three strands cross the bottom of the figure at about y 425.
		for(int i = 0; i < 3; ++i) nerve(g, 20, 425, 180, 420 - i * 4, 410, 435 - i * 5, 740, 425, t, i, 0.4, 0.6);
		g.m_280262_();
	}

	private DodgeParasiteArt() {}
}
