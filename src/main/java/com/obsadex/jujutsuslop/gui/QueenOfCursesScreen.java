/*
 * Draws a shop panel where the player spends points on two upgrades, next to a slowly swaying,
 * draggable model of an entity looked up by registry id, and sends each purchase to the server.
 * m_7856_ sizes the viewport from the real window, fixes f_96543_ and f_96544_ to a 680x395
 * reference space, places the panel at the right and builds three buttons. Each m_88315_ pass maps
 * the mouse through the viewport, advances timers, then draws backdrop, maw, entity, panel,
 * titles, cards, burst, buttons, tooltips and an opening curtain, in that order. renderCards reads
 * the player's persistent data every frame and sets the button flags from it, and sets the hover
 * flags that renderTooltips reads later in the same frame. The three mouse handlers share
 * dragging, dragStartX and dragStartYaw to turn the model.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketQocPurchase;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Queen of Curses / Rika screen.
 *
 * Layout:
 *   - Rotating 3D Rika entity in the open area left of the panel
 *   - Panel on the right with the "QUEEN OF CURSES" header
 *   - [Permanent Extractions] node card + ATP cost + button
 *   - [Shared Energy] card + 3 level pips + button
 *   - [BACK] button
 *
 * Dragging over the entity rotates it.
 */
public class QueenOfCursesScreen extends Screen {

    /**
     * Converts raw mouse positions and deltas into the 680x395 reference space, and its begin and
     * end calls bracket every draw in m_88315_.
     */
    private final CelestialViewport viewport = new CelestialViewport();

    // ── Layout constants ──
    private static final int PW      = 286; // panel width
    /**
     * With the reference height of 395, py comes to (395 - 335) / 2 = 30, leaving a 30-unit margin
     * above and below the panel.
     */
    private static final int PH      = 335; // panel height
    /**
     * Cards and buttons are inset by this on both sides, so every button is PW - 2 * PAD = 266
     * wide and starts at px + 10.
     */
    private static final int PAD     = 10;
    /**
     * Buttons sit 3 units above their card's bottom edge; for card 1 that is y = py + 70 + 84 - 15
     * - 3 = py + 136.
     */
    private static final int BTN_H   = 15;
    // Entity area
    private static final int ENT_TOP    = 25;
    /**
     * Together with ENT_TOP this gives a vertical centre of 80, measured from py, which the sigil,
     * void field and readout use as their centre line.
     */
    private static final int ENT_BOTTOM = 135;
    private static final int ENT_CY     = (ENT_TOP + ENT_BOTTOM) / 2; // 80

    // Cards
    private static final int C1_Y = 70;
    /**
     * Card 2 starts 20 units below card 1, at 70 + 84 + 20 = 174, and BACK_Y adds 86 + 55 more to
     * reach 315.
     */
    private static final int C1_H = 84;
    private static final int C2_Y = C1_Y + C1_H + 20; // 174
    private static final int C2_H = 86;

    // Bottom
    private static final int BACK_Y = C2_Y + C2_H + 55; // 315

    // ── Colors ──
    private static final int BG      = 0xF0060609;
    /**
     * drawCard and drawGlowBorder draw the outer 1-pixel outline in this colour and the inner one
     * in BORDER2.
     */
    private static final int BORDER1 = 0xFF96526D; // outer border
    private static final int BORDER2 = 0xFF4D293C; // inner border
    private static final int GLOW    = 0x1AFF2222;
    /**
     * The low alpha byte (0x44) keeps the divider under each card title faint against the card
     * background.
     */
    private static final int INNER_LINE = 0x44880000; // dividers

    private static final int COL_TITLE   = 0xFFE1BAE8;
    private static final int COL_DIM_R   = 0xFF440000;

    // Card content
    private static final int COL_LABEL= 0xFFAAAAAA;
    private static final int COL_DIM  = 0xFF8D9DB5; // muted color for descriptions
    private static final int COL_CARD = 0xFF100A13; // card panel bg

    /**
     * Shared by the cost line, the ATP underline and indicator, and the ATP tooltip header.
     */
    private static final int COL_GOLD     = 0xFFFFD700; // gold price

    // ── Pulse burst ──
    private static final int PULSE_DURATION = 60;

    // ── Entity render ──
    private static final int ENTITY_SCALE = 44;
    private static final int OPEN_MS = 280;
    /**
     * The four mote arrays are sized 34, and both the constructor and renderVoidField index them
     * up to this count, so the two must stay in step.
     */
    private static final int VOID_PARTICLES = 34;
    /**
     * Static, so it outlives a single screen; initDisplayEntity hands it out again only while its
     * level is the same object as the current client level.
     */
    @Nullable private static LivingEntity cachedDisplayEntity = null;

    // ── State ──
    private final Screen parent;
    /**
     * Stays null when there is no client level, neither registry id resolves, creation throws or
     * the result is not a LivingEntity; renderEntity then draws nothing.
     */
    @Nullable private LivingEntity displayEntity;

    /**
     * Recomputed every frame as 180 plus a sine sway, so this starting value holds only until the
     * first frame.
     */
    private float autoYaw = 180f;
    /**
     * Offset added to autoYaw; it keeps its value between drags so the user's rotation stays in
     * place while the sway continues.
     */
    private float dragYaw = 0f;
    private boolean dragging = false;
    private double dragStartX;
    private float  dragStartYaw;

    /**
     * Grows by 12 per second of frame time, capped per frame by animDt, and each sigil layer turns
     * at its own multiple of it.
     */
    private float sigilAngle = 0f;
    /**
     * Counts down once per rendered frame rather than per game tick, so the 60-step burst lasts
     * about one second at 60 frames per second.
     */
    private int   pulseTimer = 0;

    // Timer guard
    private long lastEntityTickTime = -1;

    /**
     * Assigned in m_7856_; renderCards checks them for null before touching their flags.
     */
    private JslopButton permExtractBtn;
    private JslopButton cdLevelBtn;
    private JslopButton backBtn;

    // Panel position (cached in init)
    private int px, py;
    /**
     * Set in m_7856_, so the curtain fade and the maw opening restart each time the screen is laid
     * out again.
     */
    private long  openStartMs;
    /**
     * Zero until the first frame, which makes the first animDt 0 instead of a jump measured from
     * an arbitrary clock value.
     */
    private long  lastFrameNanos;

    /**
     * Set while renderCards runs and read by renderTooltips afterwards, so cards must be drawn
     * before tooltips for the hover to show in the same frame.
     */
    private boolean atpHovered;
    private boolean sharedEnergyHovered;

