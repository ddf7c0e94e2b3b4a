package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.ScanMenu;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.council.CouncilFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;

import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class JujutsuStatusScreen extends Screen implements ScanMenu {
	private static final int[] ACCENTS = { 0xFFE4C48A, 0xFF75E3DE, 0xFFBBA2FF, 0xFFADCDF2 };
	private int tab;
	private int selected;
	private int guideMaxScroll;
	private double guideScroll;
	private boolean nested;
	private float pointerX = 225;
	private float pointerY = 222;

	private boolean available;
	private final CouncilFx.Motes motes = new CouncilFx.Motes();
	private double camX = 360, camY = 220, camF = 470, focusEase, dimEase, yawEase;
	private BlackFlashFx.Camera councilCam;
	private static final String[] ROMAN = { "I", "II", "III" };

	private void councilChrome(GuiGraphics g, double t, double opening) {
		int f = faction(), grade = grade();
		int tr = CouncilFx.trim(f);
		boolean ref = referenceOpen();
		boolean petition = nested && !ref;
		// Each frame moves the camera 7% of the remaining distance toward its target, an
		// exponential ease; for example camX going from 360 to 236 is about 351 after one frame
		// and within 1 unit after roughly 70 frames.
		camX += ((petition ? 236 : 360) - camX) * 0.07;
		camY += ((petition ? 214 : 220) - camY) * 0.07;
		camF += ((petition ? 380 : 470) - camF) * 0.07;
		focusEase += ((petition ? 1 : 0) - focusEase) * 0.07;
		dimEase += ((ref ? 1 : 0) - dimEase) * 0.10;
		// Yaw follows the pointer only slightly: at pointerX 720 the target is 0.035, and it eases
		// at 5% per frame, so the view drifts rather than snapping.
		yawEase += (((pointerX - 360) / 720) * 0.07 - yawEase) * 0.05;

		// The field is also kept on councilCam so councilBody can project the next seat for its
		// guide line; councilBody checks it for null because it is unset before the first chrome
		// pass.
		var cam = councilCam = new BlackFlashFx.Camera(yawEase, 0.16 + ((pointerY - 240) / 480) * 0.02,
				9.5, camF, camX, camY);
		float[] seats = new float[7];
		// Seats below the current grade are lit; grade 3 lights seats 0-2.
		for (int i = 0; i < 7; i++) seats[i] = i < grade ? 1 : 0;
		// The scene fades in over 1.8 time units after a 0.45 delay; opening 1.35 gives ready 0.5.
		double ready = Mth.m_14008_((opening - 0.45) / 1.80, 0, 1), ceremony = ceremony();
		// The held seat is grade - 1 and the petitioned seat is grade itself, passed as -1 once
		// grade reaches 7 so no seat is marked at the top of the ladder.
		CouncilFx.background(g, 720, 480, t, cam, seats, grade - 1, grade < 7 ? grade : -1,
				focusEase, f, ceremony, dimEase, ready);

		double scene = ready * (1 - dimEase);
		// Seat labels are skipped entirely once the scene is nearly invisible, sparing seven
		// projections per frame.
		for (int i = 0; i < 7 && scene > 0.02; i++) {
			double fa = 1.0961538461538463;
			double[] l = CouncilFx.onScreen(cam, i, -0.8, fa), r = CouncilFx.onScreen(cam, i, 0.8, fa);
			// GRADES is indexed from 1 here, so seat i shows GRADES[i + 1]; GRADES must hold at
			// least eight entries.
			String name = PromotionAssignments.GRADES[i + 1].toUpperCase(java.util.Locale.ROOT);
			double span = Math.hypot(r[0] - l[0], r[1] - l[1]);
			// The label is scaled to 92% of the projected seat edge, capped at 0.62, so distant
			// seats get smaller text.
			float sc = (float) Math.min(0.62, span * 0.92 / f_96547_.m_92895_(name));
			boolean held = i == grade - 1, petitioned = i == grade && grade < 7;
			double lit = i < grade ? 0.85 : petitioned ? 0.60 + 0.35 * Math.sin(t * 2.4) : 0.32;
			int c = held ? 0xFFFFF4DC : i >= grade && !petitioned ? 0xFF8A8C94 : tr;
			g.m_280168_().m_85836_();
			g.m_280168_().m_85837_((l[0]+r[0])/2, (l[1]+r[1])/2, 0);
			// The label is rotated to the slope between the two projected edge points so it lies
			// along the seat.
			g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(r[1]-l[1], r[0]-l[0])));
			g.m_280168_().m_85841_(sc, sc, 1);
			text(g, name, -f_96547_.m_92895_(name) / 2, -4, DefenseFx.alpha(c, lit * scene));
			g.m_280168_().m_85849_();
		}

		double crestA = scene * (1 - 0.85 * focusEase);
		// The floor seal is drawn before the motes and the crest after them, so the motes fall
		// between the two layers.
		CouncilFx.floorSeal(g, cam, t, grade, f, crestA, ceremony);
		motes.render(g, cam, t, f, scene);
		CouncilFx.crest(g, cam, t, grade, f, crestA, ceremony);

		g.m_280024_(0, 0, 720, 72, 0xE6020101, 0x90020101);
		g.m_280024_(0, 72, 720, 124, 0x90020101, 0x00020101);
		String house = f == 2 ? "THE CURSE ASCENDANCY" : f == 1 ? "THE BLACK LEDGER"
				: "JUJUTSU HEADQUARTERS / COUNCIL OF THE HIGHER-UPS";
		text(g, house, 22, 19, DefenseFx.alpha(tr, 0.75));
		large(g, "Jujutsu Status", 22, 36, 1.8f, 0xC0000000);
		large(g, "Jujutsu Status", 21, 35, 1.8f, 0xFFF4E6C8);
		String name = f_96541_.f_91074_ == null ? "NO SORCERER" : f_96541_.f_91074_.m_36316_().getName();
		text(g, f_96547_.m_92834_(name, 160), 480, 25, 0xFFF4E6C8);
		text(g, "STATUS / " + (available ? "CONNECTED" : "UNAVAILABLE"), 480, 41, available ? tr : 0xFF8B9BAF);
		g.m_280024_(20, 66, 360, 67, tr & 0xFFFFFF, DefenseFx.alpha(tr, 0.70));
		g.m_280024_(360, 66, 700, 67, DefenseFx.alpha(tr, 0.70), tr & 0xFFFFFF);
		diamond(g, 360, 66, 3, tr);
	}

	private void councilBody(GuiGraphics g, double t) {
		CompoundTag s = PacketProgressionSnapshot.client;
		// The rank block and the petition view share this method: nested selects the petition
		// layout, where the text column widens from 236 to 388 and the right-hand assignment panel
		// is replaced by a tinted column.
		int f = faction(), grade = grade(), tr = CouncilFx.trim(f);
		// bits 0-2: the three recommendation seals, bit 3: assessment passed
		int seals = s.m_128451_("promotionSeals");
		// Only bits 0-2 count as recommendations, so a set assessment bit never raises recs; two
		// of three seals are enough to open the exam.
		int recs = Integer.bitCount(seals & 0x7);
		boolean passed = (seals & 8) != 0;
		boolean petition = nested;
		int L = 30, textW = petition ? 388 : 236;
		g.m_280024_(20, 262, petition ? 432 : 272, 447, 0x00020101, 0xD8020101);
		if (!petition) g.m_280024_(450, 262, 700, 447, 0x00020101, 0xD8020101);
		else {
			g.m_280024_(440, 118, 700, 447, 0xB0030202, 0xE0020101);
			g.m_280509_(440, 118, 441, 447, DefenseFx.alpha(tr, 0.35));
		}

		int y = 268;
		if (!petition) {
		text(g, f == 0 ? "RANK RECOGNIZED BY HEADQUARTERS"
				: f == 1 ? "RANK RECOGNIZED BY THE UNDERWORLD"
				: "RANK RECOGNIZED BY THE ASCENDANCY", L, y, DefenseFx.alpha(tr, 0.8));
		String rank = rankName().toUpperCase(java.util.Locale.ROOT);
		// Max(1, ...) guards against a zero width; the rank scales down to fit textW but never
		// above 2.2.
		float sc = Math.min(2.2f, (float) textW / Math.max(1, f_96547_.m_92895_(rank)));
		large(g, rank, L + 1, y + 15, sc, 0xC0000000);
		large(g, rank, L, y + 14, sc, 0xFFFFF1D7);
		// The next grade is clamped to index 7 so the lookup stays in range even when grade is
		// already 7.
		text(g, grade >= 7 ? "EXCEPTIONAL RECOGNITION"
				: "NEXT / " + PromotionAssignments.GRADES[Math.min(7, grade + 1)].toUpperCase(java.util.Locale.ROOT),
				L, y + 38, 0xFFB8AC96);
		for (int i = 0; i < 4; i++) {
			int sx = L + i * 40 + (i == 3 ? 14 : 0), sy = 324, sz = i == 3 ? 24 : 20;
			boolean inked = i < 3 ? (seals & 1 << i) != 0 : passed;
			// An unset recommendation seal pulses only while fewer than two are inked; the exam
			// seal pulses only once two are inked and it is not yet passed, so at most one kind of
			// slot is highlighted at a time.
			boolean open = i < 3 ? !inked && recs < 2 : !passed && recs >= 2;
			hanko(g, sx, sy, sz, inked, open, i == 3 ? tr : routeColor(i), t + i);
			String lab = i < 3 ? ROMAN[i] : "EXAM";
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(sx + sz / 2f, sy + sz + 4, 0);
			g.m_280168_().m_85841_(0.6f, 0.6f, 1);
			text(g, lab, -f_96547_.m_92895_(lab) / 2, 0, inked ? 0xFFF4E6C8 : 0xFF7E766A);
			g.m_280168_().m_85849_();
		}
		text(g, recs + " / 2", L + 184, 330, recs >= 2 ? tr : 0xFFB8AC96);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(L + 184, 342f, 0f);
		g.m_280168_().m_85841_(0.6f, 0.6f, 1);
		text(g, "SEALS", 0, 0, 0xFF7E766A);
		g.m_280168_().m_85849_();
		} else {
			int route = selected;
			String sponsor = PromotionAssignments.sponsor(route, f).toUpperCase(java.util.Locale.ROOT);
			text(g, (route == 3 ? "ASSESSMENT" : "RECOMMENDATION " + ROMAN[route])
					+ "  /  ISSUED BY " + sponsor, L, y, DefenseFx.alpha(route == 3 ? tr : routeColor(route), 0.9));
			String title = itemName(selected).toUpperCase(java.util.Locale.ROOT);
			float sc = Math.min(2f, (float) textW / Math.max(1, f_96547_.m_92895_(title)));
			large(g, title, L + 1, y + 15, sc, 0xC0000000);
			large(g, title, L, y + 14, sc, 0xFFFFF1D7);
			wrap(g, PromotionAssignments.condition(Math.min(7, grade + 1), route, f),
					L, y + 38, textW, 0.8f, 0xFFB8AC96);
			// The animated guide line runs from the next seat down to the petition panel, and only
			// exists while a higher grade remains.
			if (grade < 7 && councilCam != null) {
				double[] top = CouncilFx.onScreen(councilCam, grade, 0, 0);
				DefenseFx.beginGlow(g);
				// u loops from 0 to 1 every two time units, sliding the dot along the line.
				double u = (t * 0.5) % 1;
				DefenseFx.line(top[0], top[1], L + 6, 264, 1.2, DefenseFx.alpha(tr, 0.35 * focusEase));
				DefenseFx.dot(top[0] + (L + 6 - top[0]) * u, top[1] + (264 - top[1]) * u, 4,
						DefenseFx.alpha(0xFFFFFFFF, 0.60 * focusEase));
				DefenseFx.endGlow();
			}
		}
		String[][] metrics = {
				{ "RECOMMENDATIONS", recs + " / 2" },
				{ "ASSESSMENT", passed ? "PASSED" : recs >= 2 ? "AVAILABLE" : "SEALED" },
				{ "MISSION REWARD", grade >= 7 ? "COMPLETE" : "+" + (grade + 1) + " POINTS" }
		};
		for (int i = 0; i < 3; i++) {
			if (petition) {
				int mx = L + i * 130, my = 340;
				g.m_280509_(mx, my, mx + 1, my + 22, DefenseFx.alpha(tr, 0.6));
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(mx + 7, my + 1, 0);
				g.m_280168_().m_85841_(0.6f, 0.6f, 1);
				text(g, metrics[i][0], 0, 0, 0xFF9A8E7A);
				g.m_280168_().m_85849_();
				text(g, metrics[i][1], mx + 7, my + 11, 0xFFF4E6C8);
			} else {
				int my = 376 + i * 14;
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(290f, my + 1, 0f);
				g.m_280168_().m_85841_(0.7f, 0.7f, 1);
				text(g, metrics[i][0], 0, 0, 0xFF9A8E7A);
				g.m_280168_().m_85849_();
				text(g, metrics[i][1], 430 - f_96547_.m_92895_(metrics[i][1]), my, 0xFFF4E6C8);
				// Dot leaders fill the gap between the label, drawn at 0.7 scale, and the
				// right-aligned value, with a 4-pixel margin on each side.
				for (int x = 290 + (int) (f_96547_.m_92895_(metrics[i][0]) * 0.7) + 4;
						x < 426 - f_96547_.m_92895_(metrics[i][1]); x += 3) {
					g.m_280509_(x, my + 6, x + 1, my + 7, 0x40C8B898);
				}
			}
		}
		// Tick counts are divided by 20 to give seconds; an active battle takes precedence over
		// cooldown, and cooldown over the seal summary.
		String status = s.m_128471_("promotionActive")
				? "BATTLE / " + s.m_128451_("promotionDone") + "/"
					+ PromotionAssignments.waves(Math.min(7, grade + 1), s.m_128451_("promotionRoute"))
					+ "  |  " + s.m_128451_("promotionRemaining") / 20 + "s"
				: s.m_128451_("promotionCooldown") > 0
				? "DISPATCH COOLDOWN / " + s.m_128451_("promotionCooldown") / 20 + "s"
				: grade >= 7 ? "SPECIAL GRADE / LADDER COMPLETE"
				: "SEALS " + recs + "/2  |  " + (passed ? "ASSESSED" : "ASSESSMENT PENDING");
		if (petition) text(g, status, 450, 394, tr);
		else centered(g, status, 360, 431, tr);

		if (!petition) {
		text(g, "PROMOTION ASSIGNMENTS", 460, 266, 0xFF9A8E7A);
		g.m_280024_(458, 382, 692, 383, DefenseFx.alpha(tr, 0.5), tr & 0xFFFFFF);
		}
		// The dispatch requirement replaces the faction text only in the petition view and only
		// for selections below 4.
		boolean requirement = petition && selected < 4 && !dispatchReason().isEmpty();
		int ly = petition ? 370 : 364;
		text(g, requirement ? "DISPATCH REQUIREMENT"
				: PromotionAssignments.factionName(s.m_128451_("promotionFaction"))
				.toUpperCase(java.util.Locale.ROOT), L, ly, tr);
		wrap(g, requirement ? dispatchReason() : s.m_128461_("promotionResult").isEmpty()
				? "Complete two different recommendations, pass the assessment, then claim your promotion. Higher ranks unlock abilities and harder assignments."
				: f_96547_.m_92834_(s.m_128461_("promotionResult"), 730), L, ly + 13, textW, 0.8f, 0xFFB8AC96);
	}

	private static int routeColor(int route) {
		return route == 0 ? 0xFF91C5A8 : route == 1 ? 0xFFC0A1DB : route == 2 ? 0xFF80BED7 : ACCENTS[0];
	}

	private void hanko(GuiGraphics g, int x, int y, int s, boolean inked, boolean open, int c, double t) {
		int f = faction();
		if (inked) {
			int ink = CouncilFx.stamp(f);
			g.m_280509_(x, y, x + s, y + s, DefenseFx.alpha(ink, 0.92));
			g.m_280509_(x + 2, y + 2, x + s - 2, y + s - 2, 0xFF1A0605);
			g.m_280509_(x + 3, y + 3, x + s - 3, y + s - 3, DefenseFx.alpha(ink, 0.92));
			int m = s / 2;
			g.m_280509_(x + m - 1, y + 5, x + m + 1, y + s - 5, 0xFF1A0605);
			g.m_280509_(x + 5, y + m - 1, x + s - 5, y + m + 1, 0xFF1A0605);
			g.m_280509_(x + 5, y + 5, x + 7, y + 7, 0xFF1A0605);
			g.m_280509_(x + s - 7, y + s - 7, x + s - 5, y + s - 5, 0xFF1A0605);
			DefenseFx.beginGlow(g);
			DefenseFx.dot(x + s / 2.0, y + s / 2.0, s, DefenseFx.alpha(ink, 0.25));
			DefenseFx.endGlow();
		} else {
			g.m_280509_(x, y, x + s, y + s, 0xC0080605);
			int edge = open ? DefenseFx.alpha(c, 0.55 + 0.35 * Math.sin(t * 2.4)) : 0xFF3A3630;
			border(g, x, y, s, s, edge);
			border(g, x + 3, y + 3, s - 6, s - 6, open ? DefenseFx.alpha(c, 0.30) : 0xFF24211D);
		}
	}

	private int wrap(GuiGraphics g, String s, int x, int y, int width, float scale, int color) {
		java.util.List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(s),
				(int) (width / scale));
		for (FormattedCharSequence line : lines) {
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(x, y, 0);
			g.m_280168_().m_85841_(scale, scale, 1);
			g.m_280649_(f_96547_, line, 0, 0, color, false);
			g.m_280168_().m_85849_();
			// Line height follows the scale, rounded up: ceil(10 * 0.8) gives 8.
			y += (int) Math.ceil(10 * scale);
		}
		return y;
	}

	private void renderReference(GuiGraphics g) {
		ProgressionGuide.Entry[] entries = ProgressionGuide.reference(tab);
		// This height measure must match the drawing loop below (24 per title, 11 per wrapped row,
		// 18 after each entry, 596-pixel wrap), or the scroll limit and thumb drift out of step.
		int total = 12;
		for (ProgressionGuide.Entry e : entries)
			total += 24 + f_96547_.m_92923_(Component.m_237113_(e.explanation()), 596).size() * 11 + 18;
		// 242 is the visible height; content shorter than that gives zero scroll, shown as
		// COMPLETE.
		guideMaxScroll = Math.max(0, total - 242);
		guideScroll = Mth.m_14008_(guideScroll, 0, guideMaxScroll);
		int guideAccent = tab <= 2 ? accent() : 0xFF91ABC3;
		if (tab <= 2) {
			boolean warm = tab == 0 || HeavenlyRestrictionGuide.active();
			g.m_280024_(28, 178, 692, 434, warm ? 0xF00A0705 : tab == 2 ? 0xF0070510 : 0xF005080F,
					warm ? 0xF4050302 : tab == 2 ? 0xF4030208 : 0xF4020408);
			border(g, 28, 178, 664, 256, DefenseFx.alpha(guideAccent, 0.45));
			border(g, 31, 181, 658, 250, DefenseFx.alpha(guideAccent, 0.15));
			for (int i = 0; i < 4; i++)
				diamond(g, i % 2 == 0 ? 28 : 691, i < 2 ? 178 : 433, 3, guideAccent);
			text(g, tab == 0 ? "PLAYER GUIDE / THE COUNCIL'S RECORD"
					: HeavenlyRestrictionGuide.active() ? "PLAYER GUIDE / THE BODY'S RECORD"
					: tab == 2 ? "PLAYER GUIDE / LEARNING RECORD" : "PLAYER GUIDE / TRAINING RECORD", 30, 127, guideAccent);
		} else {
			g.m_280024_(28, 178, 692, 434, 0xFF101B29, 0xFF08101B);
			border(g, 28, 178, 664, 256, 0xFF354658);
			text(g, "PLAYER GUIDE", 30, 127, 0xFF91ABC3);
		}
		int y = 190 - (int) guideScroll;
		for (ProgressionGuide.Entry e : entries) {
			// Rows are drawn only inside the panel window, which acts as a manual clip because
			// nothing else masks the text.
			if (y >= 185 && y <= 413) {
				text(g, e.title(), 44, y, 0xFFE5EFF5);
				JslopTooltip.drawLeftUnderline(g, f_96547_, e.title(), 44, y, false, guideAccent);
			}
			y += 24;
			for (FormattedCharSequence row : f_96547_.m_92923_(Component.m_237113_(e.explanation()), 596)) {
				if (y >= 185 && y <= 417)
					g.m_280649_(f_96547_, row, 44, y, tab == 0 ? 0xFFB8AC96 : tab <= 2 ? vText(false) : 0xFF8B9BAF, false);
				y += 11;
			}
			y += 18;
		}
		int track = 199, trackHeight = 204;
		g.m_280509_(676, track, 680, track + trackHeight, tab <= 2 ? DefenseFx.alpha(guideAccent, 0.18) : 0xFF233345);
		// The thumb is proportional to the visible fraction but never shorter than 22 pixels.
		int thumb = Math.max(22, (int) (trackHeight * Math.min(1.0, 242.0 / total)));
		// A zero scroll range would divide by zero, so the thumb stays at the top in that case.
		int thumbY = track + (guideMaxScroll == 0 ? 0 : (int) ((trackHeight - thumb) * guideScroll / guideMaxScroll));
		g.m_280509_(676, thumbY, 680, thumbY + thumb, guideAccent);
		text(g, "SCROLL / WHEEL, ARROWS OR PAGE UP-DOWN", 30, 440, tab <= 2 ? DefenseFx.alpha(guideAccent, 0.6) : 0xFF8B9BAF);
		text(g, guideMaxScroll == 0 ? "COMPLETE" : Math.round(guideScroll * 100 / guideMaxScroll) + "% READ",
				625, 440, guideAccent);
	}

	private void rank(GuiGraphics g, double t, int c) {
		int cx = 225, cy = 226;
		ring(g, cx, cy, 72, 0, Math.PI * 2, 0xFF263747);
		ring(g, cx, cy, 66, t * .12, 4.5553093477052, c); ring(g, cx, cy, 59, -t * .17, 3.7699111843077517, 0xFF74664E);
		for (int i = 0; i < 48; i++) { double a = i * Math.PI / 24; line(g, cx+Math.cos(a)*77, cy+Math.sin(a)*77, cx+Math.cos(a)*(i%4==0?82:79), cy+Math.sin(a)*(i%4==0?82:79), 0xFF6B614F); }
		diamond(g, cx, cy - 5, 29, c); diamond(g, cx, cy - 5, 21, 0xFF5C5446); centered(g, "J", cx, cy - 9, 0xFFE5EFF5);
		centered(g, rankName().toUpperCase(java.util.Locale.ROOT), cx, cy + 36, c);
		text(g, "RANK", 43, 162, 0xFF8B9BAF); text(g, "RECOGNIZED", 43, 177, 0xFFE5EFF5);
		text(g, PacketProgressionSnapshot.client.m_128451_("promotionFaction") == 0 ? "BY HEADQUARTERS" : "BY THE UNDERWORLD", 43, 189, 0xFF8B9BAF);
		CompoundTag s = PacketProgressionSnapshot.client;
		centered(g, s.m_128451_("promotionGrade") >= 7 ? "EXCEPTIONAL RECOGNITION" : "NEXT / " + PromotionAssignments.GRADES[Math.min(7, s.m_128451_("promotionGrade") + 1)].toUpperCase(java.util.Locale.ROOT), cx, 316, 0xFF8B9BAF);
		// The three seal diamonds read the same bits 0-2 as councilBody; an inked one gets a tick
		// mark.
		for (int i = 0; i < 3; i++) { int px = 337, py = 176 + i * 35; boolean signed = (s.m_128451_("promotionSeals") & 1 << i) != 0; diamond(g, px, py, 9, signed ? c : 0xFF354253); if (signed) { line(g, px-4, py, px-1, py+3, c); line(g, px-1, py+3, px+5, py-4, c); } }
	}

}
