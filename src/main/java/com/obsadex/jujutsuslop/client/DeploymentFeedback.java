/*
 * Drives the client-side deployment cinematic from the synced progression snapshot. Each of begin,
 * follow and preview records a baseline serial, resets the timing and smoothing fields, primes
 * DeploymentScene and opens the Loading screen; only begin also sends a PacketProgressionAction.
 * At the end of every client tick, tick compares the snapshot's deploymentSerial with the
 * baseline, feeds the synced stage into the scene, and then either waits for arrival in a mission
 * instance and closes after a 1.4 second tail, or swaps in the Failure screen. One draw routine
 * paints the scene from Loading, over any other open screen, or over the HUD, and every part reads
 * the same static fields.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.DeploymentScene;
import com.obsadex.jujutsuslop.client.mission.MissionResultFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionAction;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.MissionCatalog;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Deployment cinematic. The synced server progress drives a departure scene
 * with a progress filament, a dispatch seal and a party ledger. A client
 * watcher waits until the deployment is ready and the player stands in a
 * loaded chunk of the mission instance, plus a short tail, before revealing
 * the world.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DeploymentFeedback {
    /**
     * True while a cinematic runs; it gates tick and both overlay handlers, and begin and follow
     * return at once while it is set. It is cleared on arrival, on failure, when Loading closes,
     * or in tick when mc.m_91403_() returns null.
     */
    private static boolean busy;
    /**
     * Set only by preview and returned from Loading.m_6913_.
     */
    private static boolean previewing;

    /**
     * The snapshot's deploymentSerial must exceed this before tick and draw treat the deployment
     * as confirmed. Example: begin at serial 12 stores 12, so state is acted on from 13 upward;
     * preview at 12 stores 11, so the current serial counts at once; follow takes the value from
     * its caller.
     */
    private static int baseline;
    /**
     * nanoTime at launch; draw turns it into elapsed seconds for fades, the letterbox and the T+
     * clock.
     */
    private static long started;
    /**
     * Title fallback for the arrival toast and the Failure screen when the scene info has no
     * title.
     */
    private static String label = "";
    /**
     * Screen handed back to m_91152_ when Loading or Failure closes.
     */
    private static Screen parent;

    // Display-only smoothing of the progress bar.
    private static long lastFrame;
    /**
     * nanoTime of the first tick that found the player ready and arrived, or 0 before that; it
     * starts the 1.4 second tail and makes draw use stage 5.
     */
    private static long readySince;
    /**
     * Bar fill as a fraction of the width, from 0 to 1; the easing in draw keeps it from falling
     * during a run.
     */
    private static double displayedProgress;

    // Milestone fractions of the bar, one per deployment stage; the last is
    // reached once the player has arrived.
    private static final double[] MILESTONES = {0.04, 0.14, 0.32, 0.56, 0.80, 1.00};
    /**
     * Letterbox size handed to MissionUi.letterbox, DeploymentScene.card and
     * DeploymentScene.ledger.
     */
    private static final int BAR = 30;

    /**
     * Leader-side launch. The baseline is read before the packet goes out, so the serial the
     * server answers with lands above it; the scene info and pings are reset before Loading opens
     * so its first frame shows this deployment.
     */
    public static void begin(Screen from, int action, int target, int expected, String fallback) {
        if (busy) return;   // a second dispatch while one is in flight is ignored
        busy = true;
        previewing = false;
        parent = from;
        label = fallback;
        baseline = PacketProgressionSnapshot.client.m_128451_("deploymentSerial");
        started = System.nanoTime();
        lastFrame = started;
        readySince = 0L;
        displayedProgress = 0.0D;
        DeploymentScene.begin(info(action, target, expected, fallback));
        DeploymentScene.resetPings();
        Minecraft.m_91087_().m_91152_(new Loading());
        ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(action, target, expected));
    }

    /**
     * Follower path: the party leader is deploying. No packet is sent; the
     * deployment counts once the synced serial passes {@code baselineSerial}.
     */
    public static void follow(Screen from, int missionIndex, int baselineSerial) {
        if (busy) return;
        busy = true;
        previewing = false;
        // When called from Loading itself, parent becomes null, so closing the new Loading leaves
        // no screen open.
        parent = from instanceof Loading ? null : from;
        MissionCatalog.Mission m = MissionCatalog.get(missionIndex);
        // An unknown mission index falls back to the generic party title.
        label = m == null ? "Party commission" : m.title();
        baseline = baselineSerial;
        started = System.nanoTime();
        lastFrame = started;
        readySince = 0L;
        displayedProgress = 0.0D;
        // Passing action 7 makes info build the commission card for this mission.
        DeploymentScene.begin(info(7, missionIndex, 0, label));
        DeploymentScene.resetPings();
        Minecraft.m_91087_().m_91152_(new Loading());
    }

    /**
     * Preview of the departure cinematic without sending a packet; the serial
     * seen when the preview starts already counts as the launch.
     */
    public static void preview(Screen from, int action, int target, int expected) {
        busy = true;
        previewing = true;
        parent = from;
        label = "Review";
        // One below the current serial, so draw treats the preview as confirmed from the first
        // frame and shows the synced stage.
        baseline = PacketProgressionSnapshot.client.m_128451_("deploymentSerial") - 1;
        started = System.nanoTime();
        lastFrame = started;
        readySince = 0L;
        displayedProgress = 0.0D;
        DeploymentScene.begin(info(action, target, expected, "Review"));
        DeploymentScene.resetPings();
        Minecraft.m_91087_().m_91152_(new Loading());
    }

    /**
     * Chooses the card shown during departure. Action 7 with a known mission gives a COMMISSION
     * card with the archive clamped to 0..7 as an index into GRADES; action 4 gives a promotion
     * card with grade clamped to 1..7 and route to 0..3, where route 3 is labelled Assessment.
     * Anything else, including action 7 with an unknown mission, gives a DISPATCH card titled by
     * fallback. Example: action 4, target -2, expected 9 yields grade 7, route 0,
     * "Recommendation".
     */
    private static DeploymentScene.Info info(int action, int target, int expected, String fallback) {
        if (action == 7) {
            MissionCatalog.Mission m = MissionCatalog.get(target);
            if (m != null) return new DeploymentScene.Info("COMMISSION", m.title(),
                    MissionCatalog.GRADES[Math.max(0, Math.min(7, m.archive()))], m.typeLabel(),
                    m.typeColor(), DeploymentScene.terrainIndex(m.terrain()), m.deploymentSummary());
        }
        if (action == 4) {
            int grade = Math.max(1, Math.min(7, expected));
            int route = Math.max(0, Math.min(3, target));
            // The faction comes from the snapshot, not from the caller, and only changes the
            // title.
            int faction = PacketProgressionSnapshot.client.m_128451_("promotionFaction");
            return new DeploymentScene.Info("PROMOTION ASSIGNMENT",
                    PromotionAssignments.title(grade, route, faction),
                    PromotionAssignments.GRADES[grade] + " promotion",
                    route == 3 ? "Assessment" : "Recommendation", -1980553,
                    DeploymentScene.terrainIndex(PromotionAssignments.terrain(grade, route)),
                    PromotionAssignments.objective(route));
        }
        return new DeploymentScene.Info("DISPATCH", fallback, "", "", -6372368, 0, "");
    }

        /**
         * Runs once per client tick, at the END phase only. Nothing past the serial check is read
         * until the snapshot shows a serial above the baseline, so a ready or failed state left
         * from an earlier deployment is not acted on. The synced stage is clamped to 0..4; stage 5
         * exists only in draw, after arrival.
         */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
                if (e.phase != TickEvent.Phase.END || !busy) return;
                Minecraft mc = Minecraft.m_91087_();
                // With no value from m_91403_(), the cinematic is dropped by clearing busy;
                // whatever screen is open stays.
                if (mc.m_91403_() == null) { busy = false; return; }
                CompoundTag s = PacketProgressionSnapshot.client;
                if (s.m_128451_("deploymentSerial") <= baseline) return;
                String state = s.m_128461_("deploymentState");
                // The synced stage drives the scene unless the deployment failed.
                if (!state.equals("failed")) DeploymentScene.stage(Mth.m_14045_(s.m_128451_("deploymentStage"), 0, 4));

                // Ready: wait until the player stands in a loaded chunk of the
                // mission instance, then plunge and close after a short tail.
                if (state.equals("ready") && mc.f_91073_ != null && mc.f_91074_ != null
                                && MissionInstances.isInstance(mc.f_91073_.m_46472_())
                                && mc.f_91073_.m_46805_(mc.f_91074_.m_20183_())
                                && !(((Object) mc.f_91080_) instanceof ReceivingLevelScreen)) {
                    // Runs on the first arrived tick only: it pins the scene to stage 4, starts
                    // the plunge and stamps the start of the tail.
                    if (readySince == 0L) {
                        readySince = System.nanoTime();
                        DeploymentScene.stage(4);
                        DeploymentScene.plunge();
                    }
                    // 1.4 seconds in nanoseconds. Only a Loading screen still on top is closed, so
                    // a screen opened over it is not replaced.
                    if (System.nanoTime() - readySince > 1_400_000_000L) {
                        busy = false;
                        if (mc.f_91080_ instanceof Loading) mc.m_91152_(null);
                        DeploymentScene.Info in = DeploymentScene.info();
                        // The arrival toast takes the scene's accent and title, falling back to
                        // the default accent and label when the scene has no info; commissions get
                        // the bearings line, every other kind the extract line.
                        MissionResultFx.arrive(in == null ? -6372368 : in.accent(), "ARRIVED",
                                        in == null ? label : in.title(),
                                        in != null && in.kind().equals("COMMISSION")
                                                        ? "FOLLOW THE BEARINGS  /  SECURE THE OBJECTIVES"
                                                        : "COMPLETE THE ASSIGNMENT  /  EXTRACT", false);
                    }
                }
                // Checked on every confirmed tick after the ready branch; it clears busy and
                // replaces whatever screen is open with Failure, which returns to the stored
                // parent.
                if (state.equals("failed")) {
                        busy = false;
                        DeploymentScene.fail();
                        mc.m_91152_(new Failure(s.m_128461_("deploymentError")));
                }
        }

        // Any other open screen gets the scene painted over it; the loading
        // screen draws the scene itself.
        @SubscribeEvent
        public static void onScreen(ScreenEvent.Render.Post e) {
            // Loading calls draw from its own render, so painting here as well would draw the
            // scene twice in one frame.
            if (!busy || e.getScreen() instanceof Loading) return;
            draw(e.getGuiGraphics(), e.getScreen().f_96543_, e.getScreen().f_96544_);
        }

        // With no screen open, draw the scene over the HUD. The LOWEST
        // priority keeps other HUD layers beneath it.
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onHud(RenderGuiEvent.Post e) {
            Minecraft mc = Minecraft.m_91087_();
            if (busy && mc.f_91080_ == null) {
                draw(e.getGuiGraphics(), mc.m_91268_().m_85445_(),
                                mc.m_91268_().m_85446_());
            }
        }

        /**
         * Paints one frame of the cinematic. Stage is 5 after arrival, the clamped synced stage
         * once confirmed, and 0 before confirmation, and the bar eases toward that stage's
         * milestone. Layers go down in a fixed order: scene, seal, incantation, card, ledger,
         * letterbox, header, filament, the ready banner and the slow-world hint, all inside one
         * pose push translated to z 400 and popped before clearDepth.
         */
        private static void draw(GuiGraphics g, int w, int h) {
            Font font = Minecraft.m_91087_().f_91062_;
            CompoundTag s = PacketProgressionSnapshot.client;
            boolean confirmed = s.m_128451_("deploymentSerial") > baseline
                    && !s.m_128461_("deploymentState").equals("failed");
            long now = System.nanoTime();
            double time = (now - started) / 1_000_000_000.0D;
            // Capping the frame gap at 0.1 seconds keeps a stall or a hidden window from making
            // the bar jump in one frame.
            double dt = Math.min(0.1D, (now - lastFrame) / 1_000_000_000.0D);
            lastFrame = now;

            int stage = readySince != 0L ? 5
                            : confirmed ? Mth.m_14045_(s.m_128451_("deploymentStage"), 0, 4) : 0;
            double target = confirmed ? MILESTONES[stage] : 0.0D;
            // Each frame closes 1 - e^(-9 dt) of the gap to the target; taking the max with the
            // current value means a lower target leaves the bar where it is. Example at 60 fps: dt
            // is about 0.0167, so the factor is about 0.139, and moving from 0.32 toward 0.56 the
            // first frame adds about 0.033, to 0.353.
            displayedProgress += (Math.max(displayedProgress, target) - displayedProgress)
                            * (1.0D - Math.exp(-dt * 9.0D));
            // The easing only approaches the target, so after arrival the bar is snapped to
            // exactly full once it passes 0.995.
            if (stage == 5 && displayedProgress > 0.995D) displayedProgress = 1.0D;

            double plunge = DeploymentScene.plungeProgress();
            // chrome falls from 1 to 0 over the first 0.45 of the plunge and dims the card,
            // ledger, header and filament with it.
            double chrome = 1.0D - MissionUi.smooth(0.0D, 0.45D, plunge);

            g.m_280168_().m_85836_();
            // Pushed forward on z so the overlay sits above the screen or HUD it is drawn over;
            // popped again at the end of draw.
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            DeploymentScene.render(g, font, w, h, DefenseFx.ease(time / 1.2D));
            DeploymentScene.dispatchSeal(g, font, w, h, time, false);
            incantation(g, font, w, h, time);
            DeploymentScene.card(g, font, w, h, BAR, time, chrome);
            DeploymentScene.ledger(g, font, w, h, BAR, time, Math.min(stage, 4), stage == 5, chrome);
            // The letterbox opens over the first 0.8 seconds and closes while the plunge runs from
            // 0.35 to 0.90; the returned bar size places the header and the filament.
            int bar = MissionUi.letterbox(g, w, h,
                            Math.min(1.0D, time / 0.8D)
                            * (1.0D - MissionUi.smooth(0.35D, 0.90D, plunge)), BAR);
            header(g, font, w, bar, time, stage == 5, false, chrome);
            filament(g, w, h, bar, time, chrome);
            if (plunge > 0.0D) {
                // The banner eases in over the first 0.25 of the plunge and fades out between 0.55
                // and 0.90.
                double a = DefenseFx.ease(plunge / 0.25D)
                                * (1.0D - MissionUi.smooth(0.55D, 0.90D, plunge));
                // The scale is capped at 2.2 and otherwise shrinks so the spaced text fits within
                // the width minus 40.
                MissionUi.spacedCentered(g, font, "DEPLOYMENT READY", w / 2.0D, h / 2.0D - 10.0D,
                                DefenseFx.alpha(0xFFFFFFFF, a), 4.0D,
                                Math.min(2.2D, (double) (w - 40) / MissionUi.spacedWidth(font, "DEPLOYMENT READY", 4.0D, 1.0D)),
                                1.0D);
            }

            // The hint appears only after 40 seconds without arrival.
            if (time > 40.0D && stage != 5) {
                g.m_280137_(font, "Preparing a new world can take a moment.", w / 2, h - bar / 2 - 4,
                                DefenseFx.alpha(-7760214, chrome));
            }
            g.m_280168_().m_85849_();
            MissionResultFx.clearDepth(g);
        }

        /** The incantation: two lines that rise in one after the other once the
         *  journey passes 2.7, fading out late in the journey or on the plunge. */
        private static void incantation(GuiGraphics g, Font font, int w, int h, double time) {
                // Two ramps are subtracted, so either late in the journey (3.7 to 4.1) or the
                // first 0.4 of the plunge removes the lines; fade can go below zero, hence the
                // fade <= 0 check.
                double j = DeploymentScene.journey();
                double fade = 1.0D - MissionUi.smooth(3.7D, 4.1D, j)
                                - MissionUi.smooth(0.0D, 0.4D,
                                        DeploymentScene.plungeProgress());
                if (j < 2.7D || fade <= 0.0D) return;
                String[] lines = {
                                "EMERGE FROM THE DARKNESS, BLACKER THAN BLACK.",
                                "CLEANSE WHAT IS IMPURE."};
                for (int i = 0; i < lines.length; i++) {
                        // Each line rises in over 0.3, staggered 0.28 apart.
                        double u = (j - 2.72D - i * 0.28D) / 0.30D;
                        if (u <= 0.0D) continue;
                        // Both lines use the first line's width, so they share one scale;
                        // Math.max(1) keeps the division off zero, and 1.15 caps it.
                        double sc = Math.min(1.15D, (double) (w - 40) / Math.max(1,
                                        MissionUi.spacedWidth(font, lines[0], 2.0D, 1.0D)));
                        MissionUi.spacedCentered(g, font, lines[i], w / 2.0D,
                                        52 + i * 16, DefenseFx.alpha(-2559750, 0.90D * fade),
                                        2.0D, sc, Math.min(1.0D, u));
                }
        }

        /**
         * Shared by draw and Failure. Under 12 the bar is too thin for text, so nothing is drawn.
         * The accent is the refused colour when failed, the default with no scene info, and
         * otherwise the scene accent mixed a quarter toward white. The clock sits 18 in from the
         * right edge with the status 12 further left, pulsing between 0.6 and 1.0 of alpha.
         */
        private static void header(GuiGraphics g, Font font, int w, int bar,
                        double time, boolean ready, boolean failed, double alpha) {
            if (bar < 12) return;
            DeploymentScene.Info in = DeploymentScene.info();
            int accent = failed ? -2076582
                            : in == null ? -6372368
                                            : DefenseFx.mix(in.accent(), 0xFFFFFFFF, 0.25D);
            MissionUi.spaced(g, font, "TOKYO PREFECTURAL JUJUTSU HIGH  /  "
                            + (failed ? "DISPATCH REFUSED" : in == null ? "DISPATCH" : in.kind()),
                            18.0D, bar / 2.0D - 4.0D, DefenseFx.alpha(failed ? -2580316 : -4602154, 0.75D * alpha),
                            1.5D, 1.0D, Math.min(1.0D, time / 0.9D));
            // Minutes and seconds of elapsed time; for example 125.7 seconds prints T+02:05.
            String clock = String.format(Locale.ROOT, "T+%02d:%02d",
                            (int) time / 60, (int) time % 60);
            String status = failed ? "ABORTED" : ready ? "ON STATION" : "IN TRANSIT";
            int cw = MissionUi.spacedWidth(font, clock, 1.5D, 1.0D);
            MissionUi.spaced(g, font, clock, w - 18 - cw, bar / 2.0D - 4.0D,
                            DefenseFx.alpha(-1774860, alpha), 1.5D, 1.0D, 1.0D);
            int sw = MissionUi.spacedWidth(font, status, 1.5D, 1.0D);
            MissionUi.spaced(g, font, status, w - 30 - cw - sw, bar / 2.0D - 4.0D,
                            DefenseFx.alpha(accent, (0.6D + 0.4D * Math.sin(time * 4.0D)) * alpha),
                            1.5D, 1.0D, 1.0D);
        }

        /** The progress filament along the bottom letterbox bar: a glowing line
         * up to the displayed progress, a moving sweep, and milestone ticks. */
        private static void filament(GuiGraphics g, int w, int h, int bar,
                        double time, double alpha) {
                // Skipped when the bar is under 4 or the chrome has all but faded.
                if (bar < 4 || alpha < 0.02D) return;
                DeploymentScene.Info in = DeploymentScene.info();
                int accent = in == null ? -6372368
                                : DefenseFx.mix(in.accent(), 0xFFFFFFFF, 0.25D);
                int y = h - bar;
                // The glowing line and tip dot run from the left edge to the displayed fraction of
                // the width.
                double tip = w * displayedProgress;
                g.m_280509_(0, y, w, y + 1, DefenseFx.alpha(-15064526, alpha));
                DefenseFx.beginGlow(g);
                if (tip > 1.0D) {
                        DefenseFx.line(0.0D, y + 0.5D, tip, y + 0.5D, 3.0D,
                                        DefenseFx.alpha(accent, 0.55D * alpha));
                        DefenseFx.line(0.0D, y + 0.5D, tip, y + 0.5D, 1.0D,
                                        DefenseFx.alpha(0xFFFFFFFF, 0.6D * alpha));
                        DefenseFx.dot(tip, y + 0.5D, 10.0D,
                                        DefenseFx.alpha(accent, 0.6D * alpha));
                        DefenseFx.dot(tip, y + 0.5D, 3.0D, DefenseFx.alpha(0xFFFFFFFF, alpha));
                }
                // The sweep crosses once every 1/0.42, about 2.4 seconds; at time 3.0 its head is
                // at 0.26 of the width, trailing 60 back.
                double sweep = (time * 0.42D % 1.0D) * w;
                DefenseFx.line(sweep - 60.0D, y + 0.5D, sweep, y + 0.5D, 2.0D,
                                DefenseFx.alpha(-2298886, 0.35D * alpha));
                DefenseFx.endGlow();
                // Ticks mark only the first four milestones, 0.04, 0.14, 0.32 and 0.56; the last
                // two have none.
                for (int i = 1; i < 5; i++) {
                        int x = (int) (w * MILESTONES[i - 1]);
                        g.m_280509_(x, y - 2, x + 1, y + 3, DefenseFx.alpha(-9799024, 0.7D * alpha));
                }
        }

    /** The loading screen never closes itself; only {@link #tick} does, once
     * the player has arrived in the mission instance. A preview can also be
     * left with Escape. */
    private static class Loading extends Screen {
        Loading() { super(Component.m_237113_("Mission deployment")); }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            // Draws at the screen's own width and height, the one path where onScreen skips
            // drawing.
            DeploymentFeedback.draw(g, f_96543_, f_96544_);
        }

        @Override
        public boolean m_6913_() { return previewing; }

        @Override
        public void m_7379_() {
            // busy is cleared before the parent returns, so tick and both overlay handlers stop.
            busy = false;
            Minecraft.m_91087_().m_91152_(parent);
        }

        // Not a pause screen: the deployment keeps running underneath.
        @Override
        public boolean m_7043_() { return false; }
    }

    /**
     * Shown by tick when the synced state is failed. Its render paints the scene at full intro, a
     * scrim, the verdict, the struck-through name, the typed server error, the seal and a return
     * prompt, each timed in seconds from opened; the return button and Escape both restore parent.
     */
    private static class Failure extends Screen {
        private final String error;
        private final long opened = System.nanoTime();

        Failure(String error) {
            super(Component.m_237113_("Deployment unavailable"));
            // A null or blank error falls back to a generic line.
            this.error = error == null || error.isBlank() ? "The dispatch could not be completed." : error;
        }

        private double t() { return (System.nanoTime() - opened) / 1_000_000_000.0D; }

        /**
         * Half the width, but no more than 340.
         */
        private int column() { return Math.min(340, (int) (f_96543_ * 0.50D)); }

        private int buttonY() {
            // Mirrors the panel layout in render with the same wrap width: the panel bottom is y +
            // 88 + lines*11, and this returns y + 108 + lines*11, 20 below it.
            int lines = MissionUi.wrap(f_96547_, error, column() - 16).size();
            int y = (int) (f_96544_ * 0.28D);
            return y + 58 + 28 + lines * 11 + 22;
        }

        @Override
        protected void m_7856_() {
            // The y is capped at height minus 60 so a long error cannot push the button off
            // screen; pressing it runs m_7379_.
            m_142416_(new BriefingButton(34, Math.min(f_96544_ - 30 - 30, buttonY()), 178, 22,
                            button -> m_7379_()));
        }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            double t = t();
            DeploymentScene.render(g, f_96547_, f_96543_, f_96544_, 1.0D);
            // Stained glass: the scrim is dense on the left, where the
            // report lives, and thins toward the right so the terrain
            // bleeds through.
            for (int i = 0; i < 12; i++) {
                // Twelve strips, each 0.06 of the width, cover 72% of it; alpha falls from 0.62 at
                // the left to about 0.05 at strip 11, and all fade in over 0.5 seconds.
                int x0 = i * (int) (f_96543_ * 0.060D), x1 = (i + 1) * (int) (f_96543_ * 0.060D);
                g.m_280509_(x0, 0, x1, f_96544_, DefenseFx.alpha(-16121082,
                                0.62D * (1.0D - i / 12.0D) * DefenseFx.ease(t / 0.5D)));
            }
            int bar = MissionUi.letterbox(g, f_96543_, f_96544_, 1.0D, BAR);
            // The header clock reads DeploymentScene.time() rather than this screen's own t.
            header(g, f_96547_, f_96543_, bar, DeploymentScene.time(), false, true, 1.0D);

            int x = 34, y = (int) (f_96544_ * 0.28D);
            // The verdict, torn in.
            MissionUi.torn(g, f_96547_, "DEPLOYMENT", x, y, t - 0.25D, -727318, 4.0D, 2.4D);
            MissionUi.torn(g, f_96547_, "UNAVAILABLE", x, y + 26, t - 0.40D, -42406, 4.0D, 2.4D);
            // Whose deployment this was: the name, struck through.
            DeploymentScene.Info in = DeploymentScene.info();
            // Falls back to label when the scene has no info or an empty title.
            String name = in == null || in.title().isEmpty() ? label : in.title();
            // The name eases in from 0.8 seconds over 0.4; the strike starts at 1.0 and grows over
            // 0.35 to the name width plus 6, starting 2 to its left.
            double nm = DefenseFx.ease((t - 0.80D) / 0.4D);
            if (nm > 0.02D) {
                String upper = name.toUpperCase(Locale.ROOT);
                int nw = MissionUi.spaced(g, f_96547_, upper, x + 1, y + 60, DefenseFx.alpha(-6648172, nm),
                                1.5D, 1.0D, 1.0D);
                double strike = DefenseFx.ease((t - 1.0D) / 0.35D);
                if (strike > 0.0D) g.m_280509_(x - 2, y + 63, x - 2 + (int) ((nw + 6) * strike),
                                y + 65, -2084802);
            }

            // The server's reason: a panel that grows from its rail and
            // types itself in.
            int col = column();
            List<String> lines = MissionUi.wrap(f_96547_, error, col - 16);
            double box = DefenseFx.ease((t - 1.1D) / 0.3D);
            if (box > 0.02D) {
                int top = y + 78, bottom = top + lines.size() * 11 + 10;
                g.m_280509_(x, top, x + 2, top + (int) ((bottom - top) * box), -2084802);
                g.m_280024_(x + 2, top, x + col, bottom, DefenseFx.alpha(-14022128, 0.75D * box),
                                DefenseFx.alpha(-15464950, 0.6D * box));
                // Typing runs at 70 characters a second from 1.25 seconds. Each line spends its
                // length plus one from the budget; at 2.0 seconds the budget is 52, so a
                // 40-character first line shows whole and 11 characters of the second appear.
                int chars = (int) Math.max(0.0D, (t - 1.25D) * 70.0D);
                for (int i = 0; i < lines.size() && chars > 0; i++) {
                    String l = lines.get(i);
                    g.m_280056_(f_96547_, l.substring(0, Math.min(l.length(), chars)),
                                    x + 10, top + 6 + i * 11, -993060, false);
                    chars -= l.length() + 1;
                }
            }

            // The dispatch seal, pressed after the verdict.
            MissionUi.seal(g, f_96547_, Math.min(f_96543_ - 70, x + col + 90), y + 30,
                            t - 0.55D, "\u6d3e", -2084802, -0.20D, 9,
                            DefenseFx.ease((t - 0.75D) / 0.5D), 1.3D);

            // The prompt appears after 2.0 seconds and pulses between 0.65 and 1.0 of its eased
            // alpha.
            double p = DefenseFx.ease((t - 2.0D) / 0.6D);
            if (p > 0.03D) MissionUi.spacedCentered(g, f_96547_, "ESC  RETURN TO BRIEFING",
                            f_96543_ / 2.0D, f_96544_ - bar / 2.0D - 4.0D,
                            DefenseFx.alpha(-6649712, p * (0.65D + 0.35D * Math.sin(t * 3.0D))),
                            2.0D, 1.0D, 1.0D);
            // super draws the widgets last, so the button sits above the art.
            super.m_88315_(g, mx, my, partial);
        }

        @Override
        public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

        @Override
        public boolean m_7043_() { return false; }
    }

    /** The return button: slanted, warming on hover, sliding in after a delay. */
    private static class BriefingButton extends Button {
        /**
         * Hover weight from 0 to 1, eased toward the hovered state each frame by 1 - e^(-12 dt)
         * with dt capped at 0.1.
         */
        private double hover;
        private long last = System.nanoTime();
        private final long born = System.nanoTime();

        BriefingButton(int x, int y, int w, int h, Button.OnPress onPress) {
            super(x, y, w, h, Component.m_237113_("Return to briefing"), onPress, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            long now = System.nanoTime();
            double dt = Math.min(0.1D, (now - last) / 1_000_000_000.0D);
            last = now;
            // Nothing is drawn for the first 1.5 seconds after construction; then the button eases
            // in over 0.5 seconds, sliding 24 from the left.
            double in = DefenseFx.ease((((now - born) / 1_000_000_000.0D) - 1.5D) / 0.5D);
            if (in <= 0.01D) return;
            hover += ((m_198029_() ? 1 : 0) - hover) * (1.0D - Math.exp(-dt * 12.0D));

            Font font = Minecraft.m_91087_().f_91062_;
            int x = m_252754_() - (int) ((1.0D - in) * 24.0D), y = m_252907_(), w = f_93618_, h = f_93619_;
            int body = DefenseFx.mix(-15070960, -12972264, hover);
            DefenseFx.slant(g, x, y, w, h, 6.0D, DefenseFx.alpha(body, 0.92D * in));
            int rim = DefenseFx.mix(-8771020, -38294, hover);
            g.m_280509_(x + 6, y, x + w, y + 1, DefenseFx.alpha(rim, in));
            g.m_280509_(x, y + h - 1, x + w - 6, y + h, DefenseFx.alpha(-10872286, in));
            DefenseFx.beginGlow(g);
            if (hover > 0.02D) {
                DefenseFx.line(x + 6, y + 0.5D, x + w, y + 0.5D, 6.0D,
                                DefenseFx.alpha(-46518, 0.35D * hover * in));
                DefenseFx.dot(x + w - 10, y + h / 2.0D, 22.0D,
                                DefenseFx.alpha(-50630, 0.12D * hover * in));
            }
            DefenseFx.endGlow();
            // Hover moves the arrow left and the label right by up to 4.
            double shift = hover * 4.0D;
            g.m_280056_(font, "<", x + 12 - (int) shift, y + h / 2 - 4,
                            DefenseFx.alpha(-30070, in), false);
            MissionUi.spaced(g, font, "RETURN TO BRIEFING", x + 24 + shift, y + h / 2.0D - 4.0D,
                            DefenseFx.alpha(DefenseFx.mix(-1521460, 0xFFFFFFFF, hover), in),
                            1.5D, 1.0D, 1.0D);
        }

        @Override
        public void m_7435_(SoundManager manager) {
            // Replaces the default press sound with a MissionUi.sound call.
            MissionUi.sound(SoundEvents.f_12490_.m_203334_(), 0.8F, 0.5F);
        }
    }

    /**
     * Static-only holder; no instances.
     */
    private DeploymentFeedback() {}
}
