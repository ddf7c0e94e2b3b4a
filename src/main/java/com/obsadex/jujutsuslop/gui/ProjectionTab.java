/*
 * Runs the Projection Sorcery menu tab, which has three pages: an animated reel of 24 projection
 * frames with two setting toggles, an upgrade room, and a Momentum page. buildWidgets must run
 * first. It stamps the clock that time() counts from, builds the player model, sends two packets
 * to the server and creates every button. After that, render runs once per frame. It calls
 * refreshWidgets so button visibility, labels and enabled state follow the current page and the
 * player's levels and points. It then draws one page and the header on top. The upgrades and suite
 * flags select the page, and px/py hold the panel origin so mouse input can be turned into
 * panel-local coordinates.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.client.BlackFlashRefraction;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.projection.ReelFx;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProjectionSetting;
import com.obsadex.jujutsuslop.network.PacketProjectionUpgrade;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Menu tab for Projection Sorcery: the animated frame reel with its two settings, the upgrade room
 * and the Momentum page.
 */
public final class ProjectionTab implements IMenuTab {
    /**
     * Fixed panel size that every layout coordinate here is based on; the w and h passed to render
     * are only used for the scissor clip.
     */
    private static final int W = 578, H = 310;
    /**
     * Built only when a local player exists at build time, so it stays null if widgets are built
     * without one.
     */
    private PlayerModel<LivingEntity> model;
    /**
     * nanoTime stamp set by buildWidgets; time() measures seconds from here, so each rebuild
     * restarts every animation.
     */
    private long opened;
    private HologramToggle toggle;
    private HologramToggle visualToggle;
    /**
     * Page flags: upgrades alone shows the upgrade room, suite alone shows the Momentum page, and
     * both false shows the reel. No code path here sets both to true.
     */
    private boolean upgrades;
    private boolean suite;
    private Button page;
    private Button arrange;
    /**
     * Indices 0 to 3 are the upgrade chapters shown in the room; index MOMENTUM (4) is the
     * Momentum unlock.
     */
    private final Button[] purchases = new Button[5];
    private static final int MOMENTUM = 4;
    /**
     * Panel origin, updated on every render so that click and scroll handlers can subtract it from
     * screen mouse coordinates.
     */
    private int px;
    private int py;
    /**
     * Eased 0..1 blend between the fixed camera and the camera that follows the leading
     * projection.
     */
    private double follow = 0.0;
    /**
     * Timestamps in time() seconds. Starting at -10 makes t - turnAt exceed 0.8 from the first
     * frame, so pageMix starts at its settled value with no page-turn animation.
     */
    private double turnAt = -10, freezeAt = -10, suiteAt = -10;
    /**
     * Last frame's frozen state, kept so render can detect when a freeze begins.
     */
    private boolean wasFrozen;

    private final CuttingRoom room = new CuttingRoom();
    /**
     * Bumped at the start of each freeze so every freeze gets a new crack pattern from
     * BlackFlashRefraction.
     */
    private int crackSeed;

    /**
     * One row per upgrade id 0 to 3. Columns 1 and 2 fill the tooltip body. The whole table is
     * handed to the room's render.
     */
    private static final String[][] DETAILS = {
            {"Automatically dodge incoming attacks.", "10% / 20% / 30% automatic dodge chance.", "A successful dodge moves you to a clear space beside or behind the attacker. It cannot activate while you are freeze-framed or during technique burnout."},
            {"Recover air jumps faster.", "Air-jump charges recharge twice as fast.", "Your air-jump charges recover twice as fast. This upgrade does not unlock air jumps or add more charges. It does not work during technique burnout."},
            {"Freeze an enemy after they hit you.", "10% chance to freeze a nearby attacker.", "When an enemy within three blocks damages you, they have a 10% chance to be freeze-framed for one second. The incoming hit still deals damage. This passive does not work during technique burnout."},
            {"Dodge between two frames.", "+10% dodge travel speed and +10% dodge recharge rate per tier (three tiers).", "Your dodges leave blue projection frames behind, can cut a live Projection Sorcery cast between two frames, and feed Momentum. Does not work during technique burnout or Domain Amplification."},
    };

    /** Switches straight to the upgrade room, or back to the reel. */
    public void previewPage(boolean value) {
        // suite is cleared so both flags are never true; the room is opened only when the upgrade
        // page is being shown.
        upgrades = value;
        suite = false;
        if (value) room.open(time());
    }

    /**
     * Only the left button is handled, and only the room or the Momentum page receives it, in
     * panel-local coordinates. The reel page itself consumes no clicks.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (upgrades) return button == 0 && room.click(mx - px, my - py);
        return suite && button == 0 && momentumPage.click(mx - px, my - py);
    }

    /**
     * Scrolling follows the same routing as clicks, but any delta is passed on regardless of
     * button.
     */
    public boolean onMouseScrolled(double mx, double my, double delta) {
        if (upgrades) return room.scroll(mx - px, my - py, delta);
        return suite && momentumPage.scroll(mx - px, my - py, delta);
    }

