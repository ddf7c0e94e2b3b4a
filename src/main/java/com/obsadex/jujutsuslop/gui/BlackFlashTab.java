/*
 * Draws an animated 3D scene of five perk crystals around a central singularity, with an upgrade
 * panel on the right, and turns clicks into perk purchase or at-will activation packets for the
 * server. buildWidgets creates five invisible 40×40 seal buttons and one purchase button. Each
 * render call re-reads the client tiers, eases the camera, draws scene, callouts, header and
 * panel, then moves the buttons onto the projected crystals. The field `selected` (0–4) is the
 * shared state that picks the camera target, the panel contents and the packet sent. A seal click
 * records a strike that renderEffects plays for about 0.82 s.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.BlackFlashPoints;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.BlackFlashRefraction;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketActivateAtWillBlackFlash;
import com.obsadex.jujutsuslop.network.PacketPurchaseBlackFlashPerk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The Black Flash technique console.
 *
 * <p>Five perk seals hang around a singularity in a small 3D scene, with
 * the upgrade panel for the selected seal on the right.</p>
 */
public final class BlackFlashTab implements IMenuTab
{
    /**
     * NAMES, SHORT, DESCRIPTIONS, MAX, POS3 and PERKS are parallel arrays indexed by seal id 0–4,
     * and they must keep the same order; id 4 is the at-will seal, which the code treats specially
     * throughout.
     */
    private static final String[] NAMES =
    {
        "CHANCE", "FATIGUE", "CURSED ENERGY", "BRAIN RECOVERY", "AT-WILL BLACK FLASH"
    };
    /**
     * Callout labels; only the at-will entry differs from NAMES.
     */
    private static final String[] SHORT =
    {
        "CHANCE", "FATIGUE", "CURSED ENERGY", "BRAIN RECOVERY", "AT-WILL"
    };
    private static final String[] DESCRIPTIONS =
    {
        "Each tier adds another chance to trigger Black Flash when you attack.",
        "Landing a Black Flash removes additional time from Fatigue.",
        "Gain additional cursed energy whenever you land a Black Flash.",
        "Landing a Black Flash removes additional time from Brain Damage.",
        "Charge a Black Flash, then release it with your next melee hit. Usable once per Minecraft day."
    };
    /**
     * At-will is a single unlock, so its max of 1 matches the 0/1 that levels() reports for it.
     */
    private static final int[] MAX = { 3, 4, 3, 3, 1 };
    /**
     * Crystal positions in scene space around the singularity at the origin; each frame they are
     * projected for drawing, bolts, callouts and seal hitboxes.
     */
    private static final double[][] POS3 =
    {
        { -2.30, 0.55, 0.35 }, { -1.25, -0.45, -1.70 }, { 2.05, 0.85, -0.95 },
        { 1.75, -0.35, 1.35 }, { 0.00, 1.80, 0.20 }
    };
    /**
     * The perk sent when the button is pressed on each seal, in the same order as NAMES.
     */
    private static final PacketPurchaseBlackFlashPerk.Perk[] PERKS =
    {
        PacketPurchaseBlackFlashPerk.Perk.CHANCE, PacketPurchaseBlackFlashPerk.Perk.FATIGUE,
        PacketPurchaseBlackFlashPerk.Perk.ENERGY, PacketPurchaseBlackFlashPerk.Perk.BRAIN,
        PacketPurchaseBlackFlashPerk.Perk.AT_WILL
    };

    /**
     * Layout size of the chamber; render translates to the tab origin, so all drawing below uses
     * these local coordinates.
     */
    private static final int W = 578;
    private static final int H = 310;
    // Scene center and the x where the upgrade panel begins.
    private static final int SCENE_CX = 190;
    private static final int SCENE_CY = 172;
    private static final int PX = 392;

    /**
     * Selected seal id, always 0–4; previewPage wraps any page into that range.
     */
    private int selected;
    private int height;

    private final List<SealButton> seals = new ArrayList<>();
    private PurchaseButton purchase;
    private final BlackFlashFx.Sparks sparks = new BlackFlashFx.Sparks();
    /**
     * -1 means no beat has been seen yet, so the first beat after opening sprays no sparks.
     */
    private int lastBeat = -1;
    /**
     * `opened` is the time base for `time`; `changed` marks the last selection change and drives
     * the panel fade-in.
     */
    private long opened = System.nanoTime();
    private long changed = opened;
    private double time;
    /**
     * NaN means uninitialised; the first render starts the camera 1.2 rad short of its target so
     * it swings in.
     */
    private double yaw = Double.NaN;
    /**
     * A negative value marks "no previous frame", which makes the first dt 0.
     */
    private double lastFrame = -1.0;
    /**
     * Starts the pulse far in the past, so pulse is 0 until a tier or selection changes.
     */
    private double pulseAt = -10.0;
    /**
     * nanoTime of the last seal strike, or 0 when no strike effect is playing.
     */
    private long struck;
    private double strikeX;
    private double strikeY;
    private int strikeSeed;
    /**
     * Tiers from the previous frame, null until the first render.
     */
    private int[] lastLevels;

