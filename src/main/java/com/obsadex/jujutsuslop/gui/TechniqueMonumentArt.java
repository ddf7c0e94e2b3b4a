/*
 * Draws a slowly turning 3D sculpture for a technique choice onto the 2D GUI by passing every
 * point through a yaw/pitch/roll camera with a perspective divide. sculpture builds the camera
 * from time and pointer offsets, then draws two dashed rings, the glyph petals sorted far to near,
 * a central sigil body, and a star burst while commit is above zero. Petal count and both colours
 * come from TechniqueSelectionArt, keyed by kind and seed. Line work goes through edge, which
 * projects both ends before stroking, while architecture and slab fill fixed rectangles for the
 * surrounding panels.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;

/** Depth-tested-style stellar sculpture presentation for technique selection. */
public final class TechniqueMonumentArt {
    private static final double TAU = Math.PI * 2.0;
    private TechniqueMonumentArt() {}

    private record V(double x, double y, double z) {}
    /**
     * Rotates by yaw about the vertical axis, then by pitch, scales by 480/(480+z), and finally
     * rolls in screen space around the centre (480, 266); a point at z=480 is drawn at half size,
     * and the returned z is kept for depth sorting.
     */
    private record Camera(double yaw, double pitch, double roll) {
        V project(V p) {
            double x = p.x * Math.cos(yaw) + p.z * Math.sin(yaw);
            double z = -p.x * Math.sin(yaw) + p.z * Math.cos(yaw);
            double yy = p.y * Math.cos(pitch) - z * Math.sin(pitch);
            z = p.y * Math.sin(pitch) + z * Math.cos(pitch);
            double persp = 480.0 / (480.0 + z);
            double cr = Math.cos(roll), sr = Math.sin(roll);
            return new V(480 + (x * cr - yy * sr) * persp, 266 + (x * sr + yy * cr) * persp, z);
        }
    }