    /** Switches straight to the Momentum page. */
    public void previewSuite() {
        // Unlike the page button, this entry point leaves suiteAt and turnAt unchanged.
        upgrades = false;
        suite = true;
        momentumPage.open(time());
    }

    private final MomentumPage momentumPage = new MomentumPage();

    public Component getTitle() { return Component.m_237113_("Projection Sorcery"); }
    public int panelColor() { return 0xFF030C19; }
    public int borderColor() { return 0xFF65DFFF; }
    public int titleColor() { return 0xFFD9FAFF; }
    public int tabActiveColor() { return 0xFF14394B; }
    public int tabHoverColor() { return 0xFF0A2333; }

    @Override
    public List<AbstractWidget> buildWidgets(int x, int y, int w, int h) {
        // Reset on every rebuild, so reopening the tab replays the intro ease and restarts the
        // reel loop.
        opened = System.nanoTime();
        px = x;
        py = y;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Chooses the slim-arm model layer when the player's skin model reports "slim",
            // otherwise the default layer.
            boolean slim = "slim".equals(mc.f_91074_.m_108564_());
            model = new PlayerModel<>(mc.m_167973_().m_171103_(
                    slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim);
            // Sent on every build while a player exists; the toggles later send the setting packet
            // with its first argument true and a third argument.
            ModNetwork.CHANNEL.sendToServer(new PacketProjectionSetting(false, false));
            ModNetwork.CHANNEL.sendToServer(new PacketProjectionUpgrade(-1, 0));
        }

        List<AbstractWidget> widgets = new ArrayList<>();
        // The two 272-wide toggles sit 60 px above the bottom, spanning x+14..x+286 and
        // x+292..x+564, which leaves a 14 px margin on each side of the 578-wide panel.
        toggle = new HologramToggle(x + 14, y + H - 60, 272, false);
        visualToggle = new HologramToggle(x + 292, y + H - 60, 272, true);
        widgets.add(toggle);
        widgets.add(visualToggle);
        // Each press steps reel → upgrades → Momentum → reel. The press also stamps turnAt for the
        // camera ease and refreshes the buttons at once instead of waiting for the next frame.
        page = JslopButton.jslopBuilder(Component.m_237113_("TECHNIQUE UPGRADES >"), b -> {
                    if (suite) {
                        suite = false;
                        upgrades = false;
                    } else if (upgrades) {
                        upgrades = false;
                        suite = true;
                        suiteAt = time();
                        momentumPage.open(suiteAt);
                    } else {
                        upgrades = true;
                        room.open(time());
                    }
                    turnAt = time();
                    refreshWidgets();
                }).bounds(x + W / 2 - 100, y + H - 24, 200, 16)
                .colors(0xFF285E78, 0xFF65DFFF, 0xFF071D2B, 0xFF14394B, 0xFFD9FAFF).build();
        widgets.add(page);
        arrange = JslopButton.jslopBuilder(Component.m_237113_("ARRANGE HUD"), b -> {
                    Minecraft inner = Minecraft.m_91087_();
                    // Opens the HUD layout screen and hands it the current screen, so the menu
                    // stays reachable from it.
                    inner.m_91152_(new HudLayoutScreen(inner.f_91080_, 6));
                }).bounds(x + W - 14 - 96, y + H - 24, 96, 16)
                .colors(0xFF285E78, 0xFF65DFFF, 0xFF071D2B, 0xFF14394B, 0xFFD9FAFF).build();
        widgets.add(arrange);
        for (int i = 0; i < purchases.length; i++) {
            // Copied into a final local so each lambda captures its own index rather than the loop
            // variable.
            int id = i;
            purchases[i] = JslopButton.jslopBuilder(Component.m_237119_(), b -> {
                        net.minecraft.client.player.LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        // Sends the upgrade id together with the level the client currently sees
                        // for it.
                        if (player != null) ModNetwork.CHANNEL.sendToServer(new PacketProjectionUpgrade(
                                id, ProjectionUpgrades.level(player, id)));
                    }).bounds(i == MOMENTUM ? x + 14 : x + 128, i == MOMENTUM ? y + H - 24 : y + H - 52,
                            i == MOMENTUM ? 164 : 100, i == MOMENTUM ? 16 : 19)
                    .colors(0xFF387D99, 0xFF65DFFF, 0xFF103047, 0xFF1D5064, 0xFFD9FAFF).build();
            widgets.add(purchases[i]);
        }
        refreshWidgets();
        return widgets;
    }

    /**
     * Seconds since buildWidgets, as a double; for example 2.5e9 ns gives 2.5.
     */
    private double time() { return (System.nanoTime() - opened) / 1_000_000_000.0; }

