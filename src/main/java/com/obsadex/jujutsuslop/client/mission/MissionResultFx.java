/*
 * Drives the client-side presentation of a mission's end, using the progression snapshot that
 * `PacketProgressionSnapshot` holds. The client tick watches the snapshot's result-card serial and
 * starts the result card when a new card arrives during the debrief. It also tracks the return
 * key, sends hold pulses to the server, and arms a short window so that leaving the mission
 * instance shows an arrival card. The HUD, loading-screen and world-render handlers read the
 * shared static state (`hold`, `flash`, `departing`, the timestamps) to draw the cards, the
 * full-screen flash and the wheel on the ground. All timing uses seconds from `now()`, except
 * `armed` and `departGrace`, which count client ticks.
 */
package com.obsadex.jujutsuslop.client.mission;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProgressionAction;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.MissionInstances;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client effects for the end of a mission: the result card, the hold-to-return wheel and flash,
    and the arrival card shown after returning. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsuslop")
@SuppressWarnings({"removal", "deprecation"})
public final class MissionResultFx {
    // Fixed reference point, so that `now()` returns small, monotonic seconds that are safe to
    // subtract.
    private static final long ORIGIN = System.nanoTime();
    private static double now() { return (System.nanoTime() - ORIGIN) / 1_000_000_000.0; }

    // ---- result card ----
    private static CompoundTag card = new CompoundTag();
    // `resultAt` of -1 means no result card is shown. `endAt` is the card's length in seconds,
    // measured from `resultAt`.
    private static double resultAt = -1, endAt = 99;
    // Serial of the last result card seen, compared every tick to spot a new card.
    private static int lastSerial;
    private static boolean initialized;
    // Screen-space sparks for the result card. Each entry is laid out as described in `burst`.
    private static final List<double[]> sparks = new ArrayList<>();
    // Bit mask of sounds already played for the current card. Bit 0 is the headline chime, and bit
    // i+1 is row i.
    private static int chimed;

    // The card counts as active for one second past `endAt`, which covers the fold-away and fade
    // in `resultCard`.
    public static boolean resultActive() { return resultAt >= 0 && now() - resultAt < endAt + 1.0; }
    /** 0..1 reveal level that rises once the result card has finished. */
    public static double gateReveal() {
        // With no card, this returns 1 straight away, so the idle wheel in `world` shows at full
        // reveal. Otherwise the value rises between `endAt + 0.3` and `endAt + 0.9` seconds after
        // the start.
        return resultAt < 0 ? 1 : MissionUi.smooth(endAt + 0.3, endAt + 0.9, now() - resultAt);
    }
    public static CompoundTag card() { return card; }
    public static double holdLevel() { return hold; }
    // Only the outcome text "expired" switches the card, the rows and the colors into the expired
    // style.
    private static boolean expired() { return card.m_128461_("outcome").equals("expired"); }
    public static int accent() {
        // Expired cards always use this fixed color and ignore the card's own accent.
        if (expired()) return 0xFFFF5A5A;
        int a = card.m_128451_("accent");
        // An accent of 0 counts as unset and gets the default color. Any other value passes
        // through `DefenseFx.mix` with white at 0.2.
        return a == 0 ? 0xFF9CE6F2 : DefenseFx.mix(a, 0xFFFFFFFF, 0.2);
    }

    // A `number` of -1 marks a row whose `value` is shown as is. A number of 0 or more counts up
    // after the `value` prefix in `resultCard`. `rare` adds the glint, the extra sound and the
    // spark burst.
    private record Row(String label, String value, int number, int color, boolean rare) {}
    // Builds the ledger rows again on every call. The row count also sets `endAt` and the layout
    // height, so both depend on which card entries are non-zero or non-empty.
    private static List<Row> rows() {
        List<Row> out = new ArrayList<>();
        if (expired()) {
            // An expired card shows only these two fixed rows and ignores the reward entries.
            out.add(new Row("COMPLETION REWARD", "NONE", -1, 0xFFB08890, false));
            out.add(new Row("BELONGINGS", "COLLECT BEFORE DEPARTURE", -1, 0xFFE0C8CC, false));
            return out;
        }
        if (card.m_128451_("xp") > 0) out.add(new Row("EXPERIENCE", "+", card.m_128451_("xp"), 0xFFF0F6FF, false));
        if (card.m_128451_("training") > 0)
            out.add(new Row(card.m_128471_("first") ? "TRAINING  /  FIRST CLEAR" : "TRAINING POINTS",
                    "+", card.m_128451_("training"), 0xFFF0F6FF, false));
        if (!card.m_128461_("rare").isEmpty())
            out.add(new Row("RARE REWARD", card.m_128461_("rare").toUpperCase(Locale.ROOT), -1, 0xFFFFD27A, true));
        if (card.m_128451_("supplies") > 0)
            out.add(new Row("SUPPLIES  /  ARCHIVE",
                    card.m_128451_("supplies") + (card.m_128451_("supplies") == 1 ? " ITEM" : " ITEMS"), -1, 0xFFE0E8F4, false));
        // `remaining` is divided by 20 to get whole seconds. For example, 14820 gives 741 seconds,
        // which prints as "12:21". Values under 20 drop the row.
        int left = card.m_128451_("remaining") / 20;
        if (left > 0) out.add(new Row("TIME REMAINING", String.format(Locale.ROOT, "%d:%02d",
                left / 60, left % 60), -1, 0xFFB8C4D4, false));
        return out;
    }