    /**
     * Per-mote normalized horizontal position, vertical start, fall speed per millisecond and sway
     * phase, all filled once by the constructor.
     */
    private final float[] moteX = new float[34];
    private final float[] moteY = new float[34];
    private final float[] moteV = new float[34];
    private final float[] motePhase = new float[34];

    /**
     * Each mote is seeded from a sine hash passed through fract, so the field looks the same every
     * time the screen opens; moteV lands between 0.00018 and 0.00052 per millisecond and motePhase
     * between 0 and 2π.
     */
    public QueenOfCursesScreen(Screen parent) {
        super(Component.m_237115_("gui.jujutsuslop.rika.title"));
        this.parent = parent;
        for (int i = 0; i < VOID_PARTICLES; i++) {
            moteX[i] = fract((float) Math.sin(i * 91.73 + 7.1) * 43758.54f);
            moteY[i] = fract((float) Math.sin(i * 47.11 + 2.8) * 17341.19f);
            moteV[i] = 0.00018f + fract((float) Math.sin(i * 13.7) * 8192f) * 0.00034f;
            motePhase[i] = fract((float) Math.sin(i * 31.17) * 9917f) * 6.28318f;
        }
    }

    /**
     * The viewport must receive the real size before f_96543_ and f_96544_ are overwritten,
     * because after that the actual window values are gone; px then works out to 680 - 286 - 22 =
     * 372.
     */
    @Override
    protected void m_7856_() {
        viewport.layout(this.f_96543_, this.f_96544_, 680, 395);

        // Normalize to the reference viewport size so panel positions stay fixed.
        this.f_96543_ = 680;
        this.f_96544_ = 395;

        // Anchor the panel against the right side of the wide screen so the
        // left area stays open for the rotating Rika model.
        px = this.f_96543_ - PW - 22;
        py = (this.f_96544_ - PH) / 2;

        openStartMs = System.currentTimeMillis();

        // Runs before the buttons are built so the model is ready on the first frame.
        initDisplayEntity();

        // Unlock button spans x 382 to 648 and starts at y py + 136, inside card 1; its handler
        // sends purchase code 0.
        permExtractBtn = JslopButton.jslopBuilder(
                Component.m_237115_("gui.jujutsuslop.rika.unlock"), b -> onBuyPermExtractions())
                .bounds(px + PAD, py + C1_Y + C1_H - BTN_H - 3, PW - PAD * 2, BTN_H)
                .colors(0xFF3B0000, BORDER1, 0xCC060000, 0xCC0C0000, 0x223B0000)
                .build();
        m_142416_(permExtractBtn);

        // Upgrade button sits at py + 174 + 86 - 15 - 3 = py + 242, inside card 2; its handler
        // sends purchase code 1.
        cdLevelBtn = JslopButton.jslopBuilder(
                Component.m_237115_("gui.jujutsuslop.rika.upgrade"), b -> onBuyCdLevel())
                .bounds(px + PAD, py + C2_Y + C2_H - BTN_H - 3, PW - PAD * 2, BTN_H)
                .colors(0xFF00282A, 0xFF005558, 0xCC000405, 0xCC000809, 0x2200282A)
                .build();
        m_142416_(cdLevelBtn);

        // Back button at py + 315, which with py = 30 ends at y 360, inside the 395-unit height;
        // it switches straight back to the parent screen.
        backBtn = JslopButton.jslopBuilder(Component.m_237115_("gui.jujutsuslop.rika.back"),
                b -> Minecraft.m_91087_().m_91152_(parent))
                .bounds(px + PAD, py + BACK_Y, PW - PAD * 2, BTN_H)
                .colors(0xFF14141E, 0xFF22223A, 0xCC030306, 0xCC050508, 0x2214141E)
                .build();
        m_142416_(backBtn);
    }