    /**
     * Called on every render as well as after page changes, so labels and enabled state follow
     * level or point changes without a rebuild.
     */
    private void refreshWidgets() {
        net.minecraft.client.player.LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The two toggles show only on the reel page.
        if (toggle != null) toggle.f_93624_ = !upgrades && !suite;
        if (visualToggle != null) visualToggle.f_93624_ = !upgrades && !suite;
        if (page != null) page.m_93666_(Component.m_237113_(suite ? "BACK TO THE REEL"
                : upgrades ? "MOMENTUM / MAXIMUM SPEED >" : "TECHNIQUE UPGRADES >"));
        // The HUD arrange button shows only on the Momentum page.
        if (arrange != null) arrange.f_93624_ = suite;
        for (int i = 0; i < purchases.length; i++) {
            if (purchases[i] == null) continue;
            int level = ProjectionUpgrades.level(p, i);
            boolean full = level >= ProjectionUpgrades.max(i);
            // The Momentum button appears only on the Momentum page. A chapter button appears only
            // in the upgrade room, and only when its index matches the chapter the room is
            // showing.
            purchases[i].f_93624_ = i == MOMENTUM ? suite : upgrades && i == room.chapter();
            // Clickable only when visible, when the player has the technique, when the upgrade is
            // not at max, and when available points cover the cost.
            purchases[i].f_93623_ = purchases[i].f_93624_ && ProjectionSettings.hasTechnique(p)
                    && !full && AdvTechPoints.getAvailable(p) >= ProjectionUpgrades.cost(i);
            // Chapter labels show the cost and the level that would follow, e.g. level 1 shows
            // "<cost> ATP / +2".
            purchases[i].m_93666_(Component.m_237113_(i == MOMENTUM
                    ? ((full ? "MOMENTUM UNLOCKED" : "UNLOCK  /  " + ProjectionUpgrades.cost(i) + " ATP"))
                    : (full ? "COMPLETE" : ProjectionUpgrades.cost(i) + " ATP / +" + (level + 1))));
        }
    }

    /**
     * s is the route position at the middle of the current frame, frame is 0..23, freeze is the
     * 0..1 freeze strength, and rest is true once the run has reached the end.
     */
    private record Trace(double s, int frame, double freeze, boolean rest) {}

