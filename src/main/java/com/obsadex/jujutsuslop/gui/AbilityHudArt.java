/*
 * Draws an animated ability HUD panel about 220 units wide: dark backing polygons, moving line
 * work, an emblem centred at (34, 33) or a cooldown timer in its place, then category, status,
 * name, cost and energy text, a charge bar and a hint strip. draw is the entry point and calls the
 * other helpers in a fixed back-to-front order. Its t argument drives the continuous motion, and
 * age drives the fade-in burst and the rotation of long names. The static title and lines fields
 * keep the wrapped name between calls. hash turns frame counters into repeatable pseudo-random
 * offsets for the flicker effects.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.AbilityHudMaterial;
import com.obsadex.jujutsuslop.client.ActiveAbilityHud;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class AbilityHudArt {
    private static final double TAU = Math.PI * 2;
    private static final int PEARL = 0xFFF0EBFA;
    private static final int MUTED = 0xFFAA7ABB;
    /**
     * Holds the name that lines was last wrapped for, so wrapping is redone only when the
     * displayed name changes.
     */
    private static String title = "";
    private static List<FormattedCharSequence> lines = List.of();

    /**
     * Paints in order: backing, material, frame lines, circuitry, emblem or timer, side ornaments,
     * then text on top. Reordering these calls changes which layer covers which.
     */
    public static void draw(GuiGraphics g, ActiveAbilityHud.State s, double t, double age) {
        boolean cooling = s.coolingDown();
        // A cooling state always uses the grey tint, whatever the kind. Otherwise each kind picks
        // its own tint, and that tint colours most of the panel.
        int c = cooling ? 0xFF777B80 : switch (s.kind()) {
            case TECHNIQUE -> 0xFFB9A8E1;
            case DOMAIN -> 0xFFE4CEA1;
            case PHYSICAL -> 0xFF9CCDD7;
        };
        // Fades linearly from 1 at age 0 to 0 at age .7 and stays at 0 after that; for example,
        // age .35 gives .5.
        double impulse = Math.max(0, 1 - age / .7);
        // The three fills together form the panel's chamfered backing, split into a top band, a
        // body and a bottom band.
        TechniqueSigilArt.fill(g, 0xE9070911, 5, 0, 210, 0, 220, 10, 0, 10);
        TechniqueSigilArt.fill(g, 0xE9070911, 0, 10, 220, 10, 220, 60, 0, 60);
        TechniqueSigilArt.fill(g, 0xE9070911, 0, 60, 220, 60, 212, 68, 8, 68);
        AbilityHudMaterial.draw(g, t, s.kind()
            .ordinal(), impulse, cooling);
        path(g, ArchiveVisuals.alpha(c, .27), .55, 0, 22, 0, 5, 5, 0, 210, 0, 220, 10, 220, 58);
        path(g, ArchiveVisuals.alpha(c, .16), .55, 0, 54, 0, 60, 8, 68, 212, 68, 220, 60);
        TechniqueSigilArt.stroke(g, 66, 0, 108, 0, .9, ArchiveVisuals.alpha(c, .62));
        TechniqueSigilArt.stroke(g, 67, 3, 88, 3, .45, ArchiveVisuals.alpha(PEARL, .23));
        TechniqueSigilArt.stroke(g, 66, 60, 210, 60, .5, 0xFF30313E);
        circuitry(g, t, c, impulse);
        if (cooling) cooldownSeal(g, s.selectedTimer(), t);
        else seal(g, 34, 33, s.kind(), t, c, s.blocked() ? .58 : 1, impulse);
        architecture(g, t, cooling ? 0xFFD6DCE2 : c, cooling);

        Font f = Minecraft.m_91087_().f_91062_;
        String category = switch (s.kind()) {case DOMAIN -> "DOMAIN";case PHYSICAL -> "PHYSICAL";default -> "TECHNIQUE";};
        small(g, category, 67, 7, c, .7);
        // Blocked and cooling gives COOLDOWN, blocked alone gives UNAVAILABLE, and an unblocked
        // state gives PASSIVE or READY. A state that is cooling but not blocked therefore shows
        // READY or PASSIVE in the cooling colours.
        String status = s.blocked() ? (cooling ? "COOLDOWN" : "UNAVAILABLE") : s.passive() ? "PASSIVE" : "READY";
        int st = cooling ? 0xFF85898F : s.blocked() ? 0xFFD7A99C : 0xFFB8CEC8;
        // The status word is shifted left from x 210 by .65 times f.m_92895_(status), which
        // matches the scale it is drawn at.
        small(g, status, 210 - f.m_92895_(status) * .65, 7, st, .65);

        String name = s.name().isBlank() ? "No ability selected" : s.name();
        // The name is re-wrapped to 143 only when it differs from the cached title. Otherwise the
        // lines from the earlier call are reused.
        if (!name.equals(title)) {title = name;lines = f.m_92923_(Component.m_237113_(name), 143);}
        int first = lines.size() > 2 ? (int) (Math.max(0, age - 2) / 3) % (lines.size() - 1) : 0;
        // first never passes size-2 when there are more than two lines, so the window always shows
        // two lines then. Shorter names show every line they have.
        for (int i = 0; i < Math.min(2, lines.size() - first); i++) 
            g.m_280649_(f, lines.get(first + i), 67, 21 + i * 10, cooling ? 0xFF96999E : PEARL, false);

        // The scale is capped at .75 and shrinks to 143/f.m_92895_ for long text. A value of 200
        // gives .715. Math.max(1, …) stops a division by zero on an empty string.
        small(g, s.cost(), 67, 43, cooling ? 0xFF75797E : MUTED, Math.min(.75, 143d / Math.max(1, f.m_92895_(s.cost()))));
        double ewidth = f.m_92895_(s.energy()) * .68;
        // The energy text is placed right of x 67 and as near x 210 as its .68-scaled measure
        // allows.
        small(g, s.energy(), Math.max(67, 210 - ewidth), 52, c, Math.min(.68, 143d / Math.max(1, f.m_92895_(s.energy()))));
        // Clamped to 0..1, so the fill stays within the 143-unit track. A charge of .5 ends the
        // fill at x 138.5.
        double charge = Math.max(0, Math.min(1, s.energyFraction()));
        TechniqueSigilArt.stroke(g, 67, 61, 210, 61, 1, 0xFF252632);
        // A thin bright line is drawn over a wide faint line of the same length, giving the fill a
        // soft glow.
        TechniqueSigilArt.stroke(g, 67, 61, 67 + 143 * charge, 61, 1, ArchiveVisuals.alpha(c, .82));
        TechniqueSigilArt.stroke(g, 67, 61, 67 + 143 * charge, 61, 3, ArchiveVisuals.alpha(c, .075));

        hints(g, s);
        g.m_280262_();
    }

    /**
     * Splits the strip under the panel into equal cells, one for each hint string. The swap hint
     * is included only when it is not blank.
     */
    private static void hints(GuiGraphics g, ActiveAbilityHud.State s) {
        var f = Minecraft.m_91087_().f_91062_;
        TechniqueSigilArt.fill(g, 0xE3070911, 8, 70, 212, 70, 208, 83, 12, 83);
        TechniqueSigilArt.stroke(g, 12, 82, 208, 82, .45, 0x604B435C);
        String[] hints = s.swap().isBlank() ? new String[] {s.use(), s.change()} : new String[] {s.use(), s.change(), s.swap()};
        // The strip is 196 wide from x 12, so two hints get cells of 98 and three get cells of
        // about 65.3.
        double cell = 196d / hints.length;
        for (int i = 0; i < hints.length; i++) {
            double scale = Math.min(.72, (cell - 10) / Math.max(1, f.m_92895_(hints[i])));
            double x = 12 + i * cell + (cell - f.m_92895_(hints[i]) * scale) / 2;
            small(g, hints[i], x, 73, s.coolingDown() ? 0xFF85898E : 0xFFCBC6D7, scale);
            // Dividers are drawn only between cells, never before the first.
            if (i > 0)
                TechniqueSigilArt.stroke(g, 12 + i * cell, 73, 12 + i * cell, 79, .5,
                        s.coolingDown() ? 0x885E6165 : 0x885F596D);
        }
    }

    /**
     * Replaces the emblem during cooldown with two rings of three rotating gate arcs around a
     * large timer, plus flicker effects driven by hash.
     */
    private static void cooldownSeal(GuiGraphics g, String timer, double t) {
        int ice = 0xFFE7EDF4;
        // A sine mapped to 0..1 and then cubed, so the glow stays low most of the time and peaks
        // briefly.
        double beat = Math.pow(.5 + .5 * Math.sin(t * 3.2), 3);
        for (int layer = 0; layer < 2; layer++)
            for (int gate = 0; gate < 3; gate++) {
                // The three gates sit 120 degrees apart. The inner layer turns forward and the
                // outer layer (radius 27) turns backward.
                double a = gate * TAU / 3 + t * (layer == 0 ? .24 : -.17);
                double r = 24 + layer * 3;
                // Each gate is a wide faint arc under a thin brighter arc along the same path,
                // with a star at the arc's start point.
                arc(g, 34, 33, r, r, a, 1.34, 2.7, ArchiveVisuals.alpha(ice, .025 + beat * .035));
                arc(g, 34, 33, r, r, a, 1.34, .6, ArchiveVisuals.alpha(ice, .22 + beat * .20));
                double x = 34 + Math.cos(a) * r, y = 33 + Math.sin(a) * r;
                star(g, x, y, .9, ArchiveVisuals.alpha(ice, .55 + beat * .30));
            }
        var f = Minecraft.m_91087_().f_91062_;
        // The timer scale fits the text to 42 units, capped at 3.15. The next line centres it on
        // (34, 33), treating the text as 7 units tall.
        double scale = Math.min(3.15, 42d / Math.max(1, f.m_92895_(timer)));
        double x = 34 - f.m_92895_(timer) * scale / 2, y = 33 - 7 * scale / 2;
        // frame changes 22 times per second, so every hash value built from it stays fixed within
        // a frame and changes between frames.
        double frame = Math.floor(t * 22);
        double noise = hash(frame + 17);
        // On frames where the hash exceeds .77, two offset tinted copies are drawn before the main
        // timer, so the main text lies on top of them.
        boolean glitch = noise > .77;
        if (glitch) {
            small(g, timer, x - 1.8 - noise, y + .6, ArchiveVisuals.alpha(0xFFB0DFE5, .4), scale);
            small(g, timer, x + 1.5 + noise, y - .5, ArchiveVisuals.alpha(0xFFC9B7E3, .38), scale);
        }
        small(g, timer, x, y, ice, scale);
        for (int i = 0; i < 4; i++) {
            // Four side ticks alternate left and right of the centre, 17 to 21 units out and at
            // heights 20 to 45. They grow from length 1 to 2–6 on glitch frames.
            double yy = 20 + hash(frame + i * 31) * 25;
            double side = i % 2 == 0 ? -1 : 1;
            double xx = 34 + side * (17 + hash(frame + i * 9) * 4);
            double len = glitch ? 2 + hash(frame + i * 13) * 4 : 1;
            TechniqueSigilArt.stroke(g, xx, yy, xx + side * len, yy, .55, ArchiveVisuals.alpha(ice, glitch ? .62 : .15));
        }
        if (glitch) {
            // The scan line falls somewhere within the scaled text height, spans the text with 1
            // unit to spare on each side, and is drawn only on glitch frames.
            double scanY = y + hash(frame + 43) * 7 * scale;
            TechniqueSigilArt.stroke(g, x - 1, scanY, x + f.m_92895_(timer) * scale + 1, scanY, .45,
                    ArchiveVisuals.alpha(ice, .27));
        }
        for (int side = -1; side <= 1; side += 2)
            path(g, ArchiveVisuals.alpha(ice, .30 + beat * .25), .5, 34 + side * 4, 53, 34 + side * 10, 53, 34 + side * 12, 51);
    }

    /**
     * Draws three ornaments on each side edge, at y 18, 32 and 46. Each is two short curves, one
     * rising and one falling 5 units, plus a star.
     */
    private static void architecture(GuiGraphics g, double t, int c, boolean cooling) {
        for (int side = 0; side < 2; side++)
            for (int tier = 0; tier < 3; tier++) {
                double baseY = 18 + tier * 14;
                // The clipped sine to the 4th power gives a short flash for each tier. The tier
                // offset of .85 makes the flash travel down the tiers, faster while cooling.
                double pulse = Math.pow(Math.max(0, Math.sin(t * (cooling ? 2.4 : .90) - tier * .85)), 4);
                double intensity = (cooling ? .15 : .07) + pulse * (cooling ? .58 : .23);
                for (int branch = -1; branch <= 1; branch += 2) {
                    double px = 0, py = 0;
                    for (int i = 0; i <= 14; i++) {
                        double u = i / 14.0;
                        // The inset bows the curve from 3 at its ends to 5.7 at its middle. The
                        // right side mirrors it from x 220.
                        double inset = 3 + Math.sin(u * Math.PI) * 2.7;
                        double xx = side == 0 ? inset : 220 - inset, yy = baseY + branch * u * 5;
                        if (i > 0) {
                            // A wide faint stroke goes under a thin stroke that fades to 55%
                            // toward the tip.
                            TechniqueSigilArt.stroke(g, px, py, xx, yy, 2.8, ArchiveVisuals.alpha(c, intensity * .10));
                            TechniqueSigilArt.stroke(g, px, py, xx, yy, .55,
                                    ArchiveVisuals.alpha(c, intensity * (1 - u * .45)));
                        }
                        px = xx;
                        py = yy;
                    }
                }
                star(g, side == 0 ? 3 : 217, baseY, .7 + pulse * .5, ArchiveVisuals.alpha(c, intensity));
            }
    }

    /**
     * The draw happens at 0,0, and the position and scale are applied through g.m_280168_() calls
     * around it, so text can sit at fractional positions and sizes.
     */
    private static void small(GuiGraphics g, String s, double x, double y, int c, double scale) {
        g.m_280168_()
            .m_85836_();
        g.m_280168_()
            .m_85837_(x, y, 0);
        g.m_280168_()
            .m_85841_((float) scale, (float) scale, 1);
        g.m_280056_(Minecraft.m_91087_().f_91062_, s, 0, 0, c, false);
        g.m_280168_()
            .m_85849_();
    }

    /**
     * Draws three wavy lines across x 12 to 207, each made of 48 segments: one near the top and
     * two near the bottom, plus two small rotating arcs.
     */
    private static void circuitry(GuiGraphics g, double t, int c, double impulse) {
        for (int route = 0; route < 3; route++) {
            double lastX = 0, lastY = 0;
            for (int i = 0; i <= 48; i++) {
                double u = i / 48.0, x = 12 + u * 195;
                double y = route == 0 ? 4 + 5 * Math.sin(u * 6.2 + .3) : route == 1 ? 65 - 2 * Math.sin(u * 6.2 + .3)
                    : 56 + 3 * Math.sin(u * 8);
                if (i > 0) {
                    // A clipped cosine to the 18th power gives one narrow bright spot for each
                    // line, travelling along it. The middle line's spot moves the other way, and
                    // the route*2 phase keeps the three spots apart.
                    double pulse =
                        Math.pow(Math.max(0, Math.cos(u * TAU - t * (route == 1 ? -.65 : .8) + route * 2)), 18);
                    TechniqueSigilArt.stroke(g, lastX, lastY, x, y, 2, ArchiveVisuals.alpha(c, .025 + pulse * .04));
                    // The impulse adds up to .18 brightness to every segment just after a change,
                    // fading as age reaches .7.
                    TechniqueSigilArt.stroke(g, lastX, lastY, x, y, .45,
                        ArchiveVisuals.alpha(c, .12 + pulse * .40 + impulse * .18));
                }
                lastX = x;
                lastY = y;
            }
        }
        arc(g, 57, 7, 4, 1.8, t * .07, Math.PI * 1.56, .5, ArchiveVisuals.alpha(c, .38));
        arc(g, 195, 65, 3, 1.2, -t * .09, Math.PI * 1.6, .5, ArchiveVisuals.alpha(c, .32));
    }

    /**
     * Draws the emblem around (cx, cy). Strength scales every alpha, and impulse above zero adds
     * an expanding burst ring. The transform work is paired, so the caller's state is left as it
     * was.
     */
    public static void seal(GuiGraphics g, double cx, double cy, ActiveAbilityHud.Kind kind, double t, int c, double strength, double impulse) {
        g.m_280168_()
            .m_85836_();
        g.m_280168_()
            .m_85837_(cx, cy, 0);
        // Three partial rings at radii 22, 24 and 26. The middle ring is shorter and brighter and
        // turns the other way.
        for (int i = 0; i < 3; i++)
            arc(g, 0, 0, 22 + i * 2, 22 + i * 2, t * (i == 1 ? -.10 : .055) + i * 2, TAU * (i == 1 ? .18 : .31), .5,
                ArchiveVisuals.alpha(c, (i == 1 ? .38 : .25) * strength));
        for (int i = 0; i < 9; i++) {
            // 2.39996 spaces the nine dots by a fixed angle so they spread unevenly around the
            // ring. Their radii cycle 23, 24.5 and 26.
            double a = i * 2.39996 + t * .14, r = 23 + i % 3 * 1.5;
            double xx = Math.cos(a) * r, yy = Math.sin(a) * r;
            double twinkle = .35 + .25 * Math.sin(t * 1.4 + i * 5);
            TechniqueSigilArt.stroke(g, xx - .6, yy, xx + .6, yy, .65,
                ArchiveVisuals.alpha(i % 3 == 0 ? PEARL : c, twinkle * strength));
        }
        // tick changes 18 times per second. On ticks whose hash exceeds .78, the symbol shifts
        // sideways by a value in -1.25..1.25.
        double tick = Math.floor(t * 18), jitter = hash(tick + 5) > .78 ? hash(tick + 6) * 2.5 - 1.25 : 0;
        for (int i = 0; i < 3; i++) {
            double yy = hash(tick + i * 31) * 36 - 18;
            double xx = (i % 2 == 0 ? -1 : 1) * (12 + hash(tick + i * 17) * 9);
            TechniqueSigilArt.stroke(g, xx, yy, xx + 2 + hash(tick + i * 2) * 3, yy, .45,
                ArchiveVisuals.alpha(c, (.15 + hash(tick + i * 8) * .22) * strength));
        }
        g.m_280168_()
            .m_85836_();
        g.m_280168_()
            .m_85837_(jitter, 0, 0);
        // Only a noticeable jitter, over .3, adds a faint ghost symbol. It is offset by -2×jitter
        // inside the jittered frame, so it lands at -jitter overall and .6 lower, opposite the
        // main symbol.
        if (Math.abs(jitter) > .3) {
            g.m_280168_()
                .m_85836_();
            g.m_280168_()
                .m_85837_(-jitter * 2, .6, 0);
            symbol(g, kind, t, ArchiveVisuals.alpha(0xFF9EDBE0, .26 * strength), true);
            g.m_280168_()
                .m_85849_();
        }
        symbol(g, kind, t, ArchiveVisuals.alpha(c, .94 * strength), false);
        g.m_280168_()
            .m_85849_();
        if (impulse > 0) {
            // As the impulse falls from 1 to 0, the burst ring grows from radius 18 to 30. The
            // rays move from 13 to 29 and shrink in length from 3 to 0.
            double r = 18 + (1 - impulse) * 12;
            arc(g, 0, 0, r, r, t * .2, Math.PI * 1.6, .65, ArchiveVisuals.alpha(PEARL, impulse * .65));
            for (int i = 0; i < 10; i++) {
                double a = i * 2.39996;
                double rr = 13 + (1 - impulse) * 16;
                TechniqueSigilArt.stroke(g, Math.cos(a) * rr, Math.sin(a) * rr, Math.cos(a) * (rr + impulse * 3), Math
                    .sin(a) * (rr + impulse * 3), .65, ArchiveVisuals.alpha(c, impulse * .6));
            }
        }
        g.m_280168_()
            .m_85849_();
    }

    /**
     * Draws the kind's emblem at the origin. The ghost flag skips only the scan tick at the end.
     */
    private static void symbol(GuiGraphics g, ActiveAbilityHud.Kind kind, double t, int c, boolean ghost) {
        int dim = ArchiveVisuals.alpha(c, .28);
        switch (kind) {
            case TECHNIQUE -> {
                for (int petal = 0; petal < 6; petal++) {
                    double a = petal * TAU / 6 + t * .035;
                    for (int edge = 0; edge < 2; edge++) {
                        double px = 0, py = 0;
                        for (int j = 0; j <= 28; j++) {
                            double u = j / 28.0;
                            double bloom = 1 + .035 * Math.sin(t * .65 + petal * TAU / 3);
                            // The petal radius rises from 3 at its ends to 3+16 at its middle for
                            // the outer edge, or 3+14 for the inner edge. Bloom varies this by
                            // ±3.5%, and the small sine term adds a slight wave to the petal's
                            // sweep.
                            double r =
                                3 + (16 - edge * 2) * Math.pow(Math.sin(Math.PI * u), .78) * bloom, angle =
                                    a + (u - .5) * (1.06 - edge * .22) + Math.sin(u * TAU) * .09;
                            double x = Math.cos(angle) * r, y = Math.sin(angle) * r;
                            if (j > 0) {
                                TechniqueSigilArt.stroke(g, px, py, x, y, 2, ArchiveVisuals.alpha(c, .035));
                                TechniqueSigilArt.stroke(g, px, py, x, y, edge == 0 ? .72 : .34,
                                    edge == 0 ? c : ArchiveVisuals.alpha(c, .42));
                            }
                            px = x;
                            py = y;
                        }
                    }
                    double ex = Math.cos(a) * 20, ey = Math.sin(a) * 20;
                    star(g, ex, ey, 1.35, ArchiveVisuals.alpha(PEARL, .70));
                    TechniqueSigilArt.stroke(g, Math.cos(a) * 21.5, Math.sin(a) * 21.5, Math.cos(a) * 23,
                        Math.sin(a) * 23, .5, dim);
                }
                // Two mirrored wave strands of 20 segments each run from y -11 to 11.
                for (int side = -1; side <= 1; side += 2)
                    for (int i = 0; i < 20; i++) {
                        double y = -11 + i * 1.1, ny = y + 1.1;
                        TechniqueSigilArt.stroke(g, Math.sin(y * .27 + t * .22) * 3 * side, y,
                            Math.sin(ny * .27 + t * .22) * 3 * side, ny, .6, c);
                    }
                arc(g, 0, 0, 6, 6, -t * .15, Math.PI * 1.56, .45, dim);
                crystal(g, 0, 0, 3.5, t * .12, c);
            }
            case DOMAIN -> {
                // Six meridians spaced π/6 apart and five latitudes at heights -2/3 to 2/3 form
                // the turning globe. The outline ring of 17.3 is close to spherePath's scale of 17
                // at depth 0.
                for (int meridian = 0; meridian < 6; meridian++)
                    spherePath(g, t, meridian * Math.PI / 6, true, c);
                for (int latitude = -2; latitude <= 2; latitude++)
                    spherePath(g, t, latitude / 3.0, false, c);
                arc(g, 0, 0, 17.3, 17.3, 0, TAU, .7, c);
                g.m_280168_()
                    .m_85836_();
                g.m_280168_()
                    .m_252781_(Axis.f_252403_.m_252961_(-.40f));
                // The rotated frame turns the ellipse and its riding star together. The star uses
                // the same angle as the arc's start, so it sits on the ellipse.
                arc(g, 0, 0, 21, 7, -t * .12, Math.PI * 1.64, .6, ArchiveVisuals.alpha(c, .6));
                double orbit = -t * .12;
                star(g, Math.cos(orbit) * 21, Math.sin(orbit) * 7, 1.5, ArchiveVisuals.alpha(PEARL, .85));
                g.m_280168_()
                    .m_85849_();
                for (int i = 0; i < 6; i++) {
                    double a = i * TAU / 6 - t * .09, b = a + TAU / 6;
                    TechniqueSigilArt.stroke(g, Math.cos(a) * 6, Math.sin(a) * 6, Math.cos(b) * 6, Math.sin(b) * 6, .75,
                        c);
                    double xx = Math.cos(a) * 20, yy = Math.sin(a) * 20;
                    TechniqueSigilArt.stroke(g, xx, yy, Math.cos(a) * 22, Math.sin(a) * 22, .7, dim);
                }
                crystal(g, 0, 0, 2.8, -t * .15, c);
            }
            case PHYSICAL -> {
                // Each side is drawn once with side set to -1 and once with 1, mirroring the
                // shapes across x 0.
                for (int side = -1; side <= 1; side += 2) {
                    // low-poly back massing
                    TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(c, .14), side * 16, -10, side * 8, -5, side * 6, 4,
                        side * 11, 1);
                    TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(PEARL, .13), side * 16, -10, side * 17, 0,
                        side * 9, 10, side * 11, 1);
                    path(g, ArchiveVisuals.alpha(PEARL, .80), .5, side * 16, -10, side * 11, 1, side * 9, 10);
                    path(g, dim, .5, side * 20, -7, side * 21, 0, side * 15, 7);
                    for (int i = 0; i < 3; i++) // fiber bands
                        TechniqueSigilArt.stroke(g, side * (12 - i), -3 + i * 2, side * (15 - i), -4 + i * 2, .45,
                            ArchiveVisuals.alpha(c, .50));
                }
                // main torso/head polygons
                TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(c, .19), 0, -19, 5, -5, 0, 16, -1, -2);
                TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(PEARL, .18), 0, -19, -5, -5, 0, 16, -1, -2);
                path(g, c, .9, 0, -19, 5, -5, 3, 4, 0, 16, -3, 4, -5, -5, 0, -19);
                path(g, c, .8, -16, -10, -8, -5, -6, 4, 0, 19, 6, 4, 8, -5, 16, -10);
                path(g, c, .8, -16, -10, -17, 0, -9, 10, -5, 9);
                path(g, c, .8, 16, -10, 17, 0, 9, 10, 5, 9);
                for (int side = -1; side <= 1; side += 2) { // shutter face/visor
                    path(g, c, .7, side * 7, -14, side * 11, -9, side * 11, -3, side * 7, 0);
                    arc(g, 0, 4, 19, 11, side == 1 ? .1 : Math.PI + .1, 1.15, .55, dim);
                }
                TechniqueSigilArt.stroke(g, 0, -9, 0, 9, .8, c); // chest conduit
                crystal(g, 0, 1, 2.6, 0, c);
                // drifting scan chevrons
                for (int i = 0; i < 3; i++) {
                    // Read as (t*.8)%1, so each chevron drifts down by up to 1 unit and snaps
                    // back.
                    double y = 13 + i * 3 + t * .8 % 1;
                    path(g, ArchiveVisuals.alpha(c, .45 - i * .10), .55, -3 + i * .7, y, 0, y + 2, 3 - i * .7, y);
                }
            }
        }
        if (!ghost) {
            // Steps through the 27 heights -13 to 13, one step per 1/13 second, for t of zero or
            // more.
            double yy = Math.floor(t * 13) % 27 - 13;
            TechniqueSigilArt.stroke(g, -2, yy, 2, yy, .6, ArchiveVisuals.alpha(PEARL, .55));
        }
    }

    /**
     * Traces 53 points of one circle on a unit sphere, either a meridian turned by band plus time
     * or a latitude at height band. It tilts each point by a fixed rotation (cosine .940, sine
     * .342), applies perspective, then rotates the result on screen.
     */
    private static void spherePath(GuiGraphics g, double t, double band, boolean meridian, int c) {
        double px = 0, py = 0;
        for (int i = 0; i <= 52; i++) {
            double u = i * TAU / 52, x, y, z, turn = t * .19 + band;
            if (meridian) {x = Math.sin(u) * Math.cos(turn);y = Math.cos(u);z = Math.sin(u) * Math.sin(turn);} else {
                // band stays within ±2/3 here, so the latitude radius sqrt(1-band²) is always
                // real.
                x = Math.sqrt(1 - band * band) * Math.cos(u + t * .19);y = band;
                z = Math.sqrt(1 - band * band) * Math.sin(u + t * .19);}
            // scale is 85/(5+zz), which runs from about 14.2 at zz=1 to 21.25 at zz=-1. Points
            // with negative zz are drawn larger, thicker and brighter.
            double yy = y * .940 - z * .342, zz = y * .342 + z * .940, scale = 85 / (5 + zz);
            double xx = (x * .974 - yy * .225) * scale, ey = (x * .225 + yy * .974) * scale;
            double front = (1 - zz) * .5;
            if (i > 0)
                TechniqueSigilArt.stroke(g, px, py, xx, ey, .32 + front * .35, ArchiveVisuals.alpha(c, .16 + front * .68));
            // Stars mark points 0, 13, 26, 39 and 52 of a meridian, but only where zz is below
            // -.25.
            if (meridian && i % 13 == 0 && zz < -.25)
                star(g, xx, ey, .65, ArchiveVisuals.alpha(PEARL, .70));
            px = xx;
            py = ey;
        }
    }

    /**
     * A diamond with a half-width of .6r and a half-height of r, turned by spin. The left half
     * gets a pearl overlay, then the shape gets an outline and a centre seam.
     */
    private static void crystal(GuiGraphics g, double x, double y, double r, double spin, int c) {
        g.m_280168_()
            .m_85836_();
        g.m_280168_()
            .m_85837_(x, y, 0);
        g.m_280168_()
            .m_252781_(Axis.f_252403_.m_252961_((float) spin));
        TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(c, .35), 0, -r, r * .6, 0, 0, r, -r * .6, 0);
        TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(PEARL, .46), 0, -r, 0, 0, 0, r, -r * .6, 0);
        path(g, ArchiveVisuals.alpha(PEARL, .92), .6, 0, -r, r * .6, 0, 0, r, -r * .6, 0, 0, -r);
        TechniqueSigilArt.stroke(g, -r * .6, 0, r * .6, 0, .4, c); // facet split seam
        g.m_280168_()
            .m_85849_();
    }

    /**
     * A faint diamond under a cross of two strokes, both of radius r.
     */
    private static void star(GuiGraphics g, double x, double y, double r, int c) {
        TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(c, .5), x, y - r, x + r * .36, y, x, y + r, x - r * .36, y);
        TechniqueSigilArt.stroke(g, x - r, y, x + r, y, .6, c);
        TechniqueSigilArt.stroke(g, x, y - r, x, y + r, .6, c);
    }

    /**
     * points is read as x,y pairs. Each pair after the first draws a stroke from the pair before
     * it, so n pairs give n-1 strokes.
     */
    private static void path(GuiGraphics g, int c, double width, double... points) {
        for (int i = 2; i < points.length; i += 2) TechniqueSigilArt.stroke(g, points[i - 2], points[i - 1],
            points[i], points[i + 1], width, c);
    }

    private static void arc(
        GuiGraphics g, double x, double y, double rx, double ry, double start, double length, double width,
        int c
    ) {
        // The segment count grows with arc length times the larger radius, but never drops below
        // 12. A full circle of radius 17.3 gives (int)(6.283*17.3*.85) = 92 segments.
        int steps = Math.max(12, (int) (Math.abs(length) * Math.max(Math.abs(rx), Math.abs(ry)) * .85));
        for (int i = 0; i < steps; i++) {
            // start and length are angles in radians, used as ellipse parameters, so unequal rx
            // and ry give an oval arc.
            double a = start + length * i / steps, b = start + length * (i + 1) / steps;
            TechniqueSigilArt.stroke(g, x + Math.cos(a) * rx, y + Math.sin(a) * ry, x + Math.cos(b) * rx,
                y + Math.sin(b) * ry, width, c);
        }
    }

    /**
     * Returns the fractional part of a scaled sine, in [0,1). The same input always gives the same
     * output, which keeps the flicker steady within a frame.
     */
    private static double hash(double x) {double r = Math.sin(x * 127.1 + 311.7) * 43758.5453;return r - Math.floor(r);}

    private AbilityHudArt() {}
}
