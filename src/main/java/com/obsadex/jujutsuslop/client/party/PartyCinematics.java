/*
 * Draws a client-side overlay of party notifications and full-screen party cinematics, driven by
 * integer event codes passed to event. Small notifications go into a newest-first list capped at
 * four, and each fades out after its own lifetime. Large cinematics are queued so only one plays
 * at a time, each timed from the moment it starts. Each frame, draw is reached from renderHud when
 * no screen is open or from overScreens after a screen renders; it advances or retires the running
 * cinematic, then lays out the notifications. Static state shared by all of this holds the
 * notifications, the queue, the running cinematic, free particles and a set of keys that makes
 * sounds and bursts inside a cinematic fire only once.
 */
package com.obsadex.jujutsuslop.client.party;

import com.obsadex.jujutsuslop.client.DeploymentFeedback;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Overlay for co-op party moments, drawn on top of the HUD and open screens.
 * <p>
 * <b>Toasts</b> — small stacked notifications for invites, joins, leaves,
 * leader changes, online status and the like. Each carries a small glyph or
 * face and expires on its own.
 * <p>
 * <b>Features</b> — the big ones, queued so back-to-back events play one after
 * another: covenant formation (threads fly in and knot), the duel start, the
 * duel result banner, the yield vignette, the PvP-mode oath rite, and the
 * deployment countdown ring.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class PartyCinematics {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private PartyCinematics() {
    }

    /* --------------------------------------------------------- record */

    private record Toast(String kicker, String title, String detail, int color, int glyph, double born, double life, UUID face) {
    }

    /**
     * born stays 0 while a feature waits in QUEUE; start builds a copy with the real start time,
     * and every elapsed-time check measures from that copy.
     */
    private record Feature(int kind, CompoundTag data, double born, double length) {
    }

    /**
     * Newest notification first, at most four entries; entries are dropped from the end when the
     * cap is exceeded.
     */
    private static final List<Toast> TOASTS = new ArrayList<>();
    /**
     * Features waiting behind the running one, in arrival order, each still with born 0.
     */
    private static final Deque<Feature> QUEUE = new ArrayDeque<>();
    /**
     * The feature on screen now, or null when none is playing; draw replaces it with the next
     * queued one once it outlives its length.
     */
    private static Feature feature;
    /** Free particles: {x, y, vx, vy, age, life, color}. */
    private static final List<double[]> SPARKS = new ArrayList<>();
    /**
     * Time of the previous draw call in seconds; 0 means no frame has been drawn yet, which makes
     * the first frame's step 0.
     */
    private static double lastFrame;

    /**
     * Seconds on the monotonic nanoTime clock. Its origin is arbitrary, so only differences
     * between two readings mean anything.
     */
    static double now() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    /**
     * Drops every notification, queued feature, the running feature and all particles. FIRED and
     * lastFrame are left as they are.
     */
    public static void clear() {
        TOASTS.clear();
        QUEUE.clear();
        feature = null;
        SPARKS.clear();
    }

    /* ------------------------------------------------------ toasts */

    /** Shows a small notification; {@code face} non-null draws their avatar. */
    private static void toast(String kicker, String title, String detail, int color, int glyph, double life, UUID face) {
        // Cheap flood control: a new notification replaces an identical one.
        TOASTS.removeIf(t -> t.title().equals(title) && t.kicker().equals(kicker));
        // Index 0 is the newest, so new cards stack at the top of the screen.
        TOASTS.add(0, new Toast(kicker, title, detail, color, glyph, now(), life, face));
        // The removal loop drops the oldest cards. With four shown, a fifth arrival pushes out
        // whichever card sits last.
        while (TOASTS.size() > 4) {
            TOASTS.remove(TOASTS.size() - 1);
        }
    }

    /**
     * A feature starts at once when nothing is playing; otherwise it waits in QUEUE until draw
     * retires the current one.
     */
    private static void play(int kind, CompoundTag data, double length) {
        // born is 0 here and is stamped only in start, so queued features do not lose screen time
        // while they wait.
        Feature f = new Feature(kind, data, 0, length);
        if (feature == null) {
            start(f);
        } else {
            QUEUE.add(f);
        }
    }

    /**
     * Rebuilds the feature with born set to now(). Calling this twice on one feature restarts its
     * timeline and changes the keys once() builds from it.
     */
    private static void start(Feature f) {
        feature = new Feature(f.kind(), f.data(), now(), f.length());
    }

    /* ------------------------------------------------------ hooks */

    private static String key() {
        // Upper-cased label taken from PartyClient.OPEN, shown in brackets inside hints such as
        // "[K] ANSWER".
        return PartyClient.OPEN.m_90863_().getString().toUpperCase(Locale.ROOT);
    }

    /** Plays the toast or feature for a party event of the given kind. */
    public static void event(int kind, CompoundTag d) {
        // Kinds 0, 9, 10, 11, 15 and 7 (only when "self" is set) become queued features; the other
        // listed kinds become notifications, 16 hands off to DeploymentFeedback, and unknown kinds
        // do nothing.
        switch (kind) {
            case 0 -> { // covenant formed
                // The length passed to play must match the timings inside formed, which fades over
                // its last 0.6 seconds.
                play(kind, d, 3.4);
                MissionUi.sound(SoundEvents.f_11700_, 0.7f, 0.8f);
            }
            case 1 -> { // invitation
                // The crest index is wrapped with floorMod, so any int, negative ones included,
                // maps into 0..CRESTS-1. For example, -1 becomes CRESTS-1.
                toast("INVITATION", d.m_128461_("from") + " invites you",
                        d.m_128461_("name").toUpperCase(Locale.ROOT) + "  /  "
                                + d.m_128451_("size") + " MEMBERS  /  [" + key() + "] ANSWER",
                        0xFFDC2A3A, Math.floorMod(d.m_128451_("crest"), PartyFx.CRESTS), 60, null);
                MissionUi.sound(SoundEvents.f_144243_, 0.8f, 0.9f);
            }
            case 2 -> { // member joined
                // Empty detail makes the card the short 34-pixel layout.
                toast("THE BOND GROWS", d.m_128461_("name") + " joined the covenant",
                        "", 0xFFDC2A3A, PartyFx.JOIN, 5, null);
                MissionUi.sound(SoundEvents.f_276532_, 1.2f, 0.6f);
            }
            // One "kicked" flag picks both the kicker and the wording of the sentence, so the two
            // always agree.
            case 3 -> toast(d.m_128471_("kicked") ? "REMOVED" : "DEPARTED",
                    d.m_128461_("name") + (d.m_128471_("kicked") ? " was removed from the covenant" : " left the covenant"),
                    "", 0xFF5E5459, PartyFx.LEAVE, 5, null);
            case 4 -> {
                toast("UNBOUND", d.m_128471_("kicked") ? "You were removed from the covenant"
                        : "You left the covenant", "", 0xFF5E5459, PartyFx.UNBOUND, 5, null);
            }
            case 5 -> toast("NEW LEADER",
                    d.m_128461_("name") + " now leads the covenant", "", 0xFFE8C46A, PartyFx.LEADER, 5, null);
            // Colour follows the same flag: teal when online, grey when offline.
            case 6 -> toast(d.m_128471_("online") ? "ARRIVED" : "AWAY",
                    d.m_128461_("name") + (d.m_128471_("online") ? " is online" : " went offline"),
                    "", d.m_128471_("online") ? 0xFF7BE8C4 : 0xFF5E5459, PartyFx.ONLINE, 4, null);
            case 7 -> { // PvP mode toggled
                boolean on = d.m_128471_("on");
                // The local player's own toggle plays the full oath feature; another member's
                // toggle only shows a notification with the matching word and colour.
                if (d.m_128471_("self")) {
                    play(kind, d, 2.2);
                    MissionUi.sound(on ? SoundEvents.f_11983_ : SoundEvents.f_276532_,
                            on ? 0.6f : 1f, 0.9f);
                } else {
                    toast(on ? "OATH SEVERED" : "OATH RESTORED",
                            d.m_128461_("name") + (on ? " entered PvP mode" : " left PvP mode"),
                            on ? "Members in PvP mode can attack one another" : "",
                            on ? 0xFFA45CFF : 0xFFDC2A3A, on ? PartyFx.CONFLICT : PartyFx.BOND, 5, null);
                }
            }
            case 8 -> { // duel challenge
                // A 30-second lifetime matches the "30 SECONDS" text in the hint. The challenger's
                // avatar replaces the glyph only when the tag carries "from".
                toast("DUEL CHALLENGE", d.m_128461_("name") + " challenges you",
                        "[" + key() + "] ANSWER IN THE PARTY MENU  /  30 SECONDS",
                        0xFFFF5A5A, PartyFx.DUEL, 30,
                        d.m_128403_("from") ? d.m_128342_("from") : null);
                MissionUi.sound(SoundEvents.f_11668_, 0.6f, 0.25f);
            }
            case 9 -> { // duel start
                play(kind, d, 3.8);
                MissionUi.sound(SoundEvents.f_11699_, 0.5f, 1f);
            }
            // Kind 10 has no sound here; duelEnd plays its own sound on its first frame.
            case 10 -> play(kind, d, 3.0); // duel end
            case 11 -> { // yielded
                play(kind, d, 3.4);
                MissionUi.sound(SoundEvents.f_215762_, 0.8f, 1f);
            }
            case 12 -> { // opponent yielded
                toast(d.m_128471_("duel") ? "DUEL WON" : "VICTORY",
                        d.m_128461_("name") + " yields",
                        "Spared: restored to full health and stunned",
                        0xFFE8C46A, PartyFx.VICTORY, 5, null);
                MissionUi.sound(SoundEvents.f_12275_, 1.4f, 0.6f);
            }
            case 13 -> { // party mission posted
                // The mission may not be found; a null result drops the grade and type part of the
                // detail line but keeps the posting text.
                MissionCatalog.Mission m = MissionCatalog.get(d.m_128451_("mission"));
                toast("PARTY MISSION POSTED", d.m_128461_("title"),
                        (m == null ? "" : MissionCatalog.GRADES[Math.max(0, Math.min(7, m.archive()))]
                                + "  /  " + m.typeLabel() + "  /  ")
                                + (d.m_128471_("self") ? "YOUR POSTING"
                                : "BY " + d.m_128461_("name").toUpperCase(Locale.ROOT)
                                + "  /  [" + key() + "] JOIN"),
                        d.m_128451_("color") | 0xFF000000, PartyFx.MISSION, 10, null);
                MissionUi.sound(SoundEvents.f_11713_, 0.7f, 1f);
                MissionUi.sound(SoundEvents.f_11699_, 1.6f, 0.3f);
            }
            // The "what" entry is inserted verbatim between the name and "the lobby".
            case 14 -> toast("LOBBY",
                    d.m_128461_("name") + " " + d.m_128461_("what") + " the lobby",
                    "", 0xFFDC2A3A, PartyFx.LOBBY, 3.5, null);
            // Feature length is ticks divided by 20 ticks per second, e.g. 100 ticks gives a
            // 5.0-second ring.
            case 15 -> { // deployment countdown
                play(kind, d, d.m_128451_("ticks") / 20.0);
                MissionUi.sound(SoundEvents.f_11736_, 1.2f, 0.6f);
            }
            // Passes the currently open screen to DeploymentFeedback.follow together with the
            // mission and baseline values.
            case 16 -> DeploymentFeedback.follow(Minecraft.m_91087_().f_91080_,
                    d.m_128451_("mission"), d.m_128451_("baseline"));
            default -> {
            }
        }
    }

    /* ------------------------------------------------------ render */

    /** Panorama on the bare HUD. */
    public static void renderHud(GuiGraphics g, int w, int h) {
        // Returns early when a screen is open, because overScreens draws the overlay in that case;
        // this keeps the overlay from being drawn twice in one frame.
        if (Minecraft.m_91087_().f_91080_ != null) {
            return;
        }
        draw(g, w, h);
    }

    /** Panorama over open screens, except the deployment feedback screen. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void overScreens(ScreenEvent.Render.Post e) {
        // Screens are matched by class-name substring, so any screen class whose name contains
        // "DeploymentFeedback" is left without the overlay.
        if (e.getScreen().getClass().getName().contains("DeploymentFeedback")) {
            return;
        }
        // Uses the screen's own size fields as the overlay's width and height.
        draw(e.getGuiGraphics(), e.getScreen().f_96543_, e.getScreen().f_96544_);
    }

    /**
     * Shared frame routine. It measures the frame step, lifts drawing to z 900 so it sits above
     * other layers, advances the feature timeline, then draws notifications.
     */
    private static void draw(GuiGraphics g, int w, int h) {
        double t = now();
        // The step is capped at 0.1 seconds, so after a stall particles move at most one tenth of
        // a second's worth rather than jumping.
        double dt = lastFrame == 0 ? 0 : Math.min(0.1, t - lastFrame);
        lastFrame = t;
        Font font = Minecraft.m_91087_().f_91062_;
        // Pushes a pose; it is popped at the end of draw, so the z offset never leaks into later
        // rendering.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 900);

        if (feature != null) {
            double u = t - feature.born();
            // On the frame a feature expires, nothing is drawn for it. The next queued feature, if
            // any, is stamped with start and first drawn on the following frame.
            if (u > feature.length()) {
                feature = QUEUE.poll();
                if (feature != null) {
                    start(feature);
                }
            } else {
                featureFrame(g, font, w, h, feature, u, dt);
            }
        }
        // Notifications are drawn after the feature, so they appear on top of it.
        toasts(g, font, w, t);
        g.m_280168_().m_85849_();
    }

    // Card with a chamfered left edge and a glyph/face puck at its left;
    // progress drains along the bottom.
    private static void toasts(GuiGraphics g, Font font, int w, double t) {
        // Expired cards are removed before layout, so the list only ever holds cards still inside
        // their lifetime.
        TOASTS.removeIf(x -> t - x.born() > x.life());
        double y = 8;
        for (Toast x : TOASTS) {
            double u = t - x.born();
            // Fade-in over 0.35 seconds, which also drives the 60-pixel slide from the right
            // through (1 - in).
            double in = DefenseFx.ease(u / 0.35);
            // Fade-out over the last 0.5 seconds of life. For a 5-second card this runs from u =
            // 4.5 to 5.0.
            double out = 1.0 - MissionUi.smooth(x.life() - 0.5, x.life(), u);
            double a = Math.min(in, out);
            // Near-invisible cards are skipped without advancing y, so the cards below close the
            // gap.
            if (a <= 0.01) {
                continue;
            }
            int cw = 236;
            // 34 pixels tall without a detail line, 44 with one.
            int ch = x.detail().isEmpty() ? 34 : 44;
            // Cards are 236 pixels wide with an 8-pixel right margin. cx starts 60 pixels further
            // right and eases into place.
            double cx = w - 8 - cw + (1.0 - in) * 60;
            // The background shape's top-left corner is 10 pixels in from its bottom-left, which
            // gives the chamfered left edge.
            DefenseFx.poly(g, DefenseFx.alpha(0xFF09060A, 0.88 * a),
                    cx + 10, y, cx + cw, y, cx + cw, y + ch, cx, y + ch);
            DefenseFx.poly(g, DefenseFx.alpha(0xFFE8DDC0, 0.92 * a),
                    cx + 4, y + 2, cx + 26, y + 2, cx + 26, y + ch - 2, cx + 4, y + ch - 2);
            g.m_280509_((int) cx + 6, (int) y + 4, (int) cx + 24, (int) y + 5, DefenseFx.alpha(x.color(), a));
            g.m_280509_((int) cx + 6, (int) y + ch - 5, (int) cx + 24, (int) y + ch - 4, DefenseFx.alpha(x.color(), a));

            // glyph or face puck
            if (x.face() != null) {
                PartyFx.face(g, x.face(), cx + 7, y + ch / 2.0 - 8, 16, a, false);
            } else {
                PartyFx.sigil(g, cx + 15, y + ch / 2.0, 7.5, x.glyph(),
                        DefenseFx.alpha(0xFF14080A, a), 1.2);
            }
            MissionUi.spaced(g, font, x.kicker(), cx + 34, y + 5,
                    DefenseFx.alpha(x.color(), a), 1.5, 0.72, Math.min(1.0, u / 0.6));
            // The title is given a width budget of cw - 44 = 192 pixels.
            String title = font.m_92834_(x.title(), cw - 44);
            g.m_280056_(font, title, (int) cx + 34, (int) y + 15, DefenseFx.alpha(0xFFEDE6D6, a), false);
            if (!x.detail().isEmpty()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(cx + 34, y + 29, 0);
                // The detail line is drawn at 0.62 scale, so its width budget is divided by 0.62:
                // 192 / 0.62 gives about 309 unscaled pixels, which fills the same 192 screen
                // pixels.
                g.m_280168_().m_85841_(0.62f, 0.62f, 1f);
                g.m_280056_(font, font.m_92834_(x.detail(), (int) ((cw - 44) / 0.62)), 0, 0,
                        DefenseFx.alpha(0xFF9A8F95, a), false);
                g.m_280168_().m_85849_();
            }

            // lifetime sweep
            double left = 1.0 - u / x.life();
            DefenseFx.beginGlow(g);
            DefenseFx.line(cx + 10, y + ch, cx + 10 + (cw - 10) * left, y + ch,
                    2.0, DefenseFx.alpha(x.color(), 0.8 * a));
            DefenseFx.dot(cx + 10 + (cw - 10) * left, y + ch, 5, DefenseFx.alpha(0xFFFFFFFF, 0.6 * a));
            // entrance flash
            if (u < 0.5) {
                // A glow around the puck that shrinks and fades to nothing over the first half
                // second.
                DefenseFx.dot(cx + 15, y + ch / 2.0, 40 * (1 - u / 0.5),
                        DefenseFx.alpha(x.color(), 0.3 * (1 - u / 0.5)));
            }
            DefenseFx.endGlow();
            // Each card is followed by a 6-pixel gap.
            y += ch + 6;
        }
    }

    /**
     * Dispatches to the routine for the feature's kind and then steps particles. Particles are
     * only advanced and drawn from here, so they move only while a feature is on screen.
     */
    private static void featureFrame(GuiGraphics g, Font font, int w, int h, Feature f, double u, double dt) {
        CompoundTag d = f.data();
        switch (f.kind()) {
            case 0 -> formed(g, font, w, h, u, f.length(), d);
            // The oath rite only needs the "on" flag, not the whole tag.
            case 7 -> oath(g, font, w, h, u, f.length(), d.m_128471_("on"));
            case 9 -> duelStart(g, font, w, h, u, d);
            case 10 -> duelEnd(g, font, w, h, u, f.length(), d);
            case 11 -> yielded(g, font, w, h, u, f.length(), d);
            case 15 -> countdown(g, font, w, h, u, f.length(), d);
            default -> {
            }
        }
        sparks(g, dt);
    }

    /**
     * Emits n particles in random directions from one point, with speeds from 0.3 to 1.3 times
     * speed and lifetimes from 0.5 to 1.2 seconds.
     */
    private static void burst(double x, double y, int n, double speed, int color) {
        Random r = new Random();
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double v = speed * (0.3 + r.nextDouble());
            // Colour is stored in the double array. A double holds any int exactly, so the ARGB
            // value survives the trip back in sparks.
            SPARKS.add(new double[]{x, y, Math.cos(a) * v, Math.sin(a) * v, 0, 0.5 + r.nextDouble() * 0.7, color});
        }
    }

    private static void sparks(GuiGraphics g, double dt) {
        if (SPARKS.isEmpty()) {
            return;
        }
        DefenseFx.beginGlow(g);
        // Walks the list backwards so removing index i does not shift entries that have not been
        // visited yet.
        for (int i = SPARKS.size() - 1; i >= 0; i--) {
            double[] p = SPARKS.get(i);
            p[4] += dt;
            if (p[4] > p[5]) {
                SPARKS.remove(i);
                continue;
            }
            // Velocity keeps 15% of itself per second whatever the frame rate: at dt = 0.05 each
            // axis is multiplied by 0.15^0.05, about 0.91.
            p[2] *= Math.pow(0.15, dt);
            p[3] *= Math.pow(0.15, dt);
            // Downward acceleration of 30 pixels per second squared, since screen y grows
            // downward.
            p[3] += 30 * dt; // a touch of gravity
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            // Remaining-life fraction; it fades both the streak and the dot to zero as age reaches
            // life.
            double f = 1 - p[4] / p[5];
            int c = (int) (long) p[6];
            // The streak is drawn from the point 0.04 seconds behind the particle along its
            // velocity, so faster particles draw longer trails.
            DefenseFx.line(p[0] - p[2] * 0.04, p[1] - p[3] * 0.04, p[0], p[1], 1.6, DefenseFx.alpha(c, 0.8 * f));
            DefenseFx.dot(p[0], p[1], 3, DefenseFx.alpha(c, 0.4 * f));
        }
        DefenseFx.endGlow();
    }

    // One-shot triggers: key by feature start time + a tag.
    private static final Set<String> FIRED = new HashSet<>();

    /**
     * True only the first time a given start time and tag pair is seen. Features that start at
     * different times get different keys, so a replayed feature fires its one-shot effects again.
     */
    private static boolean once(Feature f, String what) {
        return FIRED.add(f.born() + what);
    }

    /* ---------------- formation: threads flying in and knotting ---------------- */

    private static void formed(GuiGraphics g, Font font, int w, int h, double u, double len, CompoundTag d) {
        // Fade factor, 1 until the last 0.6 seconds and then down to 0 at len.
        double fade = 1 - MissionUi.smooth(len - 0.6, len, u);
        // The returned value is the letterbox bar height; the dim wash and the footer text are
        // placed inside it.
        int bar = MissionUi.letterbox(g, w, h, Math.min(1, u / 0.4) * fade, 34);
        g.m_280509_(0, bar, w, h - bar, DefenseFx.alpha(0xFF050206, 0.55 * fade * Math.min(1, u / 0.3)));
        double cx = w / 2.0, cy = h / 2.0 - 14;
        double t = now();
        // Eight threads start 0.7 times the larger screen side from the centre, spaced 45 degrees
        // apart with a 0.3-radian offset, and ease inward toward the centre.
        double pull = DefenseFx.ease(u / 1.1); // threads converge over the first 1.1 seconds
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + 0.3;
            double far = Math.max(w, h) * 0.7;
            double sx = cx + Math.cos(a) * far, sy = cy + Math.sin(a) * far;
            double ex = sx + (cx - sx) * pull, ey = sy + (cy - sy) * pull;
            PartyFx.thread(sx, sy, ex, ey, 30 * Math.sin(i), 1.6, 0xFFDC2A3A,
                    0.9 * fade, t, 0.9);
        }
        // The knot fades in from 0.8 seconds and grows from 34 to 44 between 0.9 and 1.4 seconds.
        // Its last argument drops from 1 to 0 between 0.9 and 1.5 seconds.
        PartyFx.knot(cx, cy, 34 + 10 * DefenseFx.ease((u - 0.9) / 0.5), t, 0xFFDC2A3A,
                DefenseFx.ease((u - 0.8) / 0.5) * fade, 1.0 - DefenseFx.ease((u - 0.9) / 0.6));
        DefenseFx.endGlow();

        // Reads the current feature into a local and null-checks it before building the once()
        // key.
        Feature feat = feature;
        // At 1.25 seconds the seal fires once: a 60-particle burst and a sound. The stamp below is
        // drawn every frame from then on, using the time since the seal.
        if (u > 1.25 && feat != null && once(feat, "seal")) {
            burst(cx, cy, 60, 260, 0xFFDC2A3A);
            MissionUi.sound(SoundEvents.f_11668_, 0.5f, 0.35f);
        }
        if (u > 1.25) {
            PartyFx.stamp(g, cx, cy, u - 1.25, Math.floorMod(d.m_128451_("crest"), PartyFx.CRESTS),
                    DefenseFx.alpha(0xFFDC2A3A, fade), 1.6);
        }
        // The "joined" flag picks the heading for someone joining an existing covenant over the
        // one for founding it.
        String head = d.m_128471_("joined") ? "BOUND" : "COVENANT FORMED";
        // Heading, name and footer ease in at 1.4, 1.7 and 2.0 seconds, so they appear one after
        // another.
        MissionUi.spacedCentered(g, font, head, cx, cy + 46, DefenseFx.alpha(0xFFEDE6D6, fade),
                4, 2, DefenseFx.ease((u - 1.4) / 0.6));
        MissionUi.spacedCentered(g, font, d.m_128461_("name").toUpperCase(Locale.ROOT),
                cx, cy + 70, DefenseFx.alpha(0xFFDC2A3A, fade), 3, 1, DefenseFx.ease((u - 1.7) / 0.6));
        MissionUi.spacedCentered(g, font, "ALLIES CANNOT HARM ONE ANOTHER  /  [" + key() + "] PARTY MENU",
                cx, h - bar - 16, DefenseFx.alpha(0xFF9A8F95, fade), 2, 0.8,
                DefenseFx.ease((u - 2.0) / 0.6));
    }

    /* ---------------- duel: rush-in split, countdown rings, begin flash ---------------- */

    private static void duelStart(GuiGraphics g, Font font, int w, int h, double u, CompoundTag d) {
        // The 3-2-1 count runs from 0.9 to 3.0 seconds, BEGIN shows from 3.0, and everything fades
        // between 3.2 and 3.8, matching the 3.8 length given in event.
        double end = 3.0; // split, then 3-2-1, then BEGIN
        double fade = 1 - MissionUi.smooth(3.2, 3.8, u);
        int bar = MissionUi.letterbox(g, w, h, Math.min(1, u / 0.3) * fade, 40);

        double cx = w / 2.0, cy = h / 2.0;
        double t = now();
        double slide = DefenseFx.ease(u / 0.45);
        // two panels split by a slanted seam
        DefenseFx.poly(g, DefenseFx.alpha(0xFF2A0508, 0.55 * fade),
                0, bar, cx + 40, bar, cx - 40, h - bar, 0, h - bar);
        DefenseFx.poly(g, DefenseFx.alpha(0xFF14062A, 0.55 * fade),
                cx + 40, bar, w, bar, w, h - bar, cx - 40, h - bar);
        DefenseFx.beginGlow(g);
        DefenseFx.line(cx + 40, bar, cx - 40, h - bar, 3, DefenseFx.alpha(0xFFFFFFFF, 0.8 * fade));
        DefenseFx.line(cx + 40, bar, cx - 40, h - bar, 18, DefenseFx.alpha(0xFFFF5A5A, 0.2 * fade));
        DefenseFx.endGlow();

        // the two sides slide in
        UUID me = PartyClient.self();
        UUID other = d.m_128403_("opponent") ? d.m_128342_("opponent") : null;
        // The left name moves from -120 to cx*0.5 and the right from w+120 to cx*1.5. On an
        // 800-wide screen they settle at x = 200 and x = 600.
        double lx = -120 + (cx * 0.5 + 120) * slide, rx = w + 120 - (w - cx * 1.5 + 120) * slide;
        if (me != null) {
            PartyFx.face(g, me, lx - 28, cy - 46, 56, fade, false);
        }
        if (other != null) {
            PartyFx.face(g, other, rx - 28, cy - 46, 56, fade, false);
        }
        MissionUi.spacedCentered(g, font, d.m_128461_("self").toUpperCase(Locale.ROOT),
                lx, cy + 18, DefenseFx.alpha(0xFFFF8A8A, fade), 2, 1.2, slide);
        MissionUi.spacedCentered(g, font, d.m_128461_("name").toUpperCase(Locale.ROOT),
                rx, cy + 18, DefenseFx.alpha(0xFFC8A0FF, fade), 2, 1.2, slide);

        // At 0.45 seconds, when the slide completes, a one-shot burst and sound mark the impact.
        if (u > 0.45 && once(feature, "slam")) {
            burst(cx, cy - 18, 70, 320, 0xFFFF5A5A);
            MissionUi.sound(SoundEvents.f_11668_, 0.7f, 0.5f);
        }
        if (u > 0.45) {
            PartyFx.stamp(g, cx, cy - 18, u - 0.45, 18, DefenseFx.alpha(0xFFFF4A4A, fade), 1.8);
        }

        // 3-2-1 ring pulse
        int beat = (int) Math.floor(u - 0.9);
        if (u > 0.9 && u < end) {
            // The clamp to 0..2 keeps the digit between 3 and 1 even for a fractional beat near
            // the window edges.
            String n = String.valueOf(3 - Math.max(0, Math.min(2, beat)));
            // Phase within the current beat, 0 to 1. It shrinks the digit from scale 3.2 to 2.0
            // over the first quarter and widens and fades the ring.
            double bu = (u - 0.9) % 1.0;
            // The tick sound plays once per beat number, since each beat adds a distinct key.
            if (once(feature, "beat" + beat)) {
                MissionUi.sound(SoundEvents.f_12208_.m_203334_(), 0.6f, 1f);
            }
            double s = 3.2 - 1.2 * DefenseFx.ease(bu / 0.25);
            MissionUi.spacedCentered(g, font, n, cx, cy + 46, DefenseFx.alpha(0xFFFFFFFF, (1 - bu) * fade),
                    0, s, 1.0);
            DefenseFx.beginGlow(g);
            DefenseFx.arc(cx, cy + 52, 18 + bu * 30, 20 + bu * 30, 0, Math.PI * 2,
                    DefenseFx.alpha(0xFFFF5A5A, 0.6 * (1 - bu)), DefenseFx.alpha(0xFFFF5A5A, 0));
            DefenseFx.endGlow();
        }
        if (u >= end) {
            if (once(feature, "begin")) {
                burst(cx, cy + 50, 90, 420, 0xFFFFFFFF);
                MissionUi.sound(SoundEvents.f_11894_, 1.6f, 0.35f);
            }
            double bu = u - end;
            // A full-screen white flash at half opacity that fades out within 0.25 seconds of
            // BEGIN.
            g.m_280509_(0, 0, w, h, DefenseFx.alpha(0xFFFFFFFF, 0.5 * Math.max(0, 1 - bu / 0.25)));
            MissionUi.spacedCentered(g, font, "BEGIN", cx, cy + 40, DefenseFx.alpha(0xFFFFFFFF, fade),
                    6, 2.6, 1.0);
        }
        // opposing tethers flowing toward the seam
        DefenseFx.beginGlow(g);
        // Two flowing tethers run from each side toward the seam, faded in with the slide.
        PartyFx.flow(lx + 40, cy - 18, cx - 40, cy - 18, 0xFFFF6A6A, 0.7 * slide * fade, t, 5);
        PartyFx.flow(cx + 40, cy - 18, rx - 40, cy - 18, 0xFFA45CFF, 0.7 * slide * fade, t, 9);
        DefenseFx.endGlow();
    }

    /* ---------------- duel end: outcome banner (victory / defeat / draw) ---------------- */

    private static void duelEnd(GuiGraphics g, Font font, int w, int h, double u, double len, CompoundTag d) {
        String outcome = d.m_128461_("outcome"), how = d.m_128461_("how"),
                other = d.m_128461_("name");
        double fade = 1 - MissionUi.smooth(len - 0.6, len, u);
        // Any outcome other than "victory" or "defeat" is treated as a draw, in grey, both here
        // and in the word below.
        int color = outcome.equals("victory") ? 0xFFE8C46A : outcome.equals("defeat") ? 0xFFFF4A5A : 0xFF9A8F95;
        // banner card sweeping in
        double cy = h * 0.32, cx = w / 2.0;
        MissionUi.softBand(g, cx - 240, cx + 240, cy - 30, cy + 54, 0.7 * fade);
        // The ink burst and sound fire once, on the first frame of the banner.
        if (once(feature, "ink")) {
            burst(cx, cy, 50, 300, color);
            MissionUi.sound(outcome.equals("victory") ? SoundEvents.f_12275_ : SoundEvents.f_11700_,
                    outcome.equals("victory") ? 1f : 0.6f, 0.7f);
        }
        // The banner's width sweeps open over 0.35 seconds. Its corners are offset by a few pixels
        // so the band sits slightly tilted.
        double sw = DefenseFx.ease(u / 0.35);
        DefenseFx.poly(g, DefenseFx.alpha(color, 0.22 * fade),
                cx - 200 * sw, cy - 8, cx + 200 * sw, cy - 14, cx + 196 * sw, cy + 24, cx - 204 * sw, cy + 18);
        String word = outcome.equals("victory") ? "VICTORY" : outcome.equals("defeat") ? "DEFEAT" : "DRAW";
        MissionUi.torn(g, font, word, cx - MissionUi.spacedWidth(font, word, 6, 3) / 2.0, cy - 6,
                u - 0.1, DefenseFx.alpha(color, fade), 6, 3);
        // An unknown "how" value leaves the sub-line empty.
        String sub = switch (how) {
            case "yield" -> outcome.equals("victory") ? other + " yielded" : "You yielded to " + other;
            case "forfeit" -> outcome.equals("victory") ? other + " forfeited" : "You forfeited";
            case "disconnect" -> other + " left";
            case "time" -> "Five minutes passed without a victor";
            case "separated" -> "The duelists parted";
            default -> "";
        };
        MissionUi.spacedCentered(g, font, sub.toUpperCase(Locale.ROOT), cx, cy + 34,
                DefenseFx.alpha(0xFFEDE6D6, fade), 2, 1.0, DefenseFx.ease((u - 0.4) / 0.5));
    }

    /* ---------------- yield: red vignette, then the restore flash ---------------- */

    private static void yielded(GuiGraphics g, Font font, int w, int h, double u, double len, CompoundTag d) {
        // With the 3.4-second length from event, the restore ramp runs from 2.9 to 3.2 seconds and
        // the final fade from 3.1 to 3.4.
        double restore = MissionUi.smooth(len - 0.5, len - 0.2, u);
        double fade = 1 - MissionUi.smooth(len - 0.3, len, u);
        // heartbeat vignette closing in
        double beat = Math.pow(Math.max(0, Math.sin(u * Math.PI * 2 * 1.1)), 8);
        double edge = (0.85 + 0.15 * beat) * fade;
        // Vignette depth is 38% of the smaller screen side, e.g. about 182 pixels on a
        // 480-pixel-high screen.
        int depth = (int) (Math.min(w, h) * 0.38);
        g.m_280024_(0, 0, w, depth, DefenseFx.alpha(0xFF2A0004, 0.85 * edge), 0);
        g.m_280024_(0, h - depth, w, h, 0, DefenseFx.alpha(0xFF2A0004, 0.85 * edge));
        // The side edges are built from 32 strips whose alpha falls with the square of the
        // distance inward, a gradient drawn in steps.
        for (int i = 0; i < 32; i++) {
            double k = 1.0 - i / 32.0;
            int x0 = i * depth / 32, x1 = (i + 1) * depth / 32;
            int c = DefenseFx.alpha(0xFF2A0004, 0.85 * edge * k * k);
            g.m_280509_(x0, 0, x1, h, c);
            g.m_280509_(w - x1, 0, w - x0, h, c);
        }
        // dark wash that lifts on the restore beat
        g.m_280509_(0, 0, w, h, DefenseFx.alpha(0xFF0A0003, 0.35 * fade * (1 - restore)));

        double cx = w / 2.0, cy = h * 0.38;
        MissionUi.torn(g, font, "YIELD", cx - MissionUi.spacedWidth(font, "YIELD", 8, 3.4) / 2.0,
                cy - 10, u - 0.15, DefenseFx.alpha(0xFFFFE6E6, fade * (1 - restore)), 8, 3.4);
        // An empty name shows plain "SPARED" without "BY".
        String by = d.m_128461_("name").isEmpty() ? "SPARED" : "SPARED BY "
                + d.m_128461_("name").toUpperCase(Locale.ROOT);
        MissionUi.spacedCentered(g, font, by, cx, cy + 30, DefenseFx.alpha(0xFFFF8A8A, fade * (1 - restore)),
                2, 1.0, DefenseFx.ease((u - 0.4) / 0.5));

        // ring draining out over the feature
        double left = Math.max(0, 1.0 - u / (len - 0.4));
        DefenseFx.beginGlow(g);
        DefenseFx.arc(cx, cy + 70, 16, 19, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * left,
                DefenseFx.alpha(0xFFFF5A5A, 0.9 * fade), DefenseFx.alpha(0xFFFF5A5A, 0.4 * fade));
        DefenseFx.dot(cx, cy + 70, 10 + 6 * beat, DefenseFx.alpha(0xFFFF3040, 0.4 * fade));
        DefenseFx.endGlow();
        MissionUi.spacedCentered(g, font, "RESTORED TO FULL HEALTH  /  STUNNED", cx, cy + 96,
                DefenseFx.alpha(0xFF9A8F95, fade * (1 - restore)), 2, 0.75,
                DefenseFx.ease((u - 0.7) / 0.5));
        // Once the restore ramp begins, a one-shot sound and white burst play, then the screen
        // flash and the "RESTORED" word track the ramp.
        if (restore > 0) {
            if (once(feature, "rise")) {
                MissionUi.sound(SoundEvents.f_276532_, 1.4f, 1f);
                burst(cx, cy + 70, 60, 280, 0xFFFFFFFF);
            }
            g.m_280509_(0, 0, w, h, DefenseFx.alpha(0xFFFFFFFF, 0.45 * restore * fade));
            MissionUi.spacedCentered(g, font, "RESTORED", cx, cy, DefenseFx.alpha(0xFFFFFFFF, restore * fade),
                    6, 2.4, 1.0);
        }
    }

    /* ---------------- PvP-mode oath rite: the ward edges burn ---------------- */

    private static void oath(GuiGraphics g, Font font, int w, int h, double u, double len, boolean on) {
        double fade = 1 - MissionUi.smooth(len - 0.6, len, u);
        double in = DefenseFx.ease(u / 0.3);
        int color = on ? 0xFFA45CFF : 0xFFDC2A3A;
        DefenseFx.beginGlow(g);
        double t = now();
        // Sides 0 and 1 run along the top and bottom edges and sides 2 and 3 along the left and
        // right. Each side gets three wavy bands.
        for (int side = 0; side < 4; side++) {
            boolean horizontal = side < 2;
            double span = horizontal ? w : h;
            for (int band = 0; band < 3; band++) {
                // Bands sit 10, 24 and 38 pixels in from the edge once fully in, and slide in from
                // the edge as in rises.
                double inset = (10 + band * 14) * in;
                double phase = band * 1.9 + side * 2.3;
                double[] prev = null;
                for (int i = 0; i <= 48; i++) {
                    double v = i / 48.0;
                    double along = v * span;
                    // Two sine waves with different spatial frequencies and time speeds make the
                    // wobble. phase offsets keep the bands and sides out of step.
                    double drift = Math.sin(v * 7 + t * (1.1 + band * 0.3) + phase) * 9
                            + Math.sin(v * 17 - t * 2 + phase) * 3;
                    double depth = inset + drift * in;
                    double x = horizontal ? along : (side == 2 ? depth : w - depth);
                    double y = horizontal ? (side == 0 ? depth : h - depth) : along;
                    if (prev != null) {
                        double pulse = 0.55 + 0.45 * Math.sin(v * 12 - t * 3 + phase);
                        // Each segment is drawn twice: a wide faint glow and a thin line mixed 35%
                        // toward white, which is dimmer on the inner bands.
                        DefenseFx.line(prev[0], prev[1], x, y, 16,
                                DefenseFx.alpha(color, 0.05 * fade * pulse));
                        DefenseFx.line(prev[0], prev[1], x, y, 1.4,
                                DefenseFx.alpha(DefenseFx.mix(color, 0xFFFFFFFF, 0.35),
                                        (0.45 - band * 0.1) * fade * pulse));
                    }
                    prev = new double[]{x, y};
                }
                // A bright dot runs along each band, wrapping once every 1 / 0.15, about 6.7
                // seconds.
                double mu = (t * 0.15 + band * 0.33 + side * 0.21) % 1.0;
                double mx = horizontal ? mu * span : (side == 2 ? inset : w - inset);
                double my = horizontal ? (side == 0 ? inset : h - inset) : mu * span;
                DefenseFx.dot(mx, my, 8, DefenseFx.alpha(color, 0.4 * fade));
                DefenseFx.dot(mx, my, 2, DefenseFx.alpha(0xFFFFFFFF, 0.7 * fade));
            }
        }
        DefenseFx.endGlow();
        String word = on ? "OATH SEVERED" : "OATH RESTORED";
        MissionUi.softBand(g, w / 2.0 - 180, w / 2.0 + 180, 30, 92, 0.6 * fade);
        MissionUi.spacedCentered(g, font, word, w / 2.0, 44, DefenseFx.alpha(color, fade), 5, 2,
                DefenseFx.ease(u / 0.5));
        MissionUi.spacedCentered(g, font,
                on ? "PVP MODE  /  OTHER MEMBERS IN PVP MODE CAN ATTACK YOU"
                        : "ALLIES AGAIN  /  NO HARM BETWEEN MEMBERS",
                w / 2.0, 70, DefenseFx.alpha(0xFFEDE6D6, fade), 2, 0.75, DefenseFx.ease((u - 0.3) / 0.5));
    }

    /* ---------------- deployment countdown ring ---------------- */

    private static void countdown(GuiGraphics g, Font font, int w, int h, double u, double len, CompoundTag d) {
        // Once no lobby countdown is running for us any more, expire the feature
        // right away instead of waiting for its own deadline.
        if (u > 0.6 && !lobbyCounting()) {
            // Setting born to now() - len - 1 makes the next draw see the feature as expired and
            // move on to the queue.
            feature = feature == null ? null
                    : new Feature(feature.kind(), feature.data(), now() - len - 1.0, len);
            return;
        }
        // Seconds left, floored at 0.
        double left = Math.max(0, len - u);
        double fade = Math.min(1, u / 0.3);
        double cx = w / 2.0, cy = 52;
        MissionUi.softBand(g, cx - 160, cx + 160, cy - 34, cy + 40, 0.6 * fade);
        // The number shown rounds up: with 4.2 seconds left it reads 5, and it reaches 0 only when
        // no time remains.
        int sec = (int) Math.ceil(left);
        // The tick sound plays once per displayed second, keyed by that number.
        if (once(feature, "tick" + sec)) {
            MissionUi.sound(SoundEvents.f_12215_.m_203334_(), 1.4f, 0.7f);
        }
        DefenseFx.beginGlow(g);
        // The arc starts at the top and its sweep shrinks in proportion to left / len, emptying as
        // the countdown ends.
        DefenseFx.arc(cx, cy, 20, 23, -Math.PI / 2,
                -Math.PI / 2 + Math.PI * 2 * (left / len),
                DefenseFx.alpha(0xFFDC2A3A, 0.9 * fade), DefenseFx.alpha(0xFFDC2A3A, 0.4 * fade));
        // Six short arcs, 60 degrees apart, rotate at 2 radians per second around the main ring.
        double spin = now() * 2.0;
        for (int k = 0; k < 6; k++) {
            DefenseFx.arc(cx, cy, 27, 28.5, spin + k * Math.PI / 3, spin + k * Math.PI / 3 + 0.5,
                    DefenseFx.alpha(0xFFDC2A3A, 0.5 * fade), DefenseFx.alpha(0xFFDC2A3A, 0.2 * fade));
        }
        DefenseFx.dot(cx, cy, 26, DefenseFx.alpha(0xFFDC2A3A, 0.12 * fade));
        DefenseFx.endGlow();
        MissionUi.spacedCentered(g, font, String.valueOf(sec), cx, cy - 4,
                DefenseFx.alpha(0xFFFFFFFF, fade), 0, 1.4, 1.0);
        MissionUi.spacedCentered(g, font, "DEPLOYING TOGETHER", cx, cy + 28,
                DefenseFx.alpha(0xFFDC2A3A, fade), 3, 0.8, 1.0);
        MissionUi.spacedCentered(g, font, d.m_128461_("title").toUpperCase(Locale.ROOT),
                cx, cy - 34, DefenseFx.alpha(0xFFEDE6D6, fade), 2, 0.8, 1.0);
    }

    /**
     * True only when the local party has a posting with a positive countdown whose members include
     * the local player; with no party or no known player id it is false.
     */
    private static boolean lobbyCounting() {
        PartyClient.Party party = PartyClient.party();
        UUID me = PartyClient.self();
        if (party == null || me == null) {
            return false;
        }
        for (PartyClient.Posting post : party.board()) {
            if (post.countdown() > 0 && post.members().contains(me)) {
                return true;
            }
        }
        return false;
    }
}