    /** Loop position of the reel at time t; every third pass holds on a freeze-frame. */
    private static Trace trace(double t) {
        // Each 4.6 s pass runs the route in 3 s and rests for the remaining time. On passes 2, 5,
        // 8 and so on, run is pinned at 1.9 s for 1.1 s: freeze rises over 0.08 s and falls over
        // the last 0.15 s, and run then resumes as u - 1.1. Example: t = 11.3 gives pass 2 and u =
        // 2.1, so run = 1.9, freeze = min(1, 2.5, 6) = 1, p ≈ 0.633 and frame 15.
        double period = 4.6;
        int pass = (int) (t / period);
        double u = t % period;
        boolean freezes = pass % 3 == 2;
        double freezeAt = 1.9, hold = 1.1, run = u, freeze = 0;
        if (freezes && u > freezeAt) {
            if (u < freezeAt + hold) {
                run = freezeAt;
                freeze = Math.min(1, Math.min((u - freezeAt) / 0.08, (freezeAt + hold - u) / 0.15));
            } else run = u - hold;
        }
        double p = Math.min(1, run / 3.0);
        // The clamp keeps p = 1 on frame 23 instead of an out-of-range 24.
        int frame = Math.min(23, (int) (p * 24));
        return new Trace((frame + 0.5) / 24.0, frame, freeze, p >= 1);
    }

    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partialTick) {
        px = x;
        py = y;
        // Refreshed before any drawing so widget state matches the page being drawn this frame.
        refreshWidgets();
        Font font = Minecraft.m_91087_().f_91062_;
        Minecraft mc = Minecraft.m_91087_();
        double t = time();
        // Intro ease over the first 1.2 s; it scales the frame reveal and pulls the camera in.
        double appear = DefenseFx.ease(t / 1.2);
        int lx = mx - x, ly = my - y;
        boolean holo = ProjectionSettings.hologram(mc.f_91074_);
        boolean alternate = ProjectionSettings.enabled(mc.f_91074_);
        Trace tr = trace(t);
        // Freezes count only on the reel page, so switching away and back can start a new freeze
        // edge.
        boolean frozen = !upgrades && !suite && tr.freeze() > 0;
        // On the rising edge of a freeze, the crack animation's clock restarts and a new seed is
        // taken.
        if (frozen && !wasFrozen) {
            freezeAt = t;
            crackSeed++;
        }
        wasFrozen = frozen;
        double turn = DefenseFx.ease((t - turnAt) / 0.8);
        // pageMix is 0 on the reel and 1 in the upgrade room, easing over 0.8 s after a page turn.
        // It is then snapped to its end value so a partial ease cannot linger.
        double pageMix = upgrades ? turn : 1.0 - turn;
        if (t - turnAt > 0.8) pageMix = upgrades ? 1.0 : 0.0;
        if (suite) pageMix = 0.0;

        // With the alternate style on, the camera eases toward the leading projection on the route.
        follow += ((alternate && !upgrades && !suite ? 1 : 0) - follow) * 0.05;
        // Looks 0.08 of the route ahead of the current frame, clamped to the route end.
        double[] lead = ReelFx.route(Math.min(1, tr.s() + 0.08));
        double baseYaw = 0.12 + Math.sin(t * 0.13) * 0.10 + ((double) lx / W - 0.5) * 0.2;
        // Written each frame before the page draws. As follow reaches 1, TX tracks 75% of the
        // lead's x, and TZ moves 60% of the way from 3.5 toward the lead's z.
        ReelFx.TX = lead[0] * 0.75 * follow;
        ReelFx.TY = 0.9;
        ReelFx.TZ = 3.5 + (lead[1] - 3.5) * 0.6 * follow;
        double yaw = baseYaw - 0.35 * follow + pageMix * 0.5;
        // At rest on the reel with follow 0, dist is 12.5. At open (appear 0) it is 18.5, so the
        // camera dollies in. Full follow takes it down to 8.0.
        double dist = 12.5 - 4.5 * follow + pageMix * 2.0 + (1 - appear) * 6.0;
        BlackFlashFx.Camera cam = new BlackFlashFx.Camera(yaw, 0.2 + ((double) ly / H - 0.5) * 0.05 + pageMix * 0.08,
                dist, 380, 269, 128 + pageMix * 20);

        // Clipping and the pose push must be paired with the pop and the final call at the end of
        // render. Otherwise later menu drawing would stay translated or clipped.
        com.obsadex.jujutsuslop.gui.CelestialUi.clip(g, x, y, x + w, y + h);
        g.m_280168_().m_85836_();
        // After this translate, every page draws in panel-local coordinates, the same space as lx
        // and ly.
        g.m_280168_().m_252880_(x, y, 0);
        if (suite) {
            momentumPage.render(g, font, model, t, lx, ly, holo);
        } else if (upgrades) {
            room.render(g, font, model, t, lx, ly, DETAILS);
        } else {
            ReelFx.background(g, 0, 0, W, H, t, cam, lx, ly, tr.s(), holo, tr.freeze(), pageMix, 0xFF65DFFF, 0);
            reel(g, font, cam, t, tr, holo, appear);
        }
        // The header draws after the page so it sits on top; on the upgrade page it stops after
        // the title.
        header(g, font, t, tr);
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    private void reel(GuiGraphics g, Font font, BlackFlashFx.Camera cam, double t, Trace tr,
                      boolean holo, double appear) {
        int color = holo ? 0xFF65DFFF : 0xFFD8DDE4;
        int n = 24;

        // The 24 frames plus the moving body (index n), drawn back to front by camera depth.
        Integer[] order = new Integer[n + 1];
        // The body gets 0.05 subtracted from its depth, so when it coincides with a frame it sorts
        // nearer and draws over it.
        double[] depth = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            order[i] = i;
            double s = i == n ? tr.s() : (i + 0.5) / n;
            double[] r = ReelFx.route(s);
            depth[i] = ReelFx.P(cam, r[0], 0.9, r[1])[2] - (i == n ? 0.05 : 0);
        }
        // Sorted by descending depth, so the farthest items are drawn first and nearer ones paint
        // over them.
        Arrays.sort(order, (a, b) -> Double.compare(depth[b], depth[a]));
        for (int i : order) {
            if (i == n) {
                body(g, cam, t, tr, holo);
            } else {
                double s = (i + 0.5) / n;
                double[] r = ReelFx.route(s);
                // The reveal is staggered from the route's end: frame 23 starts at 0.23 s and
                // frame 0 at 0.92 s, each easing in over 0.5 s.
                double reveal = DefenseFx.ease((t - 0.2 - (n - i) * 0.03) / 0.5) * appear;
                boolean current = i == tr.frame();
                boolean passed = i < tr.frame();
                // The current frame is fully opaque, frames already passed fade to 0.35, and
                // frames still ahead sit at 0.6.
                double a = (current ? 1.0 : passed ? 0.35 : 0.6) * reveal;
                int c = current && tr.freeze() > 0.05 ? 0xFFFFFFFF : color;

                // The returned cel[0] is used below as its on-screen corner (indices 0 and 1) and
                // size (index 3).
                double[][] cel = ReelFx.cel(g, cam, r[0], r[1], 0.82, 2.1, c, a, current ? 0.55 : 0.3, i, t);
                double[] feet = ReelFx.P(cam, r[0], 0, r[1]);
                float yawDeg = (float) Math.toDegrees(ReelFx.heading(s) - cam.yaw());
                double screenScale = feet[3];
                float[] tint = holo ? new float[]{0.5F, 0.87F, 1F} : new float[]{0.9F, 0.92F, 0.95F};
                if (!current) {
                    // The current frame's figure is drawn by body().
                    ReelFx.figure(g, model, feet[0], feet[1] - screenScale * 0.05, screenScale * 1.8,
                            yawDeg, i * 1.25F, tint[0], tint[1], tint[2], (float) ((holo ? 0.55 : 0.42) * a), false);
                }

                // Numbers appear only once a cel is over half revealed and larger than 14 px;
                // their scale reaches 1 at 60 px.
                if (reveal > 0.5 && cel[0][3] > 14) {
                    String num = String.format(Locale.ROOT, "%02d", i + 1);
                    float sc = (float) Math.min(1, cel[0][3] / 60.0);
                    // Frame number in the cel's corner, scaled with the cel.
                    text(g, font, num, (float) cel[0][0] + 3 * sc + 2, (float) cel[0][1] + 3, sc,
                            DefenseFx.alpha(current ? 0xFFD9FAFF : 0xFF6495AA, a));
                }
            }
        }
    }

    private void body(GuiGraphics g, BlackFlashFx.Camera cam, double t, Trace tr, boolean holo) {
        // Placed at the current frame's midpoint, so the body steps from frame to frame with the
        // cels instead of gliding.
        double[] r = ReelFx.route(tr.s());
        double[] feet = ReelFx.P(cam, r[0], 0, r[1]);
        double screenScale = feet[3];
        float yawDeg = (float) Math.toDegrees(ReelFx.heading(tr.s()) - cam.yaw());
        float f = (float) tr.freeze();

        ReelFx.figure(g, model, feet[0], feet[1] - screenScale * 0.05, screenScale * 1.8,
                yawDeg, tr.frame() * 1.25f, 1f - 0.1f * f, 1f, 1f, 1f, true);
        DefenseFx.beginGlow(g);
        DefenseFx.dot(feet[0], feet[1], screenScale * 0.9, DefenseFx.alpha(holo ? 0xFF65DFFF : 0xFFD8DDE4, 0.25));

        // While frozen, a translucent camera-facing plane with a white border stands across the body.
        if (f > 0.05) {
            // The plane's corners are offset ±0.6 along the camera's sideways direction (cos yaw,
            // -sin yaw), from the ground up to height 2.2, so it always faces the camera.
            double c = Math.cos(cam.yaw()), s = Math.sin(cam.yaw()), hw = 0.6;
            double[] tl = ReelFx.P(cam, r[0] - c * hw, 2.2, r[1] + s * hw);
            double[] tr2 = ReelFx.P(cam, r[0] + c * hw, 2.2, r[1] - s * hw);
            double[] br = ReelFx.P(cam, r[0] + c * hw, 0, r[1] - s * hw);
            double[] bl = ReelFx.P(cam, r[0] - c * hw, 0, r[1] + s * hw);
            quad(tl, tr2, br, bl, DefenseFx.alpha(0xFFD9FAFF, 0.28 * f));
            DefenseFx.line(tl[0], tl[1], tr2[0], tr2[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * f));
            DefenseFx.line(tr2[0], tr2[1], br[0], br[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * f));
            DefenseFx.line(br[0], br[1], bl[0], bl[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * f));
            DefenseFx.line(bl[0], bl[1], tl[0], tl[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * f));
        }
        DefenseFx.endGlow();
        // The refraction cracks begin at a lower threshold than the plane. Their age counts from
        // the freeze start recorded in render, and crackSeed picks the pattern.
        if (f > 0.01) {
            double[] mid = ReelFx.P(cam, r[0], 1.1, r[1]);
            BlackFlashRefraction.draw(g, mid[0], mid[1], (float) (mid[3] * 1.2),
                    t - freezeAt, crackSeed, 0.55f, 0.9f, 1f);
        }
        // Half of the 0.7-scaled text width is subtracted so the label centers over the body's
        // head.
        if (f > 0.3) {
            Font font = Minecraft.m_91087_().f_91062_;
            double[] top = ReelFx.P(cam, r[0], 2.45, r[1]);
            String s = "FREEZE-FRAMED";
            text(g, font, s, (float) (top[0] - font.m_92895_(s) * 0.35), (float) top[1] - 6,
                    0.7f, DefenseFx.alpha(0xFFFFFFFF, f));
        }
    }

    /**
     * Fills the four projected points with one color at every corner.
     */
    private static void quad(double[] a, double[] b, double[] c, double[] d, int color) {
        DefenseFx.gquad(a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1],
                color, color, color, color);
    }

    private void header(GuiGraphics g, Font font, double t, Trace tr) {
        Minecraft mc = Minecraft.m_91087_();
        g.m_280024_(0, 0, W, 50, 0xD0020912, 0x00020912);
        text(g, font, "ZENIN / INHERITED TECHNIQUE", 15, 9, 0.7f, 0xFF6495AA);
        text(g, font, "PROJECTION SORCERY", 14, 18, 2f, 0xFFD9FAFF);
        // The Momentum page keeps the frame counter but stops at the next check, before the stat
        // rows and film strip.
        if (upgrades) return;
        String frame = String.format(Locale.ROOT, "%02d", tr.frame() + 1);
        // "FRAME" starts where the whole "FRAME / 24 FPS" string would start, so the two pieces,
        // drawn in different colors, read as one right-aligned line.
        text(g, font, "FRAME", (float) (W - 14 - font.m_92895_("FRAME / 24 FPS") * 0.62), 8, 0.62f, 0xFF65DFFF);
        text(g, font, "/ 24 FPS", (float) (W - 14 - font.m_92895_("/ 24 FPS") * 0.62), 8, 0.62f, 0xFF6495AA);
        text(g, font, frame, (float) (W - 14 - font.m_92895_(frame) * 2.2), 16, 2.2f,
                tr.freeze() > 0.05 ? 0xFFFFFFFF : 0xFFD9FAFF);
        if (upgrades || suite) return;
        boolean holo = ProjectionSettings.hologram(mc.f_91074_);
        boolean alternate = ProjectionSettings.enabled(mc.f_91074_);
        // The first three rows are settings in the bright color; the upgrade and Momentum rows use
        // the accent color.
        String[][] rows = {
                {"ROUTE", "24 FRAMES / 1 s"},
                {"STYLE", alternate ? "ALTERNATE" : "CLASSIC"},
                {"VISUALS", holo ? "HOLOGRAM" : "ORIGINAL"},
                {"COUNTERS", ProjectionUpgrades.level(mc.f_91074_, 0) + " / " + ProjectionUpgrades.max(0)},
                {"DASHING", ProjectionUpgrades.level(mc.f_91074_, 1) + " / " + ProjectionUpgrades.max(1)},
                {"REPRISAL", ProjectionUpgrades.level(mc.f_91074_, 2) + " / " + ProjectionUpgrades.max(2)},
                {"FRAME DODGE", ProjectionUpgrades.level(mc.f_91074_, 3) + " / " + ProjectionUpgrades.max(3)},
                {"MOMENTUM", momentumLabel()}
        };
        for (int i = 0; i < rows.length; i++) {
            // Rows start 58 px down and step 11 px, so the eight rows end near 135.
            int y = 58 + i * 11;
            text(g, font, rows[i][0], 452, y, 0.62f, 0xFF6495AA);
            text(g, font, rows[i][1], (float) (W - 14 - font.m_92895_(rows[i][1]) * 0.62), y, 0.62f,
                    i < 3 ? 0xFFD9FAFF : 0xFF65DFFF);
        }
        filmstrip(g, font, t, tr, holo);
        text(g, font, "ONE SECOND.  TWENTY-FOUR MOVEMENTS.", 15, H - 107, 0.7f, 0xFF6495AA);
    }

    /** Animated 24-cell film strip below the reel, marking the current frame. */
    private void filmstrip(GuiGraphics g, Font font, double t, Trace tr, boolean holo) {
        // A 28 px strip that ends 68 px above the bottom, just above the toggles.
        int x0 = 14, x1 = W - 14, top = H - 96, bottom = H - 68;
        int color = holo ? 0xFF65DFFF : 0xFFD8DDE4;
        g.m_280509_(x0, top, x1, bottom, 0xD0030B16);
        // Each of the 24 cells is 550 / 24 ≈ 22.9 px wide, with 1.5 px trimmed from each side.
        double cell = (x1 - x0) / 24.0;
        DefenseFx.beginGlow(g);
        DefenseFx.line(x0, top + 0.5, x1, top + 0.5, 1, DefenseFx.alpha(color, 0.5));
        DefenseFx.line(x0, bottom - 0.5, x1, bottom - 0.5, 1, DefenseFx.alpha(color, 0.5));
        // The sprocket dashes repeat every 6 px and slide at 72 px per second; the modulo keeps
        // the offset within one repeat.
        double drift = (t * 24 * 3) % 6;
        for (double sx = x0 + drift; sx < x1 - 2; sx += 6) {
            DefenseFx.line(sx, top + 3, sx + 2.5, top + 3, 2, DefenseFx.alpha(color, 0.35));
            DefenseFx.line(sx, bottom - 3, sx + 2.5, bottom - 3, 2, DefenseFx.alpha(color, 0.35));
        }
        // Each cell's fill fades from half its alpha at the top to a fifth at the bottom. Cells
        // already passed draw brighter than cells still to come.
        for (int i = 0; i < 24; i++) {
            double cx0 = x0 + i * cell + 1.5, cx1 = x0 + (i + 1) * cell - 1.5;
            boolean on = i == tr.frame();
            boolean past = i < tr.frame();
            int c = on && tr.freeze() > 0.05 ? 0xFFFFFFFF : color;
            double a = on ? 0.95 : past ? 0.45 : 0.15;
            DefenseFx.gquad(cx0, top + 7, cx1, top + 7, cx1, bottom - 7, cx0, bottom - 7,
                    DefenseFx.alpha(c, a * 0.5), DefenseFx.alpha(c, a * 0.5), DefenseFx.alpha(c, a * 0.2),
                    DefenseFx.alpha(c, a * 0.2));
            if (on) {
                DefenseFx.line(cx0, top + 7, cx1, top + 7, 1.5, DefenseFx.alpha(0xFFFFFFFF, 0.9));
                DefenseFx.dot((cx0 + cx1) / 2, (top + bottom) / 2.0, 12, DefenseFx.alpha(c, 0.3));
            }
        }
        DefenseFx.endGlow();
        for (int i = 0; i < 24; i++) {
            // Only 01, 04, 08, 12, 16, 20 and 24 are labelled. The current cell's label turns dark
            // so it contrasts with the bright cell.
            if (i % 4 != 3 && i != 0) continue;
            String s = String.format(Locale.ROOT, "%02d", i + 1);
            text(g, font, s, (float) (x0 + (i + 0.5) * cell - font.m_92895_(s) * 0.28), top + 11, 0.56f,
                    i == tr.frame() ? 0xFF021018 : 0xFFD9FAFF);
        }
    }

    /**
     * Checked in order: LOCKED until bought, 0% with no client view, SPENT while speed is active,
     * then MAXIMUM or the rounded percentage.
     */
    private static String momentumLabel() {
        if (!ProjectionUpgrades.momentum(Minecraft.m_91087_().f_91074_)) return "LOCKED";
        SuiteClient.View v = SuiteClient.local();
        if (v == null) return "0%";
        if (v.speed()) return "SPENT";
        return v.max() ? "MAXIMUM" : Math.round(v.momentum) + "%";
    }

    public void renderTooltips(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Minecraft mc = Minecraft.m_91087_();
        // On the Momentum page, the visible, hovered unlock button's tooltip takes precedence over
        // the page's own tooltips.
        if (suite) {
            Button buy = purchases[MOMENTUM];
            if (buy != null && buy.f_93624_ && buy.m_198029_()) {
                JslopTooltip.render(g, mx, my, mc.m_91268_().m_85445_(),
                        mc.m_91268_().m_85446_(), 0xFF65DFFF, ProjectionUpgrades.NAMES[MOMENTUM],
                        "Unlocks Momentum and Maximum Speed.",
                        "Until it is bought, Projection Sorcery, Air Freeze runs and Frame Step build no Momentum, and Maximum Speed cannot be entered.",
                        ProjectionUpgrades.cost(MOMENTUM) + " ATP, one unlock.");
                return;
            }
            momentumPage.tooltips(g, mx - x, my - y, mx, my);
            return;
        }
        if (upgrades) {
            // The room's hovered chapter comes first. If it reports none (negative), the first
            // purchase button reporting m_93696_ is used.
            int shown = room.hovered(mx - x, my - y);
            for (int i = 0; i < 4 && shown < 0; i++) {
                if (purchases[i] != null && purchases[i].m_93696_()) shown = i;
            }
            // Draws at most one tooltip, and only for an index between 0 and 3; a negative result
            // draws nothing.
            for (int i = 0; i < 4; i++) {
                if (i != shown) continue;
                JslopTooltip.render(g, mx, my, mc.m_91268_().m_85445_(),
                        mc.m_91268_().m_85446_(), 0xFF65DFFF,
                        ProjectionUpgrades.NAMES[i], DETAILS[i][1], DETAILS[i][2],
                        ProjectionUpgrades.cost(i) + (i == 3 ? " ATP per tier." : " ATP per unlock."));
                return;
            }
            return;
        }
        // The visuals toggle is checked before the style toggle, and each returns once its tooltip
        // is drawn.
        if (visualToggle != null && visualToggle.m_198029_()) {
            JslopTooltip.render(g, mx, my, mc.m_91268_().m_85445_(),
                    mc.m_91268_().m_85446_(), 0xFF65DFFF,
                    "Hologram Visuals",
                    "ON: Jujutsu Slop holograms (default). OFF: original Jujutsu Craft projections.",
                    "Your preference is saved across logout and respawn. Applies to both travel styles.");
            return;
        }
        if (toggle != null && toggle.m_198029_()) {
            // When m_274382_ is true the tooltip follows the mouse; otherwise it anchors 24 px in
            // from the toggle's left edge at its top.
            JslopTooltip.render(g, toggle.m_274382_() ? mx : toggle.m_252754_() + 24, toggle.m_274382_() ? my : toggle.m_252907_(),
                    mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), 0xFF65DFFF,
                    "Alternate Projection Sorcery",
                    "Steer with your mouse while the camera follows your leading projection and your body traces the route.",
                    "Climb stairs and rises up to three blocks automatically. Jump or sneak to leave the route and regain movement.",
                    "You have 0.25 seconds of steering grace at the start to aim your opening heading. Those opening turns do not count toward a later freeze.",
                    "After that, turning more than 75 degrees in one game tick or 110 degrees total over four ticks while planning freezes you for one second. Smooth turns and straight travel are safe; terrain contact does not disable this rule.",
                    "After releasing the key, looking around does not change your committed route or trigger the steering penalty. Contact with enemies still freeze-frames them.");
        }
    }

    /**
     * Draws unshadowed text scaled about its own top-left. x and y are in unscaled panel units,
     * and the push/pop keeps the scale from leaking into later drawing.
     */
    private static void text(GuiGraphics g, Font font, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * A 1 px border drawn inside the given box.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws 7 px L-shaped brackets at the four corners of the box.
     */
    private static void corners(GuiGraphics g, int x, int y, int w, int h, int color) {
        for (int dx : new int[]{0, w - 7}) {
            g.m_280509_(x + dx, y, x + dx + 7, y + 1, color);
            g.m_280509_(x + dx, y + h - 1, x + dx + 7, y + h, color);
        }
        for (int dy : new int[]{0, h - 7}) {
            g.m_280509_(x, y + dy, x + 1, y + dy + 7, color);
            g.m_280509_(x + w - 1, y + dy, x + w, y + dy + 7, color);
        }
    }

    /**
     * On/off switch for either the alternate route style or the hologram visuals, with a sliding knob.
     */
    private static final class HologramToggle extends Button {
        /**
         * Selects which setting the toggle reads and flips: true for hologram visuals, false for
         * the alternate route style.
         */
        private final boolean visual;
        /**
         * Knob position from 0 (off) to 1 (on), eased toward the current setting on each draw.
         */
        private float slide;
        private long lastRender = System.nanoTime();

        HologramToggle(int x, int y, int width, boolean visual) {
            // A press does nothing without the technique. Otherwise it flips the setting locally,
            // tells the server, and refreshes the label at once.
            super(x, y, width, 26, label(visual), b -> {
                net.minecraft.client.player.LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (!ProjectionSettings.hasTechnique(player)) return;
                boolean next = visual ? !ProjectionSettings.hologram(player)
                        : !ProjectionSettings.enabled(player);
                if (visual) ProjectionSettings.setHologram(player, next);
                else ProjectionSettings.set(player, next);
                ModNetwork.CHANNEL.sendToServer(new PacketProjectionSetting(true, next, visual));
                b.m_93666_(label(visual));
            }, Button.f_252438_);
            this.visual = visual;
            // Starts at the current setting so the knob does not slide when the menu opens.
            slide = (visual ? ProjectionSettings.hologram(Minecraft.m_91087_().f_91074_)
                    : ProjectionSettings.enabled(Minecraft.m_91087_().f_91074_)) ? 1 : 0;
        }

        private static Component label(boolean visual) {
            return Component.m_237113_((visual ? "Hologram Visuals: " : "Alternate Projection Sorcery: ")
                + ((visual ? ProjectionSettings.hologram(Minecraft.m_91087_().f_91074_)
                    : ProjectionSettings.enabled(Minecraft.m_91087_().f_91074_)) ? "ON" : "OFF"));
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
            Minecraft mc = Minecraft.m_91087_();
            boolean enabled = visual ? ProjectionSettings.hologram(mc.f_91074_)
                    : ProjectionSettings.enabled(mc.f_91074_);
            // Recomputed on every draw so the toggle becomes clickable as soon as the technique is
            // gained.
            this.f_93623_ = ProjectionSettings.hasTechnique(mc.f_91074_);
            m_93666_(label(visual));
            long now = System.nanoTime();
            // dt is capped at 0.1 s so a long gap between draws moves the knob at most about 78%
            // of the remaining distance. At 60 fps each frame closes about 22% of the gap.
            float dt = Math.min(0.1f, (now - lastRender) / 1_000_000_000f);
            lastRender = now;
            slide += ((enabled ? 1 : 0) - slide) * (1 - (float) Math.exp(-dt * 15));

            int x = m_252754_(), y = m_252907_(), w = m_5711_();
            int accent = m_198029_() ? 0xFFD9FAFF : enabled ? 0xFF65DFFF : 0xFF39758C;
            g.m_280024_(x, y, x + w, y + f_93619_, enabled ? 0xE0103449 : 0xE00B1E2E, 0xE0061320);
            outline(g, x, y, w, f_93619_, accent);
            corners(g, x - 2, y - 2, w + 4, f_93619_ + 4, m_198029_() ? 0xFF65DFFF : 0x6659C5EA);
            g.m_280509_(x + 1, y + 1, x + 3, y + f_93619_ - 1, accent);
            g.m_280056_(mc.f_91062_, visual ? "Hologram Visuals" : "Alternate Projection Sorcery", x + 12, y + 9, 0xFFD9FAFF, false);

            int sx = x + w - 56, sy = y + 5;
            g.m_280509_(sx, sy, sx + 43, sy + 15, 0xFF030C17);
            outline(g, sx, sy, 43, 15, accent);
            // The knob travels 25 px, from sx+3 to sx+28. Its 12 px body therefore always ends
            // inside the 43-wide track.
            int knob = sx + 3 + Math.round(slide * 25);
            g.m_280509_(knob - 1, sy + 2, knob + 13, sy + 13, 0x335FDFFF);
            g.m_280509_(knob, sy + 3, knob + 12, sy + 12, enabled ? 0xFFD9FAFF : 0xFF6495AA);
            // The ON/OFF word sits just left of the switch, in the same accent color as the
            // outline.
            g.m_280056_(mc.f_91062_, enabled ? "ON" : "OFF", sx - 25, y + 9, accent, false);
        }
    }
}