    public void previewPage(final int page)
    {
        // floorMod keeps negative pages in range, e.g. -1 becomes 4.
        this.selected = Math.floorMod(page, 5);
    }

    /**
     * Only the primary button (0) is handled; the first seal whose f_93624_ flag is set and which
     * contains the point receives m_5716_ with the mouse position, and the return value tells
     * whether a seal took the click.
     */
    public boolean previewSelect(final double mx, final double my, final int button)
    {
        if (button != 0)
        {
            return false;
        }
        for (final SealButton seal : this.seals)
        {
            if (seal.f_93624_ && seal.m_5953_(mx, my))
            {
                seal.m_5716_(mx, my);
                return true;
            }
        }
        return false;
    }

    @Override public Component getTitle() { return Component.m_237113_("Black Flash"); }
    @Override public int panelColor() { return 0xFF05040C; }
    @Override public int borderColor() { return 0xFFFF2348; }
    @Override public int titleColor() { return 0xFFFFEEE5; }
    @Override public int tabActiveColor() { return 0xFF351323; }
    @Override public int tabHoverColor() { return 0xFF20101C; }
    @Override public int getContentHeight() { return 0; }

    @Override
    public List<AbstractWidget> buildWidgets(final int x, final int y, final int w, final int h)
    {
        // Resetting these replays the intro animations each time widgets are rebuilt; lastBeat and
        // lastFrame go back to their "no previous" markers.
        this.opened = this.changed = System.nanoTime();
        this.struck = 0;
        this.height = h;
        // render reads the seals back with get(i) by id, so the list must hold exactly the five
        // buttons added here, in order.
        this.seals.clear();
        this.lastBeat = -1;
        this.lastFrame = -1.0;
        final List<AbstractWidget> widgets = new ArrayList<>();
        for (int i = 0; i < 5; i++)
        {
            final SealButton b = new SealButton(i);
            this.seals.add(b);
            widgets.add(b);
        }
        this.purchase = new PurchaseButton(button ->
        {
            // Once at-will is unlocked, the same button sends an activation packet instead of
            // another purchase.
            if (this.selected == 4 && BlackFlashPoints.isClientAtWillUnlocked())
            {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateAtWillBlackFlash());
            }
            else
            {
                ModNetwork.CHANNEL.sendToServer(new PacketPurchaseBlackFlashPerk(PERKS[this.selected]));
            }
        });
        widgets.add(this.purchase);
        return widgets;
    }

    /**
     * Snapshot of the client tiers in seal order, with at-will as 0 or 1.
     */
    private int[] levels()
    {
        return new int[]
        {
            BlackFlashPoints.getClientChanceTier(),
            BlackFlashPoints.getClientFatigueTier(),
            BlackFlashPoints.getClientEnergyTier(),
            BlackFlashPoints.getClientBrainTier(),
            BlackFlashPoints.isClientAtWillUnlocked() ? 1 : 0
        };
    }

    /**
     * Effect text for a tier, e.g. level 2 gives "-60 seconds" for fatigue and "+300 cursed
     * energy" for energy; brain reads a table clamped to 0–3, so level 2 gives "-30 seconds" and
     * any level above 3 shows 60.
     */
    private String value(final int id, final int level)
    {
        return switch (id)
        {
            case 0 -> "+" + level + " bonus rolls";
            case 1 -> "-" + level * 30 + " seconds";
            case 2 -> "+" + level * 150 + " cursed energy";
            case 3 -> "-" + new int[] { 0, 15, 30, 60 }[Math.max(0, Math.min(3, level))] + " seconds";
            default -> level > 0 ? "UNLOCKED" : "LOCKED";
        };
    }

    @Override
    public void render(final GuiGraphics g, final int x, final int y, final int w, final int h,
            final int mx, final int my, final float pt)
    {
        // Seconds since the widgets were built.
        this.time = (System.nanoTime() - this.opened) / 1.0E9;
        this.height = h;
        // dt is clamped to 0–0.05, so a half-second stall eases the camera only as far as one 50
        // ms frame would.
        final double dt = this.lastFrame < 0 ? 0 : Math.max(0, Math.min(0.05, this.time - this.lastFrame));
        this.lastFrame = this.time;
        final Font f = Minecraft.m_91087_().f_91062_;
        final boolean enabled = JslopGamerules.isClientBlackFlashEnabled();
        final int lx = mx - x;
        final int ly = my - y;

        // A tier change since the last frame triggers a pulse.
        final int[] tiers = this.levels();
        // Any tier that differs restarts the one-second pulse; on the first frame there is nothing
        // to compare.
        if (this.lastLevels != null)
        {
            for (int i = 0; i < 5; i++)
            {
                if (tiers[i] != this.lastLevels[i])
                {
                    this.pulseAt = this.time;
                }
            }
        }
        this.lastLevels = tiers;

        // ── Camera: aim slowly at the selected crystal, with idle drift and mouse parallax.
        final double impact = this.time % 1.7;
        final double kick = Math.exp(-impact * 5.0);
        final int beat = (int) (this.time / 1.7);
        final double[] focus = POS3[this.selected];
        // The yaw faces the selected crystal via atan2 of its negated x and z plus 0.55; the
        // at-will crystal overhead uses a fixed 0.35.
        final double target = this.selected == 4 ? 0.35
                : Math.atan2(-focus[0], -focus[2]) + 0.55;
        if (Double.isNaN(this.yaw))
        {
            this.yaw = target - 1.2;
        }
        // wrapAngle makes the camera turn the short way round; each frame closes min(1, dt·2.6) of
        // the gap, e.g. 13% at dt 0.05.
        this.yaw += wrapAngle(target - this.yaw) * Math.min(1.0, dt * 2.6);
        // Slow sine sway plus mouse parallax: a cursor at the right edge adds (578−289)/578·0.35 =
        // 0.175 rad.
        final double drift = Math.sin(this.time * 0.17) * 0.22 + (lx - W / 2.0) / W * 0.35;
        final double pitch = 0.42 + (this.selected == 4 ? 0.10 : 0.0) + Math.sin(this.time * 0.23) * 0.04
                + (ly - H / 2.0) / H * 0.12;
        // Camera eases out to its resting distance as the tab opens.
        final double appear = DefenseFx.ease((System.nanoTime() - this.opened) / 1.0E9 / 1.10);
        final BlackFlashFx.Camera cam = new BlackFlashFx.Camera(this.yaw + drift, pitch, 6.4 - 0.8 * (1 - appear),
                232.0, SCENE_CX, SCENE_CY);
        // Falls linearly from 1 to 0 over the second after pulseAt, e.g. 0.75 a quarter second
        // later.
        final double pulse = Math.max(0, 1 - (this.time - this.pulseAt) / 1.0);

        // ── Scene, everything clipped to the chamber.
        CelestialUi.clip(g, x, y, x + w, y + h);
        // The translation puts the scene in local coordinates; it is popped after the sparks,
        // before the clip is ended.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);

        BlackFlashFx.chamber(g, 0, 0, W, H, this.time, impact, pulse, cam, lx, ly);

        // Screen position of the singularity at the origin, used as the spark source.
        final double[] core = cam.project(0, 0, 0);

        // Each beat sprays sparks from the singularity.
        if (beat != this.lastBeat)
        {
            if (this.lastBeat >= 0)
            {
                this.sparks.spray(core[0], core[1], 40, 260.0, 0xFFFF2348);
            }
            this.lastBeat = beat;
        }
        this.sparks.step(this.time);

        // Quantises time to 14 steps a second; flicker, bolt seeds, arcs and jitter all key off
        // this, so their shapes change at 14 Hz rather than every render.
        final long frame = (long) (this.time * 14);

        // Lightning from the core to each crystal; the selected one is brighter and more jagged.
        final List<List<double[][]>> bolts = new ArrayList<>();
        final double[] intensity = new double[6];
        for (int i = 0; i < 5; i++)
        {
            final boolean live = tiers[i] > 0 || i == this.selected;
            // (frame·31 + i·17) mod 7 below 5 (live) or below 2 (dim) gives full brightness,
            // otherwise 0.25, so live crystals are lit 5 of every 7 steps.
            final double flicker = (frame * 31 + i * 17) % 7 < (live ? 5 : 2) ? 1.0 : 0.25;
            intensity[i] = (i == this.selected ? 1.2 : (live ? 0.8 : 0.28)) * flicker * appear;
            bolts.add(BlackFlashFx.bolt(cam, new double[] { 0, 0, 0 }, POS3[i],
                    frame * 977 + i * 131, 0.32, i == this.selected ? 4 : 2));
        }
        // Occasional arc between two crystals.
        final int a = (int) (frame % 5);
        // When a and b differ and (frame·7919) mod 11 is below 3, an arc joins two crystals; e.g.
        // frame 0 gives a=0, b=1 and 0 < 3, so seals 0 and 1 are linked.
        final int b = (int) ((frame * 3 + 1) % 5);
        final boolean arc = a != b && (frame * 7919) % 11 < 3;
        final List<double[][]> arcBolt = arc ? BlackFlashFx.bolt(cam, POS3[a], POS3[b],
                frame * 13 + 7, 0.25, 1) : null;

        // All glows are drawn in one glow pass before any bolt cores, so the cores land on top of
        // every glow.
        DefenseFx.beginGlow(g);
        for (int i = 0; i < 5; i++)
        {
            BlackFlashFx.boltGlow(bolts.get(i), i == this.selected ? 0xFFF4A497 : 0xFFFF2348,
                    intensity[i], i == this.selected ? 1.6 : 1.1);
        }
        if (arc)
        {
            BlackFlashFx.boltGlow(arcBolt, 0xFFFF2348, 0.6, 0.9);
        }
        DefenseFx.endGlow();
        for (int i = 0; i < 5; i++)
        {
            BlackFlashFx.boltCore(g, bolts.get(i), intensity[i], i == this.selected ? 1.6 : 1.1);
        }
        if (arc)
        {
            BlackFlashFx.boltCore(g, arcBolt, 0.6, 0.9);
        }

        // Painter's algorithm: the singularity draws at its true depth among the crystals.
        final Integer[] order = { 0, 1, 2, 3, 4 };
        // Projected depth of each crystal; the sort orders them far to near.
        final double[] depth = new double[5];
        for (int i = 0; i < 5; i++)
        {
            depth[i] = cam.project(POS3[i][0], POS3[i][1], POS3[i][2])[2];
        }
        Arrays.sort(order, (p, q) -> Double.compare(depth[q], depth[p]));

        boolean coreDrawn = false;
        for (final int i : order)
        {
            // The singularity is inserted before the first crystal whose depth is below
            // cam.dist(); if no crystal is, it is drawn after all of them.
            if (!coreDrawn && depth[i] < cam.dist())
            {
                BlackFlashFx.singularity(g, cam, this.time, kick, pulse);
                coreDrawn = true;
            }
            // Staggered reveal: 0.2 s lead, 0.1 s per crystal.
            final double reveal = DefenseFx.ease((this.time - 0.2 - i * 0.1) / 0.7);
            BlackFlashFx.crystal(g, cam, POS3[i], this.time, tiers[i], MAX[i],
                    i == this.selected, this.seals.get(i).isHoveredNow(),
                    i == 4, reveal * (enabled ? 1.0 : 0.4));
        }
        if (!coreDrawn)
        {
            BlackFlashFx.singularity(g, cam, this.time, kick, pulse);
        }
        this.callouts(g, f, cam, tiers, kick, frame);

        this.header(g, f, kick, frame);
        this.panel(g, f, tiers, enabled, frame);

        // Sparks drawn over everything inside the chamber.
        DefenseFx.beginGlow(g);
        this.sparks.draw();
        DefenseFx.endGlow();

        g.m_280168_().m_85849_();
        g.m_280618_();

        // Keep the purchase button and the seal hitboxes on their positions.
        this.purchase.m_252865_(x + PX);
        this.purchase.m_253211_(y + 236);
        for (int i = 0; i < 5; i++)
        {
            final SealButton s = this.seals.get(i);
            // Seals take clicks through previewSelect only while the gamerule is on; the 40×40
            // hitbox is centred on the crystal, hence the −20 offsets.
            s.f_93624_ = enabled;
            final double[] p = cam.project(POS3[i][0], POS3[i][1], POS3[i][2]);
            s.m_252865_(x + (int) p[0] - 20);
            s.m_253211_(y + (int) p[1] - 20);
        }
    }

    // ── Callouts: collision-avoiding leader lines over the facets ─────

    private void callouts(final GuiGraphics g, final Font f, final BlackFlashFx.Camera cam,
            final int[] tiers, final double kick, final long frame)
    {
        // Places a label beside each crystal, pushes overlapping labels apart, then draws leader
        // lines and text; the label positions depend on this frame's camera.
        DefenseFx.beginGlow(g);
        // Each anchor holds labelX, labelY, dirX, crystalX, crystalY, radius and labelWidth.
        final double[][] anchor = new double[5][];
        for (int i = 0; i < 5; i++)
        {
            final double[] p = cam.project(POS3[i][0], POS3[i][1], POS3[i][2]);
            // Unit direction from the scene centre; the length floor of 1 avoids dividing by zero
            // when a crystal projects onto the centre.
            double dx = p[0] - SCENE_CX;
            double dy = p[1] - SCENE_CY;
            final double len = Math.max(1, Math.hypot(dx, dy));
            dx /= len;
            dy /= len;
            // Radius is the projected size p[3] times 0.35 plus 0.06 per tier, e.g. 0.53 at tier
            // 3.
            final double r = p[3] * (0.35 + 0.06 * tiers[i]);
            final double tw0 = Math.max(f.m_92895_(SHORT[i]), 30);
            double ax = p[0] + dx * (r + 30);
            // Right-facing labels start at ax and need tw0 to their right, and left-facing labels
            // end at ax, so both stay between x=10 and PX−30.
            ax = dx >= 0 ? Math.min(PX - 30 - tw0, Math.max(10, ax))
                    : Math.max(10 + tw0, Math.min(PX - 30, ax));
            // The label top is kept within 60..262 (H−48).
            final double ay = Math.max(60, Math.min(H - 48, p[1] + dy * (r + 18) - 4));
            anchor[i] = new double[] { ax, ay, dx, p[0], p[1], r, tw0 };

            // Reticle around the selected crystal.
            if (i == this.selected)
            {
                BlackFlashFx.reticle(p[0], p[1], r * 1.9 + 6, this.time, 0xFFF4A497, 0.9);
            }
        }
        // Push overlapping labels apart vertically.
        for (int pass = 0; pass < 6; pass++)
        {
            for (int i = 0; i < 5; i++)
            {
                for (int j = i + 1; j < 5; j++)
                {
                    final double[] A = anchor[i];
                    final double[] B = anchor[j];
                    // Horizontal extent of each label
                    final double al = A[2] >= 0 ? A[0] : A[0] - A[6];
                    final double ar = al + A[6];
                    final double bl = B[2] >= 0 ? B[0] : B[0] - B[6];
                    final double br = bl + B[6];
                    if (ar < bl - 4 || br < al - 4)
                    {
                        continue; // columns don't overlap horizontally
                    }
                    final double gap = 26 - Math.abs(A[1] - B[1]);
                    if (gap <= 0)
                    {
                        continue;
                    }
                    final double push = gap / 2 + 0.5;
                    if (A[1] <= B[1])
                    {
                        A[1] -= push;
                        B[1] += push;
                    }
                    else
                    {
                        A[1] += push;
                        B[1] -= push;
                    }
                    A[1] = Math.max(52, Math.min(H - 44, A[1]));
                    B[1] = Math.max(52, Math.min(H - 44, B[1]));
                }
            }
        }
        for (int i = 0; i < 5; i++)
        {
            final double[] A = anchor[i];
            // Selected, owned and unowned seals get pale, red and muted leader colours.
            final int c = i == this.selected ? 0xFFF4A497 : tiers[i] > 0 ? 0xFFFF2348 : 0xFF7A5A68;
            // Leader: facet rim → elbow → label edge.
            final double ddx = A[2];
            final double len = Math.max(1, Math.hypot(A[0] - A[3], A[1] - A[4]));
            // The leader starts 1.1 radii from the crystal centre toward the label, runs to 9 px
            // below the label top, then underlines the label across its width.
            DefenseFx.line(A[3] + (A[0] - A[3]) / len * A[5] * 1.1, A[4] + (A[1] + 9 - A[4]) / len * A[5] * 1.1,
                    A[0], A[1] + 9, 1.2, DefenseFx.alpha(c, 0.55));
            DefenseFx.line(A[0], A[1] + 9.5, ddx >= 0 ? A[0] + A[6] : A[0] - A[6], A[1] + 9.5, 1.2,
                    DefenseFx.alpha(c, 0.55));
        }
        DefenseFx.endGlow();

        // Names jitter by a pixel on strong beats.
        for (int i = 0; i < 5; i++)
        {
            final double ax = anchor[i][0];
            final double ay = anchor[i][1];
            // kick exceeds 0.4 for about the first 0.18 s of each beat; every third step, offset
            // per seal, shifts the name one pixel.
            final int jitter = kick > 0.4 && (frame + i) % 3 == 0 ? 1 : 0;
            final String name = SHORT[i];
            final String sub = i == 4
                    ? (tiers[4] > 0 ? "UNLOCKED" : "LOCKED")
                    : tiers[i] + " / " + MAX[i];
            final boolean right = anchor[i][2] >= 0;
            // Right-facing text is left-aligned at ax; left-facing text is right-aligned to it.
            final int nx = (int) (right ? ax : ax - f.m_92895_(name)) + jitter;
            final int sx = (int) (right ? ax : ax - f.m_92895_(sub));
            g.m_280056_(f, name, nx, (int) ay, i == this.selected ? 0xFFF4A497 : 0xFFFFEEE5, false);
            g.m_280056_(f, sub, sx, (int) ay + 12, 0xFFB5A0AC, false);
        }
    }

    // ── Fixed header ──────────────────────────────────────────────────

    private void header(final GuiGraphics g, final Font f, final double kick, final long frame)
    {
        // A 46 px band that fades from dark to transparent behind the title.
        g.m_280024_(0, 0, W, 46, 0xD0050206, 0x00050206);

        // Red copy offset left by split and blue copy right by 0.6·split; split is 0.6 at rest and
        // up to 2.8 at a beat's start.
        final double split = 0.6 + kick * 2.2;
        final int jitter = kick > 0.5 && frame % 2 == 0 ? 1 : 0;
        big(g, f, "BLACK FLASH", (float) (14 - split + jitter), 10, 2.35f,
                DefenseFx.alpha(0xFFFF2348, 0.75));
        big(g, f, "BLACK FLASH", (float) (14 + split * 0.6), 10, 2.35f,
                DefenseFx.alpha(0xFF9AD8FF, 0.25));
        big(g, f, "BLACK FLASH", 14 + jitter, 10, 2.35f, 0xFFFFEEE5);

        final int xp = BlackFlashPoints.getClientExp();
        final String xpText = Integer.toString(xp);
        // The width is doubled to match scale 2, right-aligning the XP value 14 px from the edge.
        big(g, f, xpText, W - 14 - f.m_92895_(xpText) * 2.0f, 10, 2.0f, 0xFFFFEEE5);
        g.m_280056_(f, "BLACK FLASH XP", W - 14 - f.m_92895_("BLACK FLASH XP"), 30, 0xFFB5A0AC, false);

        g.m_280056_(f, "SELECT A SEAL", 14, 282, 0xFFF4A497, false);
        g.m_280056_(f, "Land Black Flashes to earn XP.", 14, 294, 0xFFB5A0AC, false);

        // kick stays above 0.3 for roughly the first 0.24 s of each beat.
        final String window = String.format("WINDOW  %s", kick > 0.3 ? "0.000001 s" : "--------");
        g.m_280056_(f, window, 15, 34, kick > 0.3 ? 0xFFFF2348 : DefenseFx.alpha(0xFFB5A0AC, 0.6), false);
    }

    // ── Living upgrade panel ──────────────────────────────────────────

    private void panel(final GuiGraphics g, final Font f, final int[] tiers, final boolean enabled,
            final long frame)
    {
        // x,y vertex pairs of the panel shard; fan fills it and the loop below outlines each edge,
        // wrapping the last vertex to the first.
        final double[] shard = { 380, 50, 570, 44, 572, 302, 392, 306, 372, 214, 386, 150 };
        fan(g, shard, 0xD8070306);
        DefenseFx.beginGlow(g);
        for (int i = 0; i < shard.length; i += 2)
        {
            final int j = (i + 2) % shard.length;
            DefenseFx.beam(shard[i], shard[i + 1], shard[j], shard[j + 1], 1.0, 0xFFFF2348, 0.55);
        }
        // Occasional horizontal scan lines across the panel.
        for (int k = 0; k < 2; k++)
        {
            // Each of the two lines shows on 2 of every 9 steps, at a y from 60 to 289.
            if ((frame * 37 + k * 11) % 9 <= 1)
            {
                final double yy = 60 + ((frame * 53 + k * 97) % 230);
                DefenseFx.line(378, yy, 570, yy, 1.2, DefenseFx.alpha(k == 0 ? 0xFFFF2348 : 0xFFFFEEE5, 0.35));
            }
        }
        DefenseFx.endGlow();

        final int x0 = PX;
        // When disabled, the purchase button's f_93624_ flag is cleared and nothing else in the
        // panel is drawn.
        if (!enabled)
        {
            this.purchase.f_93624_ = false;
            g.m_280554_(f, Component.m_237113_("Black Flash is disabled in this world."),
                    x0, 110, 168, 0xFFFFEEE5);
            return;
        }

        final int level = tiers[this.selected];
        final int max = MAX[this.selected];
        // Panel text fades in over 0.3 s after a selection change.
        final double fade = Math.min(1.0, (System.nanoTime() - this.changed) / 3.0E8);

        g.m_280056_(f, this.selected == 4 ? "FINAL UPGRADE" : "TECHNIQUE UPGRADE / 0" + (this.selected + 1),
                x0, 58, DefenseFx.alpha(0xFFF4A497, fade), false);
        // Name with a red offset shadow, fading in after a selection change.
        final float fit = Math.min(1.5f, 168.0f / Math.max(1, f.m_92895_(NAMES[this.selected])));
        big(g, f, NAMES[this.selected], x0 - 1, 71, fit, DefenseFx.alpha(0xFFFF2348, 0.7 * fade));
        big(g, f, NAMES[this.selected], x0, 70, fit, DefenseFx.alpha(0xFFFFEEE5, fade));

        if (this.selected < 4)
        {
            final String lv = Integer.toString(level);
            big(g, f, lv, x0 - 1.5f, 90, 4.2f, DefenseFx.alpha(0xFFFF2348, 0.65 * fade));
            big(g, f, lv, x0, 89, 4.2f, DefenseFx.alpha(0xFFFFEEE5, fade));
            // Digit width times 4 approximates the 4.2 scale, so "/ max" sits just after the big
            // number.
            g.m_280056_(f, "/ " + max, x0 + f.m_92895_(lv) * 4 + 6, 112, 0xFFB5A0AC, false);
            // Diamond pips, lit for each owned tier.
            DefenseFx.beginGlow(g);
            // One diamond per possible tier, 18 px apart from x0+74; owned tiers also get a
            // glowing dot.
            for (int j = 0; j < max; j++)
            {
                final double px = x0 + 74 + j * 18;
                final double py = 116;
                final double[][] d = { { px, py - 5 }, { px + 5, py }, { px, py + 5 }, { px - 5, py } };
                for (int q = 0; q < 4; q++)
                {
                    DefenseFx.line(d[q][0], d[q][1], d[(q + 1) % 4][0], d[(q + 1) % 4][1], 1.6,
                            DefenseFx.alpha(j < level ? 0xFFF4A497 : 0xFF6B4A58, 0.90));
                }
                if (j < level)
                {
                    DefenseFx.dot(px, py, 6, DefenseFx.alpha(0xFFF4A497, 0.50));
                }
            }
            DefenseFx.endGlow();
            g.m_280056_(f, value(this.selected, level), x0, 134, 0xFFFFEEE5, false);
        }
        else
        {
            big(g, f, level > 0 ? "UNLOCKED" : "LOCKED", x0, 96, 2.0f,
                    DefenseFx.alpha(level > 0 ? 0xFFF4A497 : 0xFFB5A0AC, fade));
            if (level == 0)
            {
                g.m_280056_(f, "Requires Chance 3 / 3 to unlock.", x0, 120, 0xFFB5A0AC, false);
            }
        }

        g.m_280554_(f, Component.m_237113_(DESCRIPTIONS[this.selected]), x0, 150, 168, 0xFFB5A0AC);
        if (this.selected < 4)
        {
            g.m_280056_(f, level >= max ? "Fully upgraded." : "NEXT  " + this.value(this.selected, level + 1),
                    x0, 198, 0xFFF4A497, false);
        }
        else
        {
            // Game time of the client level, or 0 when there is none.
            final long now = Minecraft.m_91087_().f_91073_ == null ? 0
                    : Minecraft.m_91087_().f_91073_.m_46467_();
            // Ticks become seconds rounding up, e.g. 21 ticks left gives 2; a passed cooldown
            // clamps to 0.
            final long seconds = Math.max(0, (BlackFlashPoints.getClientAtWillCooldownEnd() - now + 19) / 20);
            // Checked in order: locked, charged, cooling down, then whether the at-will key
            // mapping's m_90862_ holds; otherwise it names the bound key.
            final String state = level == 0 ? (tiers[0] >= 3 ? "Ready to unlock." : "Requires Chance 3/3.")
                    : BlackFlashPoints.isClientAtWillCharged() ? "Charged. Strike to release."
                    : seconds > 0 ? "Ready in " + (seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s" : seconds + " seconds") + "."
                    : KeyBindings.AT_WILL_BLACK_FLASH.m_90862_() ? "Ready. Select Charge below."
                    : "Hold ["
                    + KeyBindings.AT_WILL_BLACK_FLASH.m_90863_().getString() + "] to charge.";
            g.m_280554_(f, Component.m_237113_(state), x0, 198, 168, 0xFFF4A497);
        }

        final int xp = BlackFlashPoints.getClientExp();
        // Unlocking at-will costs 20 XP and each other tier costs 5.
        final int cost = this.selected == 4 ? 20 : 5;
        this.purchase.f_93624_ = true;
        // f_93623_ drives the lit styling in PurchaseButton; here it needs a tier left, enough XP
        // and, for at-will, Chance at 3.
        this.purchase.f_93623_ = level < max && xp >= cost
                && (this.selected != 4 || tiers[0] >= 3);
        this.purchase.m_93666_(Component.m_237113_(level >= max ? "COMPLETE"
                : (this.selected == 4 ? "UNLOCK" : "UPGRADE") + " / " + cost + " XP"));
        // Once unlocked, at-will is at max and would read COMPLETE, so this turns the button into
        // the charge trigger, active only when uncharged and past the cooldown.
        if (this.selected == 4 && level > 0)
        {
            final long now = Minecraft.m_91087_().f_91073_ == null ? 0
                    : Minecraft.m_91087_().f_91073_.m_46467_();
            final boolean charged = BlackFlashPoints.isClientAtWillCharged();
            this.purchase.f_93623_ = !charged
                    && now >= BlackFlashPoints.getClientAtWillCooldownEnd();
            this.purchase.m_93666_(Component.m_237113_(charged ? "CHARGED"
                    : this.purchase.f_93623_ ? "CHARGE BLACK FLASH" : "RECHARGING"));
        }
        // For example, 3 XP against a cost of 5 shows "Need 2 more XP".
        if (level < max && xp < cost)
        {
            g.m_280056_(f, "Need " + (cost - xp) + " more XP", x0, 266, 0xFFB5A0AC, false);
        }
    }

    // ── Interaction strikes ───────────────────────────────────────────

    @Override
    public void renderEffects(final GuiGraphics g)
    {
        // Plays the most recent seal strike on top of the menu.
        if (this.struck == 0)
        {
            return;
        }
        final double age = (System.nanoTime() - this.struck) / 1.0E9;
        // Strikes last 0.82 s, then struck is cleared so later calls return early.
        if (age >= 0.82f)
        {
            this.struck = 0;
            return;
        }
        BlackFlashRefraction.draw(g, this.strikeX, this.strikeY, age, this.strikeSeed);
        BlackFlashArt.shatter(g, this.strikeX, this.strikeY, age, this.strikeSeed);
    }

    @Override
    public void onClose()
    {
        // Drops any playing strike and tells BlackFlashRefraction to release.
        this.struck = 0;
        BlackFlashRefraction.release();
    }

    private void strike(final double x, final double y)
    {
        // A new seed value for each strike is passed to both effect draws.
        this.struck = System.nanoTime();
        this.strikeX = x;
        this.strikeY = y;
        this.strikeSeed++;
    }

    private static void big(final GuiGraphics g, final Font f, final String s,
            final float x, final float y, final float size, final int color)
    {
        // Scales around (x, y) so the string draws at the origin at the given size.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(f, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private static double wrapAngle(double angle)
    {
        // Brings an angle into −π..π, e.g. 4.0 becomes about −2.28.
        while (angle > Math.PI)
        {
            angle -= Math.PI * 2;
        }
        while (angle < -Math.PI)
        {
            angle += Math.PI * 2;
        }
        return angle;
    }

    private static void fan(final GuiGraphics g, final double[] p, final int color)
    {
        // Fills the polygon as triangles from its vertex average, which suits shapes every edge of
        // which is visible from that point.
        double cx = 0;
        double cy = 0;
        final int n = p.length / 2;
        for (int i = 0; i < n; i++)
        {
            cx += p[i * 2] / n;
            cy += p[i * 2 + 1] / n;
        }
        for (int i = 0; i < n; i++)
        {
            final int j = (i + 1) % n;
            DefenseFx.poly(g, color, cx, cy, p[i * 2], p[i * 2 + 1], p[j * 2], p[j * 2 + 1]);
        }
    }

    // ── Invisible seal controls over projected crystals ───────────────

    private final class SealButton extends Button
    {
        /**
         * An invisible hit target: its widget render only records hover, and clicks select this
         * seal.
         */
        private final int id;
        private boolean hoveredNow;

        SealButton(final int id)
        {
            super(0, 0, 40, 40, Component.m_237113_(NAMES[id]), press -> { }, f_252438_);
            this.id = id;
        }

        boolean isHoveredNow()
        {
            return this.hoveredNow;
        }

        @Override
        public void m_5691_()
        {
            // Picking the current seal again skips the fade and pulse restart but still strikes.
            if (BlackFlashTab.this.selected != this.id)
            {
                BlackFlashTab.this.selected = this.id;
                BlackFlashTab.this.changed = System.nanoTime();
                BlackFlashTab.this.pulseAt = BlackFlashTab.this.time;
            }
            BlackFlashTab.this.strike(this.m_252754_() + 20, this.m_252907_() + 20);
        }

        @Override
        public void m_5716_(final double mx, final double my)
        {
            // The strike is recentred on the actual mouse point rather than the button centre.
            this.m_5691_();
            BlackFlashTab.this.strikeX = mx;
            BlackFlashTab.this.strikeY = my;
        }

        @Override
        protected void m_87963_(final GuiGraphics g, final int mx, final int my, final float pt)
        {
            this.hoveredNow = this.m_274382_();
        }
    }

    /**
     * The upgrade or charge button, drawn with a jagged red top edge that moves with the scene's
     * 14 Hz step.
     */
    private final class PurchaseButton extends Button
    {
        PurchaseButton(final OnPress press)
        {
            super(0, 0, 168, 24, Component.m_237119_(), press, f_252438_);
        }

        @Override
        protected void m_87963_(final GuiGraphics g, final int mx, final int my, final float pt)
        {
            final int x = this.m_252754_();
            final int y = this.m_252907_();
            final int w = this.m_5711_();
            // Text colour is pale on hover, warm when active, grey when inactive.
            final int c = this.f_93623_ ? (this.m_274382_() ? 0xFFFFEEE5 : 0xFFF4A497) : 0xFFB5A0AC;
            g.m_280024_(x, y, x + w, y + 24, this.f_93623_ ? 0xC02D1426 : 0x70170D1A,
                    this.f_93623_ ? 0x80120610 : 0x40090610);
            DefenseFx.beginGlow(g);
            final long frame = (long) (BlackFlashTab.this.time * 14);
            double[] prev = { x, y };
            // Twelve segments with offsets from −2 to 2 px, damped to 0.3 when inactive; the last
            // point returns to the top edge.
            for (int i = 1; i <= 12; i++)
            {
                final double px = x + w * i / 12.0;
                final double py = y + (i == 12 ? 0 : ((frame * 7 + i * 13) % 5 - 2) * (this.f_93623_ ? 1.0 : 0.3));
                DefenseFx.line(prev[0], prev[1], px, py, this.f_93623_ && this.m_274382_() ? 2.4 : 1.5,
                        DefenseFx.alpha(this.f_93623_ ? 0xFFFF2348 : 0xFF6B4A58, 0.85));
                prev = new double[] { px, py };
            }
            // Bottom edge with a 9 px chamfer at the right corner.
            DefenseFx.line(x, y + 24, x + w - 9, y + 24, 1.4, DefenseFx.alpha(c, 0.7));
            DefenseFx.line(x + w - 9, y + 24, x + w, y + 15, 1.4, DefenseFx.alpha(c, 0.8));
            if (this.f_93623_ && this.m_274382_())
            {
                DefenseFx.dot(x + w / 2.0, y + 12, 40, DefenseFx.alpha(0xFFFF2348, 0.12));
            }
            DefenseFx.endGlow();
            g.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), x + w / 2, y + 8, c);
        }
    }
}