    /**
     * Looks up the entity type by id, trying the first id and then a fallback, creates an instance
     * against the current client level and caches it.
     */
    private void initDisplayEntity() {
        // The entity is kept in a static field and reused across screen instances while the
        // level it was built against is still the current client level.
        var mc = Minecraft.m_91087_();
        // The identity check against the current level means that after the client level changes,
        // a fresh entity is built instead of reusing one tied to the old level.
        if (cachedDisplayEntity != null && cachedDisplayEntity.m_9236_() == mc.f_91073_) { displayEntity = cachedDisplayEntity; return; }
        // Cleared before rebuilding, so a failed lookup or creation leaves no cached entity
        // behind.
        cachedDisplayEntity = null;
        if (mc.f_91073_ == null) { displayEntity = null; return; }
        // Try Rika_2 (boss form) first, fall back to Rika if not found
        var type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("jujutsucraft", "rika_2"));
        if (type == null) {
            type = ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation("jujutsucraft", "rika"));
        }
        if (type == null) { displayEntity = null; return; }
        try {
            var e = type.m_20615_(mc.f_91073_);
            // A type whose instance is not a LivingEntity yields null here, and null is also what
            // gets cached.
            displayEntity = (e instanceof LivingEntity le) ? le : null;
            cachedDisplayEntity = displayEntity;
        } catch (Exception ignored) { displayEntity = null; }
    }

    // ── runtime tick ──

    @Override
    public void m_88315_(GuiGraphics g, int rawMouseX, int rawMouseY, float pt) {
        // Both the custom hit tests and super.m_88315_ receive these mapped coordinates, so the
        // fixed layout lines up with the pointer at any window size.
        int mouseX = (int) viewport.x(rawMouseX);
        int mouseY = (int) viewport.y(rawMouseY);
        viewport.begin(g);
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a stall does not make the sigil jump; a
        // 33 ms frame gives 0.033 and turns sigilAngle by about 0.4.
        double animDt = lastFrameNanos == 0L ? 0.0 : Math.min(0.1, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;

        sigilAngle += animDt * 12.0;
        // Sways between 168 and 192, giving the idle swing that dragYaw is added to.
        autoYaw = 180f + (float) Math.sin(CelestialUi.time() * 0.18) * 12f;
        if (pulseTimer > 0) pulseTimer--;

        // Advance entity tick once per game tick
        if (displayEntity != null && Minecraft.m_91087_().f_91073_ != null) {
            // Game time guards the increment below, so the entity's f_19797_ counter rises once
            // per game tick however many frames are drawn in that tick.
            long gt = Minecraft.m_91087_().f_91073_.m_46467_();
            if (gt != lastEntityTickTime) {
                displayEntity.f_19797_++;
                lastEntityTickTime = gt;
            }
        }

        // The same clock feeds the backdrop, the maw and the panel stroke animation.
        double time = CelestialUi.time();
        // Seconds since the screen was laid out, passed to the maw so it can animate its opening.
        double opening = (System.currentTimeMillis() - openStartMs) / 1000.0;

        CursedMenuArt.rikaBackdrop(g, this.f_96543_, this.f_96544_, time);
        // Open the maw behind the rotating model so the gate gaze reads as anchored to Rika's space.
        CursedMenuArt.rikaMaw(g, 178.0, 193.0, time, opening);

        // Drawn after the backdrop and maw so the model stands in front of them, and before the
        // panel so the panel covers any part that spills into it.
        renderEntity(g, pt);

        // Panel is rendered after the entity so it overlays it if needed
        drawPanel(g);

        // Titles over the open area left of the panel
        g.m_280137_(f_96547_, "RIKA",            178, 26, 0xFFE5B5C5);
        g.m_280137_(f_96547_, "QUEEN OF CURSES",  178, 41, 0xFFA76582);
        // The three titles are centred on x 178, the same column as the entity, the maw and the
        // pulse burst; this line sits below the entity's anchor at y 306.
        g.m_280137_(f_96547_, "DRAG TO ROTATE",   178, 371, 0xFF977A90);

        // Runs before super.m_88315_ so the buttons draw on top of the cards, and it sets the
        // hover flags used two steps later.
        renderCards(g, mouseX, mouseY);

        if (pulseTimer > 0) renderPulse(g);

        // Receives the mapped mouse position so button hover and clicks agree with the custom hit
        // tests.
        super.m_88315_(g, mouseX, mouseY, pt);
        renderTooltips(g, mouseX, mouseY); // tooltip must render AFTER content

        // Open curtain
        float openProgress = easeOut(Math.min(1f, (System.currentTimeMillis() - openStartMs) / 280f));
        // At 140 ms in, the progress is 0.5, easeOut gives 0.875 and the curtain alpha is 255 *
        // 0.125 = 31; from 280 ms on nothing is drawn.
        if (openProgress < 1f) {
            int curtain = (int)(255 * (1f - openProgress));
            // The alpha goes into the top byte with black RGB, and only the panel rectangle is
            // covered.
            g.m_280509_(px, py, px + PW, py + PH, curtain << 24);
        }
        // Must pair with viewport.begin at the top of this method.
        viewport.end(g);
    }

    /**
     * Frames the panel, writes the two header lines, draws a divider at py + 52 and nine slanted
     * strokes down the right edge, 34 units apart from py + 15 to py + 287.
     */
    private void drawPanel(GuiGraphics g) {
        CelestialUi.frame(g, px, py, PW, PH, 0xFF9C526E);
        // Header block (y+15 to y+51)
        g.m_280056_(f_96547_, "QUEEN OF CURSES", px + 14, py + 15, 0xFFE6BCC9, false);
        g.m_280056_(f_96547_, "ABILITIES", px + 14, py + 34, 0xFFAF8295, false);
        g.m_280509_(px + 14, py + 52, px + PW - 14, py + 53, 0xFF552D43);
        for (int i = 0; i < 9; i++) {
            double phase = i * 0.70 + CelestialUi.time() * 0.12;
            int sx = px + PW - 10;
            int sy = py + 15 + i * 34;
            // The stroke's lower end swings by up to 3 units as each stroke's phase advances with
            // time.
            ArchiveVisuals.line(g, sx, sy, sx + 5 + Math.sin(phase) * 3.0, sy + 9, 0x554F2B40);
        }
    }

    /**
     * Fills the screen with a gradient, then falling motes that wrap top to bottom, a few
     * connecting dotted lines, seven slow scan lines and four energy lines tied to the panel's
     * edges.
     */
    private void renderVoidField(GuiGraphics g, int mouseX, int mouseY) {
        long time = System.currentTimeMillis();
        float parallaxX = (mouseX - this.f_96543_ * 0.5f) * 0.008f;
        float parallaxY = (mouseY - this.f_96544_ * 0.5f) * 0.008f;

        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xF0030208, 0xF00B020D);

        for (int i = 0; i < VOID_PARTICLES; i++) {
            // Java's % keeps the sign of the left side, so a negative drift such as -0.25 is
            // brought back into range as 0.75 on the next line.
            float drift = (moteY[i] - time * moteV[i]) % 1f;
            if (drift < 0f) drift += 1f;
            float sway = (float) Math.sin(time * 0.0011 + motePhase[i]) * 5f;
            int x = (int)(moteX[i] * this.f_96543_ + sway + parallaxX);
            int y = (int)(drift * this.f_96544_ + parallaxY);
            // Alpha pulses between 70 and 115 at each mote's own phase.
            int alpha = 70 + (int)(45 * (0.5 + 0.5 * Math.sin(time * 0.003 + motePhase[i])));
            // Every fifth mote takes the second colour, every seventh is 2 pixels wide, and every
            // fourth gets a trail.
            int col = i % 5 == 0 ? 0x44CACC : 0xD12A62;
            g.m_280509_(x, y, x + ((i % 7 == 0) ? 2 : 1), y + 1, (alpha << 24) | col);
            if (i % 4 == 0) {
                int len = 4 + i % 5;
                for (int p = 1; p <= len; p++) {
                    // Trail alpha falls with distance, alpha / (p + 2), but never below 4 so the
                    // tail stays faintly visible.
                    int trail = Math.max(4, alpha / (p + 2));
                    g.m_280509_(x, y + p * 2, x + 1, y + p * 2 + 1, (trail << 24) | col);
                }
            }
        }

        // Joins motes 0 and 1, 6 and 7, and so on up to 30 and 31; the double % wraps each y into
        // 0 to 1 the same way as the falling motes above.
        for (int i = 0; i < VOID_PARTICLES - 1; i += 6) {
            int j = i + 1;
            int x1 = (int)(moteX[i] * this.f_96543_);
            int y1 = (int)((((moteY[i] - time * moteV[i]) % 1f) + 1f) % 1f * this.f_96544_);
            int x2 = (int)(moteX[j] * this.f_96543_);
            int y2 = (int)((((moteY[j] - time * moteV[j]) % 1f) + 1f) % 1f * this.f_96544_);
            drawEnergyLine(g, x1, y1, x2, y2, 0x183F173D);
        }

        for (int i = 0; i < 7; i++) {
            // Line i moves down one pixel every 24 + 3i milliseconds, starting i sevenths of the
            // height down; Math.max keeps the modulus from being zero.
            int y = (int)((time / (24 + i * 3L) + i * this.f_96544_ / 7L) % Math.max(1, this.f_96544_));
            g.m_280509_(0, y, this.f_96543_, y + 1, i % 2 == 0 ? 0x0D2D9C9C : 0x0D8F214D);
        }

        int cy = py + ENT_CY;
        // Shifts the outer ends of the centre energy lines by up to 32 units so they sway while
        // the panel ends stay fixed.
        int energySway = (int)(Math.sin(time * 0.00035) * 32);
        drawEnergyLine(g, 0, cy + energySway, px, cy, 0x2435BDBD);
        drawEnergyLine(g, px + PW, cy, this.f_96543_, cy - energySway, 0x247D244C);
        drawEnergyLine(g, 0, py + C1_Y + 20, px, py + C1_Y + 8, 0x162D7777);
        drawEnergyLine(g, px + PW, py + C2_Y + 18, this.f_96543_, py + C2_Y + 34, 0x165F203A);
    }

    /**
     * Sweeps a faint line down the panel one row every 9 ms over PH - 6 = 329 rows, moves a marker
     * through the entity band and runs five sparks across it.
     */
    private void renderPanelEnergy(GuiGraphics g) {
        long time = System.currentTimeMillis();
        int scanY = py + 3 + (int)(time / 9L % Math.max(1, PH - 6));
        g.m_280509_(px + 3, scanY, px + PW - 3, scanY + 1, 0x1233E6E6);

        int leftY = py + ENT_TOP + 6 + (int)(time / 32L % Math.max(1, ENT_BOTTOM - ENT_TOP - 18));
        g.m_280509_(px + 6, leftY, px + 8, leftY + 8, 0xAA2DE3E3);
        int rightY = py + ENT_TOP + ENT_BOTTOM - leftY;
        g.m_280509_(px + PW - 8, rightY, px + PW - 6, rightY + 8, 0xAAFF2D67);

        // Each spark runs at its own speed and offset and wraps within a PW - 36 = 250 unit band.
        for (int i = 0; i < 5; i++) {
            int x = px + 18 + (int)((time * (0.025 + i * 0.006) + i * 47) % (PW - 36));
            int y = py + ENT_BOTTOM - 4;
            g.m_280509_(x - 3, y, x + 4, y + 1, 0x1833FFFF);
            g.m_280509_(x, y, x + 2, y + 1, 0xCC66FFFF);
        }
    }

    /**
     * Draws two short bars below the entity centre line and four ticks whose widths of 3, 5, 7 and
     * 9 rotate one step every 180 ms.
     */
    private void renderContainmentReadout(GuiGraphics g) {
        long time = System.currentTimeMillis();
        int y = py + ENT_CY;
        int left = px + 14;
        int right = px + PW - 14;
        int pulse = (int)(time / 180L % 4L);
        g.m_280509_(left, y + 45, left + 42, y + 46, 0x5533CCCC);
        g.m_280509_(right - 42, y + 45, right, y + 46, 0x55CC2255);
        for (int i = 0; i < 4; i++) {
            int w = 3 + ((i + pulse) % 4) * 2;
            g.m_280509_(left + i * 10, y + 49, left + i * 10 + w, y + 50, i % 2 == 0 ? 0xAA3DCCCC : 0xAA9C285F);
        }
    }

    /**
     * Draws a dotted line with one dot every third step, stepping along the longer axis; from
     * (0,0) to (9,3) that gives 9 steps and dots at 0, 3, 6 and 9, and a zero-length line draws
     * nothing.
     */
    private static void drawEnergyLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) return;
        for (int i = 0; i <= steps; i += 3) {
            float t = (float) i / steps;
            int x = Math.round(x1 + (x2 - x1) * t);
            int y = Math.round(y1 + (y2 - y1) * t);
            g.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Keeps only the part after the floor, so the result lies in 0 to 1 even for negatives:
     * fract(-0.25) is 0.75.
     */
    private static float fract(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Three nested 1-pixel outlines, outer BORDER1, then BORDER2, then the faint GLOW, each inset
     * by one more pixel.
     */
    private void drawGlowBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x,         y,         x + w,     y + 1,     BORDER1);
        g.m_280509_(x,         y + h - 1, x + w,     y + h,     BORDER1);
        g.m_280509_(x,         y,         x + 1,     y + h,     BORDER1);
        g.m_280509_(x + w - 1, y,         x + w,     y + h,     BORDER1);
        g.m_280509_(x + 1,       y + 1,       x + w - 1, y + 2,       BORDER2);
        g.m_280509_(x + 1,       y + h - 2,   x + w - 1, y + h - 1,   BORDER2);
        g.m_280509_(x + 1,       y + 1,       x + 2,     y + h - 1,   BORDER2);
        g.m_280509_(x + w - 2,   y + 1,       x + w - 1, y + h - 1,   BORDER2);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3,     GLOW);
        g.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 2, GLOW);
        g.m_280509_(x + 2, y + 2, x + 3, y + h - 2,     GLOW);
        g.m_280509_(x + w - 3, y + 2, x + w - 2, y + h - 2, GLOW);
    }

    /**
     * Draws an L-shaped 7-pixel mark in each corner of the panel, 3 units in from its edges.
     */
    private void drawCornerMarks(GuiGraphics g) {
        int cc = 0xFFCC2222; int len = 7;
        g.m_280509_(px+3, py+3, px+3+len, py+4, cc);
        g.m_280509_(px+3, py+3, px+4, py+3+len, cc);
        g.m_280509_(px+PW-3-len, py+3, px+PW-3, py+4, cc);
        g.m_280509_(px+PW-4, py+3, px+PW-3, py+3+len, cc);
        g.m_280509_(px+3, py+PH-4, px+3+len, py+PH-3, cc);
        g.m_280509_(px+3, py+PH-3-len, px+4, py+PH-3, cc);
        g.m_280509_(px+PW-3-len, py+PH-4, px+PW-3, py+PH-3, cc);
        g.m_280509_(px+PW-4, py+PH-3-len, px+PW-3, py+PH-3, cc);
    }

    private void renderSigil(GuiGraphics g) {
        // Sigil centred horizontally on the panel, at the entity area's centre line
        int cx = px + PW / 2, cy = py + ENT_CY;
        // The sigil is centred on the panel at py + 80; this straight-spoke base layer turns
        // backwards while the spiral layers above it turn at other speeds and directions.
        renderSigilLayer(g, cx, cy, 12, 52, -sigilAngle * 0.22f, 0x551122, 14, 48);
        renderSigilLayerSpiral(g, cx, cy, 6, 44, sigilAngle * 0.50f, 0xCC2222, 68, 204, 0.07f);
        renderSigilLayerSpiral(g, cx, cy, 5, 34, -sigilAngle * 0.75f, 0xAA22AA, 51, 187, -0.09f);
        renderSigilLayerSpiral(g, cx, cy, 9, 21, sigilAngle * 1.70f, 0xFF4444, 34, 119, 0.12f);
        renderSigilLayerSpiral(g, cx, cy, 3, 14, sigilAngle * 2.30f, 0x661188, 68, 187, 0.20f);
        renderSigilLayerSpiral(g, cx, cy, 4, 18, -sigilAngle * 1.90f, 0x224466, 34, 102, -0.15f);
        // The three arrays are read in parallel by ring index, and the loop length comes from
        // ringRadii, so they must all hold the same number of entries.
        int[] ringRadii  = {53, 43, 32, 22, 13};
        int[] ringAlphas = {18, 30, 25, 24, 38};
        float[] ringSpeeds = {0.10f, -0.14f, 0.22f, -0.32f, 0.46f};
        for (int ri = 0; ri < ringRadii.length; ri++) {
            int rr = ringRadii[ri]; int alpha = ringAlphas[ri]; float ro = sigilAngle * ringSpeeds[ri];
            for (int seg = 0; seg < 48; seg++) {
                double a = Math.toRadians(360.0 / 48 * seg + ro);
                int px2 = cx + (int)(Math.cos(a) * rr); int py2 = cy + (int)(Math.sin(a) * rr);
                g.m_280509_(px2, py2, px2+1, py2+1, (alpha << 24) | 0xff2222);
            }
        }
        // Three cross markers 120 degrees apart on radius 37, turning against the sigil direction.
        for (int t = 0; t < 3; t++) {
            double a = Math.toRadians(t * 120.0 - sigilAngle * 0.42f);
            int mx2 = cx + (int)(Math.cos(a) * 37); int my2 = cy + (int)(Math.sin(a) * 37);
            g.m_280509_(mx2-1, my2, mx2+2, my2+1, 0xAACC2222); g.m_280509_(mx2, my2-1, mx2+1, my2+2, 0xAACC2222);
        }
        for (int s = 0; s < 4; s++) {
            double a = Math.toRadians(s*90.0 + 45 + sigilAngle*0.65f);
            int sx = cx + (int)(Math.cos(a)*28); int sy = cy + (int)(Math.sin(a)*28);
            g.m_280509_(sx, sy-1, sx+1, sy, 0x99882299); g.m_280509_(sx-1, sy, sx+2, sy+1, 0x99882299);
            g.m_280509_(sx, sy+1, sx+1, sy+2, 0x99882299);
        }
        for (int h = 0; h < 6; h++) {
            double a = Math.toRadians(h * 60.0 - sigilAngle * 0.55f);
            g.m_280509_(cx+(int)(Math.cos(a)*39), cy+(int)(Math.sin(a)*39), cx+(int)(Math.cos(a)*39)+1, cy+(int)(Math.sin(a)*39)+1, 0x66CC2222);
        }
        for (int o = 0; o < 3; o++) {
            double a = Math.toRadians(o * 120.0 - sigilAngle * 1.35f);
            g.m_280509_(cx+(int)(Math.cos(a)*26), cy+(int)(Math.sin(a)*26), cx+(int)(Math.cos(a)*26)+1, cy+(int)(Math.sin(a)*26)+1, 0xAA8833CC);
        }
        // Four bright dots on radius 49, each followed by three trail dots 10 degrees behind whose
        // alpha falls from 64 to 43 to 22.
        for (int s = 0; s < 4; s++) {
            double a = Math.toRadians(s * 90.0 + sigilAngle * 0.90f);
            int sx = cx+(int)(Math.cos(a)*49), sy = cy+(int)(Math.sin(a)*49);
            g.m_280509_(sx, sy, sx+2, sy+2, 0xDDFF2222);
            for (int tr = 1; tr <= 3; tr++) {
                double ta = Math.toRadians(s*90.0 + sigilAngle*0.90f - tr*10.0);
                int tx = cx+(int)(Math.cos(ta)*49), ty = cy+(int)(Math.sin(ta)*49);
                g.m_280509_(tx, ty, tx+1, ty+1, ((85 - tr*21) << 24) | 0xff2222);
            }
        }
        g.m_280509_(cx-1, cy-1, cx+2, cy+2, 0xFFFF3333); g.m_280509_(cx, cy, cx+1, cy+1, 0xFFFFAAAA);
    }

    /**
     * Draws each spoke as single pixels from radius 4 out to maxR, with alpha rising linearly from
     * minAlpha to maxAlpha; Math.max avoids dividing by zero when maxR is 4.
     */
    private void renderSigilLayer(GuiGraphics g, int cx, int cy, int spokes, int maxR, float offset, int baseColor, int minAlpha, int maxAlpha) {
        for (int i = 0; i < spokes; i++) {
            double angle = Math.toRadians((360.0 / spokes) * i + offset);
            float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
            for (int r = 4; r <= maxR; r++) {
                float frac = (r - 4f) / Math.max(1, maxR - 4);
                int alpha = minAlpha + (int)((maxAlpha - minAlpha) * frac);
                int sx = cx + (int)(dx * r), sy = cy + (int)(dy * r);
                g.m_280509_(sx, sy, sx+1, sy+1, (alpha << 24) | baseColor);
            }
        }
    }

    /**
     * Like renderSigilLayer, but each spoke bends as it goes out: the angle gains spiralFactor
     * full turns between radius 4 and maxR, so 0.07 twists the tip by 25.2 degrees.
     */
    private void renderSigilLayerSpiral(GuiGraphics g, int cx, int cy, int spokes, int maxR, float offset, int baseColor, int minAlpha, int maxAlpha, float spiralFactor) {
        for (int i = 0; i < spokes; i++) {
            double baseAngle = Math.toRadians((360.0 / spokes) * i + offset);
            for (int r = 4; r <= maxR; r++) {
                float frac = (r - 4f) / Math.max(1, maxR - 4);
                double angle = baseAngle + spiralFactor * frac * Math.PI * 2.0;
                int alpha = minAlpha + (int)((maxAlpha - minAlpha) * frac);
                int sx = cx + (int)(Math.cos(angle) * r), sy = cy + (int)(Math.sin(angle) * r);
                g.m_280509_(sx, sy, sx+1, sy+1, (alpha << 24) | baseColor);
            }
        }
    }

    private void renderEntity(GuiGraphics g, float pt) {
        if (displayEntity == null) return;
        g.m_280262_();
        // Entity stands in the open area left of the panel.
        int ex = 178;
        // The anchor is fixed in reference units so the model stays under the titles, and its yaw
        // adds the user's drag to the idle sway.
        int ey = 306;
        renderEntityInGui(g, ex, ey, 122, autoYaw + dragYaw, pt, displayEntity);
    }

    /**
     * Copies the GUI pose into the model-view stack, moves to (x, y) and flips z, then scales and
     * turns the model 180 degrees about Z in a separate pose. It sets the entity's body, head and
     * view angles to the given yaw, draws it, then puts every saved angle back so the cached
     * entity shared across screens keeps its own state.
     */
    private static void renderEntityInGui(GuiGraphics g, int x, int y, int scale, float yaw, float partialTick, LivingEntity entity) {
        var mvStack = RenderSystem.getModelViewStack();
        mvStack.m_85836_();
        mvStack.m_85850_().m_252922_().mul(g.m_280168_().m_85850_().m_252922_());
        mvStack.m_85850_().m_252943_().mul(g.m_280168_().m_85850_().m_252943_());
        mvStack.m_85837_(x, y, 1050.0);
        mvStack.m_85841_(1f, 1f, -1f);
        RenderSystem.applyModelViewMatrix();
        PoseStack poseView = new PoseStack();
        poseView.m_85837_(0.0, 0.0, 1000.0);
        poseView.m_85841_(scale, scale, scale);
        poseView.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
        float bodyRot = entity.f_20883_, bodyRotO = entity.f_20884_;
        float headRot = entity.f_20885_, headRotO = entity.f_20886_;
        float yRot = entity.m_146908_(), yRotO = entity.f_19859_;
        float xRot = entity.m_146909_(), xRotO = entity.f_19860_;
        // Current and previous values both get the yaw, so partialTick interpolation has no
        // difference to blend and the model does not jitter.
        entity.f_20883_ = yaw; entity.f_20884_ = yaw;
        entity.f_20885_ = yaw; entity.f_20886_ = yaw;
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw; entity.m_146926_(0f); entity.f_19860_ = 0f;
        Lighting.m_166384_();
        var renderer = Minecraft.m_91087_().m_91290_();
        renderer.m_114468_(false);
        var buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        RenderSystem.runAsFancy(() -> renderer.m_114384_(entity, 0.0, 0.0, 0.0, 0f, partialTick, poseView, buffers, 15728880));
        buffers.m_109911_();
        renderer.m_114468_(true);
        // Restored only after the draw, and the model-view stack is popped and reapplied
        // afterwards so later GUI drawing uses the unmodified matrix.
        entity.f_20883_ = bodyRot; entity.f_20884_ = bodyRotO;
        entity.f_20885_ = headRot; entity.f_20886_ = headRotO;
        entity.m_146922_(yRot); entity.f_19859_ = yRotO;
        entity.m_146926_(xRot); entity.f_19860_ = xRotO;
        mvStack.m_85849_();
        RenderSystem.applyModelViewMatrix();
        Lighting.m_84931_();
    }

    /**
     * Reads ATP, the unlock flag and the cooldown level from the local player's persistent data
     * each frame, using an empty tag when there is no player, so missing keys read as 0 or false.
     * It draws both cards, sets the button flags and records the two hover flags.
     */
    private void renderCards(GuiGraphics g, int mouseX, int mouseY) {
        CompoundTag data = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.getPersistentData() : new CompoundTag();
        // Stored as a double and cut to an int, so 14.9 points counts as 14 and does not meet the
        // 15-point cost.
        int atp         = (int) data.m_128459_("advtech_points_available");
        boolean permUnlocked = data.m_128471_("jslop_qoc_perm_extractions");
        int cdLevel     = data.m_128451_("jslop_qoc_cd_level");

        int cx = px + PW / 2;

        // ── Card 1: Permanent Extractions ──
        drawCard(g, px + PAD - 6,
                py + C1_Y, PW - PAD * 2 + 12, C1_H);

        // Node symbol
        drawPerkNode(g, px + PAD + 4, py + C1_Y + 4, permUnlocked);

        // Title with node offset
        int labelX = px + PAD + 25;
        // The title turns green once the unlock flag is set.
        g.m_280056_(f_96547_, "Permanent Extractions", labelX, py + C1_Y + 6,
                permUnlocked ? 0xFF44FF88 : COL_TITLE, false);

        int divY = py + C1_Y + 20;
        g.m_280509_(px + PAD + 4, divY, px + PW - PAD - 4, divY + 1, INNER_LINE);

        // Description
        int dc1 = cx;
        if (permUnlocked) {
            g.m_280137_(f_96547_, "§aVault access is permanently unlocked.", dc1, py + C1_Y + 26, 0xFF44FF88);
            g.m_280137_(f_96547_, "§7Rika keeps your extracted techniques.", dc1, py + C1_Y + 37, COL_LABEL);
        } else {
            g.m_280137_(f_96547_, "§7Let Rika keep extracted techniques permanently.", dc1, py + C1_Y + 26, COL_LABEL);
            g.m_280137_(f_96547_, "§8Without this, every extraction is one-time use.", dc1, py + C1_Y + 37, COL_DIM);
        }

        // Cost status
        g.m_280137_(f_96547_,
                permUnlocked ? "§8— §aUnlocked §8—" : "§8Cost: §615 ATP",
                dc1, py + C1_Y + 50,
                permUnlocked ? COL_DIM : COL_GOLD);

        if (permExtractBtn != null) {
            // The unlock button's f_93624_ is set only while the perk is locked, and its f_93623_
            // only while at least 15 points are available, matching the cost line above.
            permExtractBtn.f_93624_  = !permUnlocked;
            permExtractBtn.f_93623_   = atp >= 15;
        }

        // ── Card 2: Shared Energy (cooldown level) ──
        drawCard(g, px + PAD - 6,
                py + C2_Y, PW - PAD * 2 + 12, C2_H);

        // Upgrade pips (3 squares)
        int pipX = px + PAD + 4;
        // Pip i lights when i < cdLevel, so level 2 lights the first two, and any level of 3 or
        // more lights all three.
        for (int i = 0; i < 3; i++) {
            boolean lit = i < cdLevel;
            int col = lit ? 0xFF00CCCC : 0xFF225555;
            g.m_280509_(pipX + i * 8, py + C2_Y + 5,
                    pipX + i * 8 + 6, py + C2_Y + 11, col);
        }

        String cdTitle = "Shared Energy";
        String cdLvl = "(Lv " + cdLevel + " / 3)";
        // The hover band covers the 18-unit header strip of card 2, down to its divider.
        sharedEnergyHovered = isHovered(px + 4, py + C2_Y, PW - 8, 18, mouseX, mouseY);
        JslopTooltip.drawHeaderHover(g, px + 4, py + C2_Y, PW - 8, 18, sharedEnergyHovered);
        g.m_280056_(f_96547_, "§b" + cdTitle, px + PAD+35, py + C2_Y + 6, 0xFF55FFFF, false);
        // Right-aligned: the level text ends at px + 286 - 10 - 4, so its x is that minus the text
        // width.
        g.m_280056_(f_96547_, "§8" + cdLvl,
                px + PW - PAD - 4 - f_96547_.m_92895_(cdLvl), py + C2_Y + 6, COL_DIM, false);
        JslopTooltip.drawLeftUnderline(g, f_96547_, cdTitle, px + PAD+35, py + C2_Y + 6, sharedEnergyHovered, 0xFF55FFFF);
        JslopTooltip.drawIndicator(g, px + PAD+35 + f_96547_.m_92895_(cdTitle) + 3, py + C2_Y + 6, sharedEnergyHovered, 0xFF55FFFF);

        int divY2 = py + C2_Y + 18;
        g.m_280509_(px + PAD + 4, divY2, px + PW - PAD - 4, divY2 + 1, INNER_LINE);

        String[] cdDescs = {"20s", "15s", "10s", "5s"};
        // Level 0 shows 20s and level 3 shows 5s; levels above 3 also show 5s, and from level 3 on
        // the next-level line becomes the maximum notice.
        String curCd = cdLevel < cdDescs.length ? cdDescs[cdLevel] : cdDescs[3];
        String nextCd = cdLevel < 3 ? cdDescs[cdLevel + 1] : null;

        g.m_280137_(f_96547_, "§7Cooldown: §b" + curCd, cx, py + C2_Y + 23, COL_LABEL);
        if (nextCd != null) {
            g.m_280137_(f_96547_, "§8→ Next level: §3" + nextCd, cx, py + C2_Y + 37, COL_DIM);
        } else {
            g.m_280137_(f_96547_, "§8— §aMaximum reached §8—", cx, py + C2_Y + 37, COL_DIM);
        }

        if (cdLevelBtn != null) {
            // Shown below level 3 and enabled from 2 points on.
            cdLevelBtn.f_93624_  = cdLevel < 3;
            cdLevelBtn.f_93623_   = atp >= 2;
        }

        // ATP indicator
        String atpLabel = "Available ATP: " + atp;
        // The ATP line sits 5 units below card 2, at py + 174 + 86 + 5 = py + 265.
        int atpY = py + C2_Y + C2_H + 5;
        int w1 = f_96547_.m_92895_(atpLabel);
        int totalW = w1 + 3 + JslopTooltip.indicatorWidth(f_96547_);
        // The label and the hover indicator are centred together, so the text starts half their
        // combined width left of the panel centre.
        int bx = cx - totalW / 2;
        atpHovered = isHovered(bx - 4, atpY - 2, totalW + 8, f_96547_.f_92710_ + 4, mouseX, mouseY);
        JslopTooltip.drawHeaderHover(g, bx - 4, atpY - 2, totalW + 8, f_96547_.f_92710_ + 4, atpHovered);
        g.m_280056_(f_96547_, "§8Available ATP: §6" + atp, bx, atpY, COL_DIM, false);
        JslopTooltip.drawLeftUnderline(g, f_96547_, atpLabel, bx, atpY, atpHovered, COL_GOLD);
        JslopTooltip.drawIndicator(g, bx + w1 + 3, atpY, atpHovered, COL_GOLD);
    }

    /**
     * Shows at most one tooltip per frame; when both hover flags are set, the Shared Energy one
     * wins because it is checked first.
     */
    private void renderTooltips(GuiGraphics g, int mouseX, int mouseY) {
        int sw = f_96541_.m_91268_().m_85445_();
        int sh = f_96541_.m_91268_().m_85446_();
        if (sharedEnergyHovered) {
            JslopTooltip.render(g, mouseX, mouseY, sw, sh, 0xFF55FFFF, "Shared Energy",
                    "Reduces the cooldown of extracted Uzumaki techniques "
                    + "and cursed-spirit abilities that you activate manually.");
        } else if (atpHovered) {
            JslopTooltip.render(g, mouseX, mouseY, sw, sh, COL_GOLD, "Advanced Technique Points",
                    "Spend Advanced Technique Points to unlock and upgrade abilities.",
                    "Earn one Advanced Technique Point for every 1,000 Reputation. "
                    + "Defeating curses, curse users and sorcerers earns Reputation.");
        }
    }

    /**
     * Both edges are inclusive, so the hit area is one unit wider and taller than w by h.
     */
    private static boolean isHovered(int x, int y, int w, int h, double mx, double my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Cubic ease-out: 0.5 becomes 1 - 0.5³ = 0.875, so the motion is fast at first and slows at
     * the end.
     */
    private static float easeOut(float v) {
        float inv = 1f - v; return 1f - inv * inv * inv;
    }

    /**
     * prog runs from 0 to 1 as pulseTimer counts from 60 to 0; at 30 it is 0.5, giving a main ring
     * of radius 80 that is 8 units thick, alpha 65 and a twist of 1 radian across the band.
     */
    private void renderPulse(GuiGraphics g) {
        float prog = 1f - (float) pulseTimer / PULSE_DURATION;
        int alphaMain = Math.max(0, (int)((1f - prog) * 130));
        int cx = 178, cy = 193; float twist = prog * 2.0f;
        int mainRadius = (int)(prog * 160);
        if (mainRadius > 0) {
            int bandWidth = 8; int innerRadius = Math.max(1, mainRadius - bandWidth);
            for (int seg = 0; seg < 24; seg++) {
                double baseAngle = Math.toRadians(15.0 * seg);
                for (int r = innerRadius; r <= mainRadius; r++) {
                    float frac = (float) r / mainRadius;
                    double a = baseAngle + twist * frac;
                    int sx = cx + (int)(Math.cos(a) * r), sy = cy + (int)(Math.sin(a) * r);
                    g.m_280509_(sx, sy, sx+1, sy+1, (alphaMain << 24) | 0x880000);
                }
            }
            // The ring's tip dots use double the band alpha, capped at 255.
            int tipAlpha = Math.min(255, alphaMain * 2);
            for (int seg = 0; seg < 24; seg++) {
                double a = Math.toRadians(15.0 * seg) + twist;
                int sx = cx + (int)(Math.cos(a) * mainRadius), sy = cy + (int)(Math.sin(a) * mainRadius);
                g.m_280509_(sx, sy, sx+2, sy+2, (tipAlpha << 24) | 0xFF2222);
            }
        }
        // A smaller ring growing to 85 that twists the other way at -2.6 radians.
        int secondaryRadius = (int)(prog * 85); float twist2 = prog * -2.6f;
        if (secondaryRadius > 0) {
            int innerR2 = Math.max(1, secondaryRadius - 5);
            int a2alpha = Math.max(0, (int)((1f - prog) * 85));
            for (int seg = 0; seg < 16; seg++) {
                double baseAngle = Math.toRadians(22.5 * seg);
                for (int r = innerR2; r <= secondaryRadius; r++) {
                    float frac = (float) r / secondaryRadius;
                    double a = baseAngle + twist2 * frac;
                    int sx = cx + (int)(Math.cos(a) * r), sy = cy + (int)(Math.sin(a) * r);
                    g.m_280509_(sx, sy, sx+1, sy+1, (a2alpha << 24) | 0x440066);
                }
            }
        }
        // Branches appear only after 30% progress, at 68% of the main radius, offset 15 degrees
        // from the main segments.
        if (prog > 0.3f && mainRadius > 0) {
            int branchR = (int)(mainRadius * 0.68f);
            int path3Alpha = Math.max(0, (int)((1f - prog) * 65));
            float twist3 = prog * 1.4f;
            if (branchR > 0) {
                int innerR3 = Math.max(1, branchR - 4);
                for (int seg = 0; seg < 12; seg++) {
                    double baseAngle = Math.toRadians(30.0 * seg + 15.0);
                    for (int r = innerR3; r <= branchR; r++) {
                        float frac = (float) r / branchR;
                        double a = baseAngle + twist3 * frac;
                        int sx = cx + (int)(Math.cos(a) * r), sy = cy + (int)(Math.sin(a) * r);
                        g.m_280509_(sx, sy, sx+1, sy+1, (path3Alpha << 24) | 0x660000);
                    }
                }
            }
        }
    }

    /**
     * Purchase code 0 is the unlock; the burst starts at once, before the server has answered, and
     * the card updates only when the persistent data changes.
     */
    private void onBuyPermExtractions() {
        ModNetwork.CHANNEL.sendToServer(new PacketQocPurchase((byte) 0));
        pulseTimer = PULSE_DURATION;
    }

    /**
     * Purchase code 1 is the cooldown upgrade, with the same immediate burst.
     */
    private void onBuyCdLevel() {
        ModNetwork.CHANNEL.sendToServer(new PacketQocPurchase((byte) 1));
        pulseTimer = PULSE_DURATION;
    }

    /**
     * A left press inside x 28 to 330 and y 55 to 340, which lies wholly left of the panel
     * starting at x 372, starts a drag and consumes the event; other presses go on to super with
     * mapped coordinates.
     */
    @Override
    public boolean m_6375_(double rawMouseX, double rawMouseY, int btn) {
        double mouseX = viewport.x(rawMouseX);
        double mouseY = viewport.y(rawMouseY);
        if (btn == 0 && mouseX >= 28 && mouseX <= 330 && mouseY >= 55 && mouseY <= 340) {
            dragging = true; dragStartX = mouseX; dragStartYaw = dragYaw; return true;
        }
        return super.m_6375_(mouseX, mouseY, btn);
    }

    /**
     * The yaw follows the pointer's total distance from the drag start, not the summed deltas: 100
     * units right gives 45 degrees less. The deltas are still mapped for super.
     */
    @Override
    public boolean m_7979_(double rawMouseX, double rawMouseY, int btn, double dxi, double dyi) {
        double mouseX = viewport.x(rawMouseX);
        double mouseY = viewport.y(rawMouseY);
        double dx = viewport.delta(dxi);
        double dy = viewport.delta(dyi);
        if (dragging && btn == 0) {
            dragYaw = dragStartYaw - (float)((mouseX - dragStartX) * 0.45); return true;
        }
        return super.m_7979_(mouseX, mouseY, btn, dx, dy);
    }

    /**
     * Ends the drag on a left release but passes every release on to super.
     */
    @Override
    public boolean m_6348_(double rawMouseX, double rawMouseY, int btn) {
        double mouseX = viewport.x(rawMouseX);
        double mouseY = viewport.y(rawMouseY);
        if (btn == 0) dragging = false; return super.m_6348_(mouseX, mouseY, btn);
    }

    /**
     * Answers false regardless of state.
     */
    @Override public boolean m_7043_() { return false; }

    /**
     * Fills the card and outlines it in BORDER1, then adds the BORDER2 inner line on the top and
     * bottom only.
     */
    private void drawCard(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, COL_CARD);
        g.m_280509_(x, y, x + w, y + 1, BORDER1);
        g.m_280509_(x, y + h - 1, x + w, y + h, BORDER1);
        g.m_280509_(x, y, x + 1, y + h, BORDER1);
        g.m_280509_(x + w - 1, y, x + w, y + h, BORDER1);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, BORDER2);
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, BORDER2);
    }

    // 14x14 node square with a check mark when unlocked, a star otherwise
    private void drawPerkNode(GuiGraphics g, int x, int y, boolean active) {
        // Green colours and a check mark mark the unlocked state, red colours and a star the
        // locked one; the symbol is centred at x + 7.
        int bg  = active ? 0xFF001A0D : 0xFF1A0000;
        int brd = active ? 0xFF44BB88 : 0xFF880000;
        int sym = active ? 0xFF44FF88 : 0xFFCC2222;
        g.m_280509_(x, y, x + 14, y + 14, bg);
        g.m_280509_(x, y, x + 14, y + 1, brd);
        g.m_280509_(x, y + 13, x + 14, y + 14, brd);
        g.m_280509_(x, y, x + 1, y + 14, brd);
        g.m_280509_(x + 13, y, x + 14, y + 14, brd);
        g.m_280137_(f_96547_, active ? "§a✓" : "§c✦", x + 7, y + 3, sym);
    }
}