    /** Starts the result card for the given card data. */
    public static void start(CompoundTag c) {
        // Stores a copy of the tag so the card stays fixed even if the snapshot tag changes later.
        card = c.m_6426_();
        resultAt = now();
        // Resetting the chime mask lets the headline and row sounds play again for this card.
        chimed = 0;
        sparks.clear();
        // The base time plus 0.42 seconds per row, matching the row stagger in `resultCard`. For
        // example, the preview card has 5 rows, so `endAt = 4.2 + 5 * 0.42 = 6.3` seconds.
        endAt = 4.2 + rows().size() * 0.42;
        boolean ex = expired();
        if (ex) {
            MissionUi.sound(SoundEvents.f_11738_, 0.6f, 0.7f);
            MissionUi.sound(SoundEvents.f_11699_, 0.5f, 0.5f);
        } else {
            MissionUi.sound(SoundEvents.f_11699_, 0.8f, 0.6f);
            MissionUi.sound(SoundEvents.f_11736_, 1.2f, 0.55f);
            MissionUi.sound(SoundEvents.f_12275_, 0.7f, 0.3f);
        }
        Minecraft mc = Minecraft.m_91087_();
        // Particles need both the player and the level. The sounds above play either way.
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            Vec3 p = mc.f_91074_.m_20182_();
            // Spawns 56 evenly spaced particles on a ring of radius 0.6 around the player's feet,
            // each moving outward at 0.32. A second loop adds 24 random rising particles.
            for (int i = 0; i < 56; i++) {
                double a = i * Math.PI * 2 / 56;
                mc.f_91073_.m_7106_(ex ? ParticleTypes.f_123762_ : ParticleTypes.f_123810_,
                        p.f_82479_ + Math.cos(a) * 0.6, p.f_82480_ + 0.1, p.f_82481_ + Math.sin(a) * 0.6,
                        Math.cos(a) * 0.32, 0.02, Math.sin(a) * 0.32);
            }
            for (int i = 0; i < 24; i++)
                mc.f_91073_.m_7106_(ex ? ParticleTypes.f_123746_ : ParticleTypes.f_123810_,
                        p.f_82479_ + (Math.random() - 0.5) * 0.8, p.f_82480_ + Math.random() * 0.4,
                        p.f_82481_ + (Math.random() - 0.5) * 0.8, 0, 0.15 + Math.random() * 0.35, 0);
        }
    }

    // ---- arrival card ----
    private static double arriveAt = -1;
    private static int arriveAccent;
    private static boolean arriveCrimson;
    private static String arriveHead = "", arriveTitle = "", arriveSub = "";

    // Shows the arrival card for about 4.2 seconds. It also clears `flash` and `departing`, so any
    // leftover departure flash can fade instead of staying pinned.
    public static void arrive(int accent, String head, String title, String sub, boolean crimson) {
        arriveAt = now();
        arriveAccent = accent;
        arriveHead = head;
        // A null title is stored as an empty string because `arrivalCard` upper-cases it.
        arriveTitle = title == null ? "" : title;
        arriveSub = sub;
        arriveCrimson = crimson;
        flash = 0;
        departing = false;
        MissionUi.sound(SoundEvents.f_276532_, 1.2f, 0.7f);
    }

    // ---- departure ----
    private static double hold, flash, lastFrame;
    // `pulsing` records whether a hold pulse was sent on the last tick, so exactly one release
    // pulse follows.
    private static boolean wasInstance, departing, pulsing;
    // Counts ticks since the key was released during a departure.
    private static int departGrace;
    private static int armed; // ticks left in which leaving the instance counts as a return
    private static boolean armedDebrief;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, in the END phase only, so the tick-based counters advance at
        // tick rate.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // When this lookup returns null, all result and departure state resets. The next session
        // then reinitializes from its first snapshot.
        if (mc.m_91403_() == null) {
            initialized = false;
            resultAt = -1;
            armed = 0;
            wasInstance = false;
            departing = false;
            return;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        var snap = PacketProgressionSnapshot.client;
        boolean inInstance = MissionInstances.isInstance(mc.f_91073_.m_46472_());
        CompoundTag c = snap.m_128469_("resultCard");
        int serial = c.m_128451_("serial");
        if (!initialized) {
            // Waits until a non-empty snapshot has arrived, so that `lastSerial` is taken from
            // real data.
            if (snap.m_128456_()) return;
            initialized = true;
            lastSerial = serial; // a card already present on the first snapshot is not replayed
        }
        if (serial != lastSerial) {
            lastSerial = serial;
            // Only reveal inside a mission instance while the debrief is running.
            if (inInstance && snap.m_128451_("debriefTicks") > 0 && !c.m_128456_()) start(c);
        }
        var q = snap.m_128469_("quest");
        boolean canReturn = inInstance && q.m_128471_("canReturn");
        boolean debrief = q.m_128471_("return");
        // The key counts only while returning is allowed and no screen is open, so typing in a
        // screen never starts a departure.
        boolean keyDown = canReturn && mc.f_91080_ == null && KeyBindings.RETURN_FROM_MISSION.m_90857_();
        // The server counts the hold while pulses keep arriving (MissionDebrief.input); one release pulse ends it.
        if (keyDown || pulsing) ModNetwork.CHANNEL.sendToServer(new PacketProgressionAction(10, keyDown ? 1 : 0, 0));
        // Because `pulsing` holds this tick's key state, releasing the key sends one pulse with
        // value 0 on the next tick and then stops.
        pulsing = keyDown;
        if (canReturn && (debrief || keyDown)) {
            // Keeps a 40-tick window, refreshed while returning is possible. A dimension change
            // inside that window is treated as a return rather than some other exit.
            armed = 40;
            armedDebrief = debrief;
        }
        // Pressing return cuts the remaining card animation short.
        if (keyDown && resultActive() && now() - resultAt < endAt)
            endAt = Math.max(1.2, now() - resultAt);
        // Near the end of the hold, mark the departure so the flash covers the transition.
        if (keyDown && q.m_128451_("returnHold") >= 34) departing = true;
        // Releasing the key while still in the instance cancels the departure after a short grace period.
        if (departing && inInstance && !keyDown) {
            // After 12 ticks without the key while still in the instance, the departure is dropped
            // and the flash can fade.
            if (++departGrace > 12) { departing = false; departGrace = 0; }
        } else departGrace = 0;
        if (keyDown && hold > 0.05) {
            Vec3 p = mc.f_91074_.m_20182_();
            // Particle count grows with the hold: 1 at the start and 5 at a full hold of 1.0. They
            // spawn on a ring of radius 2.75 and drift slightly inward.
            int n = 1 + (int) (hold * 4);
            for (int i = 0; i < n; i++) {
                double a = Math.random() * Math.PI * 2, r = 2.75;
                mc.f_91073_.m_7106_(debrief ? ParticleTypes.f_123810_ : ParticleTypes.f_123745_,
                        p.f_82479_ + Math.cos(a) * r, p.f_82480_ + 0.1, p.f_82481_ + Math.sin(a) * r,
                        -Math.cos(a) * 0.02, 0.08 + hold * 0.25, -Math.sin(a) * 0.02);
            }
            // Ticks every 10 player ticks, with pitch rising from 0.8 toward 1.9 as the hold
            // fills.
            if (mc.f_91074_.f_19797_ % 10 == 0)
                MissionUi.sound(SoundEvents.f_144243_, (float) (0.8 + hold * 1.1), 0.35f);
        } else if (debrief && canReturn && mc.f_91074_.f_19797_ % 8 == 0) {
            Vec3 p = mc.f_91074_.m_20182_();
            double a = Math.random() * Math.PI * 2;
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, p.f_82479_ + Math.cos(a) * 2.75, p.f_82480_ + 0.1,
                    p.f_82481_ + Math.sin(a) * 2.75, 0, 0.04, 0);
        }
        // Detects the tick on which the player moved from an instance to a non-instance level
        // while the return window was armed.
        if (wasInstance && !inInstance && armed > 0 && mc.f_91074_.m_6084_()) {
            if (armedDebrief) {
                // Picks the subtitle: expired first, then whether supplies or a rare reward wait
                // in the archive, else the default line.
                boolean spoils = card.m_128451_("supplies") > 0 || !card.m_128461_("rare").isEmpty();
                String st = expired() ? "ASSIGNMENT EXPIRED  /  COOLDOWN ACTIVE"
                        : spoils ? "REWARDS AWAIT IN THE MISSION ARCHIVE" : "THE VEIL IS LIFTED";
                arrive(accent(), "RETURNED",
                        card.m_128461_("title").isEmpty() ? "Home" : card.m_128461_("title"), st, false);
            } else {
                // Returning outside the debrief counts as abandoning and gets the crimson arrival
                // card.
                arrive(0xFFFF5A5A, "RETURNED", "Mission abandoned",
                        "EARNED COMBAT EXPERIENCE RETAINED", true);
            }
            resultAt = -1; // the arrival card replaces the result card
        }
        // Leaving the instance always clears `departing`, whether or not the arrival card was
        // shown.
        if (inInstance != wasInstance && !inInstance) departing = false;
        wasInstance = inInstance;
        // Decrements after the exit check, so a window set this tick still covers this tick's
        // check.
        if (armed > 0) armed--;
    }

    // ---- HUD ----
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Runs at the lowest priority so these overlays draw after other HUD layers. The last
        // argument is the hide-GUI option, which suppresses the text cards but not the shader
        // flash.
        draw(e.getGuiGraphics(), mc.f_91062_, mc.m_91268_().m_85445_(),
                mc.m_91268_().m_85446_(), mc.f_91066_.f_92062_);
    }

    /** Flash covers Minecraft's terrain-loading transition when the server returns the player. */
    @SubscribeEvent
    public static void loading(ScreenEvent.Render.Post e) {
        // Only the receiving-level screen is covered. Painting it solid during a departure, or
        // once `flash` is past half, keeps the flash from breaking during terrain loading.
        if (!(e.getScreen() instanceof ReceivingLevelScreen)) return;
        if (departing || flash > 0.5)
            e.getGuiGraphics().m_280509_(0, 0, e.getScreen().f_96543_, e.getScreen().f_96544_, 0xFFF4F6FA);
    }

    private static void draw(GuiGraphics g, Font font, int w, int h, boolean hideGui) {
        Minecraft mc = Minecraft.m_91087_();
        double t = now();
        // Frame delta in seconds, capped at 0.1 so a stall doesn't jump the easing. The first
        // frame assumes about 60 frames per second.
        double dt = lastFrame == 0 ? 0.016 : Math.min(0.1, t - lastFrame);
        lastFrame = t;
        var q = PacketProgressionSnapshot.client.m_128469_("quest");
        boolean inInstance = MissionInstances.isInstance(mc.f_91073_.m_46472_());
        boolean canReturn = inInstance && q.m_128471_("canReturn");
        boolean debrief = q.m_128471_("return");
        // Repeats the tick's key logic each frame so the HUD responds between ticks.
        boolean keyDown = canReturn && mc.f_91080_ == null && KeyBindings.RETURN_FROM_MISSION.m_90857_();
        // hold follows the synced hold progress; releasing drains it over about a third of a second
        double target = keyDown ? Math.min(1, q.m_128451_("returnHold") / 40.0) : 0;
        // Approaches the target exponentially; at a `dt` of 0.016 it covers about 20% of the gap
        // per frame. With no target it drains linearly at 3 per second, so a full hold empties in
        // about 0.33 seconds.
        hold = target <= 0 ? Math.max(0, hold - dt * 3) : hold + (target - hold) * (1 - Math.exp(-dt * 14));
        // departure flash rises near the end of the hold and stays up while departing;
        // canceling the hold before then fades it out
        double flashTarget = departing ? 1 : MissionUi.smooth(0.85, 1.0, hold);
        // Rises at rate 10 and falls at rate 4, so the flash snaps on and lingers as it fades.
        flash += (flashTarget - flash) * (1 - Math.exp(-dt * (flashTarget > flash ? 10 : 4)));

        // 99 stands in as a time far past any card, so no result animation is active.
        double u = resultAt < 0 ? 99 : t - resultAt;
        boolean result = resultAt >= 0 && u < endAt + 1.0;
        double arrival = arriveAt < 0 ? 1 : MissionUi.clamp01((t - arriveAt) / 1.7);
        boolean arriving = arriveAt >= 0 && t - arriveAt < 4.2;
        // The tint comes from the result card first, then the arrival card, and otherwise from
        // whether the hold is a return (debrief) or an abandon.
        boolean crimson = result ? expired() : (arriving ? arriveCrimson : !debrief);
        int accent = result ? accent() : (arriving ? DefenseFx.mix(arriveAccent, 0xFFFFFFFF, 0.2)
                : (debrief ? accent() : 0xFFFF5A5A));

        // Skips the pose push, the shader pass and the depth clear entirely when nothing would be
        // visible.
        if (!result && !arriving && hold < 0.001 && flash < 0.002) return;

        g.m_280168_().m_85836_();
        // Moves the drawing to depth 300 so these layers sit in front of earlier GUI elements.
        g.m_280168_().m_252880_(0, 0, 300);
        // The shader backdrop is drawn only when `DeploymentScene` has a loaded return shader.
        // Otherwise only the text layers below are drawn.
        if (DeploymentScene.returnShader != null) {
            float[] ac = MissionUi.rgb(accent);
            // The curtain eases open over 2.6 seconds after a 0.1-second delay. Outside a result
            // it is fully open.
            double curtain = result ? DefenseFx.ease((u - 0.1) / 2.6) : 1.0;
            double shock = result ? u : 9.0;
            double fl = flash, ho = hold, arr = arriving ? arrival : 0;
            MissionUi.shaderQuad(g, DeploymentScene.returnShader, w, h, true, s -> {
                s.m_173356_("iTime").m_5985_((float) (t % 3600));
                s.m_173356_("iPanel").m_7971_((float) w, (float) h);
                s.m_173356_("iAccent").m_5889_(ac[0], ac[1], ac[2]);
                s.m_173356_("iCurtain").m_5985_((float) curtain);
                s.m_173356_("iCurtainOn").m_5985_(result && curtain < 1 ? 1f : 0f);
                s.m_173356_("iShock").m_5985_((float) shock);
                s.m_173356_("iHold").m_5985_((float) ho);
                s.m_173356_("iFlash").m_5985_((float) fl);
                // Keeps a tiny non-zero value while arriving, so the shader can tell "arrival
                // started" apart from "no arrival" at time zero.
                s.m_173356_("iArrive").m_5985_((float) Math.max(arr, arriving ? 1e-4 : 0));
                s.m_173356_("iCrimson").m_5985_(crimson ? 1f : 0f);
            });
        }
        if (!hideGui) {
            if (result) resultCard(g, font, w, h, u, dt);
            if (arriving) arrivalCard(g, font, w, h, t - arriveAt);
            // The hold caption is hidden while a result card is showing, so the two don't overlap.
            if (hold > 0.02 && !result) holdCaption(g, font, w, h, t, debrief);
        }
        g.m_280168_().m_85849_();
        clearDepth(g);
    }

    /** Flushes the GUI batch and clears the depth buffer so later HUD rendering is not occluded. */
    public static void clearDepth(GuiGraphics g) {
        // The batch must be flushed before clearing depth. Otherwise queued GUI geometry would be
        // drawn after the clear with no depth left to test against.
        g.m_280262_();
        RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    // ---- result card ----
    private static void resultCard(GuiGraphics g, Font font, int w, int h, double u, double dt) {
        // whole card folds toward the top-right corner and fades once its time is up
        double fold = MissionUi.smooth(endAt, endAt + 0.8, u);
        double alpha = 1 - MissionUi.smooth(endAt + 0.2, endAt + 0.75, u);
        if (alpha <= 0.01) return;
        boolean ex = expired();
        int accent = accent();
        List<Row> rows = rows();
        double cx = w / 2.0;
        // Anchors the card at 20% of the screen height, but never closer than 40 pixels to the
        // top.
        double top = Math.max(40, h * 0.2);
        double gx = w - 70, gy = 30;
        double k = DefenseFx.ease(fold);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(cx + (gx - cx) * k, top + (gy - top) * k, 0);
        g.m_280168_().m_85841_((float) (1 - 0.78 * k), (float) (1 - 0.78 * k), 1);
        // The background band grows 16 pixels per row to match the row spacing below.
        int bandH = 100 + rows.size() * 16;
        MissionUi.softBand(g, -Math.min(w * 0.5, 330), Math.min(w * 0.5, 330), -34, bandH, 0.74 * alpha);

        // headline: torn when expired, spaced with a glint when cleared
        String head = card.m_128461_("headline").isEmpty()
                ? (ex ? "ASSIGNMENT EXPIRED" : "COMMISSION CLEARED")
                : card.m_128461_("headline").toUpperCase(Locale.ROOT);
        // Scales the headline to fill up to 70% of the width, capped at 2.6. For example, a
        // 200-pixel unscaled width on a 400-pixel screen gives `min(2.6, 280 / 200) = 1.4`. The
        // `max(1, …)` guards against a zero width.
        double sc = Math.min(2.6, (w * 0.7) / Math.max(1, MissionUi.spacedWidth(font, head, 4, 1)));
        int hw = MissionUi.spacedWidth(font, head, 4, sc);
        if (ex) MissionUi.torn(g, font, head, -hw / 2.0, 0, u - 0.3, DefenseFx.alpha(0xFFFFE0E0, alpha), 4, sc);
        else {
            MissionUi.spaced(g, font, head, -hw / 2.0, 0, DefenseFx.alpha(0xFFFFFFFF, alpha), 4, sc,
                    DefenseFx.ease((u - 0.3) / 0.6));
            MissionUi.glint(g, -hw / 2.0, 0, hw, 9 * sc, (u - 1.0) / 0.7);
        }
        MissionUi.seal(g, font, hw / 2.0 + 34, 8, u - 1.0, ex ? "失" : "祓",
                DefenseFx.alpha(ex ? 0xFFE0303E : 0xFFCF2F3C, alpha), -0.14, 11, 0, 0.9);

        // Bit 0 of `chimed` makes this sound play once per card, once the card is more than a
        // second old.
        if (u > 1.0) once(0, () -> MissionUi.sound(SoundEvents.f_11668_, 0.55f, 0.22f));

        // title resolves out of noise; subtitle beneath
        String title = card.m_128461_("title").toUpperCase(Locale.ROOT);
        // `resolve` receives the card time minus 0.75 seconds and 0.035, so the title text changes
        // as the card ages.
        String shown = MissionUi.resolve(title, u - 0.75, 0.035);
        MissionUi.spacedCentered(g, font, shown, 0, 9 * sc + 10, DefenseFx.alpha(accent, alpha), 2, 1.2, 1);
        double sub = DefenseFx.ease((u - 1.2) / 0.5) * alpha;
        if (sub > 0.02 && !card.m_128461_("subtitle").isEmpty())
            MissionUi.spacedCentered(g, font, card.m_128461_("subtitle").toUpperCase(Locale.ROOT), 0,
                    9 * sc + 26, DefenseFx.alpha(0xFFA8B4C6, sub), 1.5, 1.0, sub);

        // divider glows open
        double rule = DefenseFx.ease((u - 1.3) / 0.5);
        // The divider's y position depends on the headline scale, and the rows and footer are
        // positioned from it.
        int ry = (int) (9 * sc + 42);
        DefenseFx.beginGlow(g);
        DefenseFx.line(-150 * rule, ry, 150 * rule, ry, 1.2, DefenseFx.alpha(accent, 0.7 * alpha));
        DefenseFx.dot(0, ry, 6 * rule, DefenseFx.alpha(0xFFFFFFFF, 0.7 * alpha));
        DefenseFx.endGlow();

        // rewards roll in like a ledger
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Row i appears at 1.6 + 0.42·i seconds. Rows not yet due are skipped, and their
            // sounds wait until then.
            double at = 1.6 + i * 0.42;
            double ru = u - at;
            if (ru < 0) continue;
            // Uses bit i+1 so row sounds never collide with the headline chime in bit 0.
            if ((chimed & (2 << i)) == 0) {
                chimed |= 2 << i;
                MissionUi.sound(r.rare() ? SoundEvents.f_144050_ : SoundEvents.f_144243_,
                        (float) (r.rare() ? 1.3 : 1.0 + i * 0.14), r.rare() ? 0.8f : 0.55f);
                if (r.rare()) {
                    MissionUi.sound(SoundEvents.f_12275_, 1.6f, 0.25f);
                    // The burst is centered on the rare row's own line, 14 + 16·i pixels below the
                    // divider.
                    burst(0, ry + 14 + i * 16 + 4, 0xFFFFD27A, 40);
                }
            }
            double a = DefenseFx.ease(ru / 0.35) * alpha;
            // Each row fades in over 0.35 seconds while sliding up 8 pixels into place.
            int y = ry + 10 + i * 16 + (int) ((1 - DefenseFx.ease(ru / 0.35)) * 8);
            MissionUi.spaced(g, font, r.label(), -150, y, DefenseFx.alpha(0xFFAAB6CA, a), 1.5, 1, 1);
            String value = r.number() >= 0
                    ? r.value() + (int) Math.round(r.number() * DefenseFx.ease(ru / 0.6)) : r.value();
            int vw = MissionUi.spacedWidth(font, value, 1.5, 1);
            MissionUi.spaced(g, font, value, 150 - vw, y, DefenseFx.alpha(r.color(), a), 1.5,
                    1, r.number() >= 0 ? 1 : DefenseFx.ease(ru / 0.5));
            if (r.rare()) MissionUi.glint(g, 150 - vw, y, vw, 9, (ru - 0.2) / 0.6);
            DefenseFx.beginGlow(g);
            DefenseFx.line(-150, y + 11, 150, y + 11, 1, DefenseFx.alpha(0xFF2A3446, 0.8 * a));
            DefenseFx.endGlow();
        }

        // footer: hint to hold the return key
        double foot = DefenseFx.ease((u - (1.8 + rows.size() * 0.42)) / 0.5) * alpha;
        if (foot > 0.02) {
            String key = KeyBindings.RETURN_FROM_MISSION.m_90863_().getString()
                    .toUpperCase(Locale.ROOT);
            MissionUi.spacedCentered(g, font, "THE VEIL IS LIFTING  /  HOLD " + key + " TO RETURN", 0,
                    ry + 18 + rows.size() * 16, DefenseFx.alpha(accent, foot * (0.65 + 0.35 * Math.sin(u * 3))),
                    2, 1, 1);
        }

        // Sparks are advanced and drawn inside the card's transform, so they fold away with it.
        stepSparks(g, dt, alpha);
        g.m_280168_().m_85849_();
    }

    private static void once(int bit, Runnable r) {
        // Runs the action only the first time its bit is unset, for the current card.
        if ((chimed & (1 << bit)) == 0) { chimed |= 1 << bit; r.run(); }
    }

    private static void burst(double x, double y, int color, int n) {
        for (int i = 0; i < n; i++) {
            // Each spark gets a random direction and a speed of 30–150, a horizontal offset of up
            // to ±100, an extra upward push of 40, and a lifetime of 0.6–1.3 seconds.
            double a = Math.random() * Math.PI * 2, v = 30 + Math.random() * 120;
            // {x, y, vx, vy, life, max, color}
            sparks.add(new double[]{x + (Math.random() - 0.5) * 200, y, Math.cos(a) * v,
                    Math.sin(a) * v - 40, 0, 0.6 + Math.random() * 0.7, color});
        }
    }

    private static void stepSparks(GuiGraphics g, double dt, double alpha) {
        DefenseFx.beginGlow(g);
        // Iterates backward so removing an expired spark doesn't skip the next one.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            double[] s = sparks.get(i);
            s[4] += dt;
            if (s[4] > s[5]) { sparks.remove(i); continue; }
            // Adds downward pull of 90 per second squared. Both velocity parts are then damped by
            // a factor of 0.3 per second before the position moves.
            s[3] += 90 * dt;
            s[2] *= Math.pow(0.3, dt);
            s[3] *= Math.pow(0.3, dt);
            s[0] += s[2] * dt;
            s[1] += s[3] * dt;
            // Fades from 1 at birth to 0 at the end of its lifetime. The streak length is 0.03
            // seconds of current velocity.
            double f = 1 - s[4] / s[5];
            DefenseFx.line(s[0] - s[2] * 0.03, s[1] - s[3] * 0.03, s[0], s[1], 1.6,
                    DefenseFx.alpha((int) (long) s[6], f * alpha));
            DefenseFx.dot(s[0], s[1], 2.5, DefenseFx.alpha(0xFFFFFFFF, 0.5 * f * alpha));
        }
        DefenseFx.endGlow();
    }

    // ---- arrival card ----
    private static void arrivalCard(GuiGraphics g, Font font, int w, int h, double u) {
        // Fades in between 0.5 and 1.0 seconds and out between 3.2 and 4.0 seconds, inside the
        // 4.2-second `arriving` window.
        double a = DefenseFx.ease((u - 0.5) / 0.5) * (1 - MissionUi.smooth(3.2, 4.0, u));
        if (a < 0.02) return;
        int accent = arriveCrimson ? 0xFFFF6A6A : DefenseFx.mix(arriveAccent, 0xFFFFFFFF, 0.25);
        double y = h * 0.3;
        MissionUi.softBand(g, w / 2.0 - 220, w / 2.0 + 220, y - 26, y + 66, 0.5 * a);
        MissionUi.spacedCentered(g, font, arriveHead, w / 2.0, y, DefenseFx.alpha(accent, a), 4, 1,
                DefenseFx.ease((u - 0.5) / 0.4));
        String title = arriveTitle.toUpperCase(Locale.ROOT);
        // Sizes the title to at most 60% of the width, capped at 1.8.
        double sc = Math.min(1.8, (w * 0.6) / Math.max(1, MissionUi.spacedWidth(font, title, 2, 1)));
        MissionUi.spacedCentered(g, font, MissionUi.resolve(title, u - 0.6, 0.03), w / 2.0, y + 14,
                DefenseFx.alpha(0xFFFFFFFF, a), 2, sc, 1);
        DefenseFx.beginGlow(g);
        double r = DefenseFx.ease((u - 0.8) / 0.5);
        DefenseFx.line(w / 2.0 - 120 * r, y + 18 + 9 * sc, w / 2.0 + 120 * r, y + 18 + 9 * sc, 1.2,
                DefenseFx.alpha(accent, 0.7 * a));
        DefenseFx.endGlow();
        double s = DefenseFx.ease((u - 1.1) / 0.5) * a;
        if (s > 0.02)
            MissionUi.spacedCentered(g, font, arriveSub, w / 2.0, y + 26 + 9 * sc,
                    DefenseFx.alpha(0xFFC8D2E0, s), 1.5, 1, s);
    }

    // ---- hold progress caption, below screen center ----
    private static void holdCaption(GuiGraphics g, Font font, int w, int h, double t, boolean debrief) {
        // Fades in between hold 0.02 and 0.2 and back out from 0.85 to 1.0, where the departure
        // flash takes over.
        double a = MissionUi.smooth(0.02, 0.2, hold) * (1 - MissionUi.smooth(0.85, 1.0, hold));
        if (a < 0.02) return;
        int accent = debrief ? accent() : 0xFFFF6A6A;
        double cx = w / 2.0, cy = h / 2.0 + 34;
        DefenseFx.beginGlow(g);
        // The progress arc starts at the top and sweeps clockwise through `hold · 2π`. A second
        // short arc spins with time.
        DefenseFx.arc(cx, cy, 13, 15, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * hold,
                DefenseFx.alpha(accent, a), DefenseFx.alpha(accent, a));
        DefenseFx.arc(cx, cy, 10, 10.8, t * 2, t * 2 + 4, DefenseFx.alpha(0xFFFFFFFF, 0.4 * a),
                DefenseFx.alpha(0xFFFFFFFF, 0.4 * a));
        DefenseFx.dot(cx, cy, 3, DefenseFx.alpha(0xFFFFFFFF, a));
        DefenseFx.endGlow();
        MissionUi.spacedCentered(g, font, debrief ? "RETURNING HOME" : "ABANDONING MISSION", cx, cy + 22,
                DefenseFx.alpha(accent, a), 3, 1, 1);
        // A full hold of 1.0 reads "2.0 / 2.0s", matching the 40 counts the server uses.
        MissionUi.spacedCentered(g, font,
                String.format(Locale.ROOT, "%.1f / 2.0s", hold * 2), cx, cy + 34,
                DefenseFx.alpha(0xFFD8E0EA, 0.8 * a), 1.5, 1, 1);
    }

    // ---- world: the departure wheel around the player ----
    @SubscribeEvent
    public static void world(RenderLevelStageEvent e) {
        // Draws once per frame, at the after-particles stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!MissionInstances.isInstance(mc.f_91073_.m_46472_())) return;
        var q = PacketProgressionSnapshot.client.m_128469_("quest");
        if (!q.m_128471_("canReturn")) return;
        boolean debrief = q.m_128471_("return");
        // While idling in the debrief, the wheel sits at 0.32 of full strength, scaled by
        // `gateReveal`, so it appears only once the result card has cleared. Outside the debrief
        // it appears only while holding.
        double idle = debrief ? 0.32 * gateReveal() : 0;
        double level = Math.max(idle, hold);
        if (level < 0.01) return;
        int color = debrief ? accent() : 0xFFFF5040;
        double t = now();
        Vec3 cam = e.getCamera().m_90583_();
        // Uses the partial-tick position and subtracts the camera position, so the wheel follows
        // the player smoothly in camera-relative space, lifted 0.04 above the feet.
        Vec3 p = mc.f_91074_.m_20318_(e.getPartialTick());
        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_ + 0.04, p.f_82481_ - cam.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer v = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();

        double spin = t * 0.5;
        ringBand(v, m, 2.7, 2.84, 0, Math.PI * 2, color, 0.8 * level);   // outer ring
        ringBand(v, m, 1.98, 2.05, 0, Math.PI * 2, color, 0.6 * level);  // inner ring
        // The white progress arc outside the outer ring uses `hold` directly and ignores `level`.
        if (hold > 0) ringBand(v, m, 2.92, 3.1, -Math.PI / 2,
                -Math.PI / 2 + Math.PI * 2 * hold, 0xFFFFFFFF, 0.9);

        // two triangles inscribed in the inner ring, spun opposite ways
        for (int k = 0; k < 2; k++) for (int i = 0; i < 3; i++) {
            // Each triangle connects three points 120° apart on the inner ring. The second
            // triangle is offset by 60° and spins the other way.
            double a0 = spin * (k == 0 ? 1 : -1) + k * Math.PI / 3 + i * Math.PI * 2 / 3;
            double a1 = a0 + Math.PI * 2 / 3;
            flatLine(v, m, Math.cos(a0) * 1.98, Math.sin(a0) * 1.98,
                    Math.cos(a1) * 1.98, Math.sin(a1) * 1.98, 0.05, color, 0.55 * level);
        }
        // spokes lit by hold progress, or all lit while idling in the debrief
        int lit = (int) Math.ceil(24 * Math.max(hold, idle > 0 ? 1.0 : 0));
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 - spin * 0.25;
            double r1 = (i % 3 == 0) ? 2.62 : 2.4;
            flatLine(v, m, Math.cos(a) * 2.12, Math.sin(a) * 2.12,
                    Math.cos(a) * r1, Math.sin(a) * r1, 0.045,
                    i < lit ? color : 0xFF404650, (i < lit ? 0.8 : 0.25) * level);
        }
        // pulsing center dot
        ringBand(v, m, 0, 0.22 + 0.05 * Math.sin(t * 4), 0, Math.PI * 2, 0xFFFFFFFF, 0.6 * level);

        if (hold > 0.01) {
            // The wall rises up to 6 blocks as the hold fills. Each of its 32 segments fades from
            // the given alpha at the base to 0 at the top.
            double height = 6 * DefenseFx.ease(hold);
            double r = 2.77;
            for (int i = 0; i < 32; i++) {
                double a0 = i * Math.PI * 2 / 32, a1 = (i + 1) * Math.PI * 2 / 32;
                wall(v, m, Math.cos(a0) * r, Math.sin(a0) * r, Math.cos(a1) * r, Math.sin(a1) * r,
                        height, color, 0.32 * hold);
            }
            // rings climbing the wall
            for (int k = 0; k < 3; k++) {
                // Three rings spaced a third of a cycle apart climb the wall, faster as the hold
                // grows, and fade as they rise.
                double f = (t * (0.6 + hold) + k / 3.0) % 1;
                pose.m_85836_();
                pose.m_85837_(0, f * height, 0);
                ringBand(v, pose.m_85850_().m_252922_(), r - 0.05, r + 0.05, 0, Math.PI * 2, color, (1 - f) * hold * 0.8);
                pose.m_85849_();
            }
        }
        // Ends the batch here, so the geometry is drawn with this pose state before the pose is
        // popped.
        buffers.m_109912_(RenderType.m_110502_());
        pose.m_85849_();
    }

    private static void vtx(VertexConsumer v, Matrix4f m, double x, double y, double z, int c, double a) {
        // Takes only the RGB bytes of `c`; the color's own alpha byte is ignored. Alpha comes from
        // `a`, clamped to 0..1.
        v.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_((c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f,
                        (float) Math.max(0, Math.min(1, a)))
                .m_5752_();
    }

    // emits the quad in both windings so it shows from above and below
    private static void quad(VertexConsumer v, Matrix4f m, double[] p, int c, double[] a) {
        // Sends the four corners forward, then in reverse order, which doubles the vertex count.
        for (int i = 0; i < 4; i++) vtx(v, m, p[i * 3], p[i * 3 + 1], p[i * 3 + 2], c, a[i]);
        for (int i = 3; i >= 0; i--) vtx(v, m, p[i * 3], p[i * 3 + 1], p[i * 3 + 2], c, a[i]);
    }

    private static void ringBand(VertexConsumer v, Matrix4f m, double r0, double r1, double a0, double a1,
                                 int c, double a) {
        // Skips near-invisible bands, drawing no quads at all.
        if (a <= 0.005) return;
        // One segment per 0.1 radians, with at least 3. A full circle uses `ceil(2π / 0.1) = 63`
        // segments.
        int steps = Math.max(3, (int) Math.ceil(Math.abs(a1 - a0) / 0.1));
        double[] al = {a, a, a, a};
        for (int i = 0; i < steps; i++) {
            double s = a0 + (a1 - a0) * i / steps, e = a0 + (a1 - a0) * (i + 1) / steps;
            quad(v, m, new double[]{Math.cos(s) * r0, 0, Math.sin(s) * r0, Math.cos(e) * r0, 0,
                    Math.sin(e) * r0, Math.cos(e) * r1, 0, Math.sin(e) * r1, Math.cos(s) * r1, 0,
                    Math.sin(s) * r1}, c, al);
        }
    }

    private static void flatLine(VertexConsumer v, Matrix4f m, double x0, double z0, double x1, double z1,
                                 double width, int c, double a) {
        double len = Math.hypot(x1 - x0, z1 - z0);
        if (len < 1e-4 || a <= 0.005) return;
        // The offset is perpendicular to the line in the XZ plane, with length `width`, so the
        // strip is `2·width` wide. Zero-length lines are skipped earlier to avoid dividing by
        // zero.
        double nx = -(z1 - z0) / len * width, nz = (x1 - x0) / len * width;
        quad(v, m, new double[]{x0 + nx, 0, z0 + nz, x1 + nx, 0, z1 + nz, x1 - nx, 0, z1 - nz, x0 - nx, 0,
                z0 - nz}, c, new double[]{a, a, a, a});
    }

    private static void wall(VertexConsumer v, Matrix4f m, double x0, double z0, double x1, double z1,
                             double height, int c, double a) {
        // The bottom edge uses alpha `a` and the top edge 0, which gives the wall its upward fade.
        quad(v, m, new double[]{x0, 0, z0, x1, 0, z1, x1, height, z1, x0, height, z0}, c,
                new double[]{a, a, 0, 0});
    }

    /** Shows a sample cleared result card. */
    public static void preview() {
        // Builds a card that fills every reward row, giving 5 rows and an `endAt` of 6.3 seconds.
        // The remaining time shows as "12:21".
        CompoundTag c = new CompoundTag();
        c.m_128359_("outcome", "cleared");
        c.m_128359_("headline", "Commission cleared");
        c.m_128359_("title", "The Drowned Shrine");
        c.m_128359_("subtitle", "Grade 2  /  Extermination");
        c.m_128405_("accent", 0xFFC0A1DB);
        c.m_128405_("xp", 240);
        c.m_128405_("training", 3);
        c.m_128379_("first", true);
        c.m_128359_("rare", "Inverted Spear of Heaven");
        c.m_128405_("supplies", 2);
        c.m_128405_("remaining", 14820);
        start(c);
    }

    private MissionResultFx() {}
}
