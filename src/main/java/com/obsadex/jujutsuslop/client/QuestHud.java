/*
 * Draws a quest panel on the HUD from the quest compound in the latest progression snapshot, and
 * lets a key cycle it between full, compressed and hidden layouts. The tick handler cycles the
 * mode and clears cached state when its client field is null. The render handler decides whether
 * to draw and calls draw, which updates the shared static animation maps and then dispatches to
 * frame, header and one body painter (gateBody, compressed or row) plus the abandon meter. All
 * animation is time-based: each frame measures its own delta and eases cached values toward the
 * snapshot's values, so nothing jumps when the server sends new numbers.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.MissionResultFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Compact on-screen quest rail; the toggle key cycles full, compressed and hidden modes. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class QuestHud {
    /**
     * Layout selector: 0 is full rows, 1 is the compressed rail, 2 is hidden. It only changes in
     * tick and is kept through world changes.
     */
    private static int mode;
    /**
     * Reference point for the animation clock, so render passes seconds since class load rather
     * than raw nanoseconds.
     */
    private static final long ORIGIN = System.nanoTime();
    /**
     * Smoothed compass angle per packed target position. Draw prunes it to the positions of rows
     * that are still open.
     */
    private static final Map<Long, Double> bearings = new HashMap<>();
    /**
     * Displayed progress per row key (see progressKey), eased toward each row's reported
     * "progress" value.
     */
    private static final Map<String, Double> progressBars = new HashMap<>();
    /**
     * Time in seconds at which each row key was first seen; row uses it for the 0.35 s slide-in.
     */
    private static final Map<String, Double> born = new HashMap<>();
    /**
     * Time at which a row was seen turning done; drives the 0.9 s completion flash.
     */
    private static final Map<String, Double> doneAt = new HashMap<>();
    /**
     * Last seen done flag per row key. A completion only triggers the flash and sounds when the
     * stored value is FALSE, so rows that are already done when first seen stay silent.
     */
    private static final Map<String, Boolean> wasDone = new HashMap<>();
    /**
     * Nanosecond timestamp of the previous draw. Zero means no previous frame, and draw then uses
     * a fixed 0.016 s step.
     */
    private static long lastFrame;
    /**
     * Identity of the client field compared in draw. A different object means the per-quest caches
     * are reset.
     */
    private static Object progressWorld;
    /**
     * Quest title the caches belong to. A new title resets them, just as a world change does.
     */
    private static String progressQuest = "";
    /**
     * Title whose catalog colour is in accentCache, so MissionCatalog is searched only when the
     * title changes.
     */
    private static String accentFor = "";
    private static int accentCache = 0xFF9CE6F2;
    /**
     * Largest tick count seen for this quest, used as the clock ring's full turn. It starts at 1
     * so the division in header never divides by zero.
     */
    private static int ticksMax = 1;
    /**
     * Eased 0..1 fill of the hold-to-return meter, shared by abandon and gateBody.
     */
    private static double returnProgress;
    /**
     * Eased 0..1 open amount of the panel. It drives the slide and fade, and below 0.02 draw
     * paints nothing.
     */
    private static double reveal;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick runs this once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no value in this field, every cached animation value is dropped so the next quest
        // starts fresh. The mode is kept.
        if (minecraft.f_91073_ == null) {
            progressWorld = null;
            progressQuest = "";
            progressBars.clear();
            bearings.clear();
            born.clear();
            doneAt.clear();
            wasDone.clear();
            lastFrame = 0;
            returnProgress = 0;
        }
        // The loop drains every queued press of the toggle key. Presses made while a screen is
        // open or no player exists are still consumed, and they do not change the mode.
        while (KeyBindings.TOGGLE_QUEST_HUD.m_90859_()) {
            if (minecraft.f_91080_ == null && minecraft.f_91074_ != null) {
                // Cycles 0 → 1 → 2 → 0. The click plays at pitch 0.8 when entering hidden mode and
                // 1.3 otherwise.
                mode = (mode + 1) % 3;
                MissionUi.sound(SoundEvents.f_12490_.m_203334_(),
                        mode == 2 ? 0.8F : 1.3F, 0.25F);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without a player or world, while that options flag is set, or while any
        // screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null) return;
        if (!JslopGamerules.isClientOverhauledProgressionEnabled()) return;
        // The quest compound comes from the last progression packet; an empty tag means there is
        // no active quest.
        CompoundTag quest = PacketProgressionSnapshot.client.m_128469_("quest");
        // Without a quest the bars and reveal are reset, so the next quest opens with the full
        // slide-in instead of a partly open panel.
        if (quest.m_128456_()) {
            progressBars.clear();
            reveal = 0;
            return;
        }
        // Hidden mode still shows the panel, but only while returning is allowed and the return
        // key is held. It is then drawn in the compressed layout (mode 1), so the abandon meter
        // stays visible during a hold.
        if (mode == 2) {
            if (!quest.m_128471_("canReturn")
                    || !KeyBindings.RETURN_FROM_MISSION.m_90857_()) return;
        }
        draw(event.getGuiGraphics(), minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_(), quest, mode == 2 ? 1 : mode,
                (System.nanoTime() - ORIGIN) / 1_000_000_000D);
    }

    // ── State helpers ────────────────────────────────────────────────
    private static boolean urgent(CompoundTag row) {
        String day = row.m_128461_("detail");
        String title = row.m_128461_("title");
        return !row.m_128471_("done") && (day.contains("arriv") || day.contains("forming")
                || title.equals("Nearby signatures") || title.equals("Relic pursuit"));
    }
    private static int accent(CompoundTag quest, boolean debrief) {
        // During the debrief the result card's accent is returned as is, without the lightening
        // applied below.
        if (debrief) return MissionResultFx.accent();
        String title = quest.m_128461_("title");
        if (!title.equals(accentFor)) {
            accentFor = title;
            // Titles not found in the catalog keep this gold fallback.
            accentCache = 0xFFE1C777;
            for (MissionCatalog.Mission m : MissionCatalog.all())
                if (m.title().equals(title)) {
                    accentCache = m.typeColor();
                    break;
                }
        }
        // The catalog colour is pushed 22 % toward white, so dark type colours stay readable on
        // the dark panel.
        return DefenseFx.mix(accentCache, 0xFFFFFFFF, 0.22D);
    }

    /**
     * Paints the whole panel at the given screen size. Mode 1 selects the compressed body, and any
     * other value the full rows. Time is in seconds and only drives cyclic effects; elapsed motion
     * uses the measured frame delta. Static state is updated before any drawing, so the ease and
     * prune steps run even on frames that end up invisible.
     */
    public static void draw(GuiGraphics g, int screenW, int screenH, CompoundTag quest, int mode,
                            double time) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        ListTag rows = quest.m_128437_("rows", 10);
        // ── Per-frame state ──
        if (progressWorld != minecraft.f_91073_ || !progressQuest.equals(quest.m_128461_("title"))) {
            progressBars.clear();
            born.clear();
            doneAt.clear();
            wasDone.clear();
            progressWorld = minecraft.f_91073_;
            progressQuest = quest.m_128461_("title");
            lastFrame = 0;
            returnProgress = 0;
            reveal = 0;
            ticksMax = 1;
        }
        long now = System.nanoTime();
        // The frame delta is capped at 0.1 s, so a pause or hitch moves eased values at most one
        // large step instead of overshooting.
        double dt = lastFrame == 0 ? 0.016D : Math.min(0.1D, (now - lastFrame) / 1e9D);
        lastFrame = now;
        boolean debrief = quest.m_128471_("return");
        Set<String> keys = new HashSet<>();
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            String key = progressKey(row);
            keys.add(key);
            double actual = row.m_128457_("progress");
            double current = progressBars.getOrDefault(key, 0D);
            // Values at or below zero snap to 0 and done rows snap to 1. Other rows close a
            // fraction 1 − e^(−18·dt) of the gap each frame: at dt = 0.016 that is about 25 %, so
            // a bar reaches about 90 % of a new value in roughly eight frames.
            progressBars.put(key, actual <= 0 ? 0D : row.m_128471_("done") ? 1D
                    : current + (actual - current) * (1D - Math.exp(-dt * 18D)));
            // Only the first sighting is recorded, so the slide-in runs once per row key and not
            // on every update.
            born.putIfAbsent(key, time);
            boolean done = row.m_128471_("done");
            if (done && Boolean.FALSE.equals(wasDone.get(key))) {
                doneAt.put(key, time);
                MissionUi.sound(SoundEvents.f_144243_, 1.5F, 0.6F);
                MissionUi.sound(SoundEvents.f_12211_.m_203334_(), 1.2F, 0.3F);
            }
            wasDone.put(key, done);
        }
        // Entries for rows no longer in the snapshot are dropped, so the maps grow no larger than
        // the current row list.
        progressBars.keySet().retainAll(keys);
        born.keySet().retainAll(keys);
        wasDone.keySet().retainAll(keys);
        doneAt.keySet().retainAll(keys);
        // Positions are collected only from open rows, so a completed row's smoothed bearing is
        // discarded and a reopened one starts aimed directly at its target.
        Set<Long> posKeys = new HashSet<>();
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (row.m_128441_("pos") && !row.m_128471_("done")) posKeys.add(row.m_128454_("pos"));
        }
        bearings.keySet().retainAll(posKeys);

        // ── Abandon-hold state ──
        boolean canReturn = quest.m_128471_("canReturn");
        boolean holding = canReturn && KeyBindings.RETURN_FROM_MISSION.m_90857_();
        // returnHold is divided by 40 and capped at 1, so 40 hold ticks (two seconds at 20 ticks
        // per second) fill the meter. That matches the "/ 2.0s" label, which prints returnProgress
        // × 2. Example: returnHold 20 targets 0.5, shown as "1.0 / 2.0s" once eased.
        double targetReturn = holding
                ? Math.min(1D, quest.m_128451_("returnHold") / 40D)
                : 0D;
        // Releasing the key or losing canReturn empties the meter at once; only filling is eased.
        returnProgress = targetReturn <= 0 ? 0D
                : returnProgress + (targetReturn - returnProgress) * (1D - Math.exp(-dt * 18D));
        // The ring's full scale is the largest of the stored maximum, the packet's ticksMax and
        // the current ticks. This keeps the fraction at or below 1 even if ticks rises above an
        // earlier maximum.
        ticksMax = Math.max(ticksMax, quest.m_128451_("ticksMax"));
        ticksMax = Math.max(ticksMax, quest.m_128451_("ticks"));

        // ── Open/close reveal ──
        double targetReveal = debrief ? MissionResultFx.gateReveal() : 1D;
        // Opening eases at rate 8, slower than the bars; at dt = 0.016 about 12 % of the gap per
        // frame.
        reveal += (targetReveal - reveal) * (1D - Math.exp(-dt * 8D));
        // When the target drops below the current value, reveal jumps straight to it, so the panel
        // closes as fast as the target falls.
        if (targetReveal < reveal) reveal = targetReveal;
        if (reveal < 0.02D) return;

        int accent = accent(quest, debrief);
        // Unscaled panel height. The debrief uses the gate height, compressed uses 66 (110 with
        // the abandon meter), and full is 48 header units, 32 per row, 30 for the meter and 12 for
        // the hint. Example: three rows with canReturn give 48 + 96 + 30 + 12 = 186.
        int rawHeight = debrief ? gateHeight()
                : mode == 1 ? (canReturn ? 110 : 66)
                : 48 + rows.size() * 32 + (canReturn ? 30 : 0) + 12;
        int width = 250;
        int right = screenW - 8;
        // The panel starts 62 units down instead of 10 when that collection on the player is
        // non-empty, leaving room above it.
        int top = minecraft.f_91074_ != null && !minecraft.f_91074_.m_21220_().isEmpty() ? 62 : 10;
        // The scale is capped at 0.72 and also shrunk to fit the screen. Example: on a 320×200
        // screen with top 62 and height 186, the height fit (200 − 62 − 12) / 186 ≈ 0.677 wins
        // over 0.72.
        float compactScale = (float) Math.min(0.72D, Math.min(
                (screenW - 16F) / width, (screenH - top - 12F) / rawHeight));
        g.m_280168_().m_85836_();
        // Right-aligns the scaled 250-unit panel 8 pixels from the edge. It starts 30 units
        // further right and slides left as reveal eases in.
        g.m_280168_().m_85837_(right - width * compactScale + (1D - DefenseFx.ease(reveal)) * 30,
                top, 0D);
        g.m_280168_().m_85841_(compactScale, compactScale, 1F);
        double ease = DefenseFx.ease(reveal);
        frame(g, rawHeight, time, accent, ease);
        header(g, font, quest, time, accent, ease, debrief, rows);
        if (debrief) gateBody(g, font, quest, time, accent, ease);
        else if (mode == 1) compressed(g, font, rows, time, dt, accent, ease);
        else for (int index = 0; index < rows.size(); index++)
            row(g, font, rows, index, 48 + index * 32, time, dt, accent, ease);
        // The meter sits 42 units above the bottom, inside the 30 units reserved for it in
        // rawHeight.
        if (canReturn && !debrief) abandon(g, font, rawHeight - 42, time, ease);
        String key = KeyBindings.TOGGLE_QUEST_HUD.m_90863_().getString()
                .toUpperCase(java.util.Locale.ROOT);
        // The hint names the next step of the toggle cycle: from full it compresses, and in the
        // other modes it hides or shows.
        String hint = key + (mode == 0 ? "  COMPRESS" : "  HIDE / SHOW");
        g.m_280056_(font, font.m_92834_(hint, width - 26), 14, rawHeight - 11,
                DefenseFx.alpha(0xFF5E6A7E, ease), false);
        // Pops the pose pushed above, so later HUD drawing is not translated or scaled.
        g.m_280168_().m_85849_();
    }

    // ── Frame: chamfered panel, top sweep, shimmer ───────────────────
    private static void frame(GuiGraphics g, int h, double time, int accent, double ease) {
        DefenseFx.poly(g, DefenseFx.alpha(0xFF0A0F1C, 0.88D * ease), 8, 0, 250, 0, 250, 8, 0, 8);
        g.m_280024_(0, 8, 250, h, DefenseFx.alpha(0xFF0A0F1C, 0.88D * ease),
                DefenseFx.alpha(0xFF05070F, 0.92D * ease));
        // scanline sweep
        int sy = (int) ((time * 22D) % h);
        g.m_280509_(1, sy, 249, sy + 1, DefenseFx.alpha(accent, 0.05D * ease));
        DefenseFx.beginGlow(g);
        // The white glint crosses the top edge from x = −40 to 290 at 70 units per second, a cycle
        // of about 4.7 s that starts and ends beyond the panel.
        double shimmer = (time * 70D) % 330D - 40D;
        DefenseFx.line(8, 0, 250, 0, 1.4D, DefenseFx.alpha(accent, 0.55D * ease));
        DefenseFx.line(shimmer - 30, 0, shimmer + 30, 0, 2.2D, DefenseFx.alpha(0xFFFFFFFF, 0.35D * ease));
        DefenseFx.line(0, 8, 8, 0, 1.2D, DefenseFx.alpha(accent, 0.55D * ease));
        DefenseFx.line(0, 8, 0, h, 1D, DefenseFx.alpha(accent, 0.28D * ease));
        DefenseFx.line(250, 0, 250, h, 1D, DefenseFx.alpha(0xFF3A4660, 0.6D * ease));
        DefenseFx.line(0, h, 250, h, 1D, DefenseFx.alpha(0xFF3A4660, 0.6D * ease));
        // Short accent strokes along the bottom and right edges brighten the bottom-right corner.
        DefenseFx.line(238, h, 250, h, 1.6D, DefenseFx.alpha(accent, 0.8D * ease));
        DefenseFx.line(250, h - 12, 250, h, 1.6D, DefenseFx.alpha(accent, 0.8D * ease));
        DefenseFx.endGlow();
    }

    // ── Header: analog ring clock + type emblem + spaced title ───────
    private static void header(GuiGraphics g, Font font, CompoundTag quest, double time,
                               int accent, double ease, boolean debrief, ListTag rows) {
        int ticks = Math.max(0, quest.m_128451_("ticks"));
        // Share of the largest tick count seen that remains. Example: 3000 ticks left after a
        // maximum of 6000 fills half the ring.
        double fraction = ticksMax <= 0 ? 0 : ticks / (double) ticksMax;
        int seconds = ticks / 20;
        // Warnings apply only outside the debrief: below 120 s the dial and timer turn red, and
        // below 60 s they also throb between 0.2 and 1.0 alpha at eight radians per second.
        boolean warn = !debrief && seconds < 120;
        boolean critical = !debrief && seconds < 60;
        // analog clock ring
        int dialC = warn ? 0xFFFF5A5A : accent;
        double ccx = 22, ccy = 22;
        double throb = critical ? 0.6D + 0.4D * Math.sin(time * 8D) : 1D;
        DefenseFx.beginGlow(g);
        DefenseFx.arc(ccx, ccy, 10.5D, 13.0D, 0, Math.PI * 2, DefenseFx.alpha(0xFF283246, 0.6D * ease), DefenseFx.alpha(0xFF283246, 0.6D * ease));
        DefenseFx.arc(ccx, ccy, 10.5D, 13.0D, -Math.PI / 2D, -Math.PI / 2D + Math.PI * 2 * fraction,
                DefenseFx.alpha(dialC, 0.9D * ease * throb), DefenseFx.alpha(dialC, 0.9D * ease * throb));
        // Twelve marks every 30°; every third one (the quarter positions) reaches 17 instead of
        // 15.6 for emphasis.
        for (int tick = 0; tick < 12; tick++) {
            double angle = tick * Math.PI / 6D;
            DefenseFx.line(ccx + Math.cos(angle) * 14.5D, ccy + Math.sin(angle) * 14.5D,
                    ccx + Math.cos(angle) * (tick % 3 == 0 ? 17D : 15.6D),
                    ccy + Math.sin(angle) * (tick % 3 == 0 ? 17D : 15.6D), 1D,
                    DefenseFx.alpha(accent, 0.45D * ease));
        }
        // The hand dot starts at the top, like the filled arc, and sits at the arc's leading end.
        double hand = -Math.PI / 2D + Math.PI * 2 * fraction;
        DefenseFx.dot(ccx + Math.cos(hand) * 11.8D, ccy + Math.sin(hand) * 11.8D, 3D, DefenseFx.alpha(0xFFFFFFFF, 0.9D * ease));
        DefenseFx.endGlow();
        // type emblem — rotating three-point sigil
        double er = 5.5D;
        double rotation = time * 0.8D;
        // Each arm joins two of three points spaced 120° apart, forming a triangle that turns at
        // 0.8 rad/s.
        for (int arm = 0; arm < 3; arm++) {
            double a0 = rotation + arm * Math.PI * 2 / 3D;
            double a1 = a0 + Math.PI * 2 / 3D;
            TechniqueSigilArt.stroke(g, ccx + Math.cos(a0) * er, ccy + Math.sin(a0) * er,
                    ccx + Math.cos(a1) * er, ccy + Math.sin(a1) * er, 1D, DefenseFx.alpha(accent, 0.7D * ease));
        }
        // title (spaced, right-truncated to width)
        String title = (debrief ? "RETURN GATE" : quest.m_128461_("title")).toUpperCase(java.util.Locale.ROOT);
        int maxW = 156; // region left of timer
        // Titles wider than 156 units when spaced are cut to 146 pixels of plain text plus "..".
        if (MissionUi.spacedWidth(font, title, 1.2D, 1D) > maxW)
            title = font.m_92834_(title, maxW - 10) + "..";
        MissionUi.spaced(g, font, title, 44D, 9D, DefenseFx.alpha(0xFFF2F5FB, ease), 1.2D, 1D, 1D);
        String sub;
        if (debrief) {
            CompoundTag c = MissionResultFx.card();
            sub = c.m_128461_("title").isEmpty() ? "ASSIGNMENT COMPLETE"
                    : font.m_92834_(c.m_128461_("title").toUpperCase(java.util.Locale.ROOT), 150);
        } else {
            // Done rows are counted locally. An explicit "done" or "total" in the quest overrides
            // the count, so the header can report objectives that are not rows.
            int done = 0;
            for (Tag t : rows) if (((CompoundTag) t).m_128471_("done")) done++;
            if (quest.m_128441_("done")) done = quest.m_128451_("done");
            int totalRows = quest.m_128441_("total") ? quest.m_128451_("total") : rows.size();
            sub = "OBJECTIVES  " + done + " / " + totalRows;
        }
        g.m_280056_(font, sub, 44, 23, DefenseFx.alpha(debrief ? 0xFF9AA6BA : accent, 0.9D * ease), false);
        // big timer right-aligned
        String clock = seconds / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
        int cw = MissionUi.spacedWidth(font, clock, 1D, 1.3D);
        MissionUi.spaced(g, font, clock, 240 - cw, 19D,
                DefenseFx.alpha(warn ? 0xFFFF7A7A : 0xFFE8EEF8, ease * throb), 1D, 1.3D, 1D);
        // progress line
        DefenseFx.beginGlow(g);
        DefenseFx.line(44, 37, 240, 37, 1D, DefenseFx.alpha(0xFF2A3446, ease));
        // The faint overlay grows at 1.4× speed over a 6 s cycle, so it fills the 196-unit line
        // after about 4.3 s and stays full until the cycle restarts.
        DefenseFx.line(44, 37, 44 + 196 * Math.min(1D, ((time % 6D) / 6D) * 1.4D), 37, 1D, DefenseFx.alpha(accent, 0.25D * ease));
        DefenseFx.endGlow();
    }

    // ── Objective rows ──────────────────────────────────────────────
    private static int firstOpen(ListTag rows) {
        for (int index = 0; index < rows.size(); index++)
            if (!rows.m_128728_(index).m_128471_("done")) return index;
        return -1;
    }

    /**
     * Draws one objective at height y: a diamond node on a vertical timeline, title and detail
     * text, an optional compass with distance, and an optional progress bar. Fade and slide come
     * from the row's born time, and the completion flash from doneAt.
     */
    private static void row(GuiGraphics g, Font font, ListTag rows, int index, int y,
                            double time, double dt, int accent, double ease) {
        Minecraft mc = Minecraft.m_91087_();
        CompoundTag row = rows.m_128728_(index);
        String key = progressKey(row);
        boolean done = row.m_128471_("done");
        // firstOpen is rescanned for every row, so exactly one row, the earliest open one, is
        // marked active.
        boolean active = index == firstOpen(rows);
        boolean warn = urgent(row);
        // Fades and slides in over 0.35 s from first sighting, scaled by the panel's own reveal. A
        // row with no recorded birth time counts as just born.
        double rowIn = DefenseFx.ease((time - born.getOrDefault(key, time)) / 0.35D) * ease;
        double offset = (1D - rowIn) * 16D;
        int green = 0xFF8EE6C4, orange = 0xFFFF5A5A;
        double node = 16D, ny = y + 6;
        DefenseFx.beginGlow(g);
        // The connector runs down to the next node 32 units below, so the last row draws none.
        if (index < rows.size() - 1)
            DefenseFx.line(node, ny + 5, node, ny + 32 - 5, 1D,
                    DefenseFx.alpha(done ? green : 0xFF2E3850, (done ? 0.6D : 0.8D) * rowIn));
        Double at = doneAt.get(key);
        // Flash strength falls linearly from 1 to 0 over 0.9 s after completion; sweep runs the
        // opposite way and drives the band and ring outward.
        double flash = at == null ? 0 : Math.max(0, 1D - (time - at) / 0.9D);
        if (flash > 0) {
            double sweep = 1D - flash;
            g.m_280509_(2, y - 3, 248, y + 27, DefenseFx.alpha(green, 0.12D * flash * rowIn));
            DefenseFx.line(4 + sweep * 242 - 20, y + 12, 4 + sweep * 242, y + 12, 24D,
                    DefenseFx.alpha(0xFFFFFFFF, 0.12D * flash * rowIn));
            DefenseFx.arc(node, ny, 4 + sweep * 18, 5.5 + sweep * 18, 0, Math.PI * 2,
                    DefenseFx.alpha(green, 0.7D * flash * rowIn), DefenseFx.alpha(green, 0));
        }
        // Colour priority is done green, then urgent red, then the active accent, then grey.
        int nodeColor = done ? green : warn ? orange
                : active ? accent : 0xFF59647A;
        double glowPulse = warn ? 0.5D + 0.5D * Math.sin(time * 9D) : 1D;
        if (active || warn) {
            DefenseFx.arc(node, ny, 6.5D, 7.6D, time * 3D, time * 3D + Math.PI * 1.3D,
                    DefenseFx.alpha(nodeColor, 0.8D * rowIn * glowPulse),
                    DefenseFx.alpha(nodeColor, 0.8D * rowIn * glowPulse));
            DefenseFx.dot(node, ny, 10D, DefenseFx.alpha(nodeColor, 0.18D * rowIn * glowPulse));
        }
        DefenseFx.endGlow();
        // Done and active nodes use the larger 4.2 diamond and the others 3.4.
        double d = done ? 4.2D : active ? 4.2D : 3.4D;
        DefenseFx.poly(g, DefenseFx.alpha(done || active || warn ? nodeColor : 0xFF0A0F1C,
                rowIn * (warn ? glowPulse : 1D)), node, ny - d, node + d, ny, node, ny + d, node - d, ny);
        // Idle rows get a dark filled diamond with a coloured outline, so pending steps read as
        // hollow.
        if (!done && !active && !warn) {
            TechniqueSigilArt.stroke(g, node, ny - d, node + d, ny, 1D, DefenseFx.alpha(nodeColor, rowIn));
            TechniqueSigilArt.stroke(g, node + d, ny, node, ny + d, 1D, DefenseFx.alpha(nodeColor, rowIn));
            TechniqueSigilArt.stroke(g, node, ny + d, node - d, ny, 1D, DefenseFx.alpha(nodeColor, rowIn));
            TechniqueSigilArt.stroke(g, node - d, ny, node, ny - d, 1D, DefenseFx.alpha(nodeColor, rowIn));
        }
        if (active && !warn)
            DefenseFx.poly(g, DefenseFx.alpha(0xFFFFFFFF, rowIn), node, ny - 1.6, node + 1.6, ny,
                    node, ny + 1.6, node - 1.6, ny);
        g.m_280168_().m_85836_();
        // Text, compass and bar slide right by the entry offset; the node and timeline above stay
        // in place.
        g.m_280168_().m_85837_(offset, 0D, 0D);
        // Distance and compass appear only for open rows that carry a position and only while a
        // player exists.
        boolean nav = row.m_128441_("pos") && mc.f_91074_ != null && !done;
        // The player call's result is square-rooted and truncated to whole units before "m" is
        // appended.
        String distance = nav ? (int) Math.sqrt(mc.f_91074_.m_20238_(
                Vec3.m_82512_(BlockPos.m_122022_(row.m_128454_("pos"))))) + "m" : "";
        int titleColor = done ? DefenseFx.alpha(green, 0.85D * rowIn)
                : warn ? DefenseFx.alpha(DefenseFx.mix(orange, 0xFFFFFFFF, 0.3D), rowIn)
                : active ? DefenseFx.alpha(0xFFF4F7FF, rowIn) : DefenseFx.alpha(0xFFA9B2C4, rowIn);
        // Navigation rows reserve 44 units at the right for the compass, and other rows 12; text
        // and bar widths shrink to match.
        int rightEdge = 250 - (nav ? 44 : 12);
        g.m_280056_(font, font.m_92834_(row.m_128461_("title"), rightEdge - 30), 30, y,
                titleColor, false);
        // The "{use}" placeholder becomes the current name of that key binding, so instructions
        // follow the player's key setup.
        String rawDetail = row.m_128461_("detail").replace("{use}",
                mc.f_91066_.f_92095_.m_90863_().getString());
        g.m_280056_(font, font.m_92834_(rawDetail, rightEdge - 30), 30, y + 11,
                DefenseFx.alpha(done ? 0xFF5E8A7C : warn ? 0xFFE09090 : 0xFF8892A6, rowIn), false);
        if (nav) {
            compass(g, row, 228, y + 7, dt, warn ? orange : accent, rowIn);
            int dw = font.m_92895_(distance);
            g.m_280056_(font, distance, 228 - dw / 2, y + 18, DefenseFx.alpha(0xFFB9C6D6, rowIn), false);
        }
        double progress = progressBars.getOrDefault(key, 0D);
        // The bar shows only for open rows with eased progress above zero; done rows rely on the
        // green node instead.
        if (progress > 0 && !done) {
            int rx0 = 30, rx1 = rightEdge - 2;
            double fillX = rx0 + (rx1 - rx0) * progress;
            g.m_280509_(rx0, y + 22, rx1, y + 23, DefenseFx.alpha(0xFF222C40, rowIn));
            DefenseFx.beginGlow(g);
            DefenseFx.line(rx0, y + 22.5D, fillX, y + 22.5D, 3D,
                    DefenseFx.alpha(accent, 0.5D * rowIn));
            DefenseFx.line(rx0, y + 22.5D, fillX, y + 22.5D, 1D,
                    DefenseFx.alpha(0xFFFFFFFF, 0.6D * rowIn));
            DefenseFx.dot(fillX, y + 22.5D, 5D, DefenseFx.alpha(accent, 0.7D * rowIn));
            // shuttle spark
            double sparkX = rx0 + ((time * 60D) % Math.max(1, (fillX - rx0)));
            DefenseFx.line(sparkX - 8, y + 22.5D, sparkX, y + 22.5D, 1.6D, DefenseFx.alpha(0xFFFFFFFF, 0.5D * rowIn));
            DefenseFx.endGlow();
        }
        g.m_280168_().m_85849_();
    }

    // ── Compressed 2-line rail ──────────────────────────────────────
    private static void compressed(GuiGraphics g, Font font, ListTag rows, double time,
                                   double dt, int accent, double ease) {
        int open = firstOpen(rows);
        int count = rows.size();
        int sx = 14, sx1 = 238, sy = 46;
        // Segments share the 224-unit track equally. Example: four rows give 56-unit cells, each
        // inset one unit on both sides; with no rows the divisor stays 1.
        double cell = (sx1 - sx) / (double) Math.max(1, count);
        for (int index = 0; index < count; index++) {
            boolean seg = rows.m_128728_(index).m_128471_("done");
            int color = seg ? 0xFF8EE6C4 : index == open ? accent : 0xFF2E3850;
            g.m_280509_((int) (sx + index * cell + 1D), sy, (int) (sx + (index + 1) * cell - 1D),
                    sy + 2, DefenseFx.alpha(color,
                            (index == open ? 0.6D + 0.4D * Math.sin(time * 4D) : 1D) * ease));
        }
        if (open >= 0) {
            CompoundTag row = rows.m_128728_(open);
            Minecraft mc = Minecraft.m_91087_();
            // Unlike row, the compressed line keeps its compass even if the row is done. firstOpen
            // only returns open rows, so in practice the check is not needed.
            boolean nav = row.m_128441_("pos") && mc.f_91074_ != null;
            g.m_280056_(font, font.m_92834_("> " + row.m_128461_("title"),
                    250 - (nav ? 60 : 24)), 14, sy + 7, DefenseFx.alpha(urgent(row) ? 0xFFFF8A8A : 0xFFF0F4FA, ease), false);
            if (nav) {
                compass(g, row, 228, sy + 10, dt, urgent(row) ? 0xFFFF5A5A : accent, ease);
                String d = (int) Math.sqrt(mc.f_91074_.m_20238_(
                        Vec3.m_82512_(BlockPos.m_122022_(row.m_128454_("pos"))))) + "m";
                g.m_280056_(font, d, 214 - font.m_92895_(d), sy + 7, DefenseFx.alpha(0xFFB9C6D6, ease), false);
            }
        }
    }

    // ── Compass — crisp rotated arrow ───────────────────────────────
    private static void compass(GuiGraphics g, CompoundTag row, int cx, int cy, double dt, int color, double ease) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        long key = row.m_128454_("pos");
        BlockPos target = BlockPos.m_122022_(key);
        // Offsets are taken to the block centre, hence the 0.5 added to each coordinate.
        double dx = target.m_123341_() + 0.5D - player.m_20185_();
        double dz = target.m_123343_() + 0.5D - player.m_20189_();
        // The world bearing is made relative to the value returned for the player at the current
        // partial tick, so straight ahead points up on the dial.
        double targetAngle = Math.atan2(-dx, dz) - Math.toRadians(
                player.m_5675_(Minecraft.m_91087_().m_91296_()));
        double old = bearings.getOrDefault(key, targetAngle);
        // Reduces the angle difference to the range −π to π, so the arrow always turns the short
        // way. A swing from 350° to 10° eases through 20°, not back through 340°.
        double delta = Math.atan2(Math.sin(targetAngle - old), Math.cos(targetAngle - old));
        double angle = old + delta * (1D - Math.exp(-dt * 18D));
        bearings.put(key, angle);
        // elevation difference to the target
        int heightDelta = target.m_123342_() - player.m_146904_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Horizontal distance is floored at 1 so a target straight above or below gives a pitch of
        // ±90° instead of an undefined angle.
        double pitch = Math.atan2(heightDelta, Math.max(1D, horizontal));
        // The vertical component is squashed to 62 %, so the arrow appears to lie on a tilted
        // plane, matching the flattened 8×5 tick ring below.
        double fx = Math.sin(angle), fy = -Math.cos(angle) * 0.62D;
        double px = -fy, py = fx;
        double length = 7D, width = 3.6D;
        // A higher target raises the tip by up to 3 units, and a lower one drops it.
        double vertical = -Math.sin(pitch) * 3D; // up = tip rises
        double tipX = cx + fx * length, tipY = cy + fy * length + vertical;
        double baseX = cx - fx * length * 0.45D, baseY = cy - fy * length * 0.45D;
        // Normalises the side vector, so width is measured in true units whatever the squash
        // factor.
        double pl = Math.hypot(px, py); px /= pl; py /= pl;
        // outer ring
        DefenseFx.beginGlow(g);
        DefenseFx.arc(cx, cy, 8.6D, 9.4D, 0, Math.PI * 2, DefenseFx.alpha(0xFF2E3850, 0.9D * ease), DefenseFx.alpha(0xFF2E3850, 0.9D * ease));
        for (int tick = 0; tick < 24; tick++) {
            double a0 = tick * Math.PI / 12D, a1 = (tick + 1) * Math.PI / 12D;
            DefenseFx.line(cx + Math.cos(a0) * 8D, cy + Math.sin(a0) * 5D,
                    cx + Math.cos(a1) * 8D, cy + Math.sin(a1) * 5D, 1D, DefenseFx.alpha(color, 0.3D * ease));
        }
        DefenseFx.dot(tipX, tipY, 5D, DefenseFx.alpha(color, 0.35D * ease));
        DefenseFx.endGlow();
        // arrow body — lit and shaded halves
        TechniqueSigilArt.fill(g, DefenseFx.alpha(color, ease), tipX, tipY,
                baseX + px * width, baseY + py * width, cx - fx * 1.5D, cy - fy * 1.5D + vertical * 0.5D,
                cx - fx * 1.5D, cy - fy * 1.5D + vertical * 0.5D);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(DefenseFx.mix(color, 0xFF000000, 0.45D), ease), tipX, tipY,
                cx - fx * 1.5D, cy - fy * 1.5D + vertical * 0.5D, baseX - px * width, baseY - py * width,
                baseX - px * width, baseY - py * width);
        // elevation tick
        if (Math.abs(heightDelta) > 8) {
            Font font = Minecraft.m_91087_().f_91062_;
            double ay = heightDelta > 0 ? cy - 12 : cy + 9;
            // up or down triangle next to the arrow
            if (heightDelta > 0) {
                TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFFE6ECF6, ease), cx, ay, cx + 3, ay + 3, cx - 3, ay + 3,
                        cx - 3, ay + 3);
            } else {
                TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFFE6ECF6, ease), cx - 3, ay, cx + 3, ay, cx, ay + 3, cx, ay + 3);
            }
        }
    }

    // ── Abandon-hold — ring meter ───────────────────────────────────
    private static void abandon(GuiGraphics g, Font font, int y, double time, double ease) {
        int accentRed = 0xFFFF5A5A;
        g.m_280509_(10, y - 4, 240, y - 3, DefenseFx.alpha(0xFF2A3446, ease));
        double cx = 22, cy = y + 9;
        DefenseFx.beginGlow(g);
        DefenseFx.arc(cx, cy, 6D, 7.4D, 0, Math.PI * 2, DefenseFx.alpha(0xFF3A2430, ease), DefenseFx.alpha(0xFF3A2430, ease));
        if (returnProgress > 0) {
            DefenseFx.arc(cx, cy, 6D, 7.4D, -Math.PI / 2D, -Math.PI / 2D + Math.PI * 2 * returnProgress,
                    DefenseFx.alpha(accentRed, ease), DefenseFx.alpha(accentRed, ease));
            DefenseFx.dot(cx, cy, 12D, DefenseFx.alpha(accentRed, 0.25D * returnProgress * ease));
        }
        DefenseFx.endGlow();
        DefenseFx.poly(g, DefenseFx.alpha(returnProgress > 0 ? accentRed : 0xFF6A4A54, ease), cx, cy - 2.5D,
                cx + 2.5D, cy, cx, cy + 2.5D, cx - 2.5D, cy);
        String key = KeyBindings.RETURN_FROM_MISSION.m_90863_().getString()
                .toUpperCase(java.util.Locale.ROOT);
        MissionUi.spaced(g, font, returnProgress > 0 ? "ABANDONING" : "HOLD " + key + "  /  ABANDON",
                36D, y + 1, DefenseFx.alpha(returnProgress > 0 ? 0xFFFFB0B0 : 0xFFB9A0A8, ease), 1.2D, 1D, 1D);
        g.m_280056_(font, returnProgress > 0
                ? String.format(java.util.Locale.ROOT, "%.1f / 2.0s", returnProgress * 2D) : "Returns home without completion",
                36, y + 12, DefenseFx.alpha(0xFF7A6A72, ease), false);
    }

    // ── Return gate — a closing portal ──────────────────────────────
    private static int gateHeight() {
        return 164;
    }

    /**
     * Draws the result summary from MissionResultFx's card, then a portal with the hold-to-return
     * ring and a departure countdown taken from the quest's remaining ticks.
     */
    private static void gateBody(GuiGraphics g, Font font, CompoundTag quest, double time,
                                 int accent, double ease) {
        CompoundTag card = MissionResultFx.card();
        boolean expired = card.m_128461_("outcome").equals("expired");
        int y = 50;
        // The headline comes from the card when present, otherwise from whether the outcome is
        // "expired".
        String headline = (card.m_128461_("headline").isEmpty()
                ? (expired ? "Assignment expired" : "Assignment complete") : card.m_128461_("headline"))
                .toUpperCase(java.util.Locale.ROOT);
        MissionUi.spaced(g, font, headline, 14D, y, DefenseFx.alpha(expired ? 0xFFFF8A8A : accent, ease), 1.5D, 1D, 1D);
        StringBuilder summary = new StringBuilder();
        // Only non-zero rewards are listed, so the line lengthens with each reward; the whole line
        // turns gold when a rare item is present.
        if (card.m_128451_("xp") > 0) summary.append("+").append(card.m_128451_("xp")).append(" XP   ");
        if (card.m_128451_("training") > 0) summary.append("+").append(card.m_128451_("training")).append(" TP   ");
        if (!card.m_128461_("rare").isEmpty()) summary.append("RARE   ");
        if (card.m_128451_("supplies") > 0) summary.append(card.m_128451_("supplies")).append(" SUPPLIES");
        // Without any reward the line states the outcome instead of staying blank.
        if (summary.length() == 0) summary.append(expired ? "NO COMPLETION REWARD" : "RESULT RECORDED");
        g.m_280056_(font, font.m_92834_(summary.toString().trim(), 250 - 28), 14, y + 13,
                DefenseFx.alpha(card.m_128461_("rare").isEmpty() ? 0xFFC8D2E0 : 0xFFFFD27A, ease), false);
        g.m_280056_(font, "Collect your belongings before departure", 14, y + 26, DefenseFx.alpha(0xFF7E8AA0, ease), false);

        double gx = 34, gy = y + 60, gr = 15D;
        // Remaining seconds until departure, from ticks at 20 per second, with negative counts
        // treated as zero.
        int remaining = Math.max(0, quest.m_128451_("ticks")) / 20;
        // hold-to-return progress ring
        DefenseFx.beginGlow(g);
        DefenseFx.arc(gx, gy, gr, gr + 3, 0, Math.PI * 2, DefenseFx.alpha(0xFF283246, 0.8D * ease), DefenseFx.alpha(0xFF283246, 0.8D * ease));
        DefenseFx.arc(gx, gy, gr, gr + 3, -Math.PI / 2D, -Math.PI / 2D + Math.PI * 2 * returnProgress,
                DefenseFx.alpha(accent, ease), DefenseFx.alpha(accent, ease));
        // expanding ripples
        for (int ring = 0; ring < 3; ring++) {
            // Each ripple grows 12 units over 1.5 s and wraps; the three are staggered by 4 units
            // so one starts every half second. Alpha fades linearly to zero at the outer edge.
            double rr = gr + 6 + ((time * 8D + ring * 4) % 12D);
            DefenseFx.arc(gx, gy, rr, rr + 0.8D, 0, Math.PI * 2,
                    DefenseFx.alpha(accent, 0.25D * (1D - (rr - gr - 6) / 12D) * ease), DefenseFx.alpha(accent, 0));
        }
        // The core glow widens and brightens as the hold advances, from radius 10 to 24.
        DefenseFx.dot(gx, gy, 10D + returnProgress * 14D, DefenseFx.alpha(accent, (0.15D + 0.35D * returnProgress) * ease));
        DefenseFx.endGlow();
        // spinning counter-rotating sigil bands
        double spin = time * 0.7D;
        for (int band = 0; band < 2; band++) {
            for (int arm = 0; arm < 3; arm++) {
                // The two bands turn in opposite directions and are offset 60° from each other, so
                // their triangles form a star that keeps changing.
                double a0 = spin * (band == 0 ? 1 : -1) + band * Math.PI / 3D + arm * Math.PI * 2 / 3D;
                double a1 = a0 + Math.PI * 2 / 3D;
                TechniqueSigilArt.stroke(g, gx + Math.cos(a0) * 10D, gy + Math.sin(a0) * 10D,
                        gx + Math.cos(a1) * 10D, gy + Math.sin(a1) * 10D, 1D, DefenseFx.alpha(accent, 0.7D * ease));
            }
        }
        String key = KeyBindings.RETURN_FROM_MISSION.m_90863_().getString()
                .toUpperCase(java.util.Locale.ROOT);
        MissionUi.spaced(g, font, returnProgress > 0 ? "OPENING THE GATE" : "HOLD " + key + " TO RETURN",
                62, gy - 12, DefenseFx.alpha(0xFFF2F5FB, ease), 1.5D, 1D, 1D);
        String departing = "DEPARTURE IN " + remaining / 60 + ":"
                + String.format(java.util.Locale.ROOT, "%02d", remaining % 60);
        g.m_280056_(font, returnProgress > 0 ? String.format(java.util.Locale.ROOT, "%.1f / 2.0s",
                returnProgress * 2D) : departing,
                62, (int) gy + 1, DefenseFx.alpha(remaining < 10 && returnProgress <= 0 ? 0xFFFF9A7A : 0xFFA8B4C6, ease), false);
        g.m_280056_(font, "Auto-return when the gate closes", 62, (int) gy + 13, DefenseFx.alpha(0xFF5E6A7E, ease), false);
    }

    /**
     * Rows are keyed by title plus packed position, or "none" without one. Two rows with the same
     * title and no position share one key and so share their bar, flash and birth time.
     */
    private static String progressKey(CompoundTag row) {
        return row.m_128461_("title") + ":" + (row.m_128441_("pos") ? row.m_128454_("pos") : "none");
    }

    /**
     * Holds only static handlers and state; no instances are made.
     */
    private QuestHud() {
    }
}