    public static void sculpture(GuiGraphics g, int kind, int seed, double t, double age, double commit, double mx, double my) {
        int petals = TechniqueSelectionArt.flowerPetals(kind, seed);
        int primary = TechniqueSelectionArt.flowerColor(kind, seed);
        int auxiliary = TechniqueSelectionArt.flowerSecondary(kind, seed);
        // Cubic ease-out from 0 to 1 over 1.6 time units, so age 0.8 gives 1-0.5^3 = 0.875.
        double open = 1.0 - Math.pow(1.0 - Math.min(1.0, age / 1.6), 3.0);
        // Pointer offsets steer the camera, and yaw adds a slow sway of up to 0.085 rad.
        double yaw = mx * .27 + Math.sin(t * .18) * .085;
        double pitch = -.16 + my * .20;
        Camera cam = new Camera(yaw, pitch, Math.sin(t * .12) * .028);

        // Latitude and longitude bands form the container/mandala. They never
        // turn to face the viewer, so perspective is always inspectable.
        for (int band = 0; band < 2; band++) {
            double lon = t * (band == 0 ? .048 : -.034);
            double a = 151 + band * 17;
            // The ring is split into 96 segments, and i % 12 < 9 keeps 9 of every 12, which leaves
            // 8 dashes. The two bands sit at z -24 and +24 with radii 151 and 168 and turn in
            // opposite directions.
            for (int i = 0; i < 96; i++) {
                double u1 = TAU * i / 96.0 + lon;
                double u2 = TAU * (i + 1) / 96.0 + lon;
                if (i % 12 < 9) edge(g, cam, radial(u1, a, 0, -24 + band * 48), radial(u2, a, 0, -24 + band * 48), .45, ArchiveVisuals.alpha(band == 0 ? primary : auxiliary, .30));
            }
        }

        // Technique tips are drawn back to front by their projected depth.
        Integer[] order = new Integer[petals];
        for (int i = 0; i < petals; i++) order[i] = i;
        double stem = -Math.PI / 2 + t * .043;
        // Sorts by descending projected z, so tips with larger z are drawn first and nearer ones
        // paint over them.
        Arrays.sort(order, (a, b) -> Double.compare(cam.project(radial(TAU * b / petals + stem, 122, 0, 0)).z, cam.project(radial(TAU * a / petals + stem, 122, 0, 0)).z));
        for (int tip : order) {
            double theta = TAU * tip / petals + stem;
            // Staggers the unfolding by 0.055 per step of tip % (petals/2), with each tip taking
            // 1.4 time units. With 8 petals, tip 5 falls in group 1 and starts 0.055 later than
            // tip 0.
            double delta = Math.max(0.0, Math.min(1.0, (age - tip % (petals / 2) * .055) / 1.4));
            delta = 1.0 - Math.pow(1.0 - delta, 3.0);
            // The radius eases in from 134 to 122 as delta reaches 1.
            double r = 122 + (1.0 - delta) * 12;
            // Glyphs are drawn smaller when there are more petals, and they grow from 45% to full
            // size as they unfold.
            double glyphScale = (petals <= 6 ? 30 : petals <= 8 ? 28 : petals <= 10 ? 26 : 24) * (.45 + .55 * delta);
            int tipNormalY = 12;
            // Each tip bobs ±9 around z=12, with its phase set by its angle.
            double zTip = tipNormalY + 9.0 * Math.sin(t * .27 + TAU * tip / petals);
            int color = tip % 2 == 0 ? primary : auxiliary;
            // Glyph x maps to a tangential offset. Glyph y pulls the point toward the centre and
            // lifts it by 6 z per unit, so the glyph leans out of the ring plane.
            TechniqueCosmicGlyphs.render((x, y, x2, y2, w, c) -> edge(g, cam, radial(theta, r - y * glyphScale, x * glyphScale, zTip + y * 6), radial(theta, r - y2 * glyphScale, x2 * glyphScale, zTip + y2 * 6), Math.max(.4, w * glyphScale), c), tip % (petals / 2) + kind, color, tip % 2 == 0 ? auxiliary : primary, t, true);
            // The rune sits at radius 165 and is rotated a quarter turn from the radial angle.
            V mark = cam.project(radial(theta, 165, 0, zTip));
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(mark.x, mark.y, 0); g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (theta + Math.PI / 2))); TechniqueSigilArt.smallRune(g, 0, 0, 5.5, tip + kind * 3, color, auxiliary, t); g.m_280168_().m_85849_();
            // Sawtooth from 0 to 1 that moves a star out from radius 87 to 153, fading in and out
            // through sin(energy·π).
            double energy = (t * .14 + tip % (petals / 2) * .16) % 1.0;
            V outward = cam.project(radial(theta, 87 + energy * 66, 0, 18));
            TechniqueSelectionArt.star(g, outward.x, outward.y, 2.0, ArchiveVisuals.alpha(color, Math.sin(energy * Math.PI) * .85));
            g.m_280262_();
        }

        // Heart body always rendered above the membranes.
        V heart = cam.project(new V(0, 0, 24));
        // Body scale grows from 0.82 to 1 as open rises. Three rings at radii 74, 77 and 80 turn
        // in alternating directions, and the middle one covers only 0.7 of a turn.
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(heart.x, heart.y, 0); g.m_280168_().m_252781_(Axis.f_252529_.m_252961_((float) pitch)); g.m_280168_().m_252781_(Axis.f_252436_.m_252961_((float) yaw)); g.m_280168_().m_85850_().m_252922_().m02(0).m12(0).m22(0).m32(0); g.m_280168_().m_85841_((float) (.82 + .18 * open), (float) (.82 + .18 * open), 1); for (int i = 0; i < 3; i++) ArchiveVisuals.ring(g, 0, 0, 74 + i * 3, 74 + i * 3, t * .025 * (i % 2 == 0 ? 1 : -1), TAU * (i == 1 ? .7 : 1), ArchiveVisuals.alpha(i == 1 ? 0xFFF0E5C6 : primary, .17)); TechniqueSigilArt.draw(g, kind, seed, t, primary, auxiliary); g.m_280168_().m_85849_();
        // While committing, 36 stars spread from radius 64 to 198 and rise to z 30, shrinking and
        // fading to nothing as commit nears 1.
        if (commit > 0) for (int i = 0; i < 36; i++) { double confirmAngle = TAU * i / 36.0; V e = cam.project(radial(confirmAngle, 64 + commit * 134, 0, commit * 30)); TechniqueSelectionArt.star(g, e.x, e.y, 3 * (1 - commit), ArchiveVisuals.alpha(i % 2 == 0 ? primary : auxiliary, 1 - commit)); }
    }

    public static void architecture(GuiGraphics g, double t, int primary, int auxiliary, double mx, double my) {
        // Fixed-coordinate rectangles form the header bar and the vertical and bottom dividers.
        g.m_280509_(20, 52, 882, 53, 0xFF403749); g.m_280509_(20, 52, 76, 54, 0xFF88759B); g.m_280509_(276, 111, 277, 421, 0xFF2B2533); g.m_280509_(698, 111, 699, 421, 0xFF2B2533);
        g.m_280509_(276, 424, 699, 425, 0xFF39313F);
    }
    /**
     * Draws an outer border, a dark interior inset by 1 pixel, and a 2-pixel highlight strip along
     * the top.
     */
    public static void slab(GuiGraphics g, int x, int y, int w, int h, int color, boolean right) { g.m_280509_(x,y,x+w,y+h,0xFF39323F); g.m_280509_(x+1,y+1,x+w-1,y+h-1,0xFF121016); g.m_280509_(x+1,y+1,x+w-1,y+3,0xFF554B60); }

    private static void edge(GuiGraphics g, Camera cam, V a, V b, double width, int color) { V A = cam.project(a), B = cam.project(b); TechniqueSigilArt.stroke(g, A.x, A.y, B.x, B.y, width, color); }
    /**
     * Places a point at radius along angle theta, shifted by x along the tangent, which is the
     * local (radius, x) pair rotated by theta.
     */
    private static V radial(double theta, double radius, double x, double z) { return new V(Math.cos(theta) * radius - Math.sin(theta) * x, Math.sin(theta) * radius + Math.cos(theta) * x, z); }
}
